/*
 * Image view with rounded corners that fills itself from JSON data. The constructor reads the
 * binding config and four styled attributes (corner radius, disk cache, cross-fade and
 * placeholder), and bindData looks up config.bind in the data and picks how to show the value.
 * Strings are loaded through Glide with those options, bitmaps and resource ids are set directly,
 * and null clears the image.
 */
package com.jalriro.juicer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.alibaba.fastjson2.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.CornerFamily;
import com.jalriro.common.util.UriUtils;

import ui.binding.Bindable;
import ui.binding.JsonValues;
import ui.binding.ViewConfig;

import app.res.ids2.StyleAttrs;

/**
 * 图片视图（带圆角）
 */
public class JShapeableImageView extends ShapeableImageView implements Bindable {

    private ViewConfig config;
    private boolean diskCacheEnabled = true;
    private boolean crossFadeEnabled = true;
    private int placeholderResId;

    public JShapeableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        config = ViewConfig.fromAttributes(attrs);

        TypedArray ra = context.obtainStyledAttributes(attrs, StyleAttrs.JSHAPEABLE_STYLEABLE);
        final int n = ra.getIndexCount();
        // Only attributes actually set in XML are visited, so the field defaults (cache and
        // cross-fade on, no placeholder) hold for any that are absent.
        for (int i = 0; i < n; ++i) {
            int key = ra.getIndex(i);
            if (key == StyleAttrs.CORNER_RADIUS) {
                int radius = ra.getDimensionPixelSize(key, 0);
                // A zero or missing radius keeps the base ShapeableImageView shape; a radius of 8
                // pixels rounds all four corners by 8 pixels.
                if (radius > 0) {
                    setShapeAppearanceModel(
                            getShapeAppearanceModel()
                                    .toBuilder()
                                    .setAllCorners(CornerFamily.ROUNDED, radius)
                                    .build()
                    );
                }
            } else if (key == StyleAttrs.DISK_CACHE_ENABLED) {
                diskCacheEnabled = ra.getBoolean(key, true);
            } else if (key == StyleAttrs.CROSS_FADE_ENABLED) {
                crossFadeEnabled = ra.getBoolean(key, true);
            } else if (key == StyleAttrs.PLACEHOLDER) {
                placeholderResId = ra.getResourceId(key, 0);
            }
        }
        ra.recycle();
    }

    @Override
    public void bindData(JSONObject data) {
        final Object value = JsonValues.getValue(data, config.bind, null);
        if (value == null) {
            setImageDrawable(null);
        } else if (value instanceof String) {
            String imageUrl = (String) value;
            // Glide is tied to the application context, so the request follows the application
            // lifecycle rather than this view's activity.
            RequestManager manager = Glide.with(getContext().getApplicationContext());
            RequestBuilder request;
            // Strings starting with "content" are turned into a Uri by UriUtils; any other string
            // is passed to Glide as it is.
            if (imageUrl.startsWith("content")) {
                request = manager.load(UriUtils.toUri(imageUrl));
            } else {
                request = manager.load(imageUrl);
            }
            if (crossFadeEnabled) {
                // The cross-fade lasts 200 ms.
                request = request.transition(DrawableTransitionOptions.withCrossFade(200));
            }
            if (!diskCacheEnabled) {
                request = (RequestBuilder) request.diskCacheStrategy(DiskCacheStrategy.NONE);
            }
            if (placeholderResId != 0) {
                request.placeholder(placeholderResId);
            }
            request.into(this);
        } else if (value instanceof Bitmap) {
            setImageBitmap((Bitmap) value);
        } else {
            // Any other value type is cast to int and treated as a drawable resource id.
            setImageResource((int) value);
        }
    }

    @Override
    public ViewConfig getConfig() {
        return config;
    }
}
