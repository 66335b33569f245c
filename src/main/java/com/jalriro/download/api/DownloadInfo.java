/*
 * Holds what one download needs: url, target location, file and page details, and the request
 * headers to send.
 */
package com.jalriro.download.api;

import android.net.Uri;

import com.jalriro.download.enums.TaskType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DownloadInfo implements Serializable {

    public Map<String, String> headers = new HashMap<>();
    public String url;
    public String location;
    public boolean parallel;
    public String extral;
    public String fileName;
    public String mimeType;
    public long fileLength;
    public TaskType taskType;
    public PageInfo pageInfo;

    public DownloadInfo(String refer, String url) {
        this.url = url;
        if (StringUtils.isEmpty(refer)) {
            refer = url;
        }
        try {
            Uri uri = Uri.parse(refer);
            String port = uri.getPort() > 0 ? ":" + uri.getPort() : "";
            String referer = uri.getScheme() + "://" + uri.getHost() + port + "/";
            headers.put("Referer", referer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
