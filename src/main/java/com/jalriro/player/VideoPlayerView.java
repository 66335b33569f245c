/*
 * Shows a playlist of videos in an inflated layout and wires that layout's optional buttons, time
 * bar, touch gestures and subtitle style to an ExoPlayer that is built whenever setPlaylist is
 * called. setPlaylist stores the settings and then calls initPlayer, which first releases any
 * earlier player, bottom panel, cast button and media session before building a new one. Each
 * playlist entry becomes a MediaItem whose tag holds the entry, and the playlist dialog and
 * addSubtitle read that tag back. Player callbacks update the repeat and shuffle icons, show error
 * toasts and, when background play is on, refresh a notification through a media session. Button
 * handlers change the player directly or open dialogs and other activities. Fullscreen handling
 * and back handling share one saved system UI visibility value.
 */
package com.jalriro.player;

import android.app.Activity;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.AttributeSet;
import android.util.Rational;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Dimension;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.Collections;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.ui.TimeBar;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.VideoSize;
import com.jalriro.cast.CastButton;
import com.jalriro.common.util.DialogUtils;
import com.jalriro.common.util.DisplayUtils;
import com.jalriro.common.util.DocumentPickerUtil;
import com.jalriro.common.util.LanguageUtil;
import com.jalriro.common.util.ValueUtil;
import com.jalriro.common.util.ViewUtils;
import com.jalriro.juicer.view.JListView;
import com.jalriro.player.component.PlayerNotificationReceiver;
import com.jalriro.player.component.SubtitleDownloadActivity;
import com.jalriro.player.component.SubtitleOffsetDialog;
import com.jalriro.player.component.SubtitleSearchActivity;
import com.jalriro.player.dto.VideoPlayListItem;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import app.base.BaseActivity;
import app.player.DrawableIds;
import app.player.LayoutIds;
import app.player.PlaylistMediaSourceFactory;
import app.player.StringIds;
import app.player.VideoPlayerActivity;
import app.player.VideoProgressView;
import app.player.ViewIds;
import app.player.ZoomGestureListener;
import app.player.VolumeGestureListener;
import app.player.BrightnessGestureListener;
import app.player.SeekGestureListener;

import org.apache.commons.lang3.StringUtils;

/**
 * 播放一列表的视频，支持倍速播放，支持画中画，支持后台播放，支持投屏
 */
public class VideoPlayerView extends FrameLayout {

    /**
     * Used as the tag of the media session that is created when background play is enabled.
     */
    private static final String TAG = VideoPlayerActivity.class.getSimpleName();

    /**
     * Null until setPlaylist runs initPlayer, and null again after release; the click and gesture
     * handlers use it without a null check.
     */
    private ExoPlayer player;
    private StyledPlayerView playerView;
    /**
     * The constructor casts the context to BaseActivity, so this view must be inflated inside such
     * an activity; the field stays null in the layout editor.
     */
    private BaseActivity activity;
    /**
     * Inflated from getLayoutId(), so a subclass can swap the layout; every view lookup below goes
     * through it, and most buttons are null-checked because a layout may leave them out.
     */
    private View rootView;
    private ImageButton fullscreenButton;
    private ImageButton volumeButton;
    private ImageButton scaleButton;
    private ImageButton playlistButton;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private ImageButton repeatButton;
    private ImageButton shuffleButton;
    private TextView speedView;
    /**
     * Receives the fullscreen state that a click is about to switch to, before any orientation or
     * flag change is made.
     */
    private Consumer<Boolean> fullscreenListener;
    private MediaSessionCompat mediaSession;
    /**
     * Decor view flags captured just before fullscreen is entered; both leaving fullscreen by
     * click and onBackPressed write them back.
     */
    private int savedSystemUiVisibility;
    /**
     * When set, replaces the default close action of finishing the activity.
     */
    private Runnable closeListener;
    /**
     * When set, replaces the built-in picture-in-picture entry in onPipClick.
     */
    private Runnable pipListener;
    private VideoPlayerSetting settings;

    /**
     * True while the inline playlist panel replaces the control panel; the touch listener then
     * ignores gestures and onBackPressed hides the panel first.
     */
    private boolean playlistVisible = false;

    /**
     * Created on first use by showBottomPanel and reused until it is removed or released, after
     * which the next open builds a fresh one.
     */
    private VideoProgressView bottomPanel;

    private CastButton castButton;

    /**
     * Gesture handlers, checked in insertion order; the first one that reports moved consumes the
     * event and the rest are skipped.
     */
    private List<TouchGestureHandler> controllers = new LinkedList<>();
    /**
     * Records whether the current gesture began inside the padded inner area; MOVE and UP events
     * of a gesture that began at an edge are not passed on.
     */
    private boolean touchInside = false;

    private Map<ControlType, Integer> controlMap = new HashMap<>();

    public VideoPlayerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            // skipped when rendered in the Android Studio layout editor
            activity = (BaseActivity) context;

