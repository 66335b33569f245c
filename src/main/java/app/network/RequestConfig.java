/*
 * Settings for a single HttpClient.send call; send reads them and also fills in url and cachePath.
 */
package app.network;

import com.alibaba.fastjson2.JSON;

public class RequestConfig {
    public String url; // 请求等待对话框显示的文字
    public boolean showDialog = true;   // 是否显示请求等待对话框
    public boolean isLocal = false;   // 是否由回调自行处理其他返回码
    public boolean writeCache = false;  // 是否将返回内容缓存到本地
    /**
     * Set by send only when writeCache is true, as the cache directory plus a digest of the
     * request.
     */
    protected String cachePath; // 缓存路径

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
