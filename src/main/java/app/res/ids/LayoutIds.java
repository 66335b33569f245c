package app.res.ids;

import com.jalriro.tube.R;

/**
 * Integer layout resource ids.
 */
public final class LayoutIds {
    /**
     * Each value must equal the packaged layout id, or inflating it loads a different layout or
     * fails.
     */
    public static int layoutOne = 2131558491;
    public static int layoutTwo = 2131558518;
    public static int layoutThree = 2131558589;
    public static int layoutFour = 2131558590;
    public static int layoutFive = 2131558591;
    public static int layoutSix = 2131558592;
    public static int layoutSeven = 2131558593;
    public static int layoutEight = 2131558594;
    public static int layoutNine = 2131558595;
    public static int layoutTen = 2131558614;
    public static int layoutEleven = 2131558617;
    public static int layoutTwelve = 2131558618;
    public static int layoutThirteen = 2131558619;
    public static int layoutFourteen = 2131558620;
    public static int layoutFifteen = 2131558633;
    public static int layoutSixteen = 2131558634;
    public static int layoutSeventeen = 2131558635;
    public static int layoutEighteen = 2131558636;
    public static int layoutNineteen = 2131558637;
    public static int layoutSignIn = R.layout.web_page;
    public static int layoutWebView = R.layout.web_page;
    public static int layoutYoutubeResults = R.layout.web_page;
    public static int layoutSettings = R.layout.settings;
    public static int activity_yt_video = R.layout.yt_video;
    public static int activity_yt_shorts = R.layout.yt_shorts;
    public static int layoutDownloadTask = R.layout.download_task;
}
