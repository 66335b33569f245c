/*
 * Drives the app's activities under Robolectric by building them, clicking views found by their
 * text, and reading the activities, toasts, dialogs and notifications they produce from the
 * shadows. Each test gets an empty key-value store and its own VendorServer, whose base URL goes
 * into the "vendor_server" system property. premium turns the free user into a paid one partway
 * through a test, so one test can check both cases. next, click, menu and request are public
 * static so that other tests can reuse them.
 */
package com.jalriro.tube;

import static app.ui2.AccountTest.screenOf;
import static app.ui2.AccountTest.signIn;
import static app.ui2.AccountTest.waitUntil;
import static app.ui2.AccountTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.view.MenuItem;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SwitchCompat;

import com.jalriro.common.activity.NightModeType;
import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.download.core.Plan;
import com.jalriro.juicer.view.JViewPager;
import com.jalriro.tube.activity.HomeActivity;
import com.jalriro.tube.activity.YtShortsActivity;
import com.jalriro.tube.activity.YtVideoActivity;
import com.jalriro.tube.video.engine.YtWebView;
import com.jalriro.tube.video.main.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.premium.PremiumManager;
import app.settings.SettingsStore;
import app.ui.DownloadTaskActivity;
import app.ui.SettingsActivity;
import app.ui.SignInActivity;
import app.ui.WebViewActivity;
import app.ui.YoutubeResultsActivity;
import app.ui2.GoogleSignInActivity;
import app.ui2.PremiumActivity;
import app.youtube.YtWebViewClient;
import vendorserver.VendorServer;

