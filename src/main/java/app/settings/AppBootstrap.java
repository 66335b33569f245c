/*
 * Ties startup to premium state. initApp installs ApiClient's header and error hooks and picks a
 * download strategy. loadBlockUrls fetches and saves the app config, then re-checks premium and
 * requests the block lists that BlockUrlCallback handles. setupDownloader runs again after each
 * premium check, sign-in or login gate, so the strategy follows the current premium state.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;

import com.jalriro.base.core.dto.UserInfo;
import com.jalriro.common.activity.NightModeType;
import com.jalriro.common.util.NotificationChannelUtil;

import app.premium.ApiClient;
import app.premium.PremiumManager;
import app.premium.UserSession;
import app.ui2.GoogleSignInActivity;
import app.ui2.LoginGate;

import app.base.AppApplication;
import app.base.BaseActivity;

import app.network.RequestConfig;

import app.download.AesM3u8Decryptor;
import app.download.FreeM3u8Decryptor;

import config.AppConfig;

public class AppBootstrap {

    public static void loadBlockUrls(Activity activity) {
        PremiumManager.fetchAppConfig(activity, res -> {
            ConfigStore.saveConfig(res.toJSONString());

            PremiumManager.checkPremium(activity, premiumInfo -> {
                AppBootstrap.setupDownloader(activity);
            });

            RequestConfig config = new RequestConfig();
            config.showDialog = false;
            config.isLocal = true;

            // The request sends no body and uses a config with no dialog; BlockUrlCallback handles
            // the response.
            ApiClient.put(activity, "https://www.appserver.example/tincat/v1/app/ytBlockUrlList", null, config, new BlockUrlCallback());
        });
    }

    /**
     * Installs the request header provider and error handler on every call; `mainProcess` gates the
     * main-process setup of night mode, notification channels and the premium callback.
     */
    public static void initApp(AppApplication app, boolean mainProcess) {
        Context context = app.getApplicationContext();

        ApiClient.setHeaderProvider(headers -> {
            UserInfo user = UserSession.getUserInfo();
            if (user != null) {
                // The session id is sent only when a user is stored.
                headers.put("Sid", user.sid);
            }
        });
        ApiClient.setErrorHandler(c -> {
            // The cast assumes errors arrive with a BaseActivity context.
            PremiumManager.runPremiumCallback((BaseActivity) c);
        });

        setupDownloader(context);

        if (mainProcess) {
            app.setNightMode(SettingsStore.getNightMode());

            // 清除无用的通知渠道
            NotificationChannelUtil.deleteChannelsExcept(context, new String[]{
                    "DownloadContent",
                    "DownloadComplete"});

            PremiumManager.setPremiumCallback(c -> { 
                // The stored user is cleared before sign-in is requested again; the strategy is
                // chosen anew once sign-in completes.
                UserSession.saveUserInfo(null);

                GoogleSignInActivity.requestSignIn((BaseActivity) c, () -> {
                    setupDownloader(c);
                });
            });
        }
    }

    public static void ensureSignedIn(BaseActivity activity) {
        if (UserSession.getUserInfo() == null) {
            // With no stored user, this runs the premium callback, which in the main process leads
            // to sign-in.
            PremiumManager.runPremiumCallback(activity);
        } else {
            LoginGate.check(activity, () -> {
                AppBootstrap.setupDownloader(activity);
            });
        }
    }

    public static void setupDownloader(Context context) {
        // Free mode also writes night mode and background play as off, overwriting what the user
        // stored.
        if (PremiumManager.isPremium()) {
            AppConfig.setDownloadStrategy(new AesM3u8Decryptor(null, null));
        } else {
            // 关闭免费版不适合使用的功能
            AppConfig.setDownloadStrategy(new FreeM3u8Decryptor(null, null));
            SettingsStore.setNightMode(NightModeType.Disable);
            SettingsStore.setBackgroundPlaying(false);
        }
    }
}
