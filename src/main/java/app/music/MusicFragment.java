/*
 * Base fragment that ties a YtMusicWebView's pause, resume and destroy to its own lifecycle, and
 * lets the host route the back key into the page history; each method checks for a null view
 * first.
 */
package app.music;

import androidx.fragment.app.Fragment;

import com.jalriro.tube.music.engine.YtMusicWebView;

public abstract class MusicFragment extends Fragment {
    protected YtMusicWebView webView;

    /**
     * Returns true only when it stepped back in history; on false the caller handles back itself.
     */
    public boolean handleBack() {
        if (null != webView) {
            if (webView.canGoBack()) {
                webView.stopLoading();
                webView.goBack();
                return true;
            }
        }
        return false;
    }

    public void pauseWebView() {
        if (null != webView) {
            webView.onPause();
        }
    }

    public void resumeWebView() {
        if (null != webView) {
            webView.onResume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != webView) {
            // Nulling the field after destroy turns later pause, resume and back calls into
            // no-ops.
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
}