/** The start, the video side and the settings through the real TubeApplication (jobs 1 to 4 and 6). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The cast holds because the application Robolectric creates here is TubeApplication.
     */
    private final TubeApplication app = (TubeApplication) RuntimeEnvironment.getApplication();
    private VendorServer server;

    @Before
    public void start() throws Exception {
        KeyValueUtil.clear();
        server = new VendorServer().start();
        // Set anew each test because each server gets its own base URL.
        System.setProperty("vendor_server", server.getBaseUrl());
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Premium as the vendor server answers it once test code makes it say paid. */
    private void premium(Activity activity) throws Exception {
        // Signs in first, then makes checkPremium answer 200 with an empty JSON object; the
        // callback is ignored and waitUntil polls until the state flips.
        signIn();
        server.handle("/tincat/v1/account/checkPremium/", ex -> VendorServer.send(ex, 200, "{}"));
        PremiumManager.checkPremium(activity, p -> { });
        waitUntil(PremiumManager::isPremium);
    }

    public static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Proxy intents, marked by the "proxyClass" extra, are reported by their screen class
        // through screenOf, others by component class; null means nothing was started.
        return intent == null ? null : intent.hasExtra("proxyClass") ? screenOf(intent) : intent.getComponent().getClassName();
    }

    /** Clicks the view that shows text, or the nearest one around it that takes clicks. */
    public static void click(Activity activity, String text) {
        // Climbs from the view showing the text to the first one with a click listener, such as
        // the row around a label.
        View view = withText(activity.findViewById(android.R.id.content), text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    /** The items of the popup menu shown last; picks the one named pick, if any. */
    public static List<String> menu(String pick) {
        // The last window view is the most recent popup; its ListView is found depth-first.
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        ListView list = (ListView) find(windows.get(windows.size() - 1), ListView.class);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
            // The loop goes on after a click, so every title is returned; with pick null, nothing
            // is clicked.
            if (titles.get(i).equals(pick)) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        return titles;
    }

    /**
     * Depth-first in child order; returns the first match, or null.
     */
    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void theChooserOpensASideAndRemembersIt() {
        assertEquals(HomeActivity.class.getName(), app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((CheckBox) home.findViewById(R.id.remember)).setChecked(true);
        click(home, "Music");
        assertEquals(com.jalriro.tube.music.main.MainActivity.class.getName(), next(home));
        assertTrue(home.isFinishing());

        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A fresh home forwards at once to the remembered side.
        assertEquals(com.jalriro.tube.music.main.MainActivity.class.getName(), next(again));
        HomeActivity.startHome(again);
        // The intent from startHome opens the chooser without forwarding, and the box is still
        // ticked.
        HomeActivity chooser = Robolectric.buildActivity(HomeActivity.class, shadowOf(again).getNextStartedActivity()).setup().get();
        assertNull(next(chooser));
        assertTrue(((CheckBox) chooser.findViewById(R.id.remember)).isChecked());
        ((CheckBox) chooser.findViewById(R.id.remember)).setChecked(false);
        click(chooser, "Video");
        assertEquals(MainActivity.class.getName(), next(chooser));
        assertNull(next(Robolectric.buildActivity(HomeActivity.class).setup().get()));
    }

    @Test
    public void permissionRepliesReachTheRequestThatAskedForThem() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        List<String> replies = new ArrayList<>();
        home.requestPermissionsIfNeeded(new String[]{android.Manifest.permission.RECORD_AUDIO}, granted -> replies.add("audio " + granted));
        // The request code of the audio request, used below to answer it.
        int audio = shadowOf(home).getLastRequestedPermission().requestCode;
        // asked while the first request is open, the second gets an empty reply at once
        home.getActivityResultRegistry().register("camera", new ActivityResultContracts.RequestPermission(),
                granted -> replies.add("camera " + granted)).launch(android.Manifest.permission.CAMERA);
        // The camera reply comes first because it was given at once; the denied audio reply
        // follows.
        home.onRequestPermissionsResult(audio, new String[]{android.Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("camera false", "audio false"), replies);
    }

    @Test
    public void videoMainHasItsTabsButtonsAndMenu() throws Exception {
        app.markLaunched();
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // Shared text with a link opens the watch page with that link in "url".
        Intent shared = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "https://youtu.be/abc");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, shared).setup();
        MainActivity main = controller.get();
        Intent watch = shadowOf(main).getNextStartedActivity();
        assertEquals(YtVideoActivity.class.getName(), watch.getComponent().getClassName());
        assertEquals("https://youtu.be/abc", watch.getStringExtra("url"));
        // Polled because the block lists fill asynchronously.
        waitUntil(() -> YtWebViewClient.blockedUrls.contains("doubleclick.net") && YtWebViewClient.blockedPaths.contains("/api/stats/ads"));

        JViewPager pager = main.findViewById(R.id.pager);
        ViewGroup tabs = main.findViewById(R.id.tab_bar);
        YtWebView home = pager.getAdapter().getItem(0).getView().findViewById(R.id.web_view);
        assertEquals("https://m.youtube.com", shadowOf(home).getLastLoadedUrl());
        tabs.getChildAt(1).performClick();
        Intent shorts = shadowOf(main).getNextStartedActivity();
        assertEquals(YtShortsActivity.class.getName(), shorts.getComponent().getClassName());
        // While signed out, tab 2 opens SignInActivity and the pager stays on page 0.
        tabs.getChildAt(2).performClick();
        assertEquals(SignInActivity.class.getName(), next(main));
        assertEquals(0, pager.getCurrentItem());
        SettingsStore.setSignedIn(true);
        // Once signed in, tab 3 shows page 2 and marks its first child selected.
        tabs.getChildAt(3).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(((ViewGroup) tabs.getChildAt(3)).getChildAt(0).isSelected());

        click(main, "Refresh");
        YtWebView library = pager.getAdapter().getItem(2).getView().findViewById(R.id.web_view);
        assertEquals(1, shadowOf(library).getReloadInvocations());
        // After the library page moves to history, "Tube" sends it back to the library feed.
        library.loadUrl("https://m.youtube.com/feed/history");
        click(main, "Tube");
        assertEquals("https://m.youtube.com/feed/library", shadowOf(library).getLastLoadedUrl());
        assertNotNull(((ImageView) main.findViewById(R.id.avatar)).getDrawable());
        click(main, "Search");
        assertEquals(YoutubeResultsActivity.class.getName(), next(main));
        click(main, "Downloads");
        assertEquals(DownloadTaskActivity.class.getName(), next(main));
        click(main, "Pro");
        assertEquals(PremiumActivity.class.getName(), next(main));

        click(main, "More");
        // With sign-in set above, the menu offers "Signout Youtube"; "Youtube Setting" opens a
        // WebViewActivity screen through the proxy.
        assertEquals(List.of("Account", "Type Youtube Url", "Youtube Setting", "Signout Youtube", "Setting"), menu("Youtube Setting"));
        Intent settingsPage = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), screenOf(settingsPage));
        assertEquals("https://m.youtube.com/select_site", settingsPage.getStringExtra("url"));
        click(main, "More");
        menu("Setting");
        assertEquals(SettingsActivity.class.getName(), next(main));
        click(main, "More");
        menu("Account");
        assertEquals(GoogleSignInActivity.class.getName(), next(main));
        click(main, "More");
        menu("Type Youtube Url");
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.input_edit)).setText("https://m.youtube.com/watch?v=xyz");
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        // The watch page is started asynchronously after OK, so the test waits before reading it.
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("https://m.youtube.com/watch?v=xyz", shadowOf(main).getNextStartedActivity().getStringExtra("url"));

        // Shared text with no matching link starts nothing.
        controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "see http://example.com"));
        assertNull(next(main));
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(HomeActivity.class.getName(), next(main));
    }

    @Test
    public void signingInAndOutOfYoutube() throws Exception {
        app.markLaunched();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, "More");

        // Signed out, the menu offers "Signin Youtube", whose intent carries the sign-in URL.
        menu("Signin Youtube");
        Intent signIn = shadowOf(main).getNextStartedActivity();
        assertTrue(signIn.getStringExtra("url").startsWith("https://accounts.google.com/InteractiveLogin"));

        ProxyActivity page = Robolectric.buildActivity(ProxyActivity.class, signIn).setup().get();
        YtWebView web = page.findViewById(R.id.web_view);
        // Challenge pages load inside the page, so sign-in is still unset; reaching the mobile
        // home page is intercepted, which marks the user signed in, shows a toast and returns to
        // MainActivity.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://accounts.google.com/signin/v2/challenge")));
        assertFalse(SettingsStore.hasSignedIn());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://m.youtube.com/")));
        assertTrue(SettingsStore.hasSignedIn());
        assertEquals("signin success", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), next(page));

        click(main, "More");
        assertTrue(menu("Signout Youtube").contains("Signout Youtube"));
        // Confirming the dialog clears the sign-in.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        assertFalse(SettingsStore.hasSignedIn());
        assertEquals("signout success", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A minimal main-frame GET with a gesture and no headers, used to call
     * shouldOverrideUrlLoading directly.
     */
    public static android.webkit.WebResourceRequest request(String url) {
        return new android.webkit.WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Map.of(); }
        };
    }

    private static String clipboard(Activity activity) {
        // Reads the first item of the primary clip.
        return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static Intent watch(Class<? extends Activity> page, String url) {
        // The explicit intent with a "url" extra that opens a watch page.
        return new Intent(RuntimeEnvironment.getApplication(), page).putExtra("url", url);
    }

    @Test
    public void watchPageCopiesSharesAndKeepsPictureInPictureDownloadAndBackgroundPlayForPremium() throws Exception {
        app.markLaunched();
        String url = "https://m.youtube.com/watch?v=abc";
        YtVideoActivity free = Robolectric.buildActivity(YtVideoActivity.class, watch(YtVideoActivity.class, url)).setup().get();
        assertEquals(url, shadowOf((YtWebView) free.findViewById(R.id.web_view)).getLastLoadedUrl());
        click(free, "Copy");
        assertEquals(url, clipboard(free));
        click(free, "Share");
        // Share starts a chooser whose wrapped intent carries the URL as text.
        assertEquals(url, shadowOf(free).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        click(free, "PiP");
        // For a free user, both PiP and Download lead to PremiumActivity.
        assertEquals("only premium user allow", ShadowToast.getTextOfLatestToast());
        assertEquals(PremiumActivity.class.getName(), next(free));
        click(free, "Download");
        assertEquals(PremiumActivity.class.getName(), next(free));
        click(free, "Close");
        assertTrue(free.isFinishing());

        premium(free);
        SettingsStore.setBackgroundPlaying(true);
        // Premium status, background play and the PiP feature are all in place before the second
        // page is built.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        ActivityController<YtVideoActivity> controller = Robolectric.buildActivity(YtVideoActivity.class, watch(YtVideoActivity.class, url)).setup();
        YtVideoActivity video = controller.get();
        click(video, "Download");
        waitUntil(() -> shadowOf(video).peekNextStartedActivity() != null);
        Intent pick = shadowOf(video).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // Answering the tree picker adds a plan for the URL and opens the task list.
        shadowOf(video).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload")));
        assertEquals(url, Plan.getPlanList().get(0).url);
        assertEquals(DownloadTaskActivity.class.getName(), next(video));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Stopping with background play posts notification 2048 with the URL as its text; starting
        // again removes it.
        controller.pause().stop();
        assertEquals(url, shadowOf(notifications).getNotification(2048).extras.getString("android.text"));
        controller.start().resume();
        assertNull(shadowOf(notifications).getNotification(2048));
        // Reads the page's private "premium" field and waits for it to be true before trying PiP.
        waitUntil(() -> org.robolectric.util.ReflectionHelpers.getField(video, "premium"));
        click(video, "PiP");
        assertTrue(video.isInPictureInPictureMode());
    }

    @Test
    public void shortsPageCopiesSharesAndKeepsPictureInPictureForPremium() {
        app.markLaunched();
        String url = "https://m.youtube.com/shorts/xyz";
        // A free user: copy and share work, PiP leads to PremiumActivity, and Back finishes the
        // page.
        YtShortsActivity shorts = Robolectric.buildActivity(YtShortsActivity.class, watch(YtShortsActivity.class, url)).setup().get();
        click(shorts, "Copy");
        assertEquals(url, clipboard(shorts));
        click(shorts, "Share");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(shorts).getNextStartedActivity().getAction());
        click(shorts, "PiP");
        assertEquals(PremiumActivity.class.getName(), next(shorts));
        click(shorts, "Back");
        assertTrue(shorts.isFinishing());
    }

    @Test
    public void settingsKeepTheirSwitchesAndOpenTheirPages() throws Exception {
        app.markLaunched();
        ActivityController<ProxyActivity> controller = Robolectric.buildActivity(ProxyActivity.class,
                com.jalriro.common.proxy.ProxyDelegate.createIntent(app, SettingsActivity.class)).setup();
        ProxyActivity settings = controller.get();
        // The view with id night_mode_switch is used here as the background-play switch.
        SwitchCompat background = settings.findViewById(R.id.night_mode_switch);
        assertEquals("Sign in", ((TextView) settings.findViewById(R.id.name_text)).getText().toString());
        background.setChecked(true);
        // For a free user, the switch turns itself back off after a toast and the setting stays
        // false.
        assertEquals("only pro version available", ShadowToast.getTextOfLatestToast());
        assertFalse(background.isChecked());
        assertFalse(SettingsStore.isBackgroundPlaying(app));
        click(settings, "Night mode");
        // No dialog has been shown yet in this test.
        assertNull(ShadowDialog.getLatestDialog());
        click(settings, "Sign in");
        assertEquals(GoogleSignInActivity.class.getName(), next(settings));

        premium(settings);
        // Pausing and resuming refreshes the page after premium arrives.
        controller.pause().resume();
        assertEquals("Disable", ((TextView) settings.findViewById(R.id.night_mode_text)).getText().toString());
        background.setChecked(true);
        // Polled because the setting is saved asynchronously.
        waitUntil(() -> SettingsStore.isBackgroundPlaying(app));
        click(settings, "Night mode");
        com.jalriro.juicer.view.JListView modes = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        // Item 1 is Enable, which is both stored and applied to the application.
        modes.performItemClick(modes.getAdapter().getView(1, null, modes), 1, 1);
        assertEquals(NightModeType.Enable, SettingsStore.getNightMode());
        assertEquals(NightModeType.Enable, app.getNightMode());

        ProxyActivity again = Robolectric.buildActivity(ProxyActivity.class,
                com.jalriro.common.proxy.ProxyDelegate.createIntent(app, SettingsActivity.class)).setup().get();
        // A new settings page reads the stored values back.
        assertEquals("Enable", ((TextView) again.findViewById(R.id.night_mode_text)).getText().toString());
        assertTrue(((SwitchCompat) again.findViewById(R.id.night_mode_switch)).isChecked());
        ((TextView) again.findViewById(R.id.url_input)).setText("https://m.youtube.com/watch?v=abc");
        click(again, "Open");
        assertEquals(YtVideoActivity.class.getName(), next(again));
        click(again, "Download folder");
        Intent pick = shadowOf(again).getNextStartedActivity();
        shadowOf(again).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMovies")));
        // The picked tree URI is stored under "DownloadDirectory".
        assertTrue(KeyValueUtil.getString("DownloadDirectory", "").endsWith("primary%3AMovies"));
        click(again, "Clear cache");
        assertEquals("clear success", ShadowToast.getTextOfLatestToast());
        click(again, "About");
        // The About text holds the version followed by a contact line.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content_text)).getText().toString().contains("1.0\nsupport@vendor.example"));
    }
}
