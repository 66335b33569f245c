/*
 * Hosts the video screen: three web-based fragment pages (home, subscriptions, library) switched
 * by a tab bar whose second tab opens Shorts in a separate activity. tab() maps tab positions to
 * pages and onPageSelected maps them back, so both offsets must stay in step. Shared text and
 * restart intents arrive through onCreate and onNewIntent; YouTube links open the video player,
 * while a refresh intent rebuilds every page. The overflow menu covers account, manual URL entry,
 * YouTube site settings and sign-in or sign-out, and sign-out wipes WebView cookies, storage and
 * caches before resetting the pages.
 */
package com.jalriro.tube.video.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.jalriro.base.core.dto.UserInfo;
import com.jalriro.common.util.DialogUtils;
import com.jalriro.common.util.FileUtils2;
import com.jalriro.common.util.PermissionUtil;
import com.jalriro.juicer.view.JViewPager;
import com.jalriro.tube.activity.HomeActivity;
import com.jalriro.tube.activity.YtShortsActivity;
import com.jalriro.tube.activity.YtVideoActivity;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import app.premium.HostActivity;
import app.premium.UserSession;
import app.res.ids.DrawableIds;
import app.res.ids.LayoutIds;
import app.res.ids.ViewIds;
import app.settings.AppBootstrap;
import app.settings.SettingsStore;
import app.tube.ui.HomeFragment;
import app.tube.ui.LibraryFragment;
import app.tube.ui.SubscriptionsFragment;
import app.ui.DownloadTaskActivity;
import app.ui.SettingsActivity;
import app.ui.SignInActivity;
import app.ui.WebViewActivity;
import app.ui.YoutubeResultsActivity;
import app.ui2.PremiumActivity;
import app.youtube.BaseWebFragment;

import org.apache.commons.lang3.StringUtils;

public final class MainActivity extends HostActivity {
    private ImageView avatarView;
    private JViewPager viewPager;
    private LinearLayout tabLayout;

    /**
     * Only a non-empty EXTRA_TEXT that starts with a known YouTube prefix opens the player;
     * anything else is silently ignored.
     */
    private void handleIntent(Intent intent) {
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (StringUtils.isNotEmpty(text) && checkYoutubeUrl(text)) {
            YtVideoActivity.startWithUrl(this, text);
        }
    }

    private boolean checkYoutubeUrl(String text) {
        List<String> validUrls = new LinkedList<>();
        validUrls.add("https://www.youtube.com/");
        validUrls.add("https://m.youtube.com/");
        validUrls.add("https://youtube.com/");
        validUrls.add("https://youtu.be/");
        Iterator<String> it = validUrls.iterator();
        while (true) {
            if (!it.hasNext()) {
                return false;
            }
            if (text.startsWith(it.next())) {
                return true;
            }
        }
    }

