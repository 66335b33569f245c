// Stand-in for opensub4j's OpenSubtitlesClientImpl: XML-RPC calls through Apache xmlrpc-client.
// The caller hard-codes api.opensubtitles.org; the system property opensubtitles.url replaces that URL.
package com.github.wtekiela.opensub4j.impl;

import com.github.wtekiela.opensub4j.api.OpenSubtitlesClient;
import com.github.wtekiela.opensub4j.response.ListResponse;
import com.github.wtekiela.opensub4j.response.LoginResponse;
import com.github.wtekiela.opensub4j.response.SubtitleInfo;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class OpenSubtitlesClientImpl implements OpenSubtitlesClient {

    private final XmlRpcClient rpc = new XmlRpcClient();
    private String token;

    public OpenSubtitlesClientImpl(XmlRpcClientConfigImpl config) throws MalformedURLException {
        String override = System.getProperty("opensubtitles.url");
        if (override != null && "api.opensubtitles.org".equals(config.getServerURL().getHost())) {
            config.setServerURL(new URL(override));
        }
        rpc.setConfig(config);
    }

    @Override
    public LoginResponse login(String user, String password, String language, String userAgent) throws XmlRpcException {
        Map<?, ?> answer = (Map<?, ?>) rpc.execute("LogIn", new Object[]{user, password, language, userAgent});
        // No token on a failed login; the next call then sends an empty one and the server refuses it.
        token = (String) answer.get("token");
        // The response here is empty and holds no status or token, unlike opensub4j's
        // LoginResponse, which carries the server's status and token.
        return new LoginResponse();
    }

    @Override
    public ListResponse<SubtitleInfo> searchSubtitles(String language, String query, String season, String episode) throws XmlRpcException {
        Map<String, Object> criteria = new HashMap<>();
        String[][] pairs = {{"sublanguageid", language}, {"query", query}, {"season", season}, {"episode", episode}};
        for (String[] pair : pairs) {
            if (pair[1] != null) {
                criteria.put(pair[0], pair[1]);
            }
        }
        Map<?, ?> answer = (Map<?, ?>) rpc.execute("SearchSubtitles", new Object[]{Objects.toString(token, ""), new Object[]{criteria}});
        Object data = answer.get("data");
        if (!(data instanceof Object[])) {
            return new ListResponse<>(null);
        }
        List<SubtitleInfo> list = new ArrayList<>();
        for (Object row : (Object[]) data) {
            list.add(new SubtitleInfo((Map<?, ?>) row));
        }
        return new ListResponse<>(list);
    }
}
