/*
 * Hosts the music screen: two fragment pages (library and web) in a pager driven by a tab bar,
 * plus a play control laid out as a bottom sheet. Tab taps call tab(), which moves the pager, and
 * the page listener then marks the matching tab icon as selected. Events arrive through
 * onEventAsync and are handled on the UI thread, where a URL event starts playback on the play
 * control once PremiumManager.requirePremium calls back. Back handling collapses the sheet first,
 * then asks the current page, then returns home.
 */
package com.jalriro.tube.music.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.jalriro.common.util.UiThreadUtil;
import com.jalriro.common.util.DialogUtils;
import com.jalriro.common.util.WindowUtils;
import com.jalriro.juicer.view.JViewPager;
import com.jalriro.tube.activity.HomeActivity;
import com.jalriro.tube.music.component.PlayControlView;

import app.music.MusicFragment;
import app.music.PlaylistStore;
import app.music2.LibraryFragment;
import app.music2.MusicWebFragment;
import app.premium.HostActivity;
import app.premium.PremiumManager;
import app.res.ids.DimenIds;
import app.res.ids.LayoutIds;
import app.res.ids.ViewIds;
import app.settings.AppBootstrap;
import app.settings.UrlEvent;
import app.ui.SettingsActivity;
import app.ui2.PremiumActivity;

public final class MainActivity extends HostActivity {

    private PlayControlView playControl;
    private LinearLayout tabLayout;
    private JViewPager viewPager;
    private BottomSheetBehavior bottomSheet;

    /**
     * Relaunches this screen with NEW_TASK and CLEAR_TOP so an existing instance is brought
     * forward, tags the intent with a "refresh" extra, and finishes the caller when it is an
     * Activity.
     */
    public static void restart(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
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

    private void confirmClearCache() {
        // Clearing runs only from the dialog callback, and only when the user confirmed.
        DialogUtils.showConfirmDialog(this, "Sure to clear cached songs?", confirmed -> clearCacheIfConfirmed(confirmed));
    }

    private void clearCacheIfConfirmed(Boolean confirmed) {
        if (confirmed) {
            PlaylistStore.clearCache(this);
        }
    }

    private void openSettings() {
        SettingsActivity.startActivity(this);
    }

    /**
     * Events other than UrlEvent are ignored; for a URL, playback is handed to requirePremium as a
     * callback rather than started directly.
     */
    private void handleEvent(Object event) {
        if (!(event instanceof UrlEvent)) {
            return;
        }
        UrlEvent urlEvent = (UrlEvent) event;
        PremiumManager.requirePremium(this, () -> playItem(urlEvent));
    }

    private void playItem(UrlEvent event) {
        playControl.playFromUrl(this, event.url);
    }

    /**
     * Builds the overflow popup anchored to the tapped view; each item only forwards to a private
     * helper.
     */
    public void more(View view) {
        DialogUtils.PopupMenuBuilder menu = DialogUtils.createPopupMenu(this, view);
        menu.addItem("Account", () -> openAccount());
        menu.addItem("Clear Cache", () -> confirmClearCache());
        menu.addItem("Setting", () -> openSettings());
        menu.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.musicMain);
        WindowUtils.setWindowColors(this, DimenIds.statusBar);
        WindowUtils.setLightStatusBars(this, false);

        playControl = viewByIdAs(ViewIds.playControl, PlayControlView.class);
        tabLayout = viewByIdAs(ViewIds.tabBar, LinearLayout.class);
        viewPager = viewByIdAs(ViewIds.pager, JViewPager.class);
        viewPager.setDisableScroll(true);
        // With only two pages, an offscreen limit of 2 keeps both fragments retained, so switching
        // tabs does not rebuild them.
        viewPager.setOffscreenPageLimit(2);
        // Both entries share the same factory and the position argument picks the fragment, so
        // page 0 is the library and page 1 the web page.
        for (int i = 0; i < 2; i++) {
            viewPager.addPage(new JViewPager.PageEntry("") {
                @Override
                public Fragment createFragment(int position, String param) {
                    switch (position) {
                        case 0:
                            return LibraryFragment.newInstance();
                        case 1:
                            return MusicWebFragment.newInstance();
                        default:
                            return null;
                    }
                }
            }, false);
        }
        // The adapter is notified once, after all pages have been added.
        viewPager.getAdapter().notifyDataSetChanged();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int newIndex) {
                // Tab children are LinearLayouts whose first child is the icon; tab index equals
                // page index here, so every icon is cleared and only the one at newIndex is set.
                for (int i = 0; i < tabLayout.getChildCount(); i++) {
                    ImageView img = (ImageView) ((LinearLayout) tabLayout.getChildAt(i)).getChildAt(0);
                    img.setSelected(false);
                }
                ImageView img = (ImageView) ((LinearLayout) tabLayout.getChildAt(newIndex)).getChildAt(0);
                img.setSelected(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Selecting page 0 while the pager is already at 0 does not fire onPageSelected, so the
        // first icon is marked by hand.
        tab(tabLayout.getChildAt(0));
        ImageView img = (ImageView) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(0);
        img.setSelected(true);
        // from() throws unless playControl is a child of a CoordinatorLayout that carries a bottom
        // sheet behavior.
        bottomSheet = BottomSheetBehavior.from(playControl);
        bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
            }
        });
    }

    @Override
    public void onEventAsync(Object event) {
        // handleEvent touches views, so it is posted to the UI thread.
        UiThreadUtil.runOnUiThread(this, () -> handleEvent(event));
    }

    public void pro(View view) {
        PremiumActivity.launch(this);
    }

    /**
     * Finds the tapped tab's position among its parent's children and shows that page; a view not
     * found in the parent falls back to page 0.
     */
    public void tab(View view) {
        LinearLayout layout = (LinearLayout) view.getParent();
        int index = 0;
        for (int i = 0; i < layout.getChildCount(); i++) {
            LinearLayout child = (LinearLayout) layout.getChildAt(i);
            if (child == view) {
                index = i;
                break;
            }
        }
        viewPager.setCurrentItem(index, false);
    }

    @Override
    public void closeActivity() {
        // Back order: an expanded player sheet collapses and consumes the press; otherwise a
        // MusicFragment page may consume it via handleBack(); only then does the app go home.
        if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return;
        }
        Fragment page = viewPager.getAdapter().getItem(viewPager.getCurrentItem());
        if (page instanceof MusicFragment && ((MusicFragment) page).handleBack()) {
            return;
        }
        HomeActivity.startHome(this);
    }
}
