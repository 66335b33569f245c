/*
 * Sends signed JSON requests and sends each reply to the caller's JsonCallback or to the global
 * RequestListener. send rewrites the host when configured, can attach a cache ID from a stored
 * reply, adds a timestamp and signature, can show a waiting dialog, and then sends the request as
 * a query string or a JSON body. Replies with code 200 or 304 go to handleSuccessCode, which
 * writes or reads the cache file. All other codes go to handleErrorCode. Replies that arrive after
 * the activity has been destroyed are dropped.
 */
package app.network;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.jalriro.common.util.DialogUtils;
import com.jalriro.common.util.HttpUtil;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.common.util.LogUtil;
import com.jalriro.common.util.SpeedFormatter;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

import app.res.ids2.StringIds;

public class HttpClient {
    private static final String TAG = "y.e";
    /**
     * Settings key and system property name that both name the server used in place of the vendor
     * hosts.
     */
    public static final String VENDOR_SERVER = "vendor_server";

    /**
     * Shared across requests, so each request keeps its own copy before the next request can
     * replace it.
     */
    private Dialog dialog;

    // 200: 成功
    //
    // 304：本地缓存
    //
    // 400：参数错误
    //
    // 401：未登录
    //
    // 500：服务器异常
    private final void handleErrorCode(Context context, RequestConfig config, JSONObject result, JsonCallback callback) {
        // getIntValue yields 0 when code is absent, and 0 takes the default branch.
        int code = result.getIntValue("code");
        String msg = result.getString("msg");
        JSONObject data = result.getJSONObject("data");
        switch (code) {
            case 400:
                RequestListener.getInstance().onBadRequest(context, config, callback, data, code, msg);
                break;
            case 401:
                RequestListener.getInstance().onUnauthorized(context, config, callback, data, code, msg);
                break;
            case 500:
                RequestListener.getInstance().onServerError(context, config, callback, data, code, msg);
                break;
            default:
                // With isLocal set, the callback gets the data and the real code for any code
                // other than 400, 401 or 500, and no toast is shown.
                if (config.isLocal) {
                    if (callback != null) {
                        callback.onSuccess(data, code);
                    }
                } else {
                    RequestListener.getInstance().onMessageError(context, config, callback, data, code, msg);
                }
                break;
        }
    }

    // 200: 成功
    //
    // 304：本地缓存
    private final void handleSuccessCode(Context context, RequestConfig config, JSONObject result, JsonCallback callback) {
        int code = result.getIntValue("code");
        JSONObject data = result.getJSONObject("data");
        switch (code) {
            // The data is written to cachePath only when caching is on and the data is present.
            case 200:
                try {
                    // A response with no data leaves nothing to cache.
                    if (config.writeCache && StringUtils.isNotEmpty(config.cachePath) && data != null) {
                        FileUtils.writeStringToFile(new File(config.cachePath),
                                data.toJSONString(), "utf-8");
                    }
                } catch (IOException e) {
                    // The response stays valid when its cache cannot be written.
                    e.printStackTrace();
                }
                if (callback != null) {
                    callback.onSuccess(data, code);
                }
                break;
            case 304:
                try {
                    // Reads the cache file at the path send computed from the URL and parameters.
                    final String str = FileUtils.readFileToString(new File(config.cachePath), "utf-8");
                    if (callback != null) {
                        JSONObject json = JSON.parseObject(str);
                        Log.i(TAG, "返回本地缓存: " + json.toJSONString(JSONWriter.Feature.PrettyFormat));
                        // The cached data is passed with code 200, so callbacks see a cache hit
                        // the same way as a fresh reply.
                        callback.onSuccess(json, 200);
                    }
                } catch (IOException e) {
                    // A cache file that cannot be read ends the request with an unchecked
                    // exception on the callback thread.
                    throw new RuntimeException(e);
                }
                break;
        }
    }

