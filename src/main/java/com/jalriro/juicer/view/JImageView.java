/*
 * Image view that displays whatever value sits under its bound JSON key. A String is loaded with
 * Glide using a 200 ms cross-fade and an optional placeholder; strings starting with "content" are
 * first turned into a Uri. A Bitmap or Drawable is set directly, any other value is used as a
 * resource id, and a missing value clears the image. The diskCache and placeholder XML attributes
 * are read once in the constructor.
 */
package com.jalriro.juicer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alibaba.fastjson2.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.jalriro.common.util.UriUtils;

import ui.binding.Bindable;
import ui.binding.JsonValues;
import ui.binding.ViewConfig;

import app.res.ids2.StyleAttrs;

public class JImageView extends ImageView implements Bindable {

    private ViewConfig config;
    /**
     * Stays true unless a diskCache attribute is given explicitly.
     */
    private boolean useDiskCache = true;
    /**
     * 0 means no placeholder is set.
     */
    private int placeholderRes;

    public JImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            config = ViewConfig.fromAttributes(attrs);

            TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleAttrs.JImageView);
            // getIndexCount covers only the attributes actually set in XML, so absent attributes
            // keep their field defaults.
            for (int attribute = 0; attribute < typedArray.getIndexCount(); attribute++) {
                int index = typedArray.getIndex(attribute);
                if (index == StyleAttrs.JImageView_diskCache) {
                    useDiskCache = typedArray.getBoolean(index, false);
                } else if (index == StyleAttrs.JImageView_placeholder) {
                    placeholderRes = typedArray.getResourceId(index, 0);
                }
            }
            typedArray.recycle();
        }
    }

    @Override
    public ViewConfig getConfig() {
        return config;
    }

    @Override
    public void bindData(JSONObject data) {
        Object parsedValue = JsonValues.getValue(data, config.bind, null);
        if (parsedValue != null) {
            if (parsedValue instanceof String) {
                String url = (String) parsedValue;

                // Uses the application context, so the Glide request follows the app's lifecycle
                // rather than an activity's.
                RequestManager manager = Glide.with(getContext().getApplicationContext());
                RequestBuilder builder;
                if (useDiskCache) {
                    if (url.startsWith("content")) {
                        builder = manager.load(UriUtils.toUri(url)).transition(DrawableTransitionOptions.withCrossFade(200));
                    } else {
                        builder = manager.load(url).transition(DrawableTransitionOptions.withCrossFade(200));
                    }
                } else {
                    if (url.startsWith("content")) {
                        // DiskCacheStrategy.NONE keeps these loads out of Glide's disk cache.
                        builder = manager.load(UriUtils.toUri(url)).transition(DrawableTransitionOptions.withCrossFade(200)).diskCacheStrategy(DiskCacheStrategy.NONE);
                    } else {
                        builder = manager.load(url).transition(DrawableTransitionOptions.withCrossFade(200)).diskCacheStrategy(DiskCacheStrategy.NONE);
                    }
                }

                if (placeholderRes != 0) {
                    builder.placeholder(placeholderRes);
                }
                builder.into(this);
            } else if (parsedValue instanceof Bitmap) {
                setImageBitmap((Bitmap) parsedValue);
            } else if (parsedValue instanceof Drawable) {
                setImageDrawable((Drawable) parsedValue);
            } else {
                // Any other value must be an Integer resource id; the cast throws for anything
                // else.
                setImageResource((int) parsedValue);
            }
        } else {
            // A missing or null value clears the previous image.
            setImageDrawable(null);
        }
    }

}
