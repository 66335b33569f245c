/*
 * Shows the mobile YouTube home page in a YtWebView, inside a layout built through ConfigListener
 * with this fragment as target. onCreateView sets up the web view with a client that, after each
 * finished page, hides the loading view with a delay of 100 passed to ActivityUtils.runWithDelay.
 * It then loads the home URL. initWebView stops any load in progress and loads the same URL again.
 */
package app.tube.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalriro.common.util.ActivityUtils;
import com.jalriro.tube.video.engine.YtWebView;

import ui.binding.ConfigListener;

import app.res.ids.LayoutIds;
import app.res.ids.ViewIds;

import app.youtube.BaseWebFragment;
import app.youtube.ViewContainer;
import app.youtube.YtWebViewClient;

public class HomeFragment extends BaseWebFragment {

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initWebView() {
        // webView is set only in onCreateView, so a call before the view exists does nothing.
        if (webView != null) {
            webView.stopLoading();
            webView.loadUrl("https://m.youtube.com");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ConfigListener config = new ConfigListener(inflater.getContext(), LayoutIds.home);
        config.setTarget(this);

        webView = config.findView(ViewIds.webView, YtWebView.class);
        // The client subclass keeps the base page-finished handling by calling super first, then
        // adds the loading-view hide.
        webView.initWebView(new ViewContainer(null), new YtWebViewClient(webView, true) {

                    @Override
                    public void onPageFinished(String url) {
                        super.onPageFinished(url);

                        ActivityUtils.runWithDelay(HomeFragment.this.getActivity(), 100, () -> {
                            // The loading view is looked up through config on each page finish and
                            // set to GONE, so it also stops taking layout space.
                            View loadingView = config.findView(ViewIds.loadingView);
                            loadingView.setVisibility(View.GONE);
                        });
                    }
                }
        );
        webView.loadUrl("https://m.youtube.com");

        return config.getRootView();
    }
}