            // Inflating with a null parent ignores the root's layout params from XML, so addView
            // below sets MATCH_PARENT in both directions explicitly.
            rootView = LayoutInflater.from(context).inflate(getLayoutId(), null);
            addView(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Package-level static accessors; the anonymous listeners in initPlayer call them with
     * VideoPlayerView.this, and helper classes that receive this view can use them too.
     */
    static ImageButton getFullscreenButton(VideoPlayerView view) {
        return view.fullscreenButton;
    }

    static List<TouchGestureHandler> getControllers(VideoPlayerView view) {
        return view.controllers;
    }

    static boolean isTouchInside(VideoPlayerView view) {
        return view.touchInside;
    }

    static boolean isPlaylistVisible(VideoPlayerView view) {
        return view.playlistVisible;
    }

    static MediaSessionCompat getMediaSession(VideoPlayerView view) {
        return view.mediaSession;
    }

    static ExoPlayer getExoPlayer(VideoPlayerView view) {
        return view.player;
    }

    static VideoPlayerSetting getSettings(VideoPlayerView view) {
        return view.settings;
    }

    static ImageButton getShuffleButton(VideoPlayerView view) {
        return view.shuffleButton;
    }

    static TextView getSpeedView(VideoPlayerView view) {
        return view.speedView;
    }

    static StyledPlayerView getStyledPlayerView(VideoPlayerView view) {
        return view.playerView;
    }

    static void setTouchInside(VideoPlayerView view, boolean touchInside) {
        view.touchInside = touchInside;
    }

    static boolean isBehindLiveWindowError(VideoPlayerView view, PlaybackException error) {
        return view.isBehindLiveWindow(error);
    }

    /**
     * Reports only the layout-fullscreen system UI flag, which onFullscreenClick sets on both its
     * landscape and portrait paths.
     */
    static boolean isFullscreen(VideoPlayerView view) {
        return view.isSystemFullscreenFlagSet();
    }

    static boolean isLocalUri(VideoPlayerView view) {
        return view.hasLocalUri();
    }

    static BaseActivity getActivity(VideoPlayerView view) {
        return view.activity;
    }

    static ImageButton getRepeatButton(VideoPlayerView view) {
        return view.repeatButton;
    }

    private boolean hasLocalUri() {
        MediaItem mediaItem = player.getCurrentMediaItem();
        if (mediaItem == null) return false;
        String uri = mediaItem.localConfiguration.uri.toString();
        return uri.startsWith("file://") || uri.startsWith("content://");
    }

    /**
     * An explicit format label wins. Otherwise the language code is used, and a trimmed code of at
     * most three characters is replaced by the matching LanguageUtil name if one is found (for
     * example "en" becomes that entry's name). Longer language strings are returned unchanged.
     */
    private String getTrackLabel(Format format) {
        if (StringUtils.isNotEmpty(format.label)) return format.label;
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotEmpty(format.language)) {
            sb.append(format.language);
        }
        if (sb.toString().trim().length() <= 3) {
            LanguageUtil.LanguageItem item = LanguageUtil.findByCode(sb.toString().trim());
            if (item != null) {
                return item.name;
            }
        }
        return sb.toString();
    }

    /**
     * Collects the media track groups of one C.TRACK_TYPE_* type whose first format yields a
     * non-empty label. Groups without a label are dropped, so an index into this list matches the
     * index of the option built from it in the subtitle and audio dialogs.
     */
    private List<TrackGroup> getTrackGroups(int type) {
        List<TrackGroup> out = new LinkedList<>();
        List<Tracks.Group> groups = player.getCurrentTracks().getGroups();
        for (Tracks.Group group : groups) {
            if (group.getType() == type) {
                Format format = group.getMediaTrackGroup().getFormat(0);
                if (StringUtils.isNotEmpty(getTrackLabel(format))) {
                    out.add(group.getMediaTrackGroup());
                }
            }
        }
        return out;
    }

