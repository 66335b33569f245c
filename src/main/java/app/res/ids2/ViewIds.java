/*
 * Holds view ids used to find widgets in the dialog, web page and file list layouts. Nineteen are
 * integer literals and the rest are read from R. All of them are non-final statics, so reassigning
 * one changes what every later lookup through it finds.
 */
package app.res.ids2;

import com.jalriro.tube.R;

public final class ViewIds {
    public static int viewId1 = 2131361939;
    public static int viewId2 = 2131361988;
    public static int viewId3 = 2131362003;
    public static int viewId4 = 2131362006;
    public static int viewId5 = 2131362181;
    public static int viewId6 = 2131362204;
    public static int viewId7 = 2131362205;
    public static int viewId8 = 2131362223;
    public static int viewId9 = 2131362230;
    public static int viewId10 = 2131362265;
    public static int viewId11 = 2131362378;
    public static int viewId12 = 2131362412;
    public static int viewId13 = 2131362432;
    public static int viewId14 = 2131362452;
    public static int viewId15 = 2131362481;
    public static int viewId16 = 2131362585;
    public static int viewId17 = 2131362615;
    public static int viewId18 = 2131362653;
    public static int viewId19 = 2131362654;
    /**
     * Named fields take their values from R ids, so they follow the build's numbering.
     */
    public static int contentText = R.id.content_text;
    public static int okButton = R.id.ok_button;
    public static int copyButton = R.id.copy_button;
    public static int cancelButton = R.id.cancel_button;
    public static int titleText = R.id.title_text;
    public static int listView = R.id.list_view;
    public static int selectAllCheckBox = R.id.select_all_check_box;
    public static int inputEdit = R.id.input_edit;
    public static int inputLayout = R.id.input_layout;
    public static int loadingText = R.id.loading_text;
    public static int title = R.id.page_title;
    public static int webView = R.id.web_view;
    /**
     * progress repeats progressBar, and web_view repeats webView: each pair holds the same id, so
     * either name finds the same view.
     */
    public static int progressBar = R.id.progress_bar;
    public static int progress = R.id.progress_bar;
    public static int web_view = R.id.web_view;
    public static int modal_content = R.id.modal_content;
    public static int btn_close = R.id.btn_close;
    public static int orientationButton = R.id.orientation_button;
    public static int hideToolbarButton = R.id.hide_toolbar_button;
    public static int toolbar = R.id.toolbar;
    public static int usernameInput = R.id.username_input;
    public static int passwordInput = R.id.password_input;
    public static int file_list = R.id.file_list;
}
