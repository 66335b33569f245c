/*
 * Shows whatever page is passed in the "url" extra inside a YtWebView. The loading view is hidden
 * once a page finishes loading. startWithUrl is the starter that sets that extra.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.tube.video.engine.YtWebView;

import app.res.ids.LayoutIds;
import app.res.ids.ViewIds;
import app.youtube.ViewContainer;
import app.youtube.WebPageFragment;
import app.youtube.YtWebViewClient;

/**
 * 自定义WebView页面
 */
public final class WebViewActivity extends WebPageFragment {

    /**
     * 启动WebViewActivity
     *
     * @param context 上下文
     * @param url     网址
     */
    public static void startWithUrl(Context context, String url) {
        Intent intent = ProxyDelegate.createIntent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.layoutWebView);
        webView = getView(ViewIds.webView, YtWebView.class);
        ViewContainer container = new ViewContainer(null);
        // super.onPageFinished runs first so the parent client's handling still happens. The
        // loading view is then hidden after every finished page, including later navigations.
        webView.initWebView(container, new YtWebViewClient(webView, true) {
            @Override
            public void onPageFinished(String url) {
                super.onPageFinished(url);
                WebViewActivity.this.getView(ViewIds.loadingView).setVisibility(View.GONE);
            }
        });
        // The URL comes only from the extra. Starting this screen any other way passes a null URL
        // to loadUrl.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
