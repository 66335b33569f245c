/*
 * Base fragment that owns a YtWebView created by subclasses in initWebView and ties it to the
 * fragment lifecycle: paused and resumed with the fragment, then destroyed and dropped in
 * onDestroy.
 */
package app.youtube;

import androidx.fragment.app.Fragment;

import com.jalriro.tube.video.engine.YtWebView;

public abstract class BaseWebFragment extends Fragment {

    protected YtWebView webView;

    /**
     * Returns true when it used the back press to step back in web history, false when there is no
     * view or no history, so the caller can close instead.
     */
    public boolean handleBack() {
        if (webView != null && webView.canGoBack()) {
            webView.stopLoading();
            webView.goBack();
            return true;
        }
        return false;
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
    public void onPause() {
        super.onPause();
        pauseWebView();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeWebView();
    }

    public void pauseWebView() {
        if (null != webView) {
            webView.onPause();
        }
    }

    public abstract void initWebView();

    public void reloadWebView() {
        if(webView != null) {
            webView.stopLoading();
            webView.reload();
        }
    }

    public void resumeWebView() {
        if (null != webView) {
            webView.onResume();
        }
    }
}
