/*
 * Fragment pager adapter over the list of PageEntry objects that JViewPager adds to; getItem asks
 * an entry to build its fragment, and page titles come from the entries.
 */
package com.jalriro.juicer.view;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class JViewPagerAdapter extends FragmentPagerAdapter {

    private List<JViewPager.PageEntry> items = new LinkedList<>();
    private JViewPager viewPager;

    public JViewPagerAdapter(JViewPager viewPager, FragmentManager fm) {
        super(fm);
        this.viewPager = viewPager;
    }

    public List<JViewPager.PageEntry> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Fragment getItem(int position) {
        final JViewPager.PageEntry item = items.get(position);
        // Only when the offscreen limit equals the page count is the fragment cached on the entry,
        // and a cleared weak reference is rebuilt. With 3 pages and limit 3 each entry reuses one
        // fragment, while with limit 1 every call builds a new one.
        if (this.viewPager.getOffscreenPageLimit() == getCount()) {
            if (item.cachedFragment == null || item.cachedFragment.get() == null) {
                item.cachedFragment = new WeakReference<>(item.createFragment(position, item.title));
            }
            return item.cachedFragment.get();
        }
        return item.createFragment(position, item.title);
    }


    @Override
    public CharSequence getPageTitle(int position) {
        return items.get(position).title;
    }
}
