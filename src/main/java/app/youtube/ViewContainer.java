/*
 * Hands the wrapped view to BrowserConfig as the fullscreen container; it must be a ViewGroup.
 */
package app.youtube;

import android.view.View;
import android.view.ViewGroup;

import com.jalriro.common.webview.BrowserConfig;

public class ViewContainer extends BrowserConfig {

    public View view;

    public ViewContainer(View view) {
        this.view = view;
    }

    @Override
    public ViewGroup getFullscreenContainer() {
        return (ViewGroup) view;
    }
}
