/*
 * Holds int IDs: three fixed literals, plus statusBar read from R.color.
 */
package app.res.ids;

import com.jalriro.tube.R;

public final class DimenIds {
    public static int dimenOne = 2131099681;
    public static int dimenTwo = 2131100430;
    public static int dimenThree = 2131100703;
    public static int statusBar = R.color.status_bar;
}
