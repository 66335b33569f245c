/*
 * Holds layout resource ids for dialogs, list items, web views and a file manager as public static
 * fields. None of them are final, so any code can reassign them, and readers get whatever value is
 * current when they use it.
 */
package app.res.ids2;

import com.jalriro.tube.R;

public final class LayoutIds {
    /**
     * The numbered fields are literal values that no resource name in this code ties to a layout.
     */
    public static int layoutId1 = 2131558457;
    public static int layoutId2 = 2131558458;
    public static int layoutId3 = 2131558459;
    public static int layoutId4 = 2131558460;
    public static int layoutId5 = 2131558461;
    public static int layoutId6 = 2131558462;
    public static int layoutId7 = 2131558463;
    public static int layoutId8 = 2131558464;
    public static int layoutId9 = 2131558465;
    public static int layoutId10 = 2131558469;
    public static int layoutId11 = 2131558470;
    public static int layoutId12 = 2131558472;
    public static int layoutId13 = 2131558473;
    public static int layoutId14 = 2131558474;
    /**
     * From here on, each value is read from R, so it follows whatever id the build gives that
     * layout.
     */
    public static int dialogText = R.layout.dialog_text;
    public static int dialogConfirm = R.layout.dialog_confirm;
    public static int dialogLoading = R.layout.dialog_loading;
    public static int dialogChoice = R.layout.dialog_choice;
    public static int dialogMultiChoice = R.layout.dialog_multi_choice;
    public static int dialogInput = R.layout.dialog_input;
    public static int itemChoice = R.layout.item_choice;
    public static int itemChoiceScrolling = R.layout.item_choice_scrolling;
    public static int itemMultiChoice = R.layout.item_multi_choice;
    public static int fullscreenVideo = R.layout.web_fullscreen_video;
    public static int httpAuthDialog = R.layout.web_http_auth_dialog;
    public static int dialog_webview = R.layout.web_dialog_webview;
    public static int file_manager = R.layout.file_manager;
    public static int file_item = R.layout.file_item;
}
