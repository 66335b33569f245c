/*
 * Holds view ids as non-final public static fields, which the player classes pass to findViewById
 * to locate overlays and buttons. The first two blocks are literal integers, and the last block
 * comes from the app's R.id class. Because the fields are not final, an assignment anywhere
 * changes which view every later lookup finds.
 */
package app.player;

import com.jalriro.tube.R;

public final class ViewIds
{
    /**
     * Literal ids must match ids present in the inflated layouts; otherwise findViewById returns
     * null, and the gesture listeners and VideoProgressView use the result at once.
     */
    public static int viewId1 = 2131361881;
    /**
     * The volume bar and its overlay are read by VolumeGestureListener's constructor.
     */
    public static int volumeProgress = 2131361896;
    public static int volumeLayout = 2131361901;
    /**
     * The brightness bar and its overlay are read by BrightnessGestureListener's constructor.
     */
    public static int brightnessProgress = 2131361929;
    public static int brightnessLayout = 2131361930;
    public static int viewId6 = 2131361939;
    public static int viewId7 = 2131362028;
    /**
     * startButton, startPositionButton, endPositionButton, closeButton and confirmButton are the
     * buttons VideoProgressView wires up, and all must be in videoProgressLayout.
     */
    public static int endPositionButton = 2131362071;
    public static int viewId9 = 2131362089;
    public static int viewId10 = 2131362114;
    /**
     * Arrow, overlay and label read by SeekGestureListener; the arrow is rotated 0 or 180 degrees
     * by drag direction.
     */
    public static int seekArrow = 2131362157;
    public static int seekLayout = 2131362158;
    public static int seekText = 2131362159;
    public static int closeButton = 2131362181;
    public static int viewId15 = 2131362204;
    public static int viewId16 = 2131362223;
    public static int viewId17 = 2131362378;
    public static int viewId18 = 2131362423;
    public static int viewId19 = 2131362451;
    public static int viewId20 = 2131362507;
    public static int viewId21 = 2131362508;
    public static int viewId22 = 2131362509;
    public static int startButton = 2131362522;
    public static int startPositionButton = 2131362524;
    public static int confirmButton = 2131362535;
    public static int viewId26 = 2131362583;
    
    /**
     * A second literal block; like the first, each value must match an id in the layout that is
     * searched.
     */
    public static int viewIdExtraA = 2131362620;
    public static int viewIdExtraB = 2131362622;
    public static int viewIdExtraC = 2131362623;
    public static int viewIdExtraD = 2131362624;
    public static int viewIdExtraE = 2131362625;
    public static int viewIdExtraF = 2131362626;
    public static int viewIdExtraG = 2131362627;
    public static int viewIdExtraH = 2131362628;
    public static int viewIdExtraI = 2131362629;
    public static int viewIdExtraJ = 2131362630;
    public static int viewIdExtraK = 2131362631;
    public static int viewIdExtraL = 2131362632;
    public static int viewIdExtraM = 2131362633;
    public static int viewIdExtraN = 2131362634;
    public static int viewIdExtraO = 2131362635;
    public static int viewIdExtraP = 2131362636;
    public static int viewIdExtraQ = 2131362637;
    public static int viewIdExtraR = 2131362638;
    public static int viewIdExtraS = 2131362639;
    public static int viewIdExtraT = 2131362640;
    public static int viewIdExtraU = 2131362641;
    /**
     * These follow the app's R.id, which also carries ids from linked libraries.
     */
    public static int videoPlayerView = R.id.video_player_view;
    public static int playerView = R.id.player_view;
    public static int fullscreenButton = R.id.fullscreen_button;
    public static int pipButton = R.id.pip_button;
    public static int volumeButton = R.id.volume_button;
    public static int scaleButton = R.id.scale_button;
    public static int speedButton = R.id.speed_button;
    /**
     * exo_progress and exo_content_frame are ids from ExoPlayer's UI layouts, so these fields
     * point into views that the library inflates.
     */
    public static int timeBar = R.id.exo_progress;
    public static int castButton = R.id.cast_button;
    public static int playlistButton = R.id.playlist_button;
    public static int previousButton = R.id.previous_button;
    public static int nextButton = R.id.next_button;
    public static int shuffleButton = R.id.shuffle_button;
    public static int repeatButton = R.id.repeat_button;
    public static int showPlaylistButton = R.id.show_playlist_button;
    public static int hidePlaylistButton = R.id.hide_playlist_button;
    public static int controlPanel = R.id.control_panel;
    public static int playlistPanel = R.id.playlist_panel;
    public static int bottomPanelButton = R.id.bottom_panel_button;
    public static int bottomPanelContainer = R.id.bottom_panel_container;
    public static int subtitleButton = R.id.subtitle_button;
    public static int audioButton = R.id.audio_button;
    public static int videoContainer = R.id.exo_content_frame;
    public static int speedText = R.id.speed_text;
    public static int speedSeekBar = R.id.speed_seek_bar;
    public static int speedResetButton = R.id.speed_reset_button;
    public static int playlistList = R.id.playlist_list;
    public static int lockButton = R.id.lock_button;
    public static int listView = R.id.list_view;
    public static int keywordInput = R.id.keyword_input;
    public static int languageList = R.id.language_list;
    public static int offsetText = R.id.offset_text;
    public static int decreaseButton = R.id.decrease_button;
    public static int increaseButton = R.id.increase_button;
    public static int cancelButton = R.id.cancel_button;
    public static int applyButton = R.id.apply_button;
}
