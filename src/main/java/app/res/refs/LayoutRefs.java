/*
 * Holds layout IDs: thirteen fixed literals, then fields copied from R.layout for the account
 * screens (Google sign-in, order payment, premium, the feature and price items, the price dialog
 * and the QR code).
 */
package app.res.refs;

import com.jalriro.tube.R;

public final class LayoutRefs {
    public static int layoutOne = 2131558428;
    public static int layoutTwo = 2131558429;
    public static int layoutThree = 2131558430;
    public static int layoutFour = 2131558434;
    public static int layoutFive = 2131558435;
    public static int layoutSix = 2131558438;
    public static int layoutSeven = 2131558439;
    public static int layoutEight = 2131558440;
    public static int layoutNine = 2131558441;
    public static int layoutTen = 2131558442;
    public static int layoutEleven = 2131558443;
    public static int layoutTwelve = 2131558444;
    public static int layoutThirteen = 2131558445;
    /**
     * The named fields follow the generated R class, while the literals above stay fixed even if
     * resources are renumbered.
     */
    public static int googleSignIn = R.layout.acct_google_sign_in;
    public static int orderPay = R.layout.acct_order_pay;
    public static int premium = R.layout.acct_premium;
    public static int featureItem = R.layout.acct_feature_item;
    public static int priceDialog = R.layout.acct_price_dialog;
    public static int priceItem = R.layout.acct_price_item;
    public static int qrCode = R.layout.acct_qr_code;
}
