/*
 * Holds list items for an Android adapter view in a LinkedList, with synchronized add, clear and
 * read methods that all share one lock. Subclasses supply getView, using the inflater fetched once
 * in the constructor.
 */
package ui.binding;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.LinkedList;
import java.util.List;

public abstract class BaseListAdapter<E> extends BaseAdapter {
    protected List<E> items;
    protected Context context;
    protected LayoutInflater inflater;
    public BaseListAdapter(Context context) {
        this.context = context;
        items = new LinkedList<>();
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Pass notify false to batch several adds, then refresh once with notify true.
     */
    public synchronized void add(E item, boolean notify) {
        items.add(item);
        if (notify) notifyDataSetChanged();
    }

    public synchronized void clear(boolean notify) {
        items.clear();
        if (notify) notifyDataSetChanged();
    }

    public synchronized List<E> getItems() {
        return items;
    }

    @Override
    public synchronized int getCount() {
        return items.size();
    }

    @Override
    public synchronized Object getItem(int position) {
        // Positions at or past the end yield null instead of throwing; a negative position still
        // throws from LinkedList.get.
        return items.size() > position ? items.get(position) : null;
    }

    @Override
    public synchronized long getItemId(int position) {
        return position;
    }

}
