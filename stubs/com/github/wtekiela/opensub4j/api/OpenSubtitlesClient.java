// Stand-in for opensub4j's OpenSubtitlesClient: the calls SubtitleHelper makes, written from that caller.
package com.github.wtekiela.opensub4j.api;

import com.github.wtekiela.opensub4j.response.ListResponse;
import com.github.wtekiela.opensub4j.response.LoginResponse;
import com.github.wtekiela.opensub4j.response.SubtitleInfo;

import org.apache.xmlrpc.XmlRpcException;

public interface OpenSubtitlesClient {

    /** XML-RPC LogIn; the session token is kept by the client for later calls. */
    LoginResponse login(String user, String password, String language, String userAgent) throws XmlRpcException;

    /** XML-RPC SearchSubtitles with one criteria struct; null arguments are left out of it. */
    ListResponse<SubtitleInfo> searchSubtitles(String language, String query, String season, String episode) throws XmlRpcException;
}
