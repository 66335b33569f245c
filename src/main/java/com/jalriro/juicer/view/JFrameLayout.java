/*
 * Frame layout that exposes a ViewConfig read from its XML attributes, with traverseChildren set
 * to true. bindData is empty, so binding changes nothing on the layout itself. In the layout
 * editor, config stays null.
 */
package com.jalriro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.alibaba.fastjson2.JSONObject;

import ui.binding.Bindable;
import ui.binding.ViewConfig;

public class JFrameLayout extends FrameLayout implements Bindable {

    private ViewConfig config;

    public JFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            this.config = ViewConfig.fromAttributes(attrs);
            this.config.traverseChildren = true;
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
