/*
 * Base activity for a YtWebView page that premium users can move into picture-in-picture. onCreate
 * asks PremiumManager for the status through a callback that sets premium. onPause leaves the web
 * view running while in picture-in-picture or when keepPlaying is set, and stopping while in
 * picture-in-picture finishes the activity. Back navigation walks web history before closing, and
 * a new intent carrying a url extra loads in the same web view.
 */
package app.youtube;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Rational;
import android.view.View;
import android.widget.Toast;

import com.jalriro.common.util.AndroidVersion;
import com.jalriro.tube.video.engine.YtWebView;

import org.apache.commons.lang3.StringUtils;

import app.base.BaseActivity;
import app.premium.PremiumManager;
import app.ui2.PremiumActivity;

public abstract class PipWebActivity extends BaseActivity {

    protected YtWebView webView;
    /**
     * False until the PremiumManager callback sets it, so pip rejects requests made before then.
     */
    protected boolean premium;
    /**
     * Subclasses set this to keep the web view running when the activity is paused outside
     * picture-in-picture.
     */
    protected boolean keepPlaying = false;

    private void setPremium(Boolean premium) {
        this.premium = premium;
    }

    public void resumeWebView() {
        if (null != webView) {
            webView.onResume();
        }
    }

    public void copy(View view) {
        // Requires webView to be set; the same holds for share and onNewIntent.
        AndroidVersion.copyToClipboard(this, webView.getUrl());
        Toast.makeText(this, "copy url to clipboard", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PremiumManager.checkPremium(this, this::setPremium);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != webView) {
            webView.destroy();
            webView = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String url = intent.getStringExtra("url");
        // A missing or empty url extra leaves the current page as it is.
        if (StringUtils.isNotEmpty(url)) {
            webView.stopLoading();
            webView.loadUrl(url);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // In picture-in-picture the activity is paused but still on screen, so pausing the web
        // view would stop playback in the small window.
        if (isInPictureInPictureMode()) {
            return;
        }

        if (keepPlaying) {
            return;
        }

        pauseWebView();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeWebView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Being stopped while in picture-in-picture means the small window is no longer visible,
        // so the activity finishes rather than staying in the background.
        if (isInPictureInPictureMode()) {
            finish();
        }
    }

    public void pauseWebView() {
        if (null != webView) {
            webView.onPause();
        }
    }

    /**
     * Non-premium users get a toast and the premium screen. Otherwise the device feature is
     * checked and the subclass's aspect ratio is used; any exception while entering, such as a
     * ratio the system refuses, is caught and shown as an error toast.
     */
    public void pip(View view) {
        if (!premium) {
            Toast.makeText(this, "only premium user allow", Toast.LENGTH_SHORT).show();
            PremiumActivity.launch(this);
            return;
        }

        try {
            PackageManager packageManager = getPackageManager();
            boolean pipSupported = packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
            if (pipSupported) {
                PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
                builder.setAspectRatio(getPipAspectRatio());
                enterPictureInPictureMode(builder.build());
            } else {
                Toast.makeText(this, "device not support picture-in-picture", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "enter picture-in-picture error", Toast.LENGTH_SHORT).show();
        }
    }

    public void share(View view) {
        AndroidVersion.shareText(this, webView.getTitle(), webView.getUrl());
    }

    /**
     * Each back action steps one page back in web history, and the activity closes only when none
     * is left.
     */
    @Override
    public void closeActivity() {
        if (webView != null && webView.canGoBack()) {
            webView.stopLoading();
            webView.goBack();
        } else {
            super.closeActivity();
        }
    }

    public abstract Rational getPipAspectRatio();
}
