/*
 * Converts between dp and pixels by the display density, rounding to the nearest int.
 */
package com.jalriro.common.util;

import android.content.Context;

public class DisplayUtils {

    /**
     * At density 2.75, 10 dp is 27.5, rounded to 28 px.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int pxToDp(Context context, float px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }
}
