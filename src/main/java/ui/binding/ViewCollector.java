/*
 * Walks a view tree depth-first and gathers every view implementing Bindable, in layout order,
 * into a list.
 */
package ui.binding;

import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;
import java.util.List;

public final class ViewCollector {
    public static List<Bindable> collectBindables(View root) {
        // A new list is built on each call, so the result reflects the tree as it is at that
        // moment.
        LinkedList<Bindable> views = new LinkedList<>();
        collectInto(root, views);
        return views;
    }

    private static void collectInto(View view, List<Bindable> views) {
        // The bindable itself is added before its children are considered, so a parent always
        // precedes its descendants.
        if (view instanceof Bindable) {
            views.add((Bindable) view);
        }
        if (view instanceof ViewGroup) {
            // A bindable group only exposes its children when traverseChildren is set.
            boolean traverse = !(view instanceof Bindable) || ((Bindable) view).getConfig().traverseChildren;
            if (traverse) {
                ViewGroup group = (ViewGroup) view;
                int count = group.getChildCount();
                for (int i = 0; i < count; i++) {
                    collectInto(group.getChildAt(i), views);
                }
            }
        }
    }
}
