/*
 * The fields hold R.string ids, not text, so a caller resolves each one through a Context or
 * Resources before showing it.
 */
package res;

import com.jalriro.tube.R;

/**
 * Texts of the download list's row menu.
 */
public final class Strings {
    /**
     * Static and not final, so the ids are read at run time.
     */
    public static int cast = R.string.dl_cast;
    public static int copyUrl = R.string.dl_copy_url;
    public static int shareUrl = R.string.dl_share_url;
    public static int delete = R.string.dl_delete;
    public static int deleteWithFile = R.string.dl_delete_with_file;
    public static int selectFile = R.string.dl_select_file;
    public static int openLocation = R.string.dl_open_location;
    public static int changeLocation = R.string.dl_change_location;
    public static int play = R.string.dl_play;
}
