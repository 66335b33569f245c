/*
 * Typed access to settings stored in KeyValueUtil. Background play defaults to the current premium
 * state until it is set, and night mode is stored by its enum name.
 */
package app.settings;

import android.content.Context;

import com.jalriro.common.activity.NightModeType;
import com.jalriro.common.util.KeyValueUtil;

import app.premium.PremiumManager;

public class SettingsStore {
    public static Boolean isBackgroundPlaying(Context c) {
        return KeyValueUtil.getBoolean("BackgroundPlaying", PremiumManager.isPremium());
    }

    public static NightModeType getNightMode() {
        // A stored name that is not a NightModeType constant makes valueOf throw
        // IllegalArgumentException.
        return NightModeType.valueOf(KeyValueUtil.getString("NightMode", NightModeType.Disable.name()));
    }

    public static boolean hasSignedIn() {
        return KeyValueUtil.getBoolean("HasSignin", false);
    }

    public static void setBackgroundPlaying(boolean value) {
        KeyValueUtil.put("BackgroundPlaying", value);
    }

    public static void setSignedIn(boolean value) {
        KeyValueUtil.put("HasSignin", value);
    }

    public static void setNightMode(NightModeType value) {
        KeyValueUtil.put("NightMode", value.name());
    }
}
