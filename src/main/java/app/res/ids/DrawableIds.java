package app.res.ids;

import com.jalriro.tube.R;

/**
 * Integer resource ids for drawables.
 */
public final class DrawableIds {
    /**
     * Values must match the packaged resources.
     */
    public static int drawableOne = 2131230874;
    public static int drawableTwo = 2131231314;
    public static int drawableThree = 2131231533;
    public static int drawableFour = 2131231534;
    public static int defaultAvatar = R.drawable.default_avatar;
}
