/*
 * Each field holds an R.id value for findViewById; static and not final, so callers read it at run
 * time.
 */
package res;

import com.jalriro.tube.R;

/**
 * View ids of the pickers.
 */
public final class ViewIds {
    public static int video_list = R.id.video_list;
    public static int audio_list = R.id.audio_list;
    public static int empty_list = R.id.empty_list;
    public static int torrent_file_list = R.id.torrent_file_list;
    public static int layout_video = R.id.layout_video;
    public static int video_toggle = R.id.video_toggle;
    public static int boost_audio = R.id.boost_audio;
}
