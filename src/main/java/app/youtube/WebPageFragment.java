/*
 * Base screen built on StubActivity that owns a YtWebView, pauses and resumes it with the
 * lifecycle, and destroys it in onDestroy. Its public methods taking a View are click handlers for
 * close, copy, back, forward and refresh.
 */
package app.youtube;

import android.view.View;
import android.widget.Toast;

import com.jalriro.common.util.AndroidVersion;
import com.jalriro.tube.video.engine.YtWebView;

import app.premium.StubActivity;

public abstract class WebPageFragment extends StubActivity {

    protected YtWebView webView;

    public void pauseWebView() {
        if(webView != null) {
            webView.onPause();
        }
    }

    public void resumeWebView() {
        if(null != webView) {
            webView.onResume();
        }
    }

    public void close(View view) {
        finish();
    }

    public void copy(View view) {
        // Requires webView to be set, as do goback, goforward and refresh.
        AndroidVersion.copyToClipboard(getContext(), webView.getUrl());
        Toast.makeText(getContext(), "copy url to clipboard", Toast.LENGTH_SHORT).show();
    }

    public void goback(View view) {
        webView.goBack();
    }

    public void goforward(View view) {
        webView.goForward();
    }

    /**
     * With web history it stops the current load, steps back and returns false without calling the
     * StubActivity version; with no history or no view it defers to that version.
     */
    @Override
    public boolean onBack() {
        if (webView != null && webView.canGoBack()) {
            webView.stopLoading();
            webView.goBack();
            return false;
        }
        return super.onBack();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if(null != webView) {
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseWebView();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeWebView();
    }

    public void refresh(View view) {
        webView.reload();
    }

}
