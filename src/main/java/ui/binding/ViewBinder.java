/*
 * Applies one data object to a single bindable view: its own bindData when bind is set, then
 * visibility, enabled state, background and size taken from the keys named in its config. Every
 * failure inside is caught and printed, so one bad key leaves the remaining steps for that view
 * unapplied but never propagates to the caller.
 */
package ui.binding;

import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson2.JSONObject;

public class ViewBinder {
    public static void bindView(Bindable view, JSONObject data) {
        try {
            if (view.getConfig().bind != null) {
                view.bindData(data);
            }
            // A leading '!' negates the bound value.
            if (view.getConfig().visible != null) {
                // With visible set to "!busy" and busy true, visible becomes false and the view is
                // GONE; a missing key counts as false, so an unnegated view hides.
                boolean visible = view.getConfig().visible.charAt(0) == '!' ?
                        !JsonValues.getBoolean(data, view.getConfig().visible.substring(1), false) :
                        JsonValues.getBoolean(data, view.getConfig().visible, false);
                ((View) view).setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            if (view.getConfig().enable != null) {
                boolean enable = view.getConfig().enable.charAt(0) == '!' ?
                        !JsonValues.getBoolean(data, view.getConfig().enable.substring(1), false) :
                        JsonValues.getBoolean(data, view.getConfig().enable, false);
                ((View) view).setEnabled(enable);
            }
            if (view.getConfig().background != null) {
                // A missing key reads as 0, which clears the background; positive values are used
                // as drawable resource ids.
                int drawable = data.getIntValue(view.getConfig().background);
                if (drawable > 0) {
                    ((View) view).setBackground(((View) view).getContext().getDrawable(drawable));
                } else {
                    ((View) view).setBackground(null);
                }
            }
            if (view.getConfig().height != null) {
                ViewGroup.LayoutParams params = ((View) view).getLayoutParams();
                params.height = data.getIntValue(view.getConfig().height);
                ((View) view).setLayoutParams(params);
            }
            if (view.getConfig().width != null) {
                ViewGroup.LayoutParams params = ((View) view).getLayoutParams();
                params.width = data.getIntValue(view.getConfig().width);
                ((View) view).setLayoutParams(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
