/*
 * Holds the process-wide handler HttpClient uses for network errors and for codes the callback
 * does not take.
 */
package app.network;

import android.content.Context;

import com.alibaba.fastjson2.JSONObject;

public abstract class RequestListener {

    /**
     * Starts as DefaultErrorHandler, so a handler exists before anything calls setInstance.
     */
    private static RequestListener instance = new DefaultErrorHandler();

    public static RequestListener getInstance() {
        return instance;
    }

    /**
     * A null argument is ignored, so getInstance never returns null.
     */
    public static void setInstance(RequestListener newInstance) {
        if (newInstance != null) {
            instance = newInstance;
        }
    }

    public abstract void onNetworkError(Context context, Throwable error);

    // 200: 成功
    //
    // 304：本地缓存
    //
    // 400：参数错误
    //
    // 401：未登录
    //
    // 500：服务器异常
    public abstract void onMessageError(Context context, RequestConfig config, JsonCallback callback, JSONObject data, int code, String msg);

    /**
     * Called for code 500; onBadRequest gets 400, onUnauthorized gets 401, and onMessageError gets
     * the other codes when isLocal is false.
     */
    public abstract void onServerError(Context context, RequestConfig config, JsonCallback callback, JSONObject data, int code, String msg);

    public abstract void onBadRequest(Context context, RequestConfig config, JsonCallback callback, JSONObject data, int code, String msg);

    public abstract void onUnauthorized(Context context, RequestConfig config, JsonCallback callback, JSONObject data, int code, String msg);
}
