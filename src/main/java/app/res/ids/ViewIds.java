package app.res.ids;

import com.jalriro.tube.R;

/**
 * Integer view ids used for findViewById lookups.
 */
public final class ViewIds {
    /**
     * Each value must equal the id in the packaged resources. Some values repeat in ViewRefs, for
     * example 2131362175 and 2131362223, and must stay in sync with them.
     */
    public static int viewOne = 2131361844;
    public static int viewTwo = 2131361885;
    public static int viewThree = 2131361912;
    public static int viewFour = 2131361924;
    public static int viewFive = 2131362013;
    public static int viewSix = 2131362014;
    public static int viewSeven = 2131362049;
    public static int viewEight = 2131362163;
    public static int viewNine = 2131362175;
    public static int viewTen = 2131362223;
    public static int viewEleven = 2131362237;
    public static int viewTwelve = 2131362274;
    public static int viewThirteen = 2131362352;
    public static int viewFourteen = 2131362366;
    public static int viewFifteen = 2131362367;
    public static int viewSixteen = 2131362403;
    public static int viewSeventeen = 2131362421;
    public static int viewEighteen = 2131362422;
    public static int viewNineteen = 2131362424;
    public static int viewTwenty = 2131362429;
    public static int viewTwentyOne = 2131362440;
    public static int viewTwentyTwo = 2131362532;
    public static int viewTwentyThree = 2131362544;
    public static int viewTwentyFour = 2131362545;
    public static int viewTwentyFive = 2131362585;
    public static int viewTwentySix = 2131362653;
    public static int viewTwentySeven = 2131362667;
    public static int viewTwentyEight = 2131362668;
    public static int webView = R.id.web_view;
    public static int loadingView = R.id.loading_view;
    public static int layoutHeader = R.id.layout_header;
    public static int ytVideoHeader = R.id.yt_page_header;
    public static int ytHeader = R.id.yt_page_header;
    public static int container = R.id.fullscreen_container;
    public static int nightModeText = R.id.night_mode_text;
    public static int nightModeSwitch = R.id.night_mode_switch;
    public static int downloadLocationText = R.id.download_location_text;
    public static int nameText = R.id.name_text;
    public static int accountText = R.id.account_text;
    public static int avatarImage = R.id.avatar_image;
    public static int urlInput = R.id.url_input;
    public static int taskList = R.id.task_list;
}
