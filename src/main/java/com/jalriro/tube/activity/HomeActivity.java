/*
 * Serves as the entry screen where the user picks the video or the music main screen, with a
 * checkbox that remembers the choice in key-value storage. On creation it jumps straight to the
 * remembered screen, unless it was started through startHome, which sets the disableAuto extra to
 * suppress that jump. Each pick button restarts the chosen main screen, then stores the checkbox
 * state and the chosen type.
 */
package com.jalriro.tube.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.core.splashscreen.SplashScreen;

import app.premium.HostActivity;
import app.res.ids2.ColorIds;
import app.res.ids.LayoutIds;
import app.res.ids.ViewIds;

import com.jalriro.common.util.AndroidVersion;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.common.util.WindowUtils;
import com.jalriro.tube.TubeApplication;
import com.jalriro.tube.video.main.MainActivity;

public final class HomeActivity extends HostActivity {
    CheckBox rememberCheck;

    /**
     * Brings this screen up in a new task above a cleared stack with the auto-jump turned off, and
     * finishes the caller when the caller is an activity.
     */
    public static void startHome(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("disableAuto", true);
        context.startActivity(intent);

        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        TubeApplication.fromContext(this).markLaunched();
        super.onCreate(savedInstanceState);
        // The compat splash screen is installed only below Android 12 (API 31, S).
        if (AndroidVersion.getSdkVersion() < Build.VERSION_CODES.S) {
            SplashScreen.installSplashScreen(this);
        }
        WindowUtils.setWindowColors(this, ColorIds.primaryColor);
        setContentView(LayoutIds.activity_home);

        rememberCheck = viewByIdAs(ViewIds.remember, CheckBox.class);
        boolean disableAuto = getIntent().getBooleanExtra("disableAuto", false);
        boolean remember = KeyValueUtil.getBoolean("Remember", false);
        // The jump needs both the stored flag and no disableAuto extra; a missing type counts as
        // Video, and any other stored type opens music. Creation goes on afterwards, so the
        // checkbox is set either way.
        if (!disableAuto && remember) {
            String type = KeyValueUtil.getString("RememberType", "Video");
            if ("Video".equals(type)) {
                MainActivity.restart(this);
            } else {
                com.jalriro.tube.music.main.MainActivity.restart(this);
            }
        }
        rememberCheck.setChecked(remember);
    }

    public void openMusic(View view) {
        com.jalriro.tube.music.main.MainActivity.restart(this);
        KeyValueUtil.put("Remember", rememberCheck.isChecked());
        KeyValueUtil.put("RememberType", "Music");
    }

    public void openVideo(View view) {
        MainActivity.restart(this);
        KeyValueUtil.put("Remember", rememberCheck.isChecked());
        KeyValueUtil.put("RememberType", "Video");
    }
}
