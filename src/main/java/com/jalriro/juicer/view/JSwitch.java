/*
 * Switch that mirrors a boolean from bound JSON and writes user toggles back through
 * config.owner.setValue under the same bind key; bindData mutes its own listener while setting the
 * value, so only real changes are reported back.
 */
package com.jalriro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.alibaba.fastjson2.JSONObject;

import ui.binding.Bindable;
import ui.binding.JsonValues;
import ui.binding.ViewConfig;

public class JSwitch extends SwitchCompat implements Bindable, CompoundButton.OnCheckedChangeListener {

    private ViewConfig config;

    public JSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor the config is never built and no listener is attached.
        if (isInEditMode()) {
            return;
        }
        config = ViewConfig.fromAttributes(attrs);
        setOnCheckedChangeListener(this);
    }

    @Override
    public void bindData(JSONObject data) {
        // False is the default when JsonValues finds no value.
        boolean checked = JsonValues.getBoolean(data, config.bind, false);
        // Binding is not a user change, so the listener is off while the value is set.
        setOnCheckedChangeListener(null);
        setChecked(checked);
        setOnCheckedChangeListener(this);
    }

    @Override
    public ViewConfig getConfig() {
        return config;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (config.owner != null && config.bind != null) {
            config.owner.setValue(this, config.bind, isChecked);
        }
    }
}
