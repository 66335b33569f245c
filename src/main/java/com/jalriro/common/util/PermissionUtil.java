/*
 * Requests location and notification permissions by handing the consumer on to
 * BaseActivity.requestPermissionsIfNeeded.
 */
package com.jalriro.common.util;

import android.Manifest;
import android.os.Build;

import java.util.function.Consumer;

import app.base.BaseActivity;

public class PermissionUtil {

    public static void requestLocationPermission(BaseActivity activity, Consumer<Boolean> consumer) {
        activity.requestPermissionsIfNeeded(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, consumer);
    }

    public static void requestNotificationPermission(BaseActivity activity, Consumer<Boolean> consumer) {
        // Before API 33 POST_NOTIFICATIONS is not a runtime permission, so the consumer gets true
        // at once without any prompt.
        if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.TIRAMISU) {
            consumer.accept(true);
            return;
        }
        activity.requestPermissionsIfNeeded(new String[]{Manifest.permission.POST_NOTIFICATIONS}, consumer);
    }

}
