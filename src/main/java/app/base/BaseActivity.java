/*
 * Applies the application's locale and night mode, and sends the user back to the launcher until
 * the app is marked launched. It also offers two callback-style helpers that keep their state in
 * AppApplication. startForResult pushes a ResultHandler and fires one shared result launcher,
 * whose contract asks the front handler for the Intent and the parsed payload, then pops it when
 * the result arrives. requestPermissionsIfNeeded asks only for missing permissions and answers
 * through a single stored callback. Once past the launch check, each instance registers with the
 * default EventBus, and back presses go to closeActivity.
 */
package app.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.jalriro.common.activity.NightModeType;
import com.jalriro.common.util.AndroidVersion;
import com.jalriro.common.util.WindowUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class BaseActivity extends AppCompatActivity {
    protected AppApplication app;
    protected ActivityResultLauncher<Object> resultLauncher;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Reads the locale from the application context because this runs before onCreate, while
        // the app field is still unset.
        AppApplication application = (AppApplication) newBase.getApplicationContext();
        if (application.getLocale() != null) {
            // The derived context carries the chosen locale, so resources this activity loads
            // resolve in that language.
            Configuration overrideConfiguration = newBase.getResources().getConfiguration();
            overrideConfiguration.setLocale(application.getLocale());
            Context updateContext = newBase.createConfigurationContext(overrideConfiguration);
            super.attachBaseContext(updateContext);
            return;
        }

        super.attachBaseContext(newBase);
    }

    public void back(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = AppApplication.from(this);

        // Night mode is set on the delegate before super.onCreate so the activity is created with
        // it; below Q nothing is set here.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.Q) {
            NightModeType nightMode = app.getNightMode();
            // Auto follows the system setting at creation time, e.g. a dark system theme gives
            // MODE_NIGHT_YES.
            if (nightMode == NightModeType.Auto) {
                boolean isSystemNightMode = AndroidVersion.isSystemNightMode(this);
                getDelegate().setLocalNightMode(isSystemNightMode ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
            }

            if (nightMode == NightModeType.Enable) {
                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }

            if (nightMode == NightModeType.Disable) {
                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }

        super.onCreate(savedInstanceState);

        //确保app正确启动
        if (AppApplication.from(this).launchState != 1) {
            Class<? extends Activity> launcherClass = app.getLauncherClass();
            if (launcherClass != null) {
                Intent intent = new Intent(this, launcherClass);
                // CLEAR_TASK takes effect only together with NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                return;
            }
        }

        //注册startResult
        resultLauncher = registerForActivityResult(new ActivityResultContract<Object, ActivityResult>() {
            @Override
            public Intent createIntent(@NonNull Context context, Object input) {
                return app.resultHandlers.getFirst().createIntent(context);
            }

            @Override
            public ActivityResult parseResult(int resultCode, @Nullable Intent intent) {
                ActivityResult ar = new ActivityResult();
                // Only RESULT_OK reaches the handler's parseResult; cancel or any other code gives
                // success false with a null result.
                if (resultCode == Activity.RESULT_OK) {
                    ar.success = true;
                    ar.result = app.resultHandlers.getFirst().parseResult(resultCode, intent);
                } else {
                    ar.success = false;
                }
                return ar;
            }
        }, new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult activityResult) {
                // Marks this activity as current before the handler runs, so code in the handler
                // sees it.
                app.currentActivity = new WeakReference<>(BaseActivity.this);
                app.inBackground = false;

                // Pops the handler whose createIntent produced this request; the empty check
                // covers a result with no pending handler.
                if (!app.resultHandlers.isEmpty()) {
                    app.resultHandlers.removeFirst().onActivityResult(activityResult.success, activityResult.result);
                }
                Log.d("aa", "当前activityResultConsumers = " + app.resultHandlers.size());
            }
        });

        WindowUtils.enableEdgeToEdge(this);

        // EventBus requires at least one @Subscribe method, which onEventAsync supplies.
        EventBus.getDefault().register(this);
        // Back presses go through closeActivity so subclasses can change the back action by
        // overriding that one method.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                closeActivity();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Subscribed to Object, so it receives every posted event, and ignores it.
     */
    @Subscribe
    public void onEventAsync(Object event) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Fragments and result launchers get their replies through super.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<String> noPermissions = new ArrayList<>();

        // Collects the denied names; e.g. grantResults {GRANTED, DENIED} for {CAMERA,
        // RECORD_AUDIO} leaves only RECORD_AUDIO.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                noPermissions.add(permissions[i]);
            }
        }

        // Only the reply to requestPermissionsIfNeeded (request code 100) is its callback's.
        if (requestCode == 100 && app.permissionCallback != null) {
            // Cleared before invoking so it runs at most once per request, and the callback may
            // itself start a new request that stores another one.
            Consumer<Boolean> callback = app.permissionCallback;
            app.permissionCallback = null;
            // A single denial makes the whole request report false.
            if (noPermissions.size() > 0) {
                callback.accept(false);
            } else {
                callback.accept(true);
            }
        }
    }

    public View viewById(int id) {
        return findViewById(id);
    }

    public <E> E viewByIdAs(int id, Class<E> cls) {
        // The cast is unchecked and cls only fixes E, so a wrong type fails where the result is
        // used, not here.
        return (E) findViewById(id);
    }

    public <O> void startForResult(ResultHandler<O> handler) {
        // Must be at the front before launch, because the contract's createIntent reads
        // getFirst().
        app.resultHandlers.addFirst(handler);
        if (resultLauncher != null) {
            resultLauncher.launch(null);
        }
    }

    /**
     * Requests only the permissions not yet granted, under request code 100; if all are granted,
     * the callback runs at once with true.
     */
    public void requestPermissionsIfNeeded(String[] permissions, Consumer<Boolean> callback) {
        List<String> noPermissions = new ArrayList<>();

        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                noPermissions.add(permission);
            }
        }

        if (noPermissions.size() > 0) {
            // A second request made before the first is answered replaces this callback.
            app.permissionCallback = callback;
            requestPermissions(noPermissions.toArray(new String[noPermissions.size()]), 100);
            return;
        }

        callback.accept(true);
    }

    /**
     * Default back action; subclasses override it to do more than finish.
     */
    public void closeActivity() {
        finish();
    }
}
