/*
 * Holds view IDs: twenty-four fixed literals, then fields copied from R.id for the account and
 * purchase views (sign-in tip, item container, feature title and description, price, discount
 * price, buy button and QR image).
 */
package app.res.refs;

import com.jalriro.tube.R;

public final class ViewRefs {
    /**
     * Four literals match ViewIds: viewTwelve, viewFifteen, viewTwentyOne and viewTwentyThree
     * equal ViewIds viewNine, viewTen, viewTwentyFour and viewTwentyFive.
     */
    public static int viewOne = 2131361877;
    public static int viewTwo = 2131361892;
    public static int viewThree = 2131361939;
    public static int viewFour = 2131361999;
    public static int viewFive = 2131362007;
    public static int viewSix = 2131362010;
    public static int viewSeven = 2131362029;
    public static int viewEight = 2131362045;
    public static int viewNine = 2131362067;
    public static int viewTen = 2131362069;
    public static int viewEleven = 2131362133;
    public static int viewTwelve = 2131362175;
    public static int viewThirteen = 2131362179;
    public static int viewFourteen = 2131362195;
    public static int viewFifteen = 2131362223;
    public static int viewSixteen = 2131362398;
    public static int viewSeventeen = 2131362417;
    public static int viewEighteen = 2131362430;
    public static int viewNineteen = 2131362435;
    public static int viewTwenty = 2131362543;
    public static int viewTwentyOne = 2131362545;
    public static int viewTwentyTwo = 2131362584;
    public static int viewTwentyThree = 2131362585;
    public static int viewTwentyFour = 2131362616;
    public static int signInTip = R.id.sign_in_tip;
    public static int itemContainer = R.id.item_container;
    public static int featureTitle = R.id.feature_title;
    public static int featureDesc = R.id.feature_desc;
    public static int price = R.id.price;
    public static int discountPrice = R.id.discount_price;
    public static int buyButton = R.id.buy_button;
    public static int qrImage = R.id.qr_image;
}
