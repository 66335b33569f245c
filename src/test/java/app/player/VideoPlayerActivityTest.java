/*
 * Robolectric tests of the video player activity: how intents, shared text and playlists open it,
 * which media source each URL kind gets, and how its buttons, dialogs, gestures,
 * picture-in-picture mode, A-B loop and background playback notification change the ExoPlayer.
 * open builds the activity, keeps its player view and player in fields, and waits until the player
 * is ready, so each test starts from prepared media. playlist is package-visible because
 * SubtitleTest builds its activity with it. Media are silent WAV files in the cache dir or served
 * over loopback HTTP, and the fake clock moves playback forward.
 */
package app.player;

import static app.player.PlayerTestApp.file;
import static app.player.PlayerTestApp.serve;
import static app.player.PlayerTestApp.url;
import static app.player.PlayerTestApp.waitFor;
import static app.player.PlayerTestApp.wav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson2.JSON;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.jalriro.common.util.AndroidVersion;
import com.jalriro.common.util.DisplayUtils;
import com.jalriro.juicer.view.JListView;
import com.jalriro.player.VideoPlayerSetting;
import com.jalriro.player.VideoPlayerView;
import com.jalriro.player.component.PlayerNotificationReceiver;
import com.jalriro.player.dto.VideoPlayListItem;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = PlayerTestApp.class)
public class VideoPlayerActivityTest {

    /**
     * Set by open and destroyed by close; a test that opens several activities has to close each
     * one before opening the next.
     */
    private ActivityController<VideoPlayerActivity> controller;
    private VideoPlayerView view;
    private ExoPlayer player;

    private void open(Intent intent) throws InterruptedException {
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        view = controller.get().findViewById(ViewIds.videoPlayerView);
        player = view.getPlayer();
        // Waiting for STATE_READY means the duration and tracks are known before any assertion
        // runs.
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
    }

    /**
     * Serializes the items as a JSON list under "playList", with the start index under
     * "playListIndex"; titles run "clip 0", "clip 1" and so on, in the order of the URIs.
     */
    static Intent playlist(int index, String... uris) {
        List<VideoPlayListItem> list = new ArrayList<>();
        for (String uri : uris) {
            VideoPlayListItem item = new VideoPlayListItem();
            item.videoUri = uri;
            item.title = "clip " + list.size();
            list.add(item);
        }
        return new Intent().putExtra("playList", JSON.toJSONString(list)).putExtra("playListIndex", index);
    }

    private static MediaItem item(String uri) {
        // A bare item with a VideoPlayListItem tag, used only to check which media source the
        // factory picks.
        return new MediaItem.Builder().setUri(uri).setTag(new VideoPlayListItem()).build();
    }

    @After
    public void close() {
        // Also called in the middle of a test, so only the activity that is open at the end is
        // left for this method.
        controller.pause().stop().destroy();
    }

    @Test
    public void opensAFileAUrlAndAPlaylistWithTheSourceOfTheirKind() throws Exception {
        String local = Uri.fromFile(file("a.wav", wav(20))).toString();
        open(new Intent(Intent.ACTION_VIEW, Uri.parse(local)));
        assertEquals(local, player.getCurrentMediaItem().localConfiguration.uri.toString());
        // Twenty seconds of WAV give a duration of 20000 ms.
        assertEquals(20000, player.getDuration());
        // Without background play, pausing the activity must drop playWhenReady; the background
        // play test checks the opposite.
        controller.pause();
        assertFalse(player.getPlayWhenReady());
        close();

        // The server listens on a free loopback port; its URL goes into shared text, as a share
        // from another app would send it.
        HttpServer server = serve("/v.wav", wav(5));
        open(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, url(server) + "/v.wav"));
        assertEquals(5000, player.getDuration());
        // stop(0) shuts the server down without waiting for open exchanges.
        server.stop(0);
        close();

        // Three items starting at index 2, so the player must begin on the last one.
        open(playlist(2, local, local, local));
        assertEquals(3, player.getMediaItemCount());
        assertEquals(2, player.getCurrentMediaItemIndex());
        // A new VIEW intent replaces the whole playlist with its single item, which leaves 1 item.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(local)));
        assertEquals(1, view.getPlayer().getMediaItemCount());

