package com.jalriro.common.util;

import android.app.Activity;

public class UiThreadUtil {

    /**
     * Runs on the activity's UI thread: at once when already there, else posted. Nothing runs
     * when there is no activity (e.g. a detached fragment's).
     */
    public static void runOnUiThread(Activity activity, Runnable runnable) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(runnable);
    }
}
