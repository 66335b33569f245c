/*
 * Checkbox that takes part in two-way binding. bindData sets the checked state from the bound JSON
 * key, defaulting to false, with the listener detached so that binding does not write back. A
 * check change made by the user is pushed through config.owner.setValue under the same key. In the
 * layout editor, config stays null and no listener is attached.
 */
package com.jalriro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.alibaba.fastjson2.JSONObject;

import ui.binding.Bindable;
import ui.binding.JsonValues;
import ui.binding.ViewConfig;

public class JCheckBox extends CheckBox implements Bindable, CompoundButton.OnCheckedChangeListener {

    private ViewConfig config;

    public JCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            this.config = ViewConfig.fromAttributes(attrs);
            setOnCheckedChangeListener(this);
        }
    }

    @Override
    public ViewConfig getConfig() {
        return config;
    }

    @Override
    public void bindData(JSONObject data) {
        // Binding is not a user change, so the listener is off while the value is set.
        setOnCheckedChangeListener(null);
        setChecked(JsonValues.getBoolean(data, config.bind, false));
        setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Nothing is written back without an owner and a bind key.
        if (config.owner != null && config.bind != null)
            config.owner.setValue(JCheckBox.this, config.bind, isChecked);
    }

}
