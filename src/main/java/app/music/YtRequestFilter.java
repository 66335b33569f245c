/*
 * WebView callback for the music page that watches network requests and link clicks.
 * interceptRequest reports each new media request, answers any request matching blockedUrls with
 * an empty body, and passes the rest to the base class. A report is posted to the UI thread, which
 * reads the page URL and, for a watch page, posts a UrlEvent on EventBus. onUrlOverride opens
 * sign-in URLs in SignInActivity and listed m.youtube.com pages in WebViewActivity instead of
 * loading them here.
 */
package app.music;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.jalriro.common.util.UiThreadUtil;
import com.jalriro.common.webview.WebViewCallback;
import com.jalriro.tube.music.engine.YtMusicWebView;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import app.settings.UrlEvent;
import app.ui.SignInActivity;
import app.ui.WebViewActivity;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class YtRequestFilter extends WebViewCallback {
    private static final String logTag = "s0.f";

    /**
     * Substring patterns, each checked with contains against the full URL.
     */
    private static Set<String> blockedUrls = new HashSet<>();

    // 视频
    static {
        blockedUrls.add("/videoplayback?");
    }

    public YtMusicWebView webView;

    /**
     * Id of the last reported media request, shared across request callbacks.
     */
    private String currentId = null;

    public YtRequestFilter(YtMusicWebView webView) {
        super(webView);
        this.webView = webView;
    }

    private synchronized void interceptVideoRequest(WebResourceRequest request) {
        String id = request.getUrl().getQueryParameter("id");

        // Media is fetched in many requests that carry the same id, so only the first request for
        // a new id posts an event.
        if (StringUtils.equals(currentId, id)) {
            // 忽略重复请求
        } else {
            currentId = id;

            // The cast requires the WebView to have been created with an Activity context.
            Activity activity = (Activity) webView.getContext();
            UiThreadUtil.runOnUiThread(activity, () -> postPlayEvent(id));
        }
    }

    private void postPlayEvent(String videoId) {
        // Read on the UI thread, where WebView methods must be called; this is why the call is
        // posted there.
        String url = webView.getUrl();

        Log.i("a", "播放音乐: " + url + " , id=" + videoId);

        if (url.startsWith("https://music.youtube.com/watch?v=")) {
            UrlEvent event = new UrlEvent();
            event.url = url;

            EventBus.getDefault().post(event);
        }
    }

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

        if (url.startsWith("https://accounts.google.com/InteractiveLogin")
                || url.startsWith("https://accounts.google.com/ServiceLogin")) {
            SignInActivity.startWithUrl(webView.getContext(), url);
            return true;
        }

        if (url.startsWith("https://m.youtube.com/@")
                && !url.substring(url.indexOf('@')).contains("/")) {
            WebViewActivity.startWithUrl(webView.getContext(), url);
            return true;
        }

        List<String> list = new LinkedList<>();

        // 频道列表（播放列表）
        list.add("https://m.youtube.com/feed/channels");
        // 历史观看 （播放列表）
        list.add("https://m.youtube.com/feed/history");

        // 视频列表
        list.add("https://m.youtube.com/playlist");

        // 频道
        list.add("https://m.youtube.com/channel/");

        // 链接
        list.add("https://m.youtube.com/feed/storefront");

        // 类型
        list.add("https://m.youtube.com/source/");

        for (String prefix : list) {
            if (url.startsWith(prefix)) {
                WebViewActivity.startWithUrl(webView.getContext(), url);
                return true;
            }
        }

        // Returning false lets the WebView load the URL itself.
        return false;
    }

    @Override
    public void onPageStarted(String url) {
    }

    @Override
    public void onPageFinished(String url) {
    }

    @Override
    public void onClose() {
    }

    @Override
    public int mapWindowVisibility(int visibility) {
        // Always reports the window as visible (0).
        return 0;
    }

    @Override
    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        String url = request.getUrl().toString();
        // This runs before the block loop, because "/videoplayback?" is also in blockedUrls and
        // those requests end there with an empty response.
        if (url.contains("/videoplayback?")) {
            interceptVideoRequest(request);
        }

        for (String u : blockedUrls) {
            if (url.contains(u)) {
                Log.d(logTag, "阻止YT访问请求: " + url);

                return new WebResourceResponse("text/html", "utf-8",
                        new ByteArrayInputStream("".getBytes()));
            }
        }

        Log.d(logTag, "拦截YT访问请求: " + url);

        return super.interceptRequest(request);
    }
}
