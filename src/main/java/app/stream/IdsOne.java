/*
 * Holds integer identifiers in mutable static fields: four fixed literals and two read from the
 * generated R.id class.
 */
package app.stream;

import com.jalriro.tube.R;

public final class IdsOne {
    public static int resIdFirst = 2131361939;

    public static int resIdSecond = 2131361981;

    public static int resIdThird = 2131362047;

    public static int resIdFourth = 2131362223;

    public static int deviceList = R.id.device_list;
    public static int closeButton = R.id.close_button;
}
