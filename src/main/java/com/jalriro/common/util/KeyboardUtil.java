/*
 * Shows and hides the soft keyboard through InputMethodManager. hideSoftInput reports right away
 * through onResult whether the hide call returned true. It then calls onComplete: at once on
 * false, or on true after the input method answers and a further 300 ms wait.
 */
package com.jalriro.common.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtil {

    public abstract static class KeyboardListener {

        public abstract void onComplete();

        public void onResult(boolean hasAction) {

        }
    }

    public static void hideSoftInput(Activity activity, KeyboardListener listener) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no Handler, onReceiveResult runs on the thread that delivers the result. The
        // background sleep and the onPostExecute of ActivityUtils.execute then delay onComplete by
        // 300 ms.
        ResultReceiver resultReceiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                ActivityUtils.TaskConfig taskConfig = new ActivityUtils.TaskConfig();
                taskConfig.showDialog = false;
                ActivityUtils.execute(activity, taskConfig, new ActivityUtils.Task() {
                    @Override
                    public Object doInBackground(ActivityUtils.TaskExecutor taskContext) {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    public void onPostExecute(Object o) {
                        if (listener != null) {
                            listener.onComplete();
                        }
                    }
                });
            }
        };
        // On false the receiver is not waited for, and onComplete runs at once.
        if (!inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0, resultReceiver)) {
            if (listener != null) {
                listener.onResult(false);
                listener.onComplete();
            }
        } else {
            if (listener != null) {
                listener.onResult(true);
            }
        }
    }

    public static void showSoftInput(Activity activity, View view) {
        // showSoftInput acts only on the focused view, so focus is requested first.
        view.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, 0);
    }

}
