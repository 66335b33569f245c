package com.jalriro.tube.music.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;

import com.jalriro.common.webview.BrowserConfig;
import com.jalriro.common.webview.CommonWebView;
import com.jalriro.common.webview.WebViewCallback;

/**
 * The music page's web view, the twin of YtWebView: the base setup, then no zoom and cached
 * content first.
 */
public class YtMusicWebView extends CommonWebView {
    public YtMusicWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(BrowserConfig config, WebViewCallback callback) {
        initialize(config, callback);
        WebSettings settings = getSettings();
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }
}
