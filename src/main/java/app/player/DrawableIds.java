/*
 * Holds drawable resource ids in public static fields that player code reads by name. The first
 * block is literal integers, and the rest come from the app's R.drawable class. The fields are not
 * final, so an assignment anywhere changes what every later reader gets.
 */
package app.player;

import com.jalriro.tube.R;

public final class DrawableIds
{
    /**
     * These literals must match the ids the built resources carry, since nothing here ties them to
     * R.
     */
    public static int drawableId1 = 2131231512;
    public static int drawableId2 = 2131231513;
    public static int drawableId3 = 2131231519;
    public static int drawableId4 = 2131231520;
    public static int drawableId5 = 2131231523;
    public static int drawableId6 = 2131231525;
    public static int drawableId7 = 2131231526;
    public static int drawableId8 = 2131231530;
    public static int drawableId9 = 2131231531;
    public static int drawableId10 = 2131231532;
    public static int drawableId11 = 2131231533;
    public static int drawableId12 = 2131231534;
    public static int drawableId13 = 2131231535;
    public static int drawableId14 = 2131231541;
    public static int drawableId15 = 2131231542;
    public static int drawableId16 = 2131231543;
    public static int drawableId17 = 2131231544;
    public static int drawableId18 = 2131231545;
    /**
     * Three repeat-mode icons, then pairs for shuffle, fullscreen and volume, three scale icons,
     * and the icons for the notification's playback controls.
     */
    public static int repeatOff = R.drawable.player_repeat_off;
    public static int repeatOne = R.drawable.player_repeat_one;
    public static int repeatAll = R.drawable.player_repeat_all;
    public static int shuffleOn = R.drawable.player_shuffle_on;
    public static int shuffleOff = R.drawable.player_shuffle_off;
    public static int fullscreen = R.drawable.player_fullscreen;
    public static int fullscreenExit = R.drawable.player_fullscreen_exit;
    public static int volumeOn = R.drawable.player_volume_on;
    public static int volumeOff = R.drawable.player_volume_off;
    public static int scaleFit = R.drawable.player_scale_fit;
    public static int scaleFill = R.drawable.player_scale_fill;
    public static int scaleCrop = R.drawable.player_scale_crop;
    public static int notificationIcon = R.drawable.player_notification;
    public static int previousIcon = R.drawable.player_previous;
    public static int playIcon = R.drawable.player_play;
    public static int pauseIcon = R.drawable.player_pause;
    public static int nextIcon = R.drawable.player_next;
    public static int closeIcon = R.drawable.player_close;
}
