package app.settings;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import app.youtube.YtWebViewClient;

import app.network.JsonCallback;

/**
 * Appends the server's urlList to YtWebViewClient.blockedUrls and playerUrlList to blockedPaths,
 * storing each element's toString; entries already there are kept.
 */
class BlockUrlCallback extends JsonCallback {
    @Override
    public void onSuccess(JSONObject response, int seq) {
        JSONArray urlList = response.getJSONArray("urlList");
        JSONArray playerUrlList = response.getJSONArray("playerUrlList");
        urlList.forEach(e -> YtWebViewClient.blockedUrls.add(e.toString()));
        playerUrlList.forEach(e -> YtWebViewClient.blockedPaths.add(e.toString()));
    }
}