    private void initPlayer() {
        // Releasing first means a second setPlaylist call does not leave the earlier player, media
        // session or notification behind; settings must already be set because this method reads
        // it.
        release();

        ExoPlayer.Builder builder = new ExoPlayer.Builder(activity);
        builder.setMediaSourceFactory(new PlaylistMediaSourceFactory(getContext()));
        player = builder.build();
        // Seeks snap to the nearest sync frame instead of decoding up to the exact position.
        player.setSeekParameters(SeekParameters.CLOSEST_SYNC);
        // Playback starts as soon as the prepared player is ready.
        player.setPlayWhenReady(true);
        player.addListener(new Player.Listener() {

            // The title comes from the item's metadata; any exception while reading it, such as a
            // missing title, falls back to a fixed placeholder before the notification is posted
            // with the media session.
            private void notifyPlaybackState(boolean isPlaying, MediaItem mediaItem) {
                String title;
                try {
                    title = mediaItem.mediaMetadata.title.toString();
                } catch (Exception ignored) {
                    title = "unknown track";
                }
                String info = isPlaying ? "playing" : "paused";
                PlayerNotificationReceiver.buildNotification(getContext(), title, info, mediaSession);
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // The notification is only refreshed with background play on, which is also the
                // only case where mediaSession is created.
                if (getSettings(VideoPlayerView.this).backgroundPlay) {
                    ValueUtil.acceptIfPresent(getExoPlayer(VideoPlayerView.this).getCurrentMediaItem(), mediaItem -> notifyPlaybackState(isPlaying, mediaItem));
                }
            }

            @Override
            public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
                // Re-running the play-state handler on each item change keeps the notification
                // title in step with the new item.
                onIsPlayingChanged(getExoPlayer(VideoPlayerView.this).isPlaying());
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                error.printStackTrace();
                // A behind-live-window failure is recovered by preparing again instead of showing
                // the error.
                if (isBehindLiveWindowError(VideoPlayerView.this, error)) {
                    // Re-initialize player at the current live window default position.
                    VideoPlayerView.getExoPlayer(VideoPlayerView.this).prepare();
                } else {
                    // The message is taken from the cause first, then from the playback exception
                    // itself, then from a fixed text, so the toast is never empty.
                    String errorMsg = null;
                    Throwable exception = error.getCause();
                    if (exception != null) {
                        errorMsg = exception.getMessage();
                    }
                    if (StringUtils.isEmpty(errorMsg)) {
                        errorMsg = error.getMessage();
                    }
                    if (StringUtils.isEmpty(errorMsg)) {
                        errorMsg = "play error";
                    }
                    Toast.makeText(getActivity(VideoPlayerView.this), errorMsg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
                // Icons follow the player's repeat mode whether it was changed by the repeat
                // button or by the media session.
                switch (repeatMode) {
                    case Player.REPEAT_MODE_OFF:
                        getRepeatButton(VideoPlayerView.this).setImageResource(DrawableIds.repeatOff);
                        break;
                    case Player.REPEAT_MODE_ONE:
                        getRepeatButton(VideoPlayerView.this).setImageResource(DrawableIds.repeatOne);
                        break;
                    case Player.REPEAT_MODE_ALL:
                        getRepeatButton(VideoPlayerView.this).setImageResource(DrawableIds.repeatAll);
                        break;
                }
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                // Runs on every shuffle change, including the initial setShuffleModeEnabled from
                // settings, so a toast may appear as the player is set up.
                getShuffleButton(VideoPlayerView.this).setImageResource(shuffleModeEnabled ? DrawableIds.shuffleOn : DrawableIds.shuffleOff);
                Toast.makeText(getActivity(VideoPlayerView.this), shuffleModeEnabled ? "shuffle mode on" : "shuffle mode off", Toast.LENGTH_SHORT).show();
            }
        });

        playerView = rootView.findViewById(ViewIds.playerView);
        // The styled view's own next, previous, fast-forward, rewind and subtitle buttons are
        // hidden; the layout's buttons wired below handle those actions.
        playerView.setShowNextButton(false);
        playerView.setShowPreviousButton(false);
        playerView.setShowFastForwardButton(false);
        playerView.setShowRewindButton(false);
        playerView.setShowSubtitleButton(false);
        // Controls are not shown automatically and hide again 5000 ms after they appear.
        playerView.setControllerAutoShow(false);
        playerView.setControllerShowTimeoutMs(5000);

        View closeView = rootView.findViewById(ViewIds.closeButton);
        if (closeView != null)
            closeView.setOnClickListener(this::onCloseClick);

        fullscreenButton = rootView.findViewById(ViewIds.fullscreenButton);
        if (fullscreenButton != null)
            fullscreenButton.setOnClickListener(this::onFullscreenClick);

        View pipView = rootView.findViewById(ViewIds.pipButton);
        if (pipView != null) {
            pipView.setOnClickListener(this::onPipClick);
            // With picture-in-picture disabled in settings the button is hidden, though its click
            // listener is still attached.
            if (!settings.enablePip) pipView.setVisibility(GONE);
        }

        volumeButton = rootView.findViewById(ViewIds.volumeButton);
        if (volumeButton != null)
            volumeButton.setOnClickListener(this::onVolumeClick);

        scaleButton = rootView.findViewById(ViewIds.scaleButton);
        if (scaleButton != null) {
            // The tag stores the current scale mode string that onScaleClick cycles through; it
            // starts at "fit", matching the view's default fit resize mode.
            scaleButton.setTag("fit");
            scaleButton.setOnClickListener(this::onScaleClick);
        }

        speedView = rootView.findViewById(ViewIds.speedButton);
        if (speedView != null) {
            speedView.setOnClickListener(this::onSpeedClick);
        }

        DefaultTimeBar timeBar = rootView.findViewById(ViewIds.timeBar);
        timeBar.addListener(new TimeBar.OnScrubListener() {
            // only local media is paused and seeked while scrubbing
            @Override
            public void onScrubStart(TimeBar timeBar, long position) {
                if (hasLocalUri()) {
                    player.pause();
                }
            }

            @Override
            public void onScrubMove(TimeBar timeBar, long position) {
                if (hasLocalUri()) {
                    // Seeks only while the player is READY, so scrub moves that arrive during
                    // buffering are skipped.
                    if (player.getPlaybackState() == Player.STATE_READY) {
                        player.seekTo(position);
                    }
                }
            }

            @Override
            public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
                if (hasLocalUri()) {
                    player.play();
                }
            }
        });

        castButton = rootView.findViewById(ViewIds.castButton);
        if (castButton != null) {
            // The cast button asks for the URL when it needs it, getting the current item's URI or
            // null when there is none.
            castButton.setMediaProvider(this::getCurrentUrl);
        }

        // Every system UI visibility change resyncs the fullscreen icon from the flag, so it stays
        // correct after a click, the back key or the system revealing the bars.
        activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if (isFullscreen(VideoPlayerView.this)) {
                    getFullscreenButton(VideoPlayerView.this).setImageResource(DrawableIds.fullscreenExit);
                } else {
                    getFullscreenButton(VideoPlayerView.this).setImageResource(DrawableIds.fullscreen);
                }
            }
        });

        playlistButton = rootView.findViewById(ViewIds.playlistButton);
        if (playlistButton != null) {
            playlistButton.setOnClickListener(this::onPlaylistClick);
        }

        previousButton = rootView.findViewById(ViewIds.previousButton);
        nextButton = rootView.findViewById(ViewIds.nextButton);
        if (previousButton != null && nextButton != null) {
            previousButton.setOnClickListener(this::onPreviousClick);
            nextButton.setOnClickListener(this::onNextClick);
        }

        shuffleButton = rootView.findViewById(ViewIds.shuffleButton);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this::onShuffleClick);
            // Shuffle and repeat modes from settings are applied to the player only when the
            // layout provides the matching button.
            player.setShuffleModeEnabled(settings.shuffleMode);
        }

        repeatButton = rootView.findViewById(ViewIds.repeatButton);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this::onRepeatClick);
            player.setRepeatMode(settings.repeatMode);
        }

        if (rootView.findViewById(ViewIds.showPlaylistButton) != null) {
            // Only the show button is checked; the hide button is looked up without a check, so a
            // layout with one must also have the other.
            rootView.findViewById(ViewIds.showPlaylistButton).setOnClickListener(this::showPlaylist);
            rootView.findViewById(ViewIds.hidePlaylistButton).setOnClickListener(this::hidePlaylist);
        }

        View bottomPanelButton = rootView.findViewById(ViewIds.bottomPanelButton);
        if (bottomPanelButton != null) {
            bottomPanelButton.setOnClickListener(this::showBottomPanel);
        }

        SubtitleView subtitleView = playerView.getSubtitleView();
        subtitleView.setFixedTextSize(Dimension.SP, settings.subtitleFontSize);
        // settings.subtitleBackgroundTransparency must be a colour string that Color.parseColor
        // accepts; otherwise it throws IllegalArgumentException and the rest of initPlayer does
        // not run.
        int subtitleBackgroundColor = Color.parseColor(settings.subtitleBackgroundTransparency);
        // resolve the subtitle background
        subtitleView.setStyle(new CaptionStyleCompat(Color.WHITE, subtitleBackgroundColor, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_NONE, Color.WHITE, null));

        View subtitleButton = rootView.findViewById(ViewIds.subtitleButton);
        if (subtitleButton != null) {
            subtitleButton.setOnClickListener(this::onSubtitleClick);
        }

        View audioButton = rootView.findViewById(ViewIds.audioButton);
        if (audioButton != null) {
            audioButton.setOnClickListener(this::onAudioClick);
        }

        // The player is attached only after the controls above have been configured.
        playerView.setPlayer(player);

        // Clearing first stops a second initPlayer from stacking handlers; each new handler is
        // bound to the new player.
        controllers.clear();
        controllers.add(new SeekGestureListener(rootView, playerView, player));
        controllers.add(new BrightnessGestureListener(rootView, playerView, player));
        controllers.add(new VolumeGestureListener(rootView, playerView, player));
        controllers.add(new ZoomGestureListener(rootView, playerView, player));

        // Width of the edge band, in pixels, where touches are left to the styled view's own
        // controls.
        final int padding = DisplayUtils.dpToPx(activity, 32);
        playerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // if the playlist is visible, prevent from controllers control the player
                if (isPlaylistVisible(VideoPlayerView.this)) {
                    return false;
                }
                // Masking drops the pointer index bits, so secondary-pointer events compare by
                // action alone.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        float x = event.getX();
                        float y = event.getY();
                        // touches near the edges of the player view are left to the controls
                        int width = getStyledPlayerView(VideoPlayerView.this).getWidth();
                        int height = getStyledPlayerView(VideoPlayerView.this).getHeight();

                        // Example: at a density of 3 the padding is 96 px; on a 1080 px wide view
                        // a DOWN at x = 50 falls in the band, returns false and lets the view
                        // toggle its controls.
                        if (x < padding || x > width - padding || y < padding || y > height - padding) {
                            touchInside = false;
                            return false;
                        } else {
                            touchInside = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_MOVE:
                        // Other actions, such as CANCEL, skip this check and always reach the
                        // handlers.
                        if (!touchInside) return false;
                        break;
                }
                // Returning false when no handler moved lets the styled view's own touch handling
                // run, so a plain tap still toggles the controls.
                for (TouchGestureHandler handler : getControllers(VideoPlayerView.this)) {
                    handler.onTouch(v, event);
                    if (handler.moved) return true;
                }
                return false;
            }
        });

        if (settings.backgroundPlay) {
            // The connector lets system media controls drive the player, and the notification
            // receiver is bound to the host context's class together with this player.
            mediaSession = new MediaSessionCompat(getContext(), TAG);
            MediaSessionConnector connector = new MediaSessionConnector(mediaSession);
            connector.setPlayer(player);
            PlayerNotificationReceiver.bindPlayer(getContext().getClass(), player);
        }
    }

    /**
     * True only for a source-type ExoPlaybackException that has a BehindLiveWindowException
     * somewhere in the cause chain of its source exception.
     */
    private boolean isBehindLiveWindow(PlaybackException e) {
        if (!(e instanceof ExoPlaybackException)) {
            return false;
        }
        ExoPlaybackException error = (ExoPlaybackException) e;
        // check the error come from the media source
        if (error.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = error.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    private boolean isSystemFullscreenFlagSet() {
        Activity activity = (Activity) getContext();
        int visibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        // A negative flag word, which has the top bit set, is treated as no flags, so the method
        // then returns false.
        if (visibility < 0) visibility = 0;
        return (visibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) > 0;
    }

    private void onCloseClick(View view) {
        // Without a close listener the whole host activity is finished.
        if (closeListener == null) {
            activity.finish();
        } else {
            closeListener.run();
        }
    }

    private void onFullscreenClick(View view) {

        // portrait videos keep the current orientation
        boolean landscapeVideo = true;

        // Example: a 1080x1920 video is portrait, so fullscreen only hides the system bars, while
        // a 1920x1080 video also forces sensor landscape. With no video size known, the video
        // counts as landscape.
        VideoSize videoSize = player.getVideoSize();
        if (videoSize != null && videoSize.height > videoSize.width) {
            landscapeVideo = false;
        }

        Consumer<Boolean> listener = fullscreenListener;
        if (listener != null) {
            // The listener receives the inverse of the current flag, which is the state this click
            // switches to.
            listener.accept(!isSystemFullscreenFlagSet());
        }

        if (landscapeVideo) {

            if (isSystemFullscreenFlagSet()) {
                // Leaving fullscreen restores the flags saved on entry; a landscape video also
                // returns to sensor portrait.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                activity.getWindow().getDecorView().setSystemUiVisibility(savedSystemUiVisibility);
            } else {
                // The current flags must be saved before they are overwritten so that exiting can
                // restore them.
                savedSystemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

                // Hides the status and navigation bars, lays content out behind them, and uses
                // sticky immersive mode so a swipe only shows the bars for a short time.
                int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                activity.getWindow().getDecorView().setSystemUiVisibility(flags);
            }

        } else {

            if (isSystemFullscreenFlagSet()) {
                activity.getWindow().getDecorView().setSystemUiVisibility(savedSystemUiVisibility);
            } else {
                savedSystemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
                int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                activity.getWindow().getDecorView().setSystemUiVisibility(flags);
            }

        }
    }

    private void onPlaylistClick(View view) {
        // A side dialog 150 dp wide and the full height of the screen; it can be dismissed with
        // back or an outside tap.
        Dialog dialog = DialogUtils.createSideDialog(activity, LayoutIds.playlistDialog);
        dialog.setCancelable(true);
        int width = DisplayUtils.dpToPx(activity, 150);
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT);

        View rootView = dialog.getWindow().getDecorView().getRootView();
        JListView listView = rootView.findViewById(ViewIds.playlistList);
        for (int i = 0; i < player.getMediaItemCount(); i++) {
            // Each item's tag is serialized to JSON and parsed back into a JSONObject, which the
            // list's row layout binds from.
            JSONObject itemData = JSON.parseObject(JSON.toJSONString(player.getMediaItemAt(i).localConfiguration.tag));
            listView.addItem(itemData, LayoutIds.playlistItem, false);
        }
        // Items are added without per-item refresh, and the adapter is notified once after the
        // loop; the current item is then selected so the list opens at it.
        listView.getAdapter().notifyDataSetChanged();
        listView.setSelection(player.getCurrentMediaItemIndex());
        listView.setOnListClickListener(new SeekItemClickListener(this));

        DialogUtils.showDialogSafely(dialog);
    }

    private void onShuffleClick(View v) {
        player.setShuffleModeEnabled(!player.getShuffleModeEnabled());
    }

    private void onRepeatClick(View v) {
        // Cycles OFF to ALL to ONE and back to OFF; onRepeatModeChanged then updates the icon.
        switch (player.getRepeatMode()) {
            case Player.REPEAT_MODE_OFF:
                player.setRepeatMode(Player.REPEAT_MODE_ALL);
                break;
            case Player.REPEAT_MODE_ONE:
                player.setRepeatMode(Player.REPEAT_MODE_OFF);
                break;
            case Player.REPEAT_MODE_ALL:
                player.setRepeatMode(Player.REPEAT_MODE_ONE);
                break;
            default:
                break;
        }
    }

    private void onPreviousClick(View v) {
        player.seekToPrevious();
    }

    private void onNextClick(View v) {
        player.seekToNext();
    }

    private void showPlaylist(View v) {
        // Swaps the control panel for the playlist panel and sets the flag that the touch listener
        // and onBackPressed check.
        rootView.findViewById(ViewIds.controlPanel).setVisibility(GONE);
        rootView.findViewById(ViewIds.playlistPanel).setVisibility(VISIBLE);
        playlistVisible = true;
    }

    private void hidePlaylist(View v) {
        rootView.findViewById(ViewIds.playlistPanel).setVisibility(GONE);
        rootView.findViewById(ViewIds.controlPanel).setVisibility(VISIBLE);
        playlistVisible = false;
    }

    private void showBottomPanel(View v) {
        // The panel sits 180 dp above the container's bottom; its close callback removes it and
        // clears the field so the next open builds a new one.
        if (bottomPanel == null) {
            bottomPanel = new VideoProgressView(activity, player);
            bottomPanel.setCloseListener(this::animateBottomPanelOut);

            RelativeLayout bottomPanelContainer = rootView.findViewById(ViewIds.bottomPanelContainer);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            params.bottomMargin = DisplayUtils.dpToPx(activity, 180);
            bottomPanelContainer.addView(bottomPanel, params);
        }
        bottomPanel.setVisibility(VISIBLE);
    }

    private void animateBottomPanelOut() {
        // Removal runs on the UI thread and calls onBottomPanelRemoved afterwards, which drops the
        // reference.
        ViewUtils.removeViewOnUiThread(rootView.findViewById(ViewIds.bottomPanelContainer), bottomPanel, this::onBottomPanelRemoved);
    }

    private void onBottomPanelRemoved() {
        bottomPanel = null;
    }

    private void onSubtitleClick(View v) {
        // Options are the labelled embedded text tracks followed by four fixed actions, and the
        // selection handler counts those actions from the end. Example: with two embedded tracks
        // there are six options, where index 5 is offset, 4 local file, 3 online search, 2
        // disable, and 0 to 1 are tracks.
        List<String> options = new LinkedList<>();
        List<TrackGroup> trackGroups = getTrackGroups(C.TRACK_TYPE_TEXT);
        for (TrackGroup group : trackGroups) {
            options.add(getTrackLabel(group.getFormat(0)));
        }
        // add disable all subtitle
        options.add(activity.getString(StringIds.disableSubtitle));
        // add search subtitle from internet
        options.add(activity.getString(StringIds.searchSubtitle));
        // add load subtitle from local phone
        options.add(activity.getString(StringIds.loadLocalSubtitle));
        // add adjust the loaded subtitle
        options.add(activity.getString(StringIds.subtitleOffset));
        DialogUtils.showSingleChoiceDialog(activity, activity.getString(StringIds.subtitle), options.toArray(new String[options.size()]), index -> onSubtitleSelected(options, trackGroups, index));
    }

    private void onSubtitleSelected(List<String> options, List<TrackGroup> trackGroups, Integer selectedIndex) {
        // adjust the loaded subtitle
        if (selectedIndex == options.size() - 1) {
            MediaItem mediaItem = player.getCurrentMediaItem();
            if (mediaItem == null) return;
            if (mediaItem.localConfiguration.subtitleConfigurations != null && !mediaItem.localConfiguration.subtitleConfigurations.isEmpty()) {
                MediaItem.SubtitleConfiguration subtitleConfiguration = mediaItem.localConfiguration.subtitleConfigurations.get(0);

                SubtitleOffsetDialog dialog = new SubtitleOffsetDialog(activity, subtitleConfiguration.uri);
                dialog.showOffsetDialog(uri -> loadSubtitle(subtitleConfiguration, uri));
            } else {
                Toast.makeText(activity, "please load a srt subtitle", Toast.LENGTH_SHORT).show();
            }

        }
        // select subtitle from local phone
        else if (selectedIndex == options.size() - 2) {
            // The picked document reaches this view through SubtitlePickCallback.
            DocumentPickerUtil.pickDocuments(activity, null, new SubtitlePickCallback(this));
        }
        // search subtitle from subtitle download service
        else if (selectedIndex == options.size() - 3) {
            MediaItem mediaItem = player.getCurrentMediaItem();
            if (mediaItem == null) return;
            // The video title is used as the search text, or an empty string when the item has no
            // title.
            String videoName = mediaItem.mediaMetadata.title == null ? "" : mediaItem.mediaMetadata.title.toString();
            SubtitleSearchActivity.pickSubtitle(activity, videoName, this::onSubtitleDownloaded);
        }
        // disable all subtitle
        else if (selectedIndex == options.size() - 4) {
            TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon();
            // Disabling the text type turns every subtitle off while keeping any existing
            // override, which the embedded-track branch later reuses after re-enabling the type.
            builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
            player.setTrackSelectionParameters(builder.build());
        }
        // select internal subtitle
        else {
            TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon();
            builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
            // Indexes below the four fixed options map directly onto trackGroups; the override
            // selects the first track of the chosen group.
            TrackSelectionOverride selectionOverride = new TrackSelectionOverride(trackGroups.get(selectedIndex), 0);
            builder.setOverrideForType(selectionOverride);
            player.setTrackSelectionParameters(builder.build());
        }
    }

    private void loadSubtitle(MediaItem.SubtitleConfiguration subtitleConfiguration, Uri uri) {
        // Keeps the original label and mime type so only the subtitle source changes.
        addSubtitle(uri, subtitleConfiguration.label, subtitleConfiguration.mimeType);
    }

    private void onPipClick(View v) {
        if (pipListener == null) {
            try {
                // Devices without the picture-in-picture feature get a toast and playback stays as
                // it is.
                if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                    Toast.makeText(activity, "not support picture-in-picture", Toast.LENGTH_SHORT).show();
                    return;
                }
                PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
                int videoWidth = player.getVideoSize().width;
                int videoHeight = player.getVideoSize().height;
                // A zero width or height, as before the first frame, leaves the aspect ratio
                // unset.
                if (videoWidth != 0 && videoHeight != 0) {
                    // The range of the aspect ratio is from 0.4184102 to 2.39.
                    Rational aspectRatio = new Rational(videoWidth, videoHeight);
                    double ratio = aspectRatio.doubleValue();
                    // Example: 3840x1600 gives 2.4, which is clamped to 239/100; a 1000x3000
                    // portrait video gives about 0.33 and becomes 100/239.
                    if (ratio > 2.39) {
                        aspectRatio = new Rational(239, 100);
                    }
                    if (ratio < 0.4184102) {
                        aspectRatio = new Rational(100, 239);
                    }
                    builder.setAspectRatio(aspectRatio);
                }
                // Hides the controls so they are not shown in the small window; any exception here
                // produces an error toast instead.
                playerView.hideController();
                activity.enterPictureInPictureMode(builder.build());
            } catch (Exception ignore) {
                Toast.makeText(activity, "picture-in-picture error", Toast.LENGTH_SHORT).show();
            }
        } else {
            // embed by other caller
            pipListener.run();
        }
    }

    private void onSubtitleDownloaded(SubtitleDownloadActivity.SubtitleUri subtitle) {
        // A downloaded subtitle arrives with no mime type, so addSubtitle falls back to SubRip.
        Uri subtitleUri = Uri.parse(subtitle.uri);
        addSubtitle(subtitleUri, subtitle.name, null);
    }

    /**
     * Rebuilds the current item with this single subtitle configuration, which replaces any
     * subtitle added before, and swaps it into the playlist. The tag is cast to VideoPlayListItem,
     * so the item must have been created by setPlaylist or by an earlier call here. With no
     * current item nothing happens.
     */
    public void addSubtitle(Uri subtitleUri, String subtitleName, String mimeType) {
        MediaItem mediaItem = player.getCurrentMediaItem();
        if (mediaItem == null) return;
        MediaItem.SubtitleConfiguration.Builder builder = new MediaItem.SubtitleConfiguration.Builder(subtitleUri);
        // SubRip is assumed when no mime type is given
        if (StringUtils.isEmpty(mimeType)) {
            builder.setMimeType(MimeTypes.APPLICATION_SUBRIP);
        } else {
            builder.setMimeType(mimeType);
        }
        builder.setLabel(subtitleName);
        // The default flag makes track selection prefer this subtitle once the rebuilt item loads.
        builder.setSelectionFlags(C.SELECTION_FLAG_DEFAULT);

        MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();
        VideoPlayListItem listItem = (VideoPlayListItem) mediaItem.localConfiguration.tag;
        metadataBuilder.setTitle(listItem.title);

        // rebuild the mediaItem !!! very important
        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();
        mediaItemBuilder.setTag(listItem);
        mediaItemBuilder.setUri(listItem.videoUri);
        mediaItemBuilder.setMediaMetadata(metadataBuilder.build());
        mediaItemBuilder.setSubtitleConfigurations(Collections.singletonList(builder.build()));

        // replace the item, seek to the currentIndex && position
        int index = player.getCurrentMediaItemIndex();
        // Example: at index 2 and position 65000 ms, the new item goes in at 2 and pushes the old
        // one to 3; the seek moves playback onto the new copy at 65000 ms before the old copy is
        // removed, so the removal does not move playback to another item.
        long position = player.getCurrentPosition();
        player.addMediaItem(index, mediaItemBuilder.build());
        player.seekTo(index, position);
        player.removeMediaItem(index + 1);
    }

    private void onAudioClick(View v) {
        // Dialog options are built from the labelled audio groups, so the chosen index is also an
        // index into trackGroups.
        List<String> items = new LinkedList<>();
        List<TrackGroup> trackGroups = getTrackGroups(C.TRACK_TYPE_AUDIO);
        for (TrackGroup group : trackGroups) {
            items.add(getTrackLabel(group.getFormat(0)));
        }

        DialogUtils.showSingleChoiceDialog(activity, activity.getString(StringIds.audioTrack), items.toArray(new String[items.size()]), index -> onAudioSelected(trackGroups, index));
    }

    private void onAudioSelected(List<TrackGroup> trackGroups, Integer selectedIndex) {
        // Overrides the audio type with the first track of the chosen group, keeping all other
        // selection parameters.
        TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon();
        TrackSelectionOverride selectionOverride = new TrackSelectionOverride(trackGroups.get(selectedIndex), 0);
        builder.setOverrideForType(selectionOverride);
        player.setTrackSelectionParameters(builder.build());
    }

    private void onVolumeClick(View v) {
        // Any volume above zero, such as 0.5, is muted; unmuting always sets full volume 1.0, not
        // the earlier level.
        if (player.getVolume() > 0.0f) {
            volumeButton.setImageResource(DrawableIds.volumeOff);
            player.setVolume(0.0f);
        } else {
            volumeButton.setImageResource(DrawableIds.volumeOn);
            player.setVolume(1.0f);
        }
    }

    private void onScaleClick(View v) {
        // Cycles fit to fill to crop and back to fit, storing the next state in the tag and
        // updating the resize mode, scaling mode and icon together.
        String scaleTag = scaleButton.getTag().toString();
        switch (scaleTag) {
            case "fit":
                scaleButton.setTag("fill");
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                scaleButton.setImageResource(DrawableIds.scaleFill);
                break;
            case "fill":
                scaleButton.setTag("crop");
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                scaleButton.setImageResource(DrawableIds.scaleCrop);
                break;
            case "crop":
                scaleButton.setTag("fit");
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                scaleButton.setImageResource(DrawableIds.scaleFit);
                break;
        }
    }

    private void onSpeedClick(View v) {
        Dialog dialog = DialogUtils.createCenterDialog(activity, LayoutIds.speedDialog);
        // The speed dialog's window is laid out fullscreen so it does not bring back the layout
        // around the player while it is open.
        int uiOptions = android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        dialog.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        dialog.show();
        View decorView = dialog.getWindow().getDecorView();
        TextView textView = decorView.getRootView().findViewById(ViewIds.speedText);
        SeekBar seekBar = decorView.getRootView().findViewById(ViewIds.speedSeekBar);
        decorView.getRootView().findViewById(ViewIds.speedResetButton).setOnClickListener(view -> {
            // Resetting sets the seek bar to 10; the new speed reaches the player through
            // SpeedSeekBarListener, which also updates the text view.
            seekBar.setProgress(10);
        });
        seekBar.setOnSeekBarChangeListener(new SpeedSeekBarListener(this, textView));
    }

    private String getCurrentUrl() {
        // Gives the cast button the current item's URI, or null when nothing is loaded.
        MediaItem mediaItem = player.getCurrentMediaItem();
        if (mediaItem == null)
            return null;
        return mediaItem.localConfiguration.uri.toString();
    }

    public void release() {
        // Each resource is null-checked and then cleared, so repeated calls only cancel the
        // notification again; castButton is found again by the next initPlayer.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        if (bottomPanel != null) {
            bottomPanel.stopMonitoring();
            bottomPanel = null;
        }
        if (castButton != null) {
            castButton.release();
            castButton = null;
        }
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        PlayerNotificationReceiver.cancelNotification(getContext());
    }

    /**
     * 返回true表示已处理返回键（关闭播放列表或退出全屏）
     */
    public boolean onBackPressed() {
        // Hiding the playlist takes priority over leaving fullscreen. The fullscreen exit here
        // always requests sensor portrait, even for a portrait video, and does not call
        // fullscreenListener.
        if (playlistVisible) {
            hidePlaylist(null);
            return true;
        }
        if (isSystemFullscreenFlagSet()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            activity.getWindow().getDecorView().setSystemUiVisibility(savedSystemUiVisibility);
            return true;
        }
        return false;
    }

    //################ for extended class ####################

    public int getLayoutId() {
        // The constructor calls this method, so an override in a subclass runs before that
        // subclass's own fields are initialized and must not depend on them.
        return LayoutIds.videoPlayerView;
    }

    public ExoPlayer getPlayer() {
        // Null before setPlaylist and after release.
        return this.player;
    }

    public void setOnCloseListener(Runnable listener) {
        // Replaces the default close action, which finishes the activity.
        closeListener = listener;
    }

    public void setOnFullscreenListener(Consumer<Boolean> listener) {
        // Called with the target fullscreen state on each fullscreen click, before the change is
        // applied.
        fullscreenListener = listener;
    }

    public void setOnPipListener(Runnable listener) {
        // When set, the pip button runs this instead of entering picture-in-picture.
        pipListener = listener;
    }

    //################ End for extended class ####################

    public void setPlaylist(List<VideoPlayListItem> playList, int index, long position, VideoPlayerSetting settings) {
        // Settings must be stored before initPlayer, which reads them to configure buttons,
        // subtitles and background play.
        this.settings = settings;
        initPlayer();
        player.clearMediaItems();
        for (VideoPlayListItem listItem : playList) {
            // the metadata title here is for the background system player notification
            MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();
            metadataBuilder.setTitle(listItem.title);

            // here we use the tag of the MediaItem to store the listItem
            MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();
            mediaItemBuilder.setTag(listItem);
            mediaItemBuilder.setUri(listItem.videoUri);
            mediaItemBuilder.setMediaMetadata(metadataBuilder.build());

            // Entries are appended in list order, so each item's player index equals its position
            // in playList.
            player.addMediaItem(mediaItemBuilder.build());
        }
        if (playlistButton != null) {
            // The playlist button is shown only when more than one item is loaded.
            playlistButton.setVisibility(player.getMediaItemCount() > 1 ? VISIBLE : GONE);
        }
        // Seeking before prepare makes loading start at the requested item and position; for
        // example index 1 with position 30000 starts the second video at 30 s.
        player.seekTo(index, position);
        player.prepare();
    }

}
