/*
 * Runs a Task in three phases. onPrepare and the optional loading dialog happen on the calling
 * thread, doInBackground runs on a pool thread, and finish runs on the UI thread, dismissing the
 * dialog and then calling onPostExecute. The Activity is held only weakly. The work is dropped
 * silently if the activity has been collected or destroyed, or if the user cancelled the dialog,
 * and the check is made both before and after the background phase. The static entry points differ
 * only in the TaskConfig they build before calling TaskExecutor.start.
 */
package com.jalriro.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.res.ids2.ViewIds;

public class ActivityUtils {
    /**
     * The delay is a sleep on a background thread, so the calling thread is never blocked. The
     * runnable then runs on the UI thread.
     */
    public static void runWithDelay(final Activity activity, final int delayMillis, final Runnable runnable) {
        executeSilently(activity, new Task() {
            @Override
            public Object doInBackground(TaskExecutor executor) {
                try {
                    Thread.sleep(delayMillis);
                } catch (InterruptedException e) {
                    // Returning the exception as the result tells onPostExecute that the sleep was
                    // interrupted, and it then skips the runnable.
                    return e;
                }
                return null;
            }

            @Override
            public void onPostExecute(Object result) {
                if (result == null) {
                    runnable.run();
                }
            }
        });
    }

    public static void execute(Activity activity, TaskConfig config, Task callback) {
        TaskExecutor.start(new TaskExecutor(activity, config, callback));
    }

    public static void executeWithProgress(Activity activity, String message, Task callback) {
        TaskConfig config = new TaskConfig();
        config.showDialog = true;
        config.message = message;
        TaskExecutor.start(new TaskExecutor(activity, config, callback));
    }

    public static void executeSilently(Activity activity, Task callback) {
        TaskConfig config = new TaskConfig();
        config.showDialog = false;
        TaskExecutor.start(new TaskExecutor(activity, config, callback));
    }

    public static abstract class Task {
        public void onPrepare(TaskExecutor executor) {
        }

        public abstract Object doInBackground(TaskExecutor executor);

        public abstract void onPostExecute(Object result);
    }

    /**
     * Defaults show a non-cancellable dialog. A null message is replaced by a default string
     * inside createLoadingDialog.
     */
    public static class TaskConfig {
        public boolean showDialog = true;
        public boolean cancelable = false;
        public String message;
    }

    public static class TaskExecutor {
        private Dialog progressDialog;
        private TextView messageView;
        private WeakReference<Activity> activityRef;
        private TaskConfig config;
        private Task callback;
        /**
         * Each TaskExecutor creates its own cached pool, shut down once its one task is submitted
         * so that its thread ends with the task.
         */
        private ExecutorService executor = Executors.newCachedThreadPool();
        /**
         * Volatile because the cancel listener writes it on the UI thread while runInBackground
         * reads it on a pool thread.
         */
        private volatile boolean cancelled = false;

        public TaskExecutor(Activity activity, TaskConfig config, Task callback) {
            this.activityRef = new WeakReference<>(activity);
            this.config = config;
            this.callback = callback;
        }

        private boolean isActivityAlive() {
            if (cancelled) return false;
            Activity activity = this.activityRef.get();
            if (activity == null) return false;
            if (activity.isDestroyed()) return false;
            return true;
        }

        private void runInBackground() {
            if (!isActivityAlive()) {
                return;
            }
            // If the activity dies or the task is cancelled while this runs, the result is
            // discarded and onPostExecute is never called.
            Object result = callback.doInBackground(TaskExecutor.this);
            if (isActivityAlive()) {
                UiThreadUtil.runOnUiThread(activityRef.get(), () -> finish(result));
            }
        }

        private void finish(Object result) {
            // progressDialog is only assigned when showDialog is true, so the null check guards a
            // config changed after start.
            if (config.showDialog && progressDialog != null) {
                DialogUtils.dismissSafely(progressDialog);
            }
            callback.onPostExecute(result);
        }

        private void startTask() {
            if (!isActivityAlive()) {
                return;
            }
            // onPrepare runs before the dialog exists and before any background work is queued.
            callback.onPrepare(TaskExecutor.this);
            if (config.showDialog) {
                if (config.cancelable) {
                    progressDialog = DialogUtils.createLoadingDialog(activityRef.get(),
                                                                     config.message,
                                                                     true,
                                                                     new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // shutdown() does not interrupt a running doInBackground, so it runs
                            // to completion. The cancelled flag makes runInBackground discard its
                            // result, or return early if it has not started.
                            cancelled = true;
                            if (!executor.isShutdown()) {
                                executor.shutdown();
                                Log.d(ActivityUtils.class.getSimpleName(), "后台任务停止");
                            }
                        }
                    });
                }
                else {
                    progressDialog = DialogUtils.createLoadingDialog(activityRef.get(),
                                                                     config.message,
                                                                     false,
                                                                     null);
                }
                messageView = progressDialog.getWindow().getDecorView().findViewById(ViewIds.loadingText);
                DialogUtils.showDialogSafely(progressDialog);
            }
            // The background phase is submitted only after the dialog is shown, so the dialog is
            // on screen before work begins.
            executor.execute(() -> runInBackground());
            executor.shutdown();
        }

        static void start(TaskExecutor executor) {
            executor.startTask();
        }

        static ExecutorService getExecutor(TaskExecutor executor) {
            return executor.executor;
        }

        static void setCancelled(TaskExecutor executor, boolean cancel) {
            executor.cancelled = cancel;
        }
    }
}
