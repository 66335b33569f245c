package com.jalriro.common.util;

import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {

    /**
     * Removes the child from the parent on the parent's UI thread, then runs onRemoved there.
     */
    public static void removeViewOnUiThread(ViewGroup parent, View child, Runnable onRemoved) {
        parent.post(() -> {
            parent.removeView(child);
            onRemoved.run();
        });
    }
}
