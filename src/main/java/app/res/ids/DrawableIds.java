/*
 * Holds int IDs: four fixed literals, plus fields copied from R.drawable when the class loads for
 * the default avatar and the player's play, pause and notification icons.
 */
package app.res.ids;

import com.jalriro.tube.R;

public final class DrawableIds {
    public static int drawableOne = 2131230874;
    public static int drawableTwo = 2131231314;
    public static int drawableThree = 2131231533;
    public static int drawableFour = 2131231534;
    public static int defaultAvatar = R.drawable.default_avatar;
    public static int ic_play = R.drawable.player_play;
    public static int ic_pause = R.drawable.player_pause;
    public static int notification_icon = R.drawable.player_notification;
}
