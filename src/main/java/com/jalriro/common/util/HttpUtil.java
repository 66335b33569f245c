/*
 * Sends Volley requests through one lazily created RequestQueue and hands the body back as a
 * String through HttpCallback. requestJson sends a JSONObject and returns the JSON reply as text.
 * requestString decodes the raw body as UTF-8 and re-issues the request when a redirect comes back
 * as an error. Both replace the default headers when a map is given, set a custom retry policy
 * only for a positive timeout, and clear the queue's cache before adding the request. The Simple
 * variants pass a timeout of 0 and so keep Volley's default policy.
 */
package com.jalriro.common.util;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class HttpUtil {

    public abstract static class HttpCallback {
        public abstract void onError(final VolleyError error);

        public abstract void onSuccess(final String result);
    }

    /**
     * Shared by every request; built on first use from the Context of that first call.
     */
    private static RequestQueue requestQueue;

    /**
     * synchronized so two first callers cannot each build a queue.
     */
    private synchronized static RequestQueue getQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    public static void requestJson(Context context, int method, String url, JSONObject jsonObject, Map<String, String> headers, int timeoutMillis, HttpCallback callback) {
        Request<JSONObject> request = new JsonObjectRequest(
                method, url, jsonObject,
                response -> {
                    // Volley delivers both the response and the error callbacks on the main
                    // thread.
                    callback.onSuccess(response.toString());
                },
                error -> {
                    callback.onError(error);
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A non-null map replaces Volley's default headers entirely rather than adding to
                // them.
                if (headers != null) {
                    return headers;
                }
                return super.getHeaders();
            }
        };
        // Volley reads timeoutMillis as a timeout in milliseconds; 5000 means 5 s.
        // One retry is allowed with a backoff factor of 1. Zero or a negative value keeps the
        // default policy.
        if (timeoutMillis > 0) {
            // 参数一(int):超时时间  参数二:最大重试次数  参数三(float):超时时间的增长系数
            request.setRetryPolicy(
                    new DefaultRetryPolicy(timeoutMillis, 1, 1));
        }
        // Clearing the shared cache first means this request is not answered from an earlier
        // cached response, but it also drops the cached entries of every other request.
        getQueue(context).getCache().clear();
        getQueue(context).add(request);
    }

    public static void requestJsonSimple(Context context, int method, String url, JSONObject jsonObject, Map<String, String> headers, HttpCallback callback) {
        requestJson(context, method, url, jsonObject, headers, 0, callback);
    }

    public static void requestString(Context context, int method, String url, Map<String, String> headers, int timeoutMillis, HttpCallback callback) {
        Request<String> request = new StringRequest(
                method, url,
                response -> {
                    callback.onSuccess(response);
                },
                volleyError -> {
                    if (volleyError.networkResponse != null) {
                        int statusCode = volleyError.networkResponse.statusCode;
                        // When a 301 or 302 arrives here as an error, a non-blank Location starts
                        // a new request with the same method, headers and callback. The follow-up
                        // goes through requestStringSimple, so the caller's timeout is not carried
                        // over.
                        if (statusCode == HttpURLConnection.HTTP_MOVED_PERM || statusCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                            String location = volleyError.networkResponse.headers.get("Location");
                            if (StringUtils.isNotBlank(location)) {
                                requestStringSimple(context, method, location, headers, callback);
                                return;
                            }
                        }
                    }
                    callback.onError(volleyError);
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                if (headers != null) {
                    return headers;
                }
                return super.getHeaders();
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Always decodes as UTF-8, whatever charset the Content-Type header names.
                String str = new String(response.data, StandardCharsets.UTF_8);
                return Response.success(str, HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        if (timeoutMillis > 0) {
            // 参数一(int):超时时间  参数二:最大重试次数  参数三(float):超时时间的增长系数
            request.setRetryPolicy(
                    new DefaultRetryPolicy(timeoutMillis, 1, 1));
        }
        getQueue(context).getCache().clear();
        getQueue(context).add(request);
    }

    public static void requestStringSimple(Context context, int method, String url, Map<String, String> headers, HttpCallback callback) {
        requestString(context, method, url, headers, 0, callback);
    }

    /** See {@link HttpUtils#openConnection}. */
    public static HttpURLConnection openConnection(String url, Map<String, String> headers) throws IOException {
        return HttpUtils.openConnection(url, headers);
    }

    /** See {@link HttpUtils#downloadFile}. */
    public static String download(String url, Map<String, String> headers, String filePath, Consumer<Long> progress) throws IOException {
        return HttpUtils.downloadFile(url, headers, filePath, progress);
    }

}
