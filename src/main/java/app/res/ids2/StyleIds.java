/*
 * Holds style resource ids: five integer literals, then three dialog animations, a popup menu
 * style and a dialog theme read from R.
 */
package app.res.ids2;

import com.jalriro.tube.R;

public final class StyleIds {
    public static int styleId1 = 2131951922;
    public static int styleId2 = 2131951930;
    public static int styleId3 = 2131951933;
    public static int styleId4 = 2131951935;
    public static int styleId5 = 2131952327;
    public static int bottomSheetAnimation = R.style.BottomSheetAnimation;
    public static int centerDialogAnimation = R.style.CenterDialogAnimation;
    public static int sideDialogAnimation = R.style.SideDialogAnimation;
    public static int popupMenuStyle = R.style.PopupMenuStyle;
    public static int dialogTheme = R.style.DialogTheme;
}
