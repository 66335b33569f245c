/*
 * Shows the mobile YouTube subscriptions feed in a YtWebView with the default web view setup,
 * inside a layout built through ConfigListener with this fragment as target. onCreateView loads
 * the feed once. initWebView stops any load in progress and reloads it, and it has no effect
 * before the view exists.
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

public class SubscriptionsFragment extends BaseWebFragment {

    public static SubscriptionsFragment newInstance() {
        SubscriptionsFragment fragment = new SubscriptionsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initWebView() {
        // webView is null until onCreateView has run.
        if (webView != null) {
            webView.stopLoading();
            webView.loadUrl("https://m.youtube.com/feed/subscriptions");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ConfigListener config = new ConfigListener(inflater.getContext(), LayoutIds.subscriptions);
        config.setTarget(this);

        webView = config.findView(ViewIds.webView, YtWebView.class);
        webView.initDefaultWebView();
        webView.loadUrl("https://m.youtube.com/feed/subscriptions");

        return config.getRootView();
    }
}