        PlaylistMediaSourceFactory factory = new PlaylistMediaSourceFactory(controller.get());
        // The extension picks the source: .m3u8 gives HLS even with a query string, .mpd gives
        // DASH and .mkv gives progressive.
        assertTrue(factory.createMediaSource(item("http://h/live.m3u8?t=1")) instanceof HlsMediaSource);
        assertTrue(factory.createMediaSource(item("https://h/a.mpd")) instanceof DashMediaSource);
        assertTrue(factory.createMediaSource(item("https://h/a.mkv")) instanceof ProgressiveMediaSource);
        // A file URI with .m3u8 still gets a progressive source, so the scheme counts as well as
        // the extension.
        assertTrue(factory.createMediaSource(item("file:///sdcard/a.m3u8")) instanceof ProgressiveMediaSource);
        assertTrue(factory.createMediaSource(item("rtsp://h/live")) instanceof RtspMediaSource);
    }

    @Test
    public void videoFilesAndSharedTextAreOpenedByThePlayer() throws Exception {
        open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file("a.wav", wav(2)))));
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // Asks for an mp4 file to be opened and takes the started intent, then checks that the
        // package manager resolves it to the player activity.
        AndroidVersion.openFile(app, "/sdcard/Movies/a.mp4");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), pm.resolveActivity(opened, 0).activityInfo.name);
        // Shared plain text holding a stream URL must resolve to the player too.
        Intent shared = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://h/a.m3u8");
        assertEquals(VideoPlayerActivity.class.getName(), pm.resolveActivity(shared, 0).activityInfo.name);
    }

    private void click(int id) {
        view.findViewById(id).performClick();
        // Runs what the click posted to the main looper, so its effect can be checked at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void controlsChangeThePlayer() throws Exception {
        String local = Uri.fromFile(file("a.wav", wav(20))).toString();
        open(playlist(0, local, local, local));
        StyledPlayerView playerView = view.findViewById(ViewIds.playerView);
        // Each click moves one step through fill, zoom and fit; only zoom crops, and it uses the
        // cropping scaling mode.
        int[][] scales = {{AspectRatioFrameLayout.RESIZE_MODE_FILL, C.VIDEO_SCALING_MODE_SCALE_TO_FIT},
                {AspectRatioFrameLayout.RESIZE_MODE_ZOOM, C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING},
                {AspectRatioFrameLayout.RESIZE_MODE_FIT, C.VIDEO_SCALING_MODE_SCALE_TO_FIT}};
        for (int[] scale : scales) {
            click(ViewIds.scaleButton);
            assertEquals(scale[0], playerView.getResizeMode());
            assertEquals(scale[1], player.getVideoScalingMode());
        }
        ImageButton repeat = view.findViewById(ViewIds.repeatButton);
        // Each click moves one step through the repeat modes, from one to off to all, and each
        // step sets its own icon.
        int[][] repeats = {{Player.REPEAT_MODE_ONE, DrawableIds.repeatOne}, {Player.REPEAT_MODE_OFF, DrawableIds.repeatOff},
                {Player.REPEAT_MODE_ALL, DrawableIds.repeatAll}};
        for (int[] mode : repeats) {
            click(ViewIds.repeatButton);
            assertEquals(mode[0], player.getRepeatMode());
            assertEquals(mode[1], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }
        click(ViewIds.shuffleButton);
        assertTrue(player.getShuffleModeEnabled());
        assertEquals("shuffle mode on", ShadowToast.getTextOfLatestToast());
        // The volume button toggles mute: the first click sets 0, the next click sets 1 again.
        click(ViewIds.volumeButton);
        assertEquals(0f, player.getVolume(), 0f);
        click(ViewIds.volumeButton);
        assertEquals(1f, player.getVolume(), 0f);

        click(ViewIds.speedButton);
        Dialog speed = ShadowDialog.getLatestDialog();
        ((SeekBar) speed.findViewById(ViewIds.speedSeekBar)).setProgress(15);
        assertEquals(1.5f, player.getPlaybackParameters().speed, 0f);
        assertEquals("1.5x", ((TextView) view.findViewById(ViewIds.speedButton)).getText().toString());
        speed.findViewById(ViewIds.speedResetButton).performClick();
        assertEquals(1f, player.getPlaybackParameters().speed, 0f);

        // Shuffle was turned on above and is turned off here, so next and previous step by index:
        // 0 to 1, then back to 0.
        player.setShuffleModeEnabled(false);
        click(ViewIds.nextButton);
        assertEquals(1, player.getCurrentMediaItemIndex());
        click(ViewIds.previousButton);
        assertEquals(0, player.getCurrentMediaItemIndex());
        click(ViewIds.playlistButton);
        JListView list = ShadowDialog.getLatestDialog().findViewById(ViewIds.playlistList);
        assertEquals(3, list.getAdapter().getCount());
        // Picking row 2 in the playlist dialog jumps straight to item 2.
        list.performItemClick(null, 2, 0);
        assertEquals(2, player.getCurrentMediaItemIndex());

        View decor = controller.get().getWindow().getDecorView();
        // Fullscreen hides the system UI and locks the screen to sensor landscape.
        click(ViewIds.fullscreenButton);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, controller.get().getRequestedOrientation());
        // The first closeActivity only leaves fullscreen and keeps the activity; the second one
        // finishes it.
        controller.get().closeActivity();
        assertFalse(controller.get().isFinishing());
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        controller.get().closeActivity();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void pictureInPictureKeepsPlayingAndClosesWithItsWindow() throws Exception {
        open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file("a.wav", wav(20)))));
        // The system feature has to be declared before the button is clicked, or
        // picture-in-picture mode is not entered.
        shadowOf(controller.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        click(ViewIds.pipButton);
        assertTrue(controller.get().isInPictureInPictureMode());
        // In picture-in-picture mode a pause keeps playing, while a stop closes the activity along
        // with its window.
        controller.pause();
        assertTrue(player.getPlayWhenReady());
        controller.stop();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void abLoopSeeksBackIntoTheRange() throws Exception {
        open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file("a.wav", wav(20)))));
        // Opens the bottom panel, which holds the A-B loop buttons.
        click(ViewIds.bottomPanelButton);
        player.seekTo(2000);
        click(ViewIds.startPositionButton);
        // With no end point marked yet, starting the loop is refused with a toast.
        click(ViewIds.startButton);
        assertEquals("end point cannot be less than start point", ShadowToast.getTextOfLatestToast());
        player.seekTo(4000);
        click(ViewIds.endPositionButton);
        // The end point is marked at 4000 ms and shown as 00:00:04.
        assertEquals("00:00:04", ((TextView) view.findViewById(ViewIds.endPositionButton)).getText().toString());
        click(ViewIds.startButton);
        // A seek past the end at 9000 ms must be pulled back into the range, so the loop seeks to
        // somewhere in [2000, 4000).
        player.seekTo(9000);
        waitFor(() -> player.getCurrentPosition() < 4000);
        assertTrue(player.getCurrentPosition() >= 2000);
        click(ViewIds.confirmButton);
    }

    private void drag(View v, float x, float y, float toX, float toY) {
        // One gesture with a single move: down at time 0, a move at 10 ms and up at 20 ms, all at
        // the end point after the first.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void dragsSeekAndSetBrightnessAndVolume() throws Exception {
        open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file("a.wav", wav(20)))));
        View playerView = view.findViewById(ViewIds.playerView);
        Context context = controller.get();
        int w = playerView.getWidth();
        int h = playerView.getHeight();
        long start = player.getCurrentPosition();
        // A rightward drag of 30 dp on the left half seeks forward by 10000 ms, checked to within
        // 50 ms.
        drag(playerView, w / 4f, h / 2f, w / 4f + DisplayUtils.dpToPx(context, 30), h / 2f);
        assertEquals(start + 10000, player.getCurrentPosition(), 50);

        int brightness = AndroidVersion.getScreenBrightness(context);
        drag(playerView, w / 4f, h / 2f, w / 4f, h / 2f - DisplayUtils.dpToPx(context, 60));
        // An upward drag of 60 dp on the left half raises brightness by 30 out of 255, capped at
        // 255; from 100, that gives 130/255, about 0.51.
        assertEquals(Math.min(255, brightness + 30) / 255f, controller.get().getWindow().getAttributes().screenBrightness, 0.001f);

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // An upward drag of 40 dp on the right half raises the music volume by 2 steps, capped at
        // the stream maximum.
        drag(playerView, w * 3 / 4f, h / 2f, w * 3 / 4f, h / 2f - DisplayUtils.dpToPx(context, 40));
        assertEquals(Math.min(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume + 2), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aTapLeavesAPausedVideoPaused() throws Exception {
        open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file("a.wav", wav(20)))));
        View playerView = view.findViewById(ViewIds.playerView);
        float x = playerView.getWidth() / 2f;
        float y = playerView.getHeight() / 2f;
        player.pause();
        // A down and an up at the same point make a tap, which must not start a paused player.
        drag(playerView, x, y, x, y);
        assertFalse(player.getPlayWhenReady());
    }

    @Test
    public void backgroundPlayKeepsPlayingAndItsNotificationControlsThePlayer() throws Exception {
        String local = Uri.fromFile(file("a.wav", wav(20))).toString();
        VideoPlayerSetting setting = VideoPlayerSetting.getDefault();
        // Background play is passed through the "setting" extra; the other tests run with the
        // default setting.
        setting.backgroundPlay = true;
        open(playlist(0, local, local).putExtra("setting", setting));
        // With background play on, pausing the activity keeps playing, and the player notification
        // with id 1000 is expected.
        controller.pause();
        assertTrue(player.getPlayWhenReady());
        Application app = RuntimeEnvironment.getApplication();
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1000);
        // While playing, the action at index 1 is the pause button.
        assertEquals("Pause", notification.actions[1].title.toString());
        // The receiver is called directly with the intent saved in the action's PendingIntent,
        // which is how the notification would deliver it.
        new PlayerNotificationReceiver().onReceive(app, shadowOf(notification.actions[1].actionIntent).getSavedIntent());
        assertFalse(player.getPlayWhenReady());
        // The action at index 2 moves to the next item, which gives index 1 of the two.
        new PlayerNotificationReceiver().onReceive(app, shadowOf(notification.actions[2].actionIntent).getSavedIntent());
        assertEquals(1, player.getCurrentMediaItemIndex());
    }
}
