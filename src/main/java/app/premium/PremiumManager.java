/*
 * Decides premium access for the running app and fetches remote app configuration. Each check
 * first needs a stored user from UserSession. With one, it calls ApiClient.put on a path ending in
 * the app name from getAppInfo and treats status 200 as premium. checkPremium caches that answer
 * under "isPremium", and isPremium later reads it without any request, so it reflects the latest
 * completed check. getAppInfo maps the package name to display data. fetchAppConfig hands the
 * parsed server config to its caller, then may prompt for an update and exit the process when a
 * forced update is declined.
 */
package app.premium;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.base.core.dto.FeatureItem;
import com.jalriro.common.util.AndroidVersion;
import com.jalriro.common.util.DialogUtils;
import com.jalriro.common.util.KeyValueUtil;

import java.util.function.Consumer;

import app.feature.FeatureGroup;
import app.network.JsonCallback;
import app.network.RequestConfig;
import app.res.refs.StringRefs;
import app.ui2.PremiumActivity;

public class PremiumManager {
    /**
     * A single process-wide hook, set by setPremiumCallback and run by runPremiumCallback. It is
     * public, so it can also be assigned directly.
     */
    public static Consumer<Activity> premiumCallback;

    /**
     * Runs onSuccess only after the server confirms premium. With no saved user, or with any
     * status other than 200, it shows a toast and opens PremiumActivity. For example, a signed-in
     * user whose check returns 403 lands on PremiumActivity, and onSuccess never runs.
     */
    public static void requirePremium(Activity activity, Runnable onSuccess) {
        if (UserSession.getUserInfo() == null) {
            Toast.makeText(activity, "only premium user allow", Toast.LENGTH_SHORT).show();
            PremiumActivity.launch(activity);
            return;
        }

        RequestConfig config = new RequestConfig();
        config.showDialog = true;
        config.isLocal = true;
        // The app name becomes the last path segment. For example, com.jalriro.browser checks
        // ".../checkPremium/Tincat".
        ApiClient.put(activity, "https://www.vendor.example/tincat/v1/account/checkPremium/" + getAppInfo(activity).name, null, config, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject response, int statusCode) {
                if (200 == statusCode) {
                    onSuccess.run();
                } else {
                    Toast.makeText(activity, "only premium user allow", Toast.LENGTH_SHORT).show();
                    PremiumActivity.launch(activity);
                }
            }
        });
    }

    /**
     * Reports false at once, with no request, when no user is stored, and leaves the cached flag
     * untouched. Otherwise the callback gets the server's answer after that answer is cached.
     */
    public static void checkPremium(Activity activity, Consumer<Boolean> callback) {
        if (UserSession.getUserInfo() == null) {
            callback.accept(false);
            return;
        }

        RequestConfig config = new RequestConfig();
        config.showDialog = false;
        config.isLocal = true;
        ApiClient.put(activity, "https://www.vendor.example/tincat/v1/account/checkPremium/" + getAppInfo(activity).name, null, config, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject response, int statusCode) {
                boolean isPremium = 200 == statusCode;
                // Written before the callback, so isPremium called from inside the callback
                // already sees the new value.
                KeyValueUtil.put("isPremium", isPremium);
                callback.accept(isPremium);
            }
        });
    }

    /**
     * The consumer receives the parsed config whether or not an update is offered. The update
     * dialog follows only when version.canUpdate is true.
     */
    public static void fetchAppConfig(Activity activity, Consumer<JSONObject> consumer) {
        RequestConfig config = new RequestConfig();
        config.showDialog = false;
        config.isLocal = true;
        ApiClient.put(activity, "https://www.vendor.example/tincat/v1/app/config", null, config, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject response, int statusCode) {
                // The "config" field carries JSON as a string, so it is parsed a second time to
                // get an object.
                JSONObject config = JSON.parseObject(response.getString("config"));
                consumer.accept(config);

                // By this point the consumer has already run, so it gets the config before any
                // update prompt appears.
                JSONObject version = config.getJSONObject("version");
                boolean canUpdate = version.getBooleanValue("canUpdate");
                if (canUpdate) {
                    String message = version.getString("remark");
                    DialogUtils.showConfirmDialog(activity, message, (confirm) -> {
                        if (confirm) {
                            String url = version.getString("url");
                            // Store details links are opened by the app id in their "id" query
                            // parameter, and any other URL opens as given. For a details link with
                            // id=com.jalriro.tube, appId becomes com.jalriro.tube.
                            if (url.startsWith("https://play.google.com/store/apps/details")) {
                                String appId = Uri.parse(url).getQueryParameter("id");
                                AndroidVersion.openPlayStore(activity, appId);
                            } else {
                                AndroidVersion.openUrl(activity, url);
                            }
                        } else if (version.getBooleanValue("forceUpdate")) {
                            Toast.makeText(activity, "this version not support anymore", Toast.LENGTH_SHORT).show();
                            System.exit(0);
                        }
                    });
                }
            }

            @Override
            public boolean shouldHandle() {
                String message = "Network error. Please make sure the network is ok!";
                DialogUtils.showConfirmDialog(activity, message, (confirm) -> {
                    System.exit(0);
                });
                return false;
            }
        });
    }

    /**
     * Builds the display data for the premium screen from the package name. Its name field is also
     * the path segment the premium checks send. Any package not listed in the switch gets null.
     */
    public static FeatureGroup getAppInfo(Context context) {
        FeatureGroup appInfo = new FeatureGroup();
        // Every branch keeps this default remark except the browser package, which replaces it
        // with a localized string.
        appInfo.remark = "The Premium version is bound to your account and supports multiple device logins.";

        String packageName = context.getPackageName();
        switch (packageName) {
            case "com.jalriro.browser":
                appInfo.name = "Tincat";
                appInfo.title = "Tincat Browser";
                appInfo.policyUrl = "https://www.vendor.example/app/tincat/policy.html";
                appInfo.documentUrl = "https://www.vendor.example/app/tincat/index.html";
                appInfo.remark = context.getString(StringRefs.browser_premium_remark);
                appInfo.details.add(new FeatureItem(context.getString(StringRefs.browser_feature1_title), context.getString(StringRefs.browser_feature1_desc)));
                appInfo.details.add(new FeatureItem(context.getString(StringRefs.browser_feature2_title), context.getString(StringRefs.browser_feature2_desc)));
                appInfo.details.add(new FeatureItem(context.getString(StringRefs.browser_feature3_title), context.getString(StringRefs.browser_feature3_desc)));
                appInfo.details.add(new FeatureItem(context.getString(StringRefs.browser_feature4_title), context.getString(StringRefs.browser_feature4_desc)));
                appInfo.details.add(new FeatureItem(context.getString(StringRefs.browser_feature5_title), context.getString(StringRefs.browser_feature5_desc)));
                appInfo.details.add(new FeatureItem(context.getString(StringRefs.browser_feature6_title), context.getString(StringRefs.browser_feature6_desc)));
                break;
            case "com.jalriro.download":
                appInfo.name = "Vidcat";
                appInfo.title = "Video Download";
                appInfo.policyUrl = "https://www.vendor.example/app/vidcat/policy.html";
                appInfo.documentUrl = "https://www.vendor.example/app/vidcat/index.html";
                appInfo.details.add(new FeatureItem(context.getString(StringRefs.download_feature1_title), context.getString(StringRefs.download_feature1_desc)));
                appInfo.details.add(new FeatureItem(context.getString(StringRefs.download_feature2_title), context.getString(StringRefs.download_feature2_desc)));
                appInfo.details.add(new FeatureItem(context.getString(StringRefs.download_feature3_title), context.getString(StringRefs.download_feature3_desc)));
                appInfo.details.add(new FeatureItem(context.getString(StringRefs.download_feature4_title), context.getString(StringRefs.download_feature4_desc)));
                appInfo.details.add(new FeatureItem(context.getString(StringRefs.download_feature5_title), context.getString(StringRefs.download_feature5_desc)));
                break;
            // This package adds no feature items, so details stays as the new FeatureGroup left
            // it.
            case "com.jalriro.player":
                appInfo.name = "Player";
                appInfo.title = "Tincat Player";
                appInfo.policyUrl = "https://www.vendor.example/app/player/policy.html";
                appInfo.documentUrl = "https://www.vendor.example/app/player/index.html";
                break;
            case "com.jalriro.tikcap":
                appInfo.name = "Tikcap";
                appInfo.title = "Tincat Live";
                appInfo.policyUrl = "https://www.vendor.example/app/tikcap/policy.html";
                appInfo.documentUrl = "https://www.vendor.example/app/tikcap/index.html";
                // These items and the ones for the tube package use fixed English text instead of
                // string resources.
                appInfo.details.add(new FeatureItem("Follow Live Streamers", "Pro version can follow streamers and listen to their status."));
                appInfo.details.add(new FeatureItem("Live Video Download", "Pro version allow download live videos if avaliable."));
                break;
            case "com.jalriro.tube":
                appInfo.name = "Tube";
                appInfo.title = "Tincat Tube";
                appInfo.policyUrl = "https://www.vendor.example/app/tube/policy.html";
                appInfo.documentUrl = "https://www.vendor.example/app/tube/index.html";
                appInfo.details.add(new FeatureItem("Youtube Ad Block", "Pro version support block youtube ads."));
                appInfo.details.add(new FeatureItem("Download Support", "Pro version allow to download youtube videos."));
                appInfo.details.add(new FeatureItem("Night Mode", "Pro version support Night Mode to protect your eyes but need android Q or higher."));
                appInfo.details.add(new FeatureItem("Picture-In-Picture", "Pro version support PIP Mode to enhance experience."));
                appInfo.details.add(new FeatureItem("Background Playing", "Retreat to the background without stopping playback"));
                appInfo.details.add(new FeatureItem("Music Support", "Pro version support youtube music."));
                break;
            default:
                return null;
        }

        return appInfo;
    }

    public static String getSupportEmail(Context context) {
        return "support@vendor.example";
    }

    /**
     * Reads only local state. It returns false without a saved user, and otherwise the value last
     * cached by checkPremium, defaulting to false if no check has finished.
     */
    public static boolean isPremium() {
        if (UserSession.getUserInfo() == null) {
            return false;
        }

        return KeyValueUtil.getBoolean("isPremium", false);
    }

    public static void setPremiumCallback(Consumer<Activity> callback) {
        premiumCallback = callback;
    }

    /**
     * Does nothing when no callback has been set.
     */
    public static void runPremiumCallback(Activity activity) {
        if (premiumCallback != null) {
            premiumCallback.accept(activity);
        }
    }
}
