/*
 * Holds integer identifiers in mutable static fields: three fixed literals and two read from the
 * generated R.layout class.
 */
package app.stream;

import com.jalriro.tube.R;

public final class IdsTwo {
    public static int resIdFirst = 2131558448;

    public static int resIdSecond = 2131558449;

    public static int resIdThird = 2131558450;

    public static int castDialog = R.layout.player_cast_dialog;
    public static int deviceItem = R.layout.player_device_item;
}
