package res;

import com.jalriro.tube.R;

/**
 * View ids of the download list's row that TaskListView tells apart.
 */
public final class Ids {
    public static int resume = R.id.resume;
    public static int refresh = R.id.refresh;
    public static int resolution = R.id.resolution;
    public static int selectFile = R.id.select_file;
    public static int restart = R.id.restart;
    public static int pause = R.id.pause;
    public static int finish = R.id.finish;
    public static int more = R.id.more;
    public static int liveAutoEnd = R.id.live_auto_end;
}
