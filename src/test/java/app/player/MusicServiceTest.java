/*
 * A single Robolectric test starts MusicService with a three-song playlist, sends controls as
 * intents and hands each started-service intent back to the service by hand. It reads the
 * service's private player and progressTimer fields by reflection, to check playback and to stop
 * both in stop. It also checks the foreground notification and the SongChange broadcast.
 */
package app.player;

import static app.player.PlayerTestApp.file;
import static app.player.PlayerTestApp.waitFor;
import static app.player.PlayerTestApp.wav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson2.JSON;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.jalriro.player.component.MusicService;
import com.jalriro.player.dto.MusicPlayListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = PlayerTestApp.class)
public class MusicServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MusicService> service;
    /**
     * The service's ExoPlayer, read from it after it is created.
     */
    private ExoPlayer player;

    @After
    public void stop() {
        // onDestroy ends the process (System.exit), so the test stops what the service started
        ReflectionHelpers.<Timer>getField(service.get(), "progressTimer").cancel();
        player.release();
    }

    /** Hands the service the command it was last started with, as the system does. */
    private void deliver(Intent command) throws InterruptedException {
        // Each command waits until the player is ready again before the test goes on.
        service.withIntent(command).startCommand(0, 1);
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
    }

    @Test
    public void playsAPlaylistAndAnswersItsControlsAndNotification() throws Exception {
        // All three items share one audio file.
        String song = Uri.fromFile(file("song.wav", wav(20))).toString();
        List<MusicPlayListItem> list = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            MusicPlayListItem item = new MusicPlayListItem();
            item.musicUri = song;
            item.title = item.displayName = "Song " + i;
            item.artist = "Artist";
            list.add(item);
        }
        // Index 1 is the song to start with, so the player begins on the second of three.
        MusicService.startPlayList(app, list, 1);
        service = Robolectric.buildService(MusicService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        player = ReflectionHelpers.getField(service.get(), "player");
        waitFor(player::isPlaying);
        assertEquals(3, player.getMediaItemCount());
        assertEquals(1, player.getCurrentMediaItemIndex());

        // Pause, Play, Next and Previous leave playback on and the index back at 1.
        String[] actions = {"Pause", "Play", "Next", "Previous"};
        for (String action : actions) {
            MusicService.sendAction(app, action);
            deliver(shadowOf(app).getNextStartedService());
        }
        assertTrue(player.getPlayWhenReady());
        assertEquals(1, player.getCurrentMediaItemIndex());
        MusicService.sendSeek(app, 7);
        deliver(shadowOf(app).getNextStartedService());
        // The seek argument is in seconds: 7 gives 7000 ms, within 100 ms.
        assertEquals(7000, player.getCurrentPosition(), 100);

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Song 1", notification.extras.getString(Notification.EXTRA_TITLE));
        // While playing, the second notification action is Pause; its intent is delivered just as
        // the system would deliver it.
        assertEquals("Pause", notification.actions[1].title.toString());
        deliver(shadowOf(notification.actions[1].actionIntent).getSavedIntent());
        assertFalse(player.getPlayWhenReady());
        deliver(shadowOf(notification.actions[2].actionIntent).getSavedIntent());
        // The third action skips to the next song, index 2.
        assertEquals(2, player.getCurrentMediaItemIndex());
        // reduce keeps the last SongChange broadcast, the one for the newest song.
        Intent songChange = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "Music.Type.SongChange".equals(i.getStringExtra("type"))).reduce((a, b) -> b).get();
        assertEquals("Song 2", JSON.parseObject(songChange.getStringExtra("data")).getString("title"));
    }
}
