/*
 * Shows the YouTube Music site in the inherited webView, set up with a MusicWebClient and a
 * YtRequestFilter. A loading view is hidden once a page has finished loading.
 */
package app.music2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.common.util.ActivityUtils;
import com.jalriro.tube.music.engine.YtMusicWebView;

import ui.binding.ConfigListener;

import app.res.ids.LayoutIds;
import app.res.ids.ViewIds;

import app.music.MusicFragment;
import app.music.MusicWebClient;
import app.music.YtRequestFilter;

public class MusicWebFragment extends MusicFragment {

    public static MusicWebFragment newInstance() {
        MusicWebFragment fragment = new MusicWebFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final ConfigListener configListener = new ConfigListener(inflater.getContext(), LayoutIds.layoutFour);
        configListener.setTarget(this);

        webView = configListener.findView(ViewIds.viewTwentySix, YtMusicWebView.class);
        final YtRequestFilter filter = new YtRequestFilter(webView) {
            @Override
            public void onPageFinished(String url) {
                super.onPageFinished(url);
                // Hides the loading view 100 ms after each finished page. super runs first so the
                // filter keeps its own page-finished handling.
                ActivityUtils.runWithDelay(getActivity(), 100, () -> {
                    final View loading = configListener.findView(ViewIds.viewTwentyEight);
                    loading.setVisibility(View.GONE);
                });
            }
        };

        // The client and filter are set up before loadUrl, so the first request already goes
        // through them.
        webView.setup(new MusicWebClient(), filter);
        webView.loadUrl("https://music.youtube.com");
        return configListener.getRootView();
    }

}
