/*
 * Plays the video page passed in the url extra inside a picture-in-picture capable web activity
 * that may keep playing in the background. The web view gets a container that allows background
 * play and is not sticky, plus a client that hides the page's own header 100 ms after each load.
 * The screen's own header is hidden in picture-in-picture and shown again when it ends. After a
 * premium check, the download button queues the current page URL and title as a download task,
 * first asking for a save directory when none writable is set.
 */
package com.jalriro.tube.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Rational;
import android.view.View;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import app.premium.PremiumManager;
import app.res.ids.LayoutIds;
import app.res.ids.ViewIds;
import app.settings.SettingsStore;
import download.DownloadDirectory;
import app.ui.DownloadTaskActivity;
import app.youtube.PipWebActivity;
import app.youtube.ViewContainer;
import app.youtube.YtWebViewClient;

import com.jalriro.common.util.ActivityUtils;
import com.jalriro.tube.video.engine.YtWebView;

public final class YtVideoActivity extends PipWebActivity {
    public static void startWithUrl(Context context, String url) {
        Intent intent = new Intent(context, YtVideoActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    /**
     * Stays true from construction until finish is called; finish clears it before the base class
     * finishes.
     */
    public boolean running = true;

    private View headerView;

    public String getPageTitle() {
        // Returns null while the web view is not yet set, otherwise the web view's current title.
        return webView == null ? null : webView.getTitle();
    }

    @Override
    public void finish() {
        running = false;
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_yt_video);

        headerView = viewById(ViewIds.layoutHeader);
        webView = viewByIdAs(ViewIds.webView, YtWebView.class);
        ViewContainer container = new ViewContainer(viewById(ViewIds.container)) {
            @Override
            public boolean allowsBackground() {
                return true;
            }

            @Override
            public boolean isSticky() {
                return false;
            }
        };
        webView.initWebView(container, new YtWebViewClient(webView, false) {
            @Override
            public void onPageFinished(String url) {
                super.onPageFinished(url);

                ActivityUtils.runWithDelay(YtVideoActivity.this, 100, () -> hideHeader());
            }

            private void hideHeader() {
                YtVideoActivity.this.viewById(ViewIds.ytVideoHeader).setVisibility(View.GONE);
            }
        });

        String url = getIntent().getStringExtra("url");
        webView.loadUrl(url);

        // keepPlaying is inherited from the base class and is set from the background-play
        // setting, after the URL load has begun.
        keepPlaying = SettingsStore.isBackgroundPlaying(this);
    }

    public void close(View view) {
        finish();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        if (isInPictureInPictureMode) {
            headerView.setVisibility(View.GONE);
        } else {
            headerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Rational getPipAspectRatio() {
        return new Rational(16, 9);
    }

    public void download(View view) {
        PremiumManager.requirePremium(this, this::saveVideo);
    }

    private void saveVideo() {
        DocumentFile dir = DownloadDirectory.getDirectory(this);
        // With a missing or unwritable directory, a toast is shown and the picker opens; the task
        // is then queued from the picker's callback, and this call returns without queuing.
        if (dir == null || !dir.canWrite()) {
            Toast.makeText(this, "select dir to save video", Toast.LENGTH_LONG).show();
            DownloadDirectory.pickDirectory(this, true, pickedDir -> startDownload(pickedDir));
            return;
        }
        DownloadTaskActivity.addDownloadTask(this, webView.getUrl(), webView.getTitle());
    }

    private void startDownload(DocumentFile dir) {
        DownloadTaskActivity.addDownloadTask(this, webView.getUrl(), webView.getTitle());
    }
}
