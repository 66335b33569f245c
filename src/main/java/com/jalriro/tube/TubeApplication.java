/*
 * Application class that starts the app and shows or hides a background-play notification as the
 * video screen leaves or returns to the foreground. onCreate works out whether this is the main
 * process before AppBootstrap.initApp runs, and the lifecycle hooks act only in that process.
 * Stopping YtVideoActivity posts the notification when all four checks hold: premium, the
 * background-play setting, the activity's running flag and a non-empty page title. Resuming that
 * activity cancels the notification.
 */
package com.jalriro.tube;

import android.app.Activity;
import android.content.Context;

import com.jalriro.common.util.AndroidVersion;
import com.jalriro.tube.activity.HomeActivity;
import com.jalriro.tube.activity.YtVideoActivity;

import app.base.AppApplication;
import app.notification.BackgroundNotifier;
import app.premium.PremiumManager;
import app.settings.AppBootstrap;
import app.settings.SettingsStore;

import org.apache.commons.lang3.StringUtils;

public class TubeApplication extends AppApplication {
	protected boolean mainProcess;

	/**
	 * The cast works only when this class is the app's Application.
	 */
	public static TubeApplication fromContext(Context appContext) {
		return (TubeApplication) appContext.getApplicationContext();
	}

	@Override
	public Class<? extends Activity> getLauncherClass() {
		return HomeActivity.class;
	}

	@Override
	public void onResumed(Activity activity){
		super.onResumed(activity);

		if (mainProcess && activity instanceof YtVideoActivity) {
			BackgroundNotifier.cancelNotification(this);
		}
	}

	@Override
	public void onStopped(Activity activity){
		super.onStopped(activity);

		if (mainProcess && activity instanceof YtVideoActivity) {
			YtVideoActivity ytActivity = (YtVideoActivity) activity;
			String title = ytActivity.getPageTitle();
			if (PremiumManager.isPremium() && ytActivity.running && SettingsStore.isBackgroundPlaying(this) && StringUtils.isNotEmpty(title)) {
				BackgroundNotifier.showBackgroundNotification(this, title);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		String processName = AndroidVersion.getProcessName(getApplicationContext(), android.os.Process.myPid());
		if (StringUtils.isNotEmpty(processName)) {
			// A name containing the package name followed by ":" marks a secondary process, which
			// is not the main one. When the name is empty, mainProcess stays false.
			mainProcess = !processName.contains(getPackageName() + ":");
		}

		AppBootstrap.initApp(this, mainProcess);
	}
}
