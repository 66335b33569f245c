/*
 * Connects a layout's bindable views to one JSONObject and to a click target. Construction
 * collects the bindables under the root, indexes them by the keys in their bind, visible and
 * enable settings, and registers itself as click listener wherever a click method is named. bind
 * replaces the data and reapplies it to every view; setValue writes one path and refreshes only
 * the views indexed under it. View work always runs on the main thread, posting to the root view
 * when called from elsewhere.
 */
package ui.binding;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.alibaba.fastjson2.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.reflect.MethodUtils;

public class ConfigListener implements View.OnClickListener {
    private View rootView;
    private JSONObject data;
    private Object target;
    /**
     * Each map goes from a data key to the views that depend on it; visible and enable keys are
     * stored with every '!' removed.
     */
    private Map<String, List<Bindable>> bindings = new HashMap<>(), visibleBindings = new HashMap<>(), enabledBindings = new HashMap<>();

    public ConfigListener(Context context, int layoutId, JSONObject data) {
        this(LayoutInflater.from(context).inflate(layoutId, null));
        bind(data);
    }

    public ConfigListener(Context context, int layoutId) {
        this(LayoutInflater.from(context).inflate(layoutId, null));
    }

    public ConfigListener(View root) {
        init(root);
    }

    public ConfigListener(Activity activity) {
        this(activity.getWindow().getDecorView());
    }

    private void init(View root) {
        rootView = root;
        // Starts with an empty object, so setValue works before bind is ever called.
        data = new JSONObject();
        for (Bindable view : ViewCollector.collectBindables(root)) {
            ViewConfig config = view.getConfig();
            config.owner = this;
            if (config.bind != null) {
                List<Bindable> views = bindings.get(config.bind);
                if (views == null) {
                    views = new ArrayList<>();
                    bindings.put(config.bind, views);
                }
                views.add(view);
            }
            if (config.visible != null) {
                // replace strips every '!', so "!a" and "a" share one entry and the sign is
                // re-read per view at update time.
                String bind = config.visible.replace("!", "");
                List<Bindable> views = visibleBindings.get(bind);
                if (views == null) {
                    views = new ArrayList<>();
                    visibleBindings.put(bind, views);
                }
                views.add(view);
            }
            if (config.enable != null) {
                String bind = config.enable.replace("!", "");
                List<Bindable> views = enabledBindings.get(bind);
                if (views == null) {
                    views = new ArrayList<>();
                    enabledBindings.put(bind, views);
                }
                views.add(view);
            }
            if (config.click != null) {
                ((View) view).setOnClickListener(this);
            }
        }
    }

    // Synchronized with setValue and bind, so a write from another thread never meets a read.
    private synchronized void updateBoundViews(Bindable sender, String bind) {
        List<Bindable> binded = bindings.get(bind);
        if (binded != null) {
            for (Bindable view : binded) {
                if (view != sender) {
                    view.bindData(data);
                }
            }
        }

        binded = visibleBindings.get(bind);
        if (binded != null) {
            for (Bindable view : binded) {
                // Reads the dotted path as a full bind does, with a missing key counting as false.
                boolean visible = JsonValues.getBoolean(data, bind, false);
                ((View) view).setVisibility(view.getConfig().visible.charAt(0) == '!' ?
                        visible ? View.GONE : View.VISIBLE :
                        visible ? View.VISIBLE : View.GONE);
            }
        }

        binded = enabledBindings.get(bind);
        if (binded != null) {
            for (Bindable view : binded) {
                boolean enabled = JsonValues.getBoolean(data, bind, false);
                ((View) view).setEnabled(view.getConfig().enable.charAt(0) == '!' ?
                        !enabled :
                        enabled);
            }
        }
    }

    private void updateOnMainThread(final Bindable sender, final String bind) {
        // Off the main thread the update is posted and runs later, so views may not yet reflect a
        // value when setValue returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updateBoundViews(sender, bind);
        } else {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    updateBoundViews(sender, bind);
                }
            });
        }
    }

    public View getRootView() {
        return rootView;
    }

    public View findView(int viewId) {
        return rootView.findViewById(viewId);
    }

    public <E> E findView(int viewId, Class<E> clazz) {
        return (E) rootView.findViewById(viewId);
    }

    public JSONObject getData() {
        return data;
    }

    public synchronized void bind(JSONObject data) {
        this.data = data;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Views are collected again rather than taken from the maps, so bindables with no
            // bind, visible or enable key still get background and size updates.
            for (Bindable view : ViewCollector.collectBindables(rootView)) {
                ViewBinder.bindView(view, ConfigListener.this.data);
            }
        } else {
            // The posted task reads this.data when it runs, so a later bind before it runs makes
            // both tasks apply the newer data.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (ConfigListener.this) {
                        for (Bindable view : ViewCollector.collectBindables(rootView)) {
                            ViewBinder.bindView(view, ConfigListener.this.data);
                        }
                    }
                }
            });
        }
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public synchronized void setValue(Bindable sender, String bind, Object value) {
        // The value is stored before the refresh so dependent views read it; intermediate objects
        // are created if missing.
        JsonValues.putValue(data, bind, value);
        updateOnMainThread(sender, bind);
    }

    // Invokes the target's public method named by the view's click attribute.
    @Override
    public void onClick(View v) {
        // Clicks are ignored until setTarget supplies an object.
        if (target != null) {
            try {
                // Looks up a public method taking a single View on the target's class; if none
                // exists m is null and the resulting exception is printed.
                Method m = MethodUtils.getAccessibleMethod(target.getClass(), ((Bindable) v).getConfig().click, View.class);
                m.invoke(target, v);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
