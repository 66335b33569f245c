package res;

import com.jalriro.tube.R;

/**
 * Resource ids the download notifications ask for.
 */
public final class AppResIds {
    public static int notificationIcon = R.drawable.download_done_icon;
    public static int downloadingIcon = R.drawable.download_running_icon;
}
