/*
 * Robolectric tests of the player's cast button. castWith opens VideoPlayerActivity with an intent
 * and taps an entry of the cast dialog, storing the activity controller that close tears down
 * after each test. The Chromecast test then speaks HTTP to MediaServerService, checking ranges,
 * whole files, unknown names and the serving of a new file. The DLNA test runs a local renderer
 * and checks the commands it receives.
 */
package app.player;

import static app.player.PlayerTestApp.file;
import static app.player.PlayerTestApp.serve;
import static app.player.PlayerTestApp.url;
import static app.player.PlayerTestApp.waitFor;
import static app.player.PlayerTestApp.wav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastContext;
import com.jalriro.common.util.AndroidVersion;
import com.jalriro.juicer.view.JListView;
import com.jalriro.player.VideoPlayerView;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.URL;

import dlnarenderer.MediaRenderer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.stream.IdsOne;
import app.stream.MediaServerService;

@RunWith(RobolectricTestRunner.class)
@Config(application = PlayerTestApp.class)
public class CastTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by castWith, which each test calls, and shut down by close.
     */
    private ActivityController<VideoPlayerActivity> controller;

    /** Opens the player with the intent and picks Chromecast (0) or DLNA (1) from its cast button. */
    private void castWith(Intent intent, int which) {
        // setup drives the activity through create, start and resume, so its views can be clicked.
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        VideoPlayerView view = controller.get().findViewById(ViewIds.videoPlayerView);
        // The click opens a dialog; the list in the latest dialog holds the cast choices.
        view.findViewById(ViewIds.castButton).performClick();
        ((JListView) ShadowDialog.getLatestDialog().findViewById(ViewIds.listView)).performItemClick(null, which, 0);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    @Test
    public void chromecastGetsAFileOpenedFromTheFileManagerFromTheMediaServer() throws Exception {
        // as a long press in the file manager opens it
        AndroidVersion.openFile(app, file("clip one.mp4", "0123456789".getBytes()).getPath());
        // The activity intent started by the file manager path is the one the player is opened
        // with.
        castWith(shadowOf(app).getNextStartedActivity(), 0);
        MediaInfo media = CastContext.getSharedInstance(app).getSessionManager().getCurrentCastSession().getRemoteMediaClient().getMediaInfo();
        // The space in the file name is encoded as a plus, and the server is expected on port
        // 58080.
        assertTrue(media.getContentId().endsWith(":58080/clip+one.mp4"));
        assertEquals("video/mp4", media.getContentType());

        // Casting started MediaServerService; Robolectric only records started services, so the
        // test runs that intent itself.
        ServiceController<MediaServerService> service = Robolectric.buildService(MediaServerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        try {
            // The advertised host is replaced by the loopback address, so the connection stays on
            // this machine.
            String url = media.getContentId().replaceFirst("//[^:/]+", "//127.0.0.1");
            HttpURLConnection range = (HttpURLConnection) new URL(url).openConnection();
            range.setRequestProperty("Range", "bytes=2-5");
            // Bytes 2 to 5 inclusive of the ten-byte file are the four characters 2345, answered
            // as partial content (206).
            assertEquals(206, range.getResponseCode());
            assertEquals("bytes 2-5/10", range.getHeaderField("Content-Range"));
            assertEquals("2345", new String(range.getInputStream().readAllBytes()));
            HttpURLConnection whole = (HttpURLConnection) new URL(url).openConnection();
            assertEquals("0123456789", new String(whole.getInputStream().readAllBytes()));
            // A name the service does not serve gives 404.
            assertEquals(404, ((HttpURLConnection) new URL(url.replace("clip+one", "other")).openConnection()).getResponseCode());

            // a second cast hands the service another file; the port is bound again at once
            Uri second = FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", file("clip two.mp4", "abc".getBytes()));
            // Five rounds with start ids 2 to 6, each a new command to the same running service.
            for (int i = 2; i < 7; i++) {
                String secondUrl = MediaServerService.serveFile(app, second).replaceFirst("//[^:/]+", "//127.0.0.1");
                service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, i);
                HttpURLConnection next = (HttpURLConnection) new URL(secondUrl).openConnection();
                assertEquals(200, next.getResponseCode());
                assertEquals("abc", new String(next.getInputStream().readAllBytes()));
                // Only the latest file is served: the first file's URL now gives 404.
                assertEquals(404, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
            }
        } finally {
            service.destroy();
        }
    }

    @Test
    public void dlnaFindsTheRendererAndSendsItTheUrlAndPlay() throws Exception {
        MediaRenderer renderer = new MediaRenderer(0);
        renderer.start();
        HttpServer server = serve("/v.wav", wav(5));
        // Points the UPnP search at the renderer's SSDP port on loopback.
        System.setProperty("upnp.search.address", "127.0.0.1:" + renderer.getSsdpPort());
        try {
            castWith(new Intent(Intent.ACTION_VIEW, Uri.parse(url(server) + "/v.wav")), 1);
            JListView devices = ShadowDialog.getLatestDialog().findViewById(IdsOne.deviceList);
            // Waits until discovery has listed exactly one device, the local renderer.
            waitFor(() -> devices.getAdapter().getCount() == 1);
            devices.performItemClick(null, 0, 0);
            waitFor(() -> "Play".equals(renderer.getLastAction()));
            assertEquals(url(server) + "/v.wav", renderer.getArguments("SetAVTransportURI").get("CurrentURI"));
            // Play is sent at normal speed, 1.
            assertEquals("1", renderer.getArguments("Play").get("Speed"));
            waitFor(() -> "cast success".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Cleared in finally, so later tests do not search at this address.
            System.clearProperty("upnp.search.address");
            server.stop(0);
            renderer.stop();
        }
    }
}
