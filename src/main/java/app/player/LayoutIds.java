/*
 * Holds layout resource ids as non-final public static fields, first as literal integers and then
 * taken from R.layout. Player screens and dialogs are inflated by field name, so reassigning a
 * field changes what every later inflation uses.
 */
package app.player;

import com.jalriro.tube.R;

public final class LayoutIds
{
    public static int layoutId1 = 2131558621;
    public static int layoutId2 = 2131558622;
    public static int layoutId3 = 2131558623;
    public static int layoutId4 = 2131558624;
    public static int layoutId5 = 2131558625;
    public static int layoutId6 = 2131558626;
    public static int layoutId7 = 2131558627;
    /**
     * VideoProgressView's constructor inflates this layout, and its button lookups expect the
     * layout to contain those buttons.
     */
    public static int videoProgressLayout = 2131558628;
    public static int layoutId9 = 2131558630;
    public static int layoutId10 = 2131558631;
    public static int layoutId11 = 2131558632;
    public static int activityVideoPlayer = R.layout.player_activity;
    public static int videoPlayerView = R.layout.player_view;
    public static int speedDialog = R.layout.player_speed_dialog;
    public static int playlistDialog = R.layout.player_playlist_dialog;
    public static int playlistItem = R.layout.player_playlist_item;
    public static int subtitleSearch = R.layout.player_subtitle_search;
    public static int languageItem = R.layout.player_language_item;
    public static int subtitleDownload = R.layout.player_subtitle_download;
    public static int subtitleItem = R.layout.player_subtitle_item;
    public static int subtitleOffsetDialog = R.layout.player_subtitle_offset;
}
