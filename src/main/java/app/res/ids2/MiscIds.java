/*
 * Holds drawable resource ids: five numbered integer literals, then backgrounds for bottom sheets,
 * centered dialogs and loading, plus the two orientation icons read from R.
 */
package app.res.ids2;

import com.jalriro.tube.R;

public final class MiscIds {
    public static int miscId1 = 2131230972;
    public static int miscId2 = 2131230973;
    public static int miscId3 = 2131230974;
    public static int miscId4 = 2131231005;
    public static int miscId5 = 2131231006;
    public static int bottomSheetBackground = R.drawable.bottom_sheet_background;
    public static int centerDialogBackground = R.drawable.center_dialog_background;
    public static int loadingBackground = R.drawable.loading_background;
    public static int orientationPortraitIcon = R.drawable.web_orientation_portrait;
    public static int orientationLandscapeIcon = R.drawable.web_orientation_landscape;
}
