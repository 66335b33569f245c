package com.jalriro.common.util;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Plain HttpURLConnection GETs: opening a connection, downloading to a file, and reading the
 * response headers or length.
 */
public class HttpUtils {
    private static final String TAG = "HttpUtils";
    private static final int MAX_REDIRECTS = 5;

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Opens a GET with these request headers (null for none) and connects. Redirects are followed,
     * also between http and https, so getURL() gives the final address.
     */
    public static HttpURLConnection openConnection(String url, Map<String, String> headers) throws IOException {
        URL target = new URL(url);
        for (int i = 0; i <= MAX_REDIRECTS; i++) {
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code < 300 || code > 308 || location == null) {
                return connection;
            }
            connection.disconnect();
            target = new URL(target, location);
        }
        throw new ProtocolException("too many redirects: " + url);
    }

    /**
     * Downloads the url into filePath, replacing the file. progress, when given, gets the bytes
     * of each read. Returns the final URL after redirects.
     */
    public static String downloadFile(String url, Map<String, String> headers, String filePath, Consumer<Long> progress) throws IOException {
        HttpURLConnection connection = openConnection(url, headers);
        try (InputStream input = connection.getInputStream();
             OutputStream output = new FileOutputStream(filePath)) {
            FileUtils2.copy(input, output, progress);
            return connection.getURL().toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Passes the Content-Length of the url to the callback, on this thread; -1 when the server
     * gives none or the request fails.
     */
    public static void fetchContentLength(String url, Map<String, String> headers, Consumer<Long> callback) {
        long length = -1L;
        try {
            HttpURLConnection connection = openConnection(url, headers);
            length = connection.getContentLengthLong();
            connection.disconnect();
        } catch (IOException e) {
            Log.w(TAG, "content length of " + url, e);
        }
        callback.accept(length);
    }

    /**
     * Requests the url on a background thread and passes the response headers (first value of
     * each, names case-insensitive) to the callback there. A failed request is only logged.
     */
    public static void fetchHeaders(String url, Map<String, String> headers, Consumer<Map<String, String>> callback) {
        executor.execute(() -> {
            Map<String, String> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            try {
                HttpURLConnection connection = openConnection(url, headers);
                for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                    if (field.getKey() != null && !field.getValue().isEmpty()) {
                        result.put(field.getKey(), field.getValue().get(0));
                    }
                }
                connection.disconnect();
            } catch (IOException e) {
                Log.w(TAG, "headers of " + url, e);
                return;
            }
            callback.accept(result);
        });
    }
}
