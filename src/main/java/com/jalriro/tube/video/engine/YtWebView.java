/*
 * A WebView subclass set up with zoom off and cache-first loading; initDefaultWebView wires it to
 * a ViewContainer and to a YtWebViewClient that points back at this view.
 */
package com.jalriro.tube.video.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;

import com.jalriro.common.webview.BrowserConfig;
import com.jalriro.common.webview.CommonWebView;
import com.jalriro.common.webview.WebViewCallback;

import app.youtube.ViewContainer;
import app.youtube.YtWebViewClient;

public class YtWebView extends CommonWebView {
    public YtWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initDefaultWebView() {
        initWebView(new ViewContainer(null), new YtWebViewClient(this, true));
    }

    public void initWebView(BrowserConfig container, WebViewCallback callback) {
        initialize(container, callback);
        WebSettings settings = this.getSettings();
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // LOAD_CACHE_ELSE_NETWORK serves any cached copy, even an expired one, and goes to the
        // network only when nothing is cached.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }
}
