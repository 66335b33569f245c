/*
 * Shows the mobile YouTube results page in a YtWebView at a fixed address, with no extras read.
 * The loading view is hidden once a page finishes loading. onBack is overridden to return true.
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
 * 显示Youtube搜索结果
 */
public final class YoutubeResultsActivity extends WebPageFragment {
    /**
     * 启动Youtube搜索结果页面
     *
     * @param context 上下文
     */
    public static void startActivity(Context context) {
        Intent intent = ProxyDelegate.createIntent(context, YoutubeResultsActivity.class);
        context.startActivity(intent);
    }

    @Override
    public boolean onBack() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.layoutYoutubeResults);
        webView = getView(ViewIds.webView, YtWebView.class);
        ViewContainer container = new ViewContainer(null);
        // super.onPageFinished runs before the loading view is hidden, the same way as in
        // WebViewActivity.
        webView.initWebView(container, new YtWebViewClient(webView, true) {
            @Override
            public void onPageFinished(String url) {
                super.onPageFinished(url);
                YoutubeResultsActivity.this.getView(ViewIds.loadingView).setVisibility(View.GONE);
            }
        });
        // The results page is loaded without any query string.
        webView.loadUrl("https://m.youtube.com/results");
    }
}
