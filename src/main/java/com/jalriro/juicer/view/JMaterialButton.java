/*
 * MaterialButton that only exposes a ViewConfig read from its XML attributes. bindData is empty,
 * so binding leaves the button unchanged. In the layout editor, config stays null.
 */
package com.jalriro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;

import com.alibaba.fastjson2.JSONObject;
import com.google.android.material.button.MaterialButton;

import ui.binding.Bindable;
import ui.binding.ViewConfig;

public class JMaterialButton extends MaterialButton implements Bindable {

    private ViewConfig config;

    public JMaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            this.config = ViewConfig.fromAttributes(attrs);
        }
    }

    @Override
    public ViewConfig getConfig() {
        return config;
    }

    @Override
    public void bindData(JSONObject json) {
    }

}
