/*
 * Supplies JListView's rows: getView inflates each item's layout, gathers its Bindable parts,
 * binds them to the item's JSON data and hands taps on marked parts back to the owning list. An
 * inflated row keeps its Bindable list as its tag, so recycled rows skip collection and listener
 * wiring, while each clickable part carries its current position as its own tag. onClick and
 * onLongClick read that position back, look up the item and forward to listView.clickListener; the
 * view-type count also comes from the list's maxItemTypes.
 */
package com.jalriro.juicer.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ui.binding.BaseListAdapter;
import ui.binding.Bindable;
import ui.binding.ViewBinder;
import ui.binding.ViewCollector;

/**
 * JListView 内置适配器
 */
public class JListViewAdapter extends BaseListAdapter<JListView.ListItem> implements View.OnClickListener, View.OnLongClickListener {

    private JListView listView;

    public JListViewAdapter(Context context, JListView listView) {
        super(context);
        this.listView = listView;
    }

    @Override
    public int getItemViewType(int position) {
        // With one type every row shares type 0; otherwise the item's typeIndex is returned and,
        // per the adapter contract, must lie in 0 to getViewTypeCount() minus 1.
        if (getViewTypeCount() == 1) {
            return 0;
        }
        final JListView.ListItem item = (JListView.ListItem) getItem(position);
        return item == null ? 0 : item.typeIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final JListView.ListItem item = (JListView.ListItem) getItem(position);
        List<Bindable> views;
        if (convertView == null) {
            views = new ArrayList<>();
            convertView = inflater.inflate(item.itemType, null);

            // Listeners are attached once here, at inflation, and stay on the parts when the row
            // is recycled.
            views.addAll(ViewCollector.collectBindables(convertView));
            for (Bindable view : views) {
                if (view.getConfig().listPartClick) {
                    ((View)view).setOnClickListener(this);
                }
                if (view.getConfig().listPartLongClick) {
                    ((View)view).setOnLongClickListener(this);
                }
            }
            convertView.setTag(views);
        } else {
            views = (List<Bindable>) convertView.getTag();
        }
        // Rebinding and retagging run on every call, since a recycled row may now show a different
        // position; a null item leaves the previously bound values in place.
        for (Bindable view : views) {
            if (item != null) {
                ViewBinder.bindView(view, item.data);
            }

            if (view.getConfig().listPartClick) {
                ((View)view).setTag(position);
            }
            if (view.getConfig().listPartLongClick) {
                ((View)view).setTag(position);
            }
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return listView.maxItemTypes;
    }

    @Override
    public void onClick(View v) {
        int position = (int) v.getTag();
        if (listView.clickListener != null) {
            final JListView.ListItem item = (JListView.ListItem) getItem(position);
            if (item != null) {
                listView.clickListener.onItemTouch(v, item.data, position);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int position = (int) v.getTag();
        if (listView.clickListener != null) {
            final JListView.ListItem item = (JListView.ListItem) getItem(position);
            if (item != null) {
                listView.clickListener.onItemSelected(v, item.data, position);
            }
        }
        // Consumed, so the same press does not also fire onClick.
        return true;
    }
}
