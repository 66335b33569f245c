/*
 * Dialog callback for the typed-URL menu item: a confirmed entry opens the video player with the
 * typed text as given.
 */
package com.jalriro.tube.video.main;

import com.jalriro.common.util.DialogUtils;
import com.jalriro.tube.activity.YtVideoActivity;

class UrlInputCallback extends DialogUtils.InputCallback {
    final MainActivity activity;

    UrlInputCallback(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onResult(boolean ok, String url) {
        if (ok) {
            YtVideoActivity.startWithUrl(activity, url);
        }
    }
}
