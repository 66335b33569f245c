/*
 * Holds string resource ids as non-final public static fields: literal integers first, then ids
 * from R.string for the subtitle menu entries, the subtitle offset and the audio track labels.
 */
package app.player;

import com.jalriro.tube.R;

public final class StringIds
{
    public static int stringId1 = 2131886166;
    public static int stringId2 = 2131886187;
    public static int stringId3 = 2131886191;
    public static int stringId4 = 2131886228;
    public static int stringId5 = 2131886233;
    public static int stringId6 = 2131886251;
    public static int subtitle = R.string.player_subtitle;
    public static int disableSubtitle = R.string.player_disable_subtitle;
    public static int searchSubtitle = R.string.player_search_subtitle;
    public static int loadLocalSubtitle = R.string.player_load_local_subtitle;
    public static int subtitleOffset = R.string.player_subtitle_offset;
    public static int audioTrack = R.string.player_audio_track;
}
