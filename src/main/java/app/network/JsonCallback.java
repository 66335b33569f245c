/*
 * Receives the data of a successful reply and controls whether global error handling runs.
 */
package app.network;

import com.alibaba.fastjson2.JSONObject;

public abstract class JsonCallback {
    /**
     * code is 200 for fresh and cached replies, or the server's code when RequestConfig.isLocal
     * routes it here.
     */
    public abstract void onSuccess(JSONObject data, int code);

    /**
     * Returning false stops HttpClient from sending network errors to RequestListener.
     */
    public boolean shouldHandle() {
        return true;
    }
}
