/*
 * Shows a text dialog with the app title, then the version name, then the support address on a new
 * line.
 */
package about;

import android.app.Activity;
import android.content.Context;

import com.jalriro.common.util.DialogUtils;
import com.jalriro.common.util.MetaDataUtil;

import app.premium.PremiumManager;

/**
 * The about box: app name, version and the support address.
 */
public final class AboutDialog {
    public static void show(Context context) {
        // The context is cast to Activity, so it has to be one.
        DialogUtils.showTextDialog((Activity) context, PremiumManager.getAppInfo(context).title + " "
                + MetaDataUtil.getVersionName(context) + "\n" + PremiumManager.getSupportEmail(context));
    }
}
