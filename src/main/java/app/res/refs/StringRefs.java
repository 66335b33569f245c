/*
 * Holds string IDs: twenty-three fixed literals, then fields copied from R.string for the premium
 * remark and the feature texts. Every numbered feature has a matching title field and desc field.
 * Browser features run from 1 to 6 and download features from 1 to 5, so code that walks them in
 * pairs must keep to those ranges. No field is final, so any code can reassign them.
 */
package app.res.refs;

import com.jalriro.tube.R;

public final class StringRefs {
    /**
     * These literals are fixed values and, unlike the R-backed fields below, do not change when
     * the generated R class is rebuilt with new numbering.
     */
    public static int stringOne = 2131886622;
    public static int stringTwo = 2131886623;
    public static int stringThree = 2131886624;
    public static int stringFour = 2131886625;
    public static int stringFive = 2131886626;
    public static int stringSix = 2131886627;
    public static int stringSeven = 2131886629;
    public static int stringEight = 2131886630;
    public static int stringNine = 2131886631;
    public static int stringTen = 2131886632;
    public static int stringEleven = 2131886633;
    public static int stringTwelve = 2131886634;
    public static int stringThirteen = 2131886639;
    public static int stringFourteen = 2131886642;
    public static int stringFifteen = 2131886643;
    public static int stringSixteen = 2131886644;
    public static int stringSeventeen = 2131886645;
    public static int stringEighteen = 2131886646;
    public static int stringNineteen = 2131886648;
    public static int stringTwenty = 2131886649;
    public static int stringTwentyOne = 2131886650;
    public static int stringTwentyTwo = 2131886651;
    public static int stringTwentyThree = 2131886652;
    /**
     * browser_premium_remark is the only R-backed field here without a number or a desc partner.
     */
    public static int browser_premium_remark = R.string.browser_premium_remark;
    public static int browser_feature1_title = R.string.browser_feature1_title;
    public static int browser_feature1_desc = R.string.browser_feature1_desc;
    public static int browser_feature2_title = R.string.browser_feature2_title;
    public static int browser_feature2_desc = R.string.browser_feature2_desc;
    public static int browser_feature3_title = R.string.browser_feature3_title;
    public static int browser_feature3_desc = R.string.browser_feature3_desc;
    public static int browser_feature4_title = R.string.browser_feature4_title;
    public static int browser_feature4_desc = R.string.browser_feature4_desc;
    public static int browser_feature5_title = R.string.browser_feature5_title;
    public static int browser_feature5_desc = R.string.browser_feature5_desc;
    public static int browser_feature6_title = R.string.browser_feature6_title;
    public static int browser_feature6_desc = R.string.browser_feature6_desc;
    /**
     * The download set stops at 5, one fewer than the browser set, so a loop shared by both needs
     * separate bounds.
     */
    public static int download_feature1_title = R.string.download_feature1_title;
    public static int download_feature1_desc = R.string.download_feature1_desc;
    public static int download_feature2_title = R.string.download_feature2_title;
    public static int download_feature2_desc = R.string.download_feature2_desc;
    public static int download_feature3_title = R.string.download_feature3_title;
    public static int download_feature3_desc = R.string.download_feature3_desc;
    public static int download_feature4_title = R.string.download_feature4_title;
    public static int download_feature4_desc = R.string.download_feature4_desc;
    public static int download_feature5_title = R.string.download_feature5_title;
    public static int download_feature5_desc = R.string.download_feature5_desc;
}
