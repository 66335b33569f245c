/*
 * ViewPager whose pages are PageEntry objects held by a JViewPagerAdapter, with switches to block
 * swiping and to choose smooth or instant page changes. Inside a FragmentActivity the adapter is
 * built at once from its fragment manager; otherwise initAdapter must be called before addPage or
 * getAdapter give anything usable. Each PageEntry builds its fragment on demand and can keep it in
 * a weak reference for the adapter.
 */
package com.jalriro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;

/**
 * 滑页视图
 */
public class JViewPager extends ViewPager {

    private JViewPagerAdapter pagerAdapter;
    private boolean disableScroll;
    private boolean smoothScroll = true;

    public JViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            return;
        }
        if (context instanceof FragmentActivity) {
            initAdapter(((FragmentActivity) context).getSupportFragmentManager());
        }
    }

    /**
     * With immediately false the entry is only queued, and the pager does not see it until
     * notifyDataSetChanged is called on the adapter.
     */
    public void addPage(PageEntry item, boolean immediately) {
        pagerAdapter.getItems().add(item);
        if (immediately) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    public void initAdapter(FragmentManager fm) {
        pagerAdapter = new JViewPagerAdapter(this, fm);
        setAdapter(pagerAdapter);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While scrolling is disabled, returning false lets touches pass without paging;
        // exceptions from the base handler are swallowed and the event is reported unhandled.
        if (disableScroll) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(event);
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (disableScroll) {
            return false;
        }
        try {
            return super.onTouchEvent(event);
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public JViewPagerAdapter getAdapter() {
        return pagerAdapter;
    }

    @Override
    public void setCurrentItem(int item) {
        // The one-argument form follows the smoothScroll flag, true by default.
        setCurrentItem(item, this.smoothScroll);
    }

    public void setDisableScroll(boolean disableScroll) {
        this.disableScroll = disableScroll;
    }

    public void setSmoothScroll(boolean smoothScroll) {
        this.smoothScroll = smoothScroll;
    }

    public static abstract class PageEntry {
        protected String title;
        public WeakReference<Fragment> cachedFragment;

        public PageEntry(String title) {
            this.title = title;
        }

        public abstract Fragment createFragment(int index, String title);
    }
}
