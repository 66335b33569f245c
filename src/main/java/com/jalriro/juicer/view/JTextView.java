/*
 * Text view that shows the value stored under its bind key in the bound JSON, with the config read
 * from layout attributes.
 */
package com.jalriro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;

import ui.binding.Bindable;
import ui.binding.JsonValues;
import ui.binding.ViewConfig;

/**
 * 文本视图
 */
public class JTextView extends TextView implements Bindable {

    private ViewConfig config;

    public JTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            return;
        }
        config = ViewConfig.fromAttributes(attrs);
    }

    @Override
    public void bindData(JSONObject data) {
        final Object value = JsonValues.getValue(data, config.bind, null);
        // Null shows as empty text; any other value goes through String.valueOf, so 42 shows as
        // "42".
        setText(value != null ? String.valueOf(value) : "");
    }

    @Override
    public ViewConfig getConfig() {
        return config;
    }
}
