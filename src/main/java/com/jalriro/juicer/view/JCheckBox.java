package com.jalriro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.alibaba.fastjson2.JSONObject;

import binding.Bindable;
import binding.JsonValues;
import binding.ViewConfig;

public class JCheckBox extends CheckBox implements Bindable, CompoundButton.OnCheckedChangeListener {

    private ViewConfig config;

    public JCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            this.config = ViewConfig.fromAttrs(attrs);
            setOnCheckedChangeListener(this);
        }
    }

    @Override
    public ViewConfig getConfig() {
        return config;
    }

    @Override
    public void bindData(JSONObject data) {
        setChecked(JsonValues.getBoolean(data, config.key, false));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (config.listener != null && config.key != null)
            config.listener.onCheckedChange(JCheckBox.this, config.key, isChecked);
    }

}
