/*
 * Tracks which activity is current and whether the app is in the foreground, and holds the state
 * that BaseActivity shares through it: the stack of pending result handlers, the pending
 * permission callback, the night mode and the locale. onCreate registers lifecycle callbacks that
 * keep currentActivity and inBackground up to date. They also turn start and stop counts into the
 * onForegrounded and onBackgrounded hooks, which subclasses override along with onPaused,
 * onResumed and onStopped. Subclasses name the launcher activity that BaseActivity falls back to
 * until markLaunched runs.
 */
package app.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.StrictMode;

import androidx.multidex.MultiDexApplication;

import com.jalriro.common.activity.NightModeType;
import com.jalriro.common.util.DatabaseUtil;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Locale;
import java.util.function.Consumer;

public abstract class AppApplication extends MultiDexApplication {
    /**
     * Starts at -1 and only markLaunched sets it to 1; BaseActivity.onCreate redirects to the
     * launcher while it is not 1.
     */
    protected int launchState = -1;
    /**
     * Count of activities between onStart and onStop; 0 means no activity of the app is started.
     */
    protected volatile int startedCount = 0;
    protected volatile boolean inBackground = true;
    /**
     * Held weakly so a finished activity can still be garbage collected; refreshed on create,
     * resume and activity result.
     */
    protected volatile WeakReference<Activity> currentActivity;
    /**
     * Used as a stack: startForResult pushes to the front, and the result contract reads the front
     * entry and removes it when the result arrives, so the latest request gets the next result.
     */
    protected LinkedList<ResultHandler> resultHandlers = new LinkedList<>();
    /**
     * Set by requestPermissionsIfNeeded and cleared by onRequestPermissionsResult before it is
     * invoked.
     */
    protected volatile Consumer<Boolean> permissionCallback;
    protected NightModeType nightMode = NightModeType.Auto;
    /**
     * Null leaves BaseActivity on the system locale.
     */
    protected Locale locale;

    public abstract Class<? extends Activity> getLauncherClass();

    /**
     * The cast throws ClassCastException if the application object is not an AppApplication.
     */
    public static AppApplication from(Context context) {
        return (AppApplication) context.getApplicationContext();
    }

    private void registerLifecycleCallbacks() {
        this.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // A created activity counts as current even before it is resumed.
                currentActivity = new WeakReference<>(activity);
                inBackground = false;
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
                onPaused(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = new WeakReference<>(activity);
                inBackground = false;
                onResumed(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Only the step from 0 to 1 fires onForegrounded. When switching screens the new
                // activity normally starts before the old one stops, so the count goes 1, 2, 1 and
                // no hook fires.
                startedCount++;
                if (startedCount == 1) {
                    inBackground = false;
                    onForegrounded();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedCount--;
                // At 0 every activity is stopped, so the flag is set before onBackgrounded runs;
                // onStopped still runs for every stop.
                if (startedCount == 0) {
                    inBackground = true;
                    onBackgrounded();
                }
                onStopped(activity);
            }
        });
    }

    public Locale getLocale() {
        return locale;
    }

    public NightModeType getNightMode() {
        return nightMode;
    }

    public void onPaused(Activity activity) {
    }

    public void onResumed(Activity activity) {
    }

    public void onStopped(Activity activity) {
    }

    public void onForegrounded() {
    }

    public void onBackgrounded() {
    }

    /**
     * A new process starts again at -1, so this must run again there before BaseActivity stops
     * redirecting.
     */
    public synchronized void markLaunched() {
        launchState = 1;
    }

    public void setNightMode(NightModeType mode) {
        this.nightMode = mode;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();

        // installs an empty VM policy; the detection is added to the builder only afterwards
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        // Runs before any activity exists, so the first activity's create and start events are
        // already counted.
        DatabaseUtil.initDatabase(context);
        registerLifecycleCallbacks();
    }
}
