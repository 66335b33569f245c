/*
 * Holds color resource ids, one as an integer literal and one taken from R.
 */
package app.res.ids2;

import com.jalriro.tube.R;

public final class ColorIds {
    public static int primaryColor = 2131099792;
    public static int primaryBackground = R.color.primary_background;
}
