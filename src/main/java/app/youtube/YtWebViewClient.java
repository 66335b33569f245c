/*
 * WebViewCallback for YtWebView pages. It sends chosen m.youtube.com and Google sign-in
 * navigations to their own activities, runs the yt.core.js asset at page start and finish, and
 * answers blocked requests with an empty body. Two static sets shared by every instance drive
 * blocking: blockedUrls applies always, blockedPaths only to clients built with blockYoutube. Both
 * are public and wrapped with synchronizedSet.
 */
package app.youtube;

import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.jalriro.common.util.FileUtils2;
import com.jalriro.common.webview.WebViewCallback;
import com.jalriro.tube.activity.YtShortsActivity;
import com.jalriro.tube.activity.YtVideoActivity;
import com.jalriro.tube.video.engine.YtWebView;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import app.ui.SignInActivity;
import app.ui.WebViewActivity;

public class YtWebViewClient extends WebViewCallback {

    private static final String TAG = "u0.f";

    //地址包含其中任一片段时始终返回空响应
    public static final Set<String> blockedUrls = Collections.synchronizedSet(new HashSet<>());

    //仅在blockYoutube开启时拦截
    public static final Set<String> blockedPaths = Collections.synchronizedSet(new HashSet<>());

    static {
        blockedPaths.add(".youtube.com/s/player/");
        blockedPaths.add(".youtube.com/youtubei/v1/player");
        blockedPaths.add(".youtube.com/youtubei/v1/next");
        blockedPaths.add(".youtube.com/api/stats/playback");
        blockedPaths.add(".youtube.com/s/player/");
        blockedPaths.add("/videoplayback");
    }

    /**
     * Set once in the constructor; decides whether blockedPaths is consulted in interceptRequest.
     */
    private boolean blockYoutube;

    public YtWebView webView;

    public YtWebViewClient(YtWebView webView, boolean blockYoutube) {
        super(webView);
        this.webView = webView;
        this.blockYoutube = blockYoutube;
    }


    @Override
    public void onClose() {

    }

    @Override
    public int mapWindowVisibility(int visibility) {
        // Always reports the window as visible (0).
        return 0;
    }

    /**
     * Stops the current load first so a pending page does not replace the one navigated back to.
     */
    @Override
    public void goBack() {
        if (webView.canGoBack()) {
            webView.stopLoading();
            webView.goBack();
        }
    }

    @Override
    public boolean onUrlOverride(WebResourceRequest request) {
        String url = request.getUrl().toString();
        Log.d("aa", "访问未知地址: " + url);
        //如果是带某个视频的编号,进入视频播放页面
        if (url.startsWith("https://m.youtube.com/watch?")) {
            YtVideoActivity.startWithUrl(webView.getContext(), url);
            return true;
        }

        //如果是带某个短视频编号,进入短视频播放页面
        if (url.startsWith("https://m.youtube.com/shorts/")) {
            YtShortsActivity.startWithUrl(webView.getContext(), url);
            return true;
        }

        //进入登录页面
        if (url.startsWith("https://accounts.google.com/InteractiveLogin")
                || url.startsWith("https://accounts.google.com/ServiceLogin")) {

            SignInActivity.startWithUrl(webView.getContext(), url);
            return true;
        }

        //打开频道页面
        if (url.startsWith("https://m.youtube.com/@")) {
            String path = url.substring(url.indexOf('@'));
            if (!path.contains("/")) {
                WebViewActivity.startWithUrl(webView.getContext(), url);
                return true;
            }

        }

        List<String> matchedUrls = new LinkedList<>();
        //订阅页面
        matchedUrls.add("https://m.youtube.com/feed/channels");
        //历史页面
        matchedUrls.add("https://m.youtube.com/feed/history");
        //播放列表页面
        matchedUrls.add("https://m.youtube.com/playlist");
        //频道页面
        matchedUrls.add("https://m.youtube.com/channel/");
        matchedUrls.add("https://m.youtube.com/feed/storefront");
        matchedUrls.add("https://m.youtube.com/source/");

        for (String u : matchedUrls) {
            if (url.startsWith(u)) {
                WebViewActivity.startWithUrl(webView.getContext(), url);
                return true;
            }
        }

        return false;
    }


    @Override
    public void onPageStarted(String url) {
        // The asset is read on every call, and the same script runs again in onPageFinished, so it
        // executes at least twice per load and must tolerate repeat runs.
        webView.evaluateJavascript(FileUtils2.readAssetAsString(webView.getContext(), "yt.core.js"), null);
    }


    @Override
    public void onPageFinished(String url) {
        webView.evaluateJavascript(FileUtils2.readAssetAsString(webView.getContext(), "yt.core.js"), null);
    }

    @Override
    public WebResourceResponse interceptRequest(WebResourceRequest request) {

        String url = request.getUrl().toString();

        //对youtube的拦截
        if (blockYoutube) {
            for (String s : blockedPaths) {
                if (url.contains(s)) {
                    Log.d(TAG, "阻止YT访问请求: " + url);
                    // The empty text/html body stands in for the real response, so the page gets
                    // no content for that request.
                    return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(new byte[0]));
                }
            }
        }

        for (String s : blockedUrls) {
            if (url.contains(s)) {
                Log.d(TAG, "阻止YT访问请求: " + url);
                return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(new byte[0]));
            }
        }

        Log.d(TAG, "拦截YT访问请求: " + url);
        // Requests that match no entry are passed to the base callback.
        return super.interceptRequest(request);
    }


}
