package com.jalriro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.alibaba.fastjson2.JSONObject;

import binding.Bindable;
import binding.JsonValues;
import binding.ViewConfig;

public class JSwitch extends SwitchCompat implements Bindable, CompoundButton.OnCheckedChangeListener {

    private ViewConfig config;

    public JSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            return;
        }
        config = ViewConfig.parse(attrs);
        setOnCheckedChangeListener(this);
    }

    @Override
    public void bindData(JSONObject data) {
        boolean checked = JsonValues.getBoolean(data, config.key, false);
        setChecked(checked);
    }

    @Override
    public ViewConfig getConfig() {
        return config;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (config.listener != null && config.key != null) {
            config.listener.onValueChanged(this, config.key, isChecked);
        }
    }
}
