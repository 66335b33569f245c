/*
 * Sends every HTTP request with a signed payload and caller-supplied headers, and installs one
 * process-wide listener that reports failures as toasts. The public get, put and post variants
 * differ only in the type code they pass to sendRequest. The WithAuth forms also build a config
 * with showDialog set. sendRequest signs the package name, version code, signing-certificate SHA-1
 * and current time, encrypts them to Base64 into the body, then lets the header provider fill the
 * headers before sending. The static block runs when the class is first used, so the listener is
 * in place before this class sends anything. Unauthorized replies go to the handler given to
 * setErrorHandler.
 */
package app.premium;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.CryptoUtils;
import com.jalriro.common.util.MetaDataUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import app.network.HttpClient;
import app.network.JsonCallback;
import app.network.RequestConfig;
import app.network.RequestListener;

public class ApiClient {
    /**
     * An optional hook that fills the outgoing header map. It is read once per request, so a
     * replacement takes effect on the next send.
     */
    private static Consumer<Map<String, String>> headerProvider;
    /**
     * Called with the request context on unauthorized replies. While it is null, those replies
     * produce no feedback at all.
     */
    private static Consumer<Context> errorHandler;
    /**
     * The host comes from the parsed HTTPS base address. The ${sid} and ${deviceName} placeholders
     * are left unsubstituted here.
     */
    public static final String webSocketUrl = "wss://" + Uri.parse("https://www.vendor.example").getHost()
            + "/ws/signin/v1?app=tincat&sid=${sid}&systemType=android&deviceName=${deviceName}";

    static {
        RequestListener.setInstance(new RequestListener() {
            @Override
            public void onNetworkError(Context context, Throwable throwable) {
                throwable.printStackTrace();
                Toast.makeText(context, "request failed", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onBadRequest(Context context, RequestConfig requestConfig, JsonCallback callback, JSONObject response, int code, String message) {
                // Shows the server's own message, while network and server errors use fixed
                // wording.
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onServerError(Context context, RequestConfig requestConfig, JsonCallback callback, JSONObject response, int code, String message) {
                Toast.makeText(context, "system exception", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onMessageError(Context context, RequestConfig requestConfig, JsonCallback callback, JSONObject response, int code, String message) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onUnauthorized(Context context, RequestConfig requestConfig, JsonCallback callback, JSONObject response, int code, String message) {
                if (getErrorHandler() != null) {
                    getErrorHandler().accept(context);
                }
            }
        });
    }

    /**
     * A package-private, raw-typed accessor read by the anonymous listener above.
     */
    static Consumer getErrorHandler() {
        return errorHandler;
    }

    public static void post(Activity activity, String url, JSONObject requestBody, RequestConfig requestConfig, JsonCallback callback) {
        // The integer is a request type code interpreted by HttpClient.send. get passes 0, put
        // passes 1 and post passes 3.
        sendRequest(activity, 3, url, requestBody, requestConfig, callback);
    }

    public static void postWithAuth(Activity activity, String url, JSONObject requestBody, JsonCallback callback) {
        RequestConfig config = new RequestConfig();
        config.showDialog = true;
        post(activity, url, requestBody, config, callback);
    }

    public static void get(Activity activity, String url, JSONObject requestBody, RequestConfig requestConfig, JsonCallback callback) {
        sendRequest(activity, 0, url, requestBody, requestConfig, callback);
    }

    public static void getWithAuth(Activity activity, String url, JSONObject requestBody, JsonCallback callback) {
        RequestConfig config = new RequestConfig();
        config.showDialog = true;
        get(activity, url, requestBody, config, callback);
    }

    public static void put(Activity activity, String url, JSONObject requestBody, RequestConfig requestConfig, JsonCallback callback) {
        sendRequest(activity, 1, url, requestBody, requestConfig, callback);
    }

    public static void putWithAuth(Activity activity, String url, JSONObject requestBody, JsonCallback callback) {
        RequestConfig config = new RequestConfig();
        config.showDialog = true;
        put(activity, url, requestBody, config, callback);
    }

    private static void sendRequest(Activity activity, int type, String url, JSONObject requestBody, RequestConfig requestConfig, JsonCallback callback) {
        // A null body is replaced so the signature below always has an object to go into. A
        // caller's non-null body is changed in place and gains a "signature" key.
        if (requestBody == null) {
            requestBody = new JSONObject();
        }

        JSONObject signBody = new JSONObject();
        signBody.put("packageName", activity.getPackageName());
        signBody.put("versionCode", MetaDataUtil.getVersionCode(activity));
        signBody.put("sha1", MetaDataUtil.getSignatureSha1(activity));
        // The millisecond timestamp makes the signature differ on every call, even for the same
        // build.
        signBody.put("timestamp", System.currentTimeMillis());
        requestBody.put("signature", CryptoUtils.encryptToBase64(signBody.toJSONString()));

        HashMap<String, String> headers = new HashMap<>();
        // Copied to a local so a concurrent setHeaderProvider cannot change it between the null
        // check and the call.
        Consumer<Map<String, String>> provider = headerProvider;
        if (provider != null) {
            provider.accept(headers);
        }

        // A new client is made for each request, so no client state is shared between calls here.
        HttpClient client = new HttpClient();
        client.send(activity, type, url, requestBody, headers, requestConfig, callback);
    }

    public static void setHeaderProvider(Consumer<Map<String, String>> headerProvider) {
        ApiClient.headerProvider = headerProvider;
    }

    public static void setErrorHandler(Consumer<Context> errorHandler) {
        ApiClient.errorHandler = errorHandler;
    }
}