    /**
     * Restarts with CLEAR_TOP and a "refresh" extra; when this activity is already running,
     * onNewIntent sees the extra and resets the pages instead of looking for a URL.
     */
    public static void restart(Context context) {
        Intent intent = new Intent(context, com.jalriro.tube.video.main.MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("refresh", true);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    private void openAccount() {
        AppBootstrap.ensureSignedIn(this);
    }

    private void showUrlInputDialog() {
        DialogUtils.showInputDialog(this, "type youtube url", null, new UrlInputCallback(this));
    }

    private void openYoutubeSettings() {
        WebViewActivity.startWithUrl(this, "https://m.youtube.com/select_site");
    }

    private void signInYoutube() {
        SignInActivity.startSignIn(this);
    }

    private void confirmSignOut() {
        DialogUtils.showConfirmDialog(this, "Are you sure to signout?", b -> signOut(b));
    }

    private void signOut(Boolean confirmed) {
        if (confirmed) {
            // A throwaway WebView is created only to call its instance methods for history, form
            // data and cache, and is destroyed afterwards; cookies and web storage are cleared
            // through their global singletons.
            WebView webView = new WebView(this);
            webView.clearHistory();
            CookieManager.getInstance().removeAllCookies(null);
            webView.clearFormData();
            WebStorage.getInstance().deleteAllData();
            webView.clearCache(true);
            // Service worker caches live on disk under the app's webview directory and are removed
            // by path; a failure is only printed, so sign-out still completes.
            try {
                File dataDir = getDir("webview", Context.MODE_PRIVATE);
                FileUtils2.deleteRecursively(new File(dataDir.getAbsolutePath() + "/Default/Service Worker/ScriptCache"));
                FileUtils2.deleteRecursively(new File(dataDir.getAbsolutePath() + "/Default/Service Worker/CacheStorage"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            webView.destroy();
            Toast.makeText(app, "signout success", Toast.LENGTH_SHORT).show();
            // Clearing the flag makes more() offer sign-in again and makes tab() send taps on
            // later tabs to the sign-in screen.
            SettingsStore.setSignedIn(false);
            resetPages();
        }
    }

    private void openSettings() {
        SettingsActivity.startActivity(this);
    }

    /**
     * Each adapter page is cast to BaseWebFragment and has its web view re-initialised, then the
     * pager returns to the first page.
     */
    private void resetPages() {
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            ((BaseWebFragment) viewPager.getAdapter().getItem(i)).initWebView();
        }
        viewPager.setCurrentItem(0);
    }

    public void download(View view) {
        DownloadTaskActivity.startActivity(this);
    }

    public void home(View view) {
        ((BaseWebFragment) viewPager.getAdapter().getItem(viewPager.getCurrentItem())).initWebView();
    }

    public void more(View view) {
        DialogUtils.PopupMenuBuilder menu = DialogUtils.createPopupMenu(this, view);
        menu.addItem("Account", () -> openAccount());
        menu.addItem("Type Youtube Url", () -> showUrlInputDialog());
        menu.addItem("Youtube Setting", () -> openYoutubeSettings());
        // The sign-in or sign-out entry is chosen from the stored flag each time the menu opens.
        if (!SettingsStore.hasSignedIn()) {
            menu.addItem("Signin Youtube", () -> signInYoutube());
        } else {
            menu.addItem("Signout Youtube", () -> confirmSignOut());
        }
        menu.addItem("Setting", () -> openSettings());
        menu.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.videoMain);
        avatarView = viewByIdAs(ViewIds.avatar, ImageView.class);
        tabLayout = viewByIdAs(ViewIds.tabBar, LinearLayout.class);
        viewPager = viewByIdAs(ViewIds.pager, JViewPager.class);
        viewPager.setDisableScroll(true);
        // With three pages, an offscreen limit of 3 keeps all of them retained, so their web views
        // survive tab switches.
        viewPager.setOffscreenPageLimit(3);
        // All entries share the factory; position 0 is home, 1 subscriptions, 2 library.
        for (int i = 0; i < 3; i++) {
            viewPager.addPage(new JViewPager.PageEntry("") {
                @Override
                public Fragment createFragment(int position, String param) {
                    switch (position) {
                        case 0:
                            return HomeFragment.newInstance();
                        case 1:
                            return SubscriptionsFragment.newInstance();
                        case 2:
                            return LibraryFragment.newInstance();
                        default:
                            return null;
                    }
                }
            }, false);
        }
        viewPager.getAdapter().notifyDataSetChanged();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int newIndex) {
                for (int i = 0; i < tabLayout.getChildCount(); i++) {
                    ImageView img = (ImageView) ((LinearLayout) tabLayout.getChildAt(i)).getChildAt(0);
                    img.setSelected(false);
                }
                // Tab 1 opens Shorts in its own activity, so pages after the first sit one tab further
                if (newIndex != 0) {
                    // For example, page 1 (subscriptions) lights tab 2 and page 2 (library) lights
                    // tab 3.
                    newIndex++;
                }
                ImageView img = (ImageView) ((LinearLayout) tabLayout.getChildAt(newIndex)).getChildAt(0);
                img.setSelected(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The pager already sits at page 0, so onPageSelected does not fire and the first icon is
        // marked by hand.
        tab(tabLayout.getChildAt(0));
        ImageView img = (ImageView) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(0);
        img.setSelected(true);
        // The launching intent may carry a shared link, handled once the pages exist.
        handleIntent(getIntent());
        // The permission result is not used; the callback is empty.
        PermissionUtil.requestNotificationPermission(this, b -> {
        });
        AppBootstrap.loadBlockUrls(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A refresh intent from restart() rebuilds the pages and skips URL handling; any other
        // intent is checked for a shared link.
        boolean refresh = intent.getBooleanExtra("refresh", false);
        if (refresh) {
            resetPages();
            return;
        }
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserInfo user = UserSession.getUserInfo();
        // The default avatar is set on every resume so a photo from a previous session does not
        // linger; a signed-in user's photo then loads over it with a 200 ms cross-fade.
        if (avatarView != null) {
            avatarView.setImageResource(DrawableIds.defaultAvatar);
        }
        if (user != null) {
            Glide.with(getApplicationContext()).load(user.photoUrl).transition(new DrawableTransitionOptions().crossFade(200)).into(avatarView);
        }
    }

    public void pro(View view) {
        PremiumActivity.launch(this);
    }

    public void refresh(View view) {
        ((BaseWebFragment) viewPager.getAdapter().getItem(viewPager.getCurrentItem())).reloadWebView();
    }

    public void search(View view) {
        YoutubeResultsActivity.startActivity(this);
    }

    public void tab(View view) {
        // A null view, such as a missing first tab child, is ignored.
        if (view == null) {
            return;
        }
        LinearLayout layout = (LinearLayout) view.getParent();
        int index = 0;
        for (int i = 0; i < layout.getChildCount(); i++) {
            LinearLayout child = (LinearLayout) layout.getChildAt(i);
            if (child == view) {
                index = i;
                break;
            }
        }
        // Tab 0 shows page 0, tab 1 opens Shorts without moving the pager, and tab n from 2 up
        // shows page n-1 when signed in, otherwise it opens sign-in; for example, tab 3 selects
        // page 2, the library.
        if (index == 0) {
            viewPager.setCurrentItem(index, false);
            return;
        }
        if (index == 1) {
            YtShortsActivity.startWithUrl(this, "https://m.youtube.com/shorts");
        } else if (index <= 1 || SettingsStore.hasSignedIn()) {
            viewPager.setCurrentItem(index - 1, false);
        } else {
            SignInActivity.startSignIn(this);
        }
    }

    @Override
    public void closeActivity() {
        // The current page gets the first chance to consume back; only if it declines does the app
        // go home.
        BaseWebFragment fragment = (BaseWebFragment) viewPager.getAdapter().getItem(viewPager.getCurrentItem());
        if (fragment.handleBack()) return;
        HomeActivity.startHome(this);
    }
}