    /**
     * data must be non-null, and it is changed in place: timestamp and sign are always added, and
     * cacheId is added when a cached file exists.
     */
    public void send(Activity context,
                     int method, String url, JSONObject data, Map<String, String> headers,
                     RequestConfig config,
                     final JsonCallback callback) {
        // The setting "vendor_server" (or the system property of that name), e.g. http://127.0.0.1:8080,
        // points the vendor hosts at that server; without it they stay as named.
        url = url.replaceFirst("^https://www\\.(vendor|service|appserver)\\.example",
                KeyValueUtil.getString(VENDOR_SERVER, System.getProperty(VENDOR_SERVER, "$0")));
        // Despite its name, config.url holds the dialog's message, and it defaults to the loading
        // string.
        if (config.url == null) {
            config.url = context.getString(StringIds.loadingMessage);
        }
        if (config.writeCache) {
            // The cache key comes from the URL and the parameters before timestamp and sign are
            // added, so repeated calls with the same parameters share one file.
            String md5 = SpeedFormatter.md5(url + JSON.parseObject(data.toJSONString()).toJSONString());
            String cacheDir = context.getCacheDir().getAbsolutePath();
            // Adds a trailing slash so that joining the digest creates a file name inside the
            // directory.
            cacheDir = cacheDir.endsWith("/") ? cacheDir : cacheDir + "/";
            config.cachePath = cacheDir + md5;

            // 本地已有缓存 计算缓存内容
            File cacheFile = new File(config.cachePath);
            if (cacheFile.exists() && cacheFile.isFile()) {
                try {
                    String content = FileUtils.readFileToString(cacheFile, "utf-8");
                    // The digest of the cached content goes along with the request; a 304 reply
                    // makes handleSuccessCode use this file.
                    data.put("cacheId", SpeedFormatter.md5(content));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // A weak reference keeps a pending request from holding on to the activity.
        final WeakReference<Context> activityRef = new WeakReference(context);
        data.put("timestamp", System.currentTimeMillis());

        // The signature is computed on a copy, so the key is added only there and never sent.
        JSONObject clone = JSON.parseObject(data.toJSONString());
        clone.put("key", "YOUR_SIGN_KEY");
        // Removing newlines, spaces and quotes and then sorting the characters makes the digest
        // independent of key order; {"b":2,"a":1} and {"a":1,"b":2} sort to the same characters.
        char[] chars = clone.toJSONString().replace("\n", "").replace(" ", "").replace("\"", "").toCharArray();
        Arrays.sort(chars);
        data.put("sign", SpeedFormatter.md5(new String(chars)));

        JSONObject all = new JSONObject();
        all.put("url", url);
        // The array index is Volley's method constant: GET 0, POST 1, PUT 2, DELETE 3.
        all.put("method", new String[]{"GET", "POST", "PUT", "DELETE"}[method]);
        all.put("param", data);
        all.put("header", headers);
        Log.i(TAG, "发起请求:\n" + all.toJSONString(JSONWriter.Feature.PrettyFormat));

        // 等待对话框
        if (config.showDialog) {
            String message = config.url;
            // Cancelling the dialog closes it but does not abort the request.
            DialogInterface.OnCancelListener abortClick = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            };
            this.dialog = DialogUtils.createLoadingDialog(context, message, true, abortClick);
            DialogUtils.showDialogSafely(this.dialog);
        }
        // Each request dismisses its own dialog, even when the client sends another meanwhile.
        final Dialog requestDialog = this.dialog;
        HttpUtil.HttpCallback httpCallback = new HttpUtil.HttpCallback() {
            @Override
            public void onError(VolleyError error) {
                // The dialog is closed before the activity check, so it closes even when the reply
                // is then dropped.
                if (config.showDialog && requestDialog != null) {
                    DialogUtils.dismissSafely(requestDialog);
                }

                Activity ac = (Activity) activityRef.get();
                if (null == ac || ac.isDestroyed()) {
                    return;
                }

                // A callback whose shouldHandle returns false skips the global network error
                // handler; with no callback, that handler always runs.
                if (callback != null) {
                    if (callback.shouldHandle()) {
                        RequestListener.getInstance().onNetworkError(ac, error);
                    }
                } else {
                    RequestListener.getInstance().onNetworkError(ac, error);
                }
            }

            @Override
            public void onSuccess(String result) {
                if (config.showDialog && requestDialog != null) {
                    DialogUtils.dismissSafely(requestDialog);
                }

                Activity ac = (Activity) activityRef.get();
                if (null == ac || ac.isDestroyed()) {
                    return;
                }

                JSONObject jsonResult = JSON.parseObject(result);
                LogUtil.logChunkedDebug(TAG, "请求成功响应:\n" + jsonResult.toJSONString(JSONWriter.Feature.PrettyFormat));
                int code = jsonResult.getIntValue("code");
                // Codes 200 and 304 are success, and every other code goes to the error routing.
                if (code == 200 || code == 304) {
                    HttpClient.this.handleSuccessCode(ac, config, jsonResult, callback);
                } else {
                    HttpClient.this.handleErrorCode(ac, config, jsonResult, callback);
                }
            }
        };
        switch (method) {
            case Request.Method.GET:
            case Request.Method.DELETE:
                // Each parameter becomes key=value&, and the last & is cut off; for example {a:1}
                // gives url?a=1.
                if (!data.isEmpty()) {
                    url = url + "?";
                    for (String key : data.keySet()) {
                        url += key + "=" +
                                SpeedFormatter.urlEncode(data.getString(key)) + "&";
                    }
                    url = url.substring(0, url.length() - 1);
                }
                HttpUtil.requestStringSimple(context, method, url, headers,
                        httpCallback);
                break;
            case Request.Method.POST:
            case Request.Method.PUT:
                try {
                    // The body is rebuilt from its JSON text as an org.json object for the JSON
                    // request.
                    org.json.JSONObject jsonObject = new org.json.JSONObject(data.toJSONString());
                    HttpUtil.requestJsonSimple(context, method, url, jsonObject, headers,
                            httpCallback);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                break;
        }
    }
}
