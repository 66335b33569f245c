/*
 * Shows the page passed in the url extra inside a picture-in-picture capable web activity shaped
 * for portrait shorts. onCreate sets the layout and window colors, then attaches a client to the
 * web view that hides the page header shortly after each load. Only then does it load the URL.
 */
package com.jalriro.tube.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Rational;
import android.view.View;

import androidx.annotation.NonNull;

import app.res.ids2.ColorIds;
import app.res.ids.LayoutIds;
import app.res.ids.ViewIds;
import app.youtube.PipWebActivity;
import app.youtube.ViewContainer;
import app.youtube.YtWebViewClient;

import com.jalriro.common.util.ActivityUtils;
import com.jalriro.common.util.WindowUtils;
import com.jalriro.tube.video.engine.YtWebView;

public final class YtShortsActivity extends PipWebActivity {
    public static void startWithUrl(Context context, String url) {
        Intent intent = new Intent(context, YtShortsActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_yt_shorts);
        WindowUtils.setWindowColors(this, ColorIds.primaryBackground);
        WindowUtils.setLightStatusBars(this, false);

        webView = viewByIdAs(ViewIds.webView, YtWebView.class);
        // Unlike the video screen, this passes a container with no host view.
        ViewContainer container = new ViewContainer(null);
        webView.initWebView(container, new YtWebViewClient(webView, false) {
            @Override
            public void onPageFinished(String url) {
                super.onPageFinished(url);

                // The header is hidden 200 ms after a page finishes, and this happens again for
                // every page that finishes loading in this view.
                ActivityUtils.runWithDelay(YtShortsActivity.this, 200, () -> hideHeader());
            }

            private void hideHeader() {
                YtShortsActivity.this.viewById(ViewIds.ytHeader).setVisibility(View.GONE);
            }
        });

        String url = getIntent().getStringExtra("url");
        webView.loadUrl(url);
    }

    /**
     * Picture-in-picture changes are ignored here, so the layout stays as it is in both modes.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, @NonNull Configuration newConfig) {
    }

    @Override
    public Rational getPipAspectRatio() {
        // Width 8 to height 16, that is 1:2, a tall portrait window.
        return new Rational(8, 16);
    }
}
