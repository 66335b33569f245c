/*
 * Each field holds an R.layout id. The fields are static and not final, so callers read them at
 * run time rather than as copied constants.
 */
package res;

import com.jalriro.tube.R;

/**
 * Layouts of the download list and pickers.
 */
public final class Layouts {
    public static int taskList = R.layout.task_list;
    public static int taskItem = R.layout.task_item;
    /**
     * Pickers come in pairs: the picker's own layout, then the layout of one of its items.
     */
    public static int layout_picker_mpd = R.layout.layout_picker_mpd;
    public static int item_picker_media = R.layout.item_picker_media;
    public static int layout_picker_torrent_file = R.layout.layout_picker_torrent_file;
    public static int item_torrent_file = R.layout.item_torrent_file;
    public static int layout_picker_yt = R.layout.layout_picker_yt;
    public static int item_picker_yt = R.layout.item_picker_yt;
}
