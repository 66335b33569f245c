package res;

import com.jalriro.tube.R;

/**
 * Resource ids the download notifications and pickers ask for.
 */
public final class AppResIds {
    public static int notificationIcon = R.drawable.download_done_icon;
    public static int downloadingIcon = R.drawable.download_running_icon;
    public static int icon_video = R.drawable.ic_video;
    public static int icon_audio = R.drawable.ic_audio_track;
}
