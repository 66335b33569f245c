/*
 * Default global RequestListener; it answers every failure with a short Toast.
 */
package app.network;

import android.content.Context;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;

public class DefaultErrorHandler extends RequestListener {
    @Override
    public void onNetworkError(Context context, Throwable error) {
        // Network failures also print their stack trace for debugging.
        error.printStackTrace();
        Toast.makeText(context, "请求失败稍后重试", Toast.LENGTH_SHORT).show();
    }

    // 200: 成功
    //
    // 304：本地缓存
    //
    // 400：参数错误
    //
    // 401：未登录
    //
    // 500：服务器异常
    @Override
    public void onMessageError(Context context, RequestConfig config, JsonCallback callback, JSONObject data, int code, String msg) {
        // Only this handler shows the server's own msg; the others show fixed text and ignore
        // config, callback and data.
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onServerError(Context context, RequestConfig config, JsonCallback callback, JSONObject data, int code, String msg) {
        Toast.makeText(context, "系统异常请稍后重试", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBadRequest(Context context, RequestConfig config, JsonCallback callback, JSONObject data, int code, String msg) {
        Toast.makeText(context, "参数错误", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onUnauthorized(Context context, RequestConfig config, JsonCallback callback, JSONObject data, int code, String msg) {
        Toast.makeText(context, "未登录", Toast.LENGTH_SHORT).show();
    }
}
