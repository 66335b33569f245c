/*
 * Shows the signed-in user, the night mode, the background-play switch and the download directory,
 * and handles the buttons that change them. refreshViews reads UserSession, SettingsStore and
 * DownloadDirectory and rewrites every bound view. It runs on each onResume and after a directory
 * or night-mode change, so onCreate must bind all the views before the first resume. Night mode
 * and turning background play on both depend on PremiumManager.isPremium. Turning background play
 * off is always stored.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.documentfile.provider.DocumentFile;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.jalriro.base.core.dto.UserInfo;
import com.jalriro.common.activity.NightModeType;
import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.common.util.DialogUtils;
import com.jalriro.juicer.view.JShapeableImageView;
import com.jalriro.tube.TubeApplication;
import com.jalriro.tube.activity.YtVideoActivity;

import app.premium.PremiumManager;
import app.premium.StubActivity;
import app.premium.UserSession;
import app.res.ids.DrawableIds;
import app.res.ids.LayoutIds;
import app.res.ids.ViewIds;
import app.settings.AppBootstrap;
import app.settings.SettingsStore;
import about.AboutDialog;

import download.DownloadDirectory;

import org.apache.commons.lang3.StringUtils;

/**
 * 设置页面
 */
public final class SettingsActivity extends StubActivity {

    private TextView nightModeText;
    private SwitchCompat backgroundPlaySwitch;
    private TextView downloadLocationText;
    private TextView nameText, accountText;
    private JShapeableImageView avatarImage;

    /**
     * The user views are first reset to the signed-out defaults and then overwritten when a user
     * exists. This way a sign-out between two resumes puts the defaults back.
     */
    private void refreshViews() {
        UserInfo user = UserSession.getUserInfo();
        nameText.setText("Sign in");
        accountText.setText("Purchasing Premium version you need login first");
        avatarImage.setImageResource(DrawableIds.defaultAvatar);
        if (user != null) {
            nameText.setText(user.name);
            accountText.setText(user.account);
            // The avatar is loaded with Glide through the application context, so the load is not
            // tied to this activity's lifecycle. It fades in over 200 ms.
            Glide.with(getContext().getApplicationContext())
                    .load(user.photoUrl)
                    .transition(
                            new DrawableTransitionOptions().crossFade(200)
                    )
                    .into(avatarImage);
        }

        // The label is the enum constant's name, for example "Auto".
        nightModeText.setText(SettingsStore.getNightMode().name());
        // This setChecked also fires the switch listener when the stored value differs from the
        // switch's current state.
        backgroundPlaySwitch.setChecked(
                SettingsStore.isBackgroundPlaying(getActivity())
        );

        DocumentFile directory = DownloadDirectory.getDirectory(getContext());
        downloadLocationText.setText(
                DownloadDirectory.displayName(directory)
        );
    }

    /**
     * refreshViews reads the directory from DownloadDirectory again rather than using the argument
     * passed here.
     */
    private void onDownloadLocationChanged(DocumentFile directory) {
        refreshViews();
    }

    /**
     * which is the index picked in the dialog. For example, 1 selects "Enable", and valueOf maps
     * it back to NightModeType.Enable. The mode is stored, pushed to the application, and the
     * activity is recreated so this screen redraws in the new mode.
     */
    private void onNightModeSelected(String[] modes, Integer which) {
        SettingsStore.setNightMode(NightModeType.valueOf(modes[which]));
        refreshViews();
        TubeApplication
                .fromContext(getActivity())
                .setNightMode(
                        SettingsStore.getNightMode()
                );
        getActivity().recreate();
    }

    /**
     * 启动设置页面
     *
     * @param context 上下文
     */
    public static void startActivity(Context context) {
        // The intent is built by ProxyDelegate, the same way every other screen here is started.
        Intent intent = ProxyDelegate.createIntent(context, SettingsActivity.class);
        context.startActivity(intent);
    }

    /**
     * 跳转到关于我们页面
     *
     * @param view 按钮
     */
    public void about(View view) {
        AboutDialog.show(getContext());
    }

    /**
     * 清除缓存
     *
     * @param view 按钮
     */
    public void clearCahce(View view) {
        // 清除WebView缓存
        WebView webView = new WebView(getContext());
        // clearCache(true) clears the app's WebView resource cache, disk files included. The
        // temporary view exists only for this call and is destroyed straight after.
        webView.clearCache(true);
        webView.destroy();
        Toast.makeText(getContext(), "clear success", Toast.LENGTH_SHORT).show();
    }

    public void downloadLocation(View view) {
        // When the user picks a directory, the callback refreshes the shown location.
        DownloadDirectory.pickDirectory(getActivity(), true, this::onDownloadLocationChanged);
    }

    public void nightMode(View view) {
        // Non-premium users get a toast and no dialog.
        if (!PremiumManager.isPremium()) {
            Toast.makeText(getActivity(), "only pro version available", Toast.LENGTH_SHORT).show();
            return;
        }

        // The order of these names fixes which dialog index maps to which mode in
        // onNightModeSelected.
        String[] modes = {
                NightModeType.Auto.name(),
                NightModeType.Enable.name(),
                NightModeType.Disable.name(),
        };
        DialogUtils.showSingleChoiceDialog(getActivity(), null, modes, which -> {
            onNightModeSelected(modes, which);
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.layoutSettings);

        nightModeText = getView(ViewIds.nightModeText, TextView.class);
        backgroundPlaySwitch = getView(ViewIds.nightModeSwitch, SwitchCompat.class);

        downloadLocationText = getView(ViewIds.downloadLocationText, TextView.class);

        nameText = getView(ViewIds.nameText, TextView.class);
        accountText = getView(ViewIds.accountText, TextView.class);
        avatarImage = getView(ViewIds.avatarImage, JShapeableImageView.class);

        // Switching off is stored at once. Switching on stores true only inside requirePremium's
        // callback for premium users. Anyone else gets a toast and the switch is set back to off.
        // That setChecked(false) fires this listener again with false, which stores false.
        backgroundPlaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (PremiumManager.isPremium()) {
                        PremiumManager.requirePremium(getActivity(), () -> {
                            SettingsStore.setBackgroundPlaying(isChecked);
                        });
                    } else {
                        Toast.makeText(getActivity(), "only pro version available", Toast.LENGTH_SHORT).show();
                        backgroundPlaySwitch.setChecked(false);
                    }
                } else {
                    SettingsStore.setBackgroundPlaying(isChecked);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume picks up changes made on other screens, such as signing in or
        // choosing a directory.
        refreshViews();
    }

    public void openYoutube(View view) {
        // Empty input does nothing. Any other text is handed to YtVideoActivity as a URL without
        // further checks.
        EditText urlText = getView(ViewIds.urlInput, EditText.class);
        String url = urlText.getText().toString();
        if (StringUtils.isNotEmpty(url)) {
            YtVideoActivity.startWithUrl(getContext(), url);
        }
    }

    public void signin(View view) {
        // Signing in is handled entirely by AppBootstrap.ensureSignedIn.
        AppBootstrap.ensureSignedIn(getActivity());
    }
}
