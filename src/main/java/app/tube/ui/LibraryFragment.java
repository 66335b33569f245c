/*
 * Shows the mobile YouTube library feed in a YtWebView with the default web view setup, inside a
 * layout built through ConfigListener with this fragment as target. onCreateView loads the feed
 * once. initWebView stops any load in progress and loads the feed again, and does nothing before
 * the view exists.
 */
package app.tube.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalriro.tube.video.engine.YtWebView;

import ui.binding.ConfigListener;

import app.res.ids.LayoutIds;
import app.res.ids.ViewIds;

import app.youtube.BaseWebFragment;

public class LibraryFragment extends BaseWebFragment {

    public static LibraryFragment newInstance() {
        LibraryFragment fragment = new LibraryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initWebView() {
        // webView is null until onCreateView has run.
        if (webView != null) {
            webView.stopLoading();
            webView.loadUrl("https://m.youtube.com/feed/library");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ConfigListener config = new ConfigListener(inflater.getContext(), LayoutIds.library);
        config.setTarget(this);

        webView = config.findView(ViewIds.webView, YtWebView.class);
        webView.initDefaultWebView();
        webView.loadUrl("https://m.youtube.com/feed/library");

        return config.getRootView();
    }
}
