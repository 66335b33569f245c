/*
 * Contract for views that expose a binding config and accept data.
 */
package ui.binding;

import com.alibaba.fastjson2.JSONObject;

public interface Bindable {
    ViewConfig getConfig();
    void bindData(JSONObject data);

}
