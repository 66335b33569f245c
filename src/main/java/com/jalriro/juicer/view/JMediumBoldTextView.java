/*
 * Text view that makes the default typeface look medium-bold by drawing glyphs with
 * fill-and-stroke. The stroke width defaults to 1.8 and can be set with the strokeWidth attribute.
 * The paint is set up at the start of every onDraw.
 */
package com.jalriro.juicer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import app.res.ids2.StyleAttrs;

public class JMediumBoldTextView extends JTextView {

    private float strokeWidth = 1.8f;

    public JMediumBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleAttrs.JMediumBoldTextView);
        for (int attribute = 0; attribute < typedArray.getIndexCount(); attribute++) {
            int index = typedArray.getIndex(attribute);
            if (index == StyleAttrs.JMediumBoldTextView_strokeWidth)
                strokeWidth = typedArray.getFloat(index, strokeWidth);
        }
        typedArray.recycle();

        setTypeface(Typeface.DEFAULT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Set on each draw, just before super.onDraw renders the text with this same paint.
        Paint paint = getPaint();
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        super.onDraw(canvas);
    }

}
