/*
 * ListView backed by a JListViewAdapter holding ListItem wrappers around JSONObject rows. Each
 * caller-chosen itemType is mapped to a dense typeIndex in first-seen order, with at most
 * maxItemTypes distinct types, which come from the itemTypeCount attribute and default to 1. Item
 * clicks and long clicks are turned back into adapter positions and passed to the ItemListener
 * together with the row's JSON.
 */
package com.jalriro.juicer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.res.ids2.StyleAttrs;

public class JListView extends ListView {

    // 注册输入类型
    private Map<Integer, Integer> itemTypeIds = new ConcurrentHashMap();
    // 输入类型数量
    protected int maxItemTypes = 1;
    private JListViewAdapter adapter;
    private List<ListItem> items = new LinkedList();
    protected ItemListener clickListener;

    public JListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleAttrs.JListView);
            for (int attribute = 0; attribute < typedArray.getIndexCount(); attribute++) {
                int index = typedArray.getIndex(attribute);
                if (index == StyleAttrs.JListView_itemTypeCount) {
                    maxItemTypes = typedArray.getInt(index, maxItemTypes);
                }
            }
            typedArray.recycle();

            adapter = new JListViewAdapter(context, this);
            setAdapter(adapter);

            setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (clickListener != null) {
                        // List positions include header views and adapter positions do not; with
                        // one header, a tap at position 3 reads adapter item 2.
                        ListItem item = (ListItem) adapterOf(JListView.this).getItem(position - getHeaderViewsCount());
                        clickListener.onItemClick(view, item.data, position);
                    }
                }
            });

            setOnItemLongClickListener(new OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Also runs the view's own long-click handling. Returning true marks the event
                    // as consumed.
                    performLongClick();
                    if (clickListener != null) {
                        ListItem item = (ListItem) adapterOf(JListView.this).getItem(position - getHeaderViewsCount());
                        clickListener.onItemLongClick(view, item.data, position);
                    }
                    return true;
                }
            });
        }
    }

    static JListViewAdapter adapterOf(JListView listView) {
        return listView.adapter;
    }

    /**
     * Example: types 10, 20, 10 get indices 0, 1, 0. With maxItemTypes 1, type 20 is stored as 1
     * and then throws, and so does every later use of type 20.
     */
    private synchronized int allocateItemType(int type) {
        Integer itemType = itemTypeIds.get(type);
        if (itemType == null) {
            itemType = itemTypeIds.size();
            itemTypeIds.put(type, itemType);
        }
        if (itemType >= maxItemTypes)
            throw new RuntimeException("JListView itemType类型超过" + maxItemTypes);
        return itemType;
    }

    public void addItem(JSONObject data, int itemType, boolean notify) {
        if (data == null)
            return;
        getAdapter().add(createItem(data, itemType), notify);
    }

    public void addItems(JSONArray list, int itemType, boolean notify) {
        if (list == null)
            return;

        // Each item is added without notifying, so the adapter is refreshed at most once, at the
        // end.
        for (int i = 0; i < list.size(); i++)
            addItem(list.getJSONObject(i), itemType, false);

        if (notify)
            getAdapter().notifyDataSetChanged();
    }

    public void addItemsFromList(List list, int itemType, boolean notify) {
        // Round-trips the list through JSON text so that plain objects become JSONObject rows.
        JSONArray arr = JSON.parseArray(JSON.toJSONString(list));
        addItems(arr, itemType, notify);
    }

    protected ListItem createItem(JSONObject data, int itemType) {
        ListItem item = new ListItem();
        item.itemType = itemType;
        item.typeIndex = allocateItemType(itemType);
        item.data = data;
        return item;
    }

    public int getScrollHeight() {
        View view = getChildAt(0);
        if (view == null) {
            return 0;
        } else {
            int firstVisiblePosition = getFirstVisiblePosition();
            int top = view.getTop();
            // Assumes every row is as tall as the first visible child. Example: first visible
            // position 5, row height 100 and top -30 give 530.
            return -top + firstVisiblePosition * view.getHeight();
        }
    }

    public static interface RenderListener {
    }

    public static class ListItem {
        public int itemType;
        public int typeIndex;
        public JSONObject data;
    }

    public void setOnListClickListener(ItemListener listener) {
        this.clickListener = listener;
    }

    /**
     * Only onItemClick must be implemented; the other callbacks default to no-ops.
     */
    public abstract static class ItemListener {

        public abstract void onItemClick(View view, JSONObject item, int position);

        public void onItemLongClick(View view, JSONObject item, int position) {
        }

        public void onItemTouch(View view, JSONObject item, int position) {
        }

        public void onItemSelected(View view, JSONObject item, int position) {
        }

    }

    public void setOnRenderListener(RenderListener listener) {
    }

    /**
     * Returns the JListViewAdapter type, so callers can use add without a cast.
     */
    @Override
    public JListViewAdapter getAdapter() {
        return adapter;
    }

}
