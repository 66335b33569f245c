/*
 * Drives the music screen of the running application under Robolectric. Each test seeds the
 * playlist store or the page downloader, builds MainActivity through controller, then works its
 * views, menus and intents. It checks list titles, toasts, started activities and started
 * services. start() clears stored values, starts the vendor server, points the vendor_server
 * property at it and marks the app launched before any activity exists. stop() destroys controller
 * unconditionally and restores any replaced downloader, so every test must build the activity
 * through controller.
 */
package com.jalriro.tube.music;

import static app.player.PlayerTestApp.file;
import static app.player.PlayerTestApp.wav;
import static app.ui2.AccountTest.signIn;
import static app.ui2.AccountTest.waitUntil;
import static app.ui2.AccountTest.withText;
import static com.jalriro.tube.StartTest.click;
import static com.jalriro.tube.StartTest.menu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson2.JSON;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.download.core.DownloadTask;
import com.jalriro.juicer.view.JListView;
import com.jalriro.juicer.view.JViewPager;
import com.jalriro.player.dto.MusicPlayListItem;
import com.jalriro.tube.R;
import com.jalriro.tube.StartTest;
import com.jalriro.tube.TubeApplication;
import com.jalriro.tube.activity.HomeActivity;
import com.jalriro.tube.music.component.PlayControlView;
import com.jalriro.tube.music.engine.YtMusicDto;
import com.jalriro.tube.music.engine.YtMusicWebView;
import com.jalriro.tube.music.main.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;

import app.music.PlaylistStore;
import app.ui.SettingsActivity;
import app.ui2.GoogleSignInActivity;
import app.ui2.PremiumActivity;
import vendorserver.VendorServer;

/** The music side through the real TubeApplication: its main screen and library (job 10), playing a song (job 11). */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    /**
     * The cast holds only while the manifest's application class is TubeApplication.
     */
    private final TubeApplication app = (TubeApplication) RuntimeEnvironment.getApplication();
    /**
     * A new server is started for each test in start() and stopped in stop().
     */
    private VendorServer server;
    private ActivityController<MainActivity> controller;
    /**
     * Set by each test; the helpers below read views from it, so they work only after the activity
     * is built.
     */
    private MainActivity main;
    /** The page downloader of NewPipeExtractor, which the song test answers for the music page only. */
    private Downloader web;

    /**
     * The order matters: stored values are cleared and the property is set before anything can
     * read them, and the activity is built only later inside each test.
     */
    @Before
    public void start() throws Exception {
        KeyValueUtil.clear();
        server = new VendorServer().start();
        System.setProperty("vendor_server", server.getBaseUrl());
        app.markLaunched();
    }

    /**
     * web is non-null only in tests that replaced the NewPipe downloader, and restoring it puts
     * the saved one back for later tests; clearing the log stream drops the parking print stream
     * of the song test.
     */
    @After
    public void stop() {
        server.stop();
        if (web != null) NewPipe.init(web);
        ShadowLog.stream = null;
        controller.destroy();
    }

    /**
     * Writes a file named after the id with wav(1) content, records its absolute path on the dto
     * and adds it to the store under group; in these tests a null group shows up in list(1), a
     * named Favorites group in list(0).
     */
    private static YtMusicDto track(String id, String title, String group) throws Exception {
        YtMusicDto dto = new YtMusicDto();
        dto.originalId = id;
        dto.title = title;
        dto.filePath = file(id + ".wav", wav(1)).getAbsolutePath();
        PlaylistStore.addTrack(RuntimeEnvironment.getApplication(), dto, group);
        return dto;
    }

    /**
     * Looked up anew on each call from the pager's current adapter, so the conditions passed to
     * waitUntil see the page as it is now.
     */
    private JListView list(int group) {
        JViewPager groups = main.findViewById(R.id.view_nineteen);
        return groups.getAdapter().getItem(group).getView().findViewById(R.id.view_ten);
    }

    /**
     * Reads the "title" key of each row's data in adapter order; the unmodifiable result compares
     * equal to List.of with the same titles.
     */
    private static List<String> titles(JListView list) {
        return list.getAdapter().getItems().stream().map(i -> i.data.getString("title")).toList();
    }

    /** Opens the row's menu and picks an item of it; returns the menu's items. */
    private static List<String> rowMenu(JListView list, int row, String pick) {
        // Builds the row's view from the adapter with no recycled view and clicks its menu button;
        // StartTest.menu then picks the item and returns every item offered.
        list.getAdapter().getView(row, null, list).findViewById(R.id.view_twelve).performClick();
        return menu(pick);
    }

    private void more(String pick) {
        click(main, "More");
        menu(pick);
    }

    /**
     * Returns an empty Intent rather than throwing when no service was started, so polled
     * conditions simply see a null action.
     */
    private Intent lastService() {
        List<Intent> started = shadowOf(app).getAllStartedServices();
        return started.isEmpty() ? new Intent() : started.get(started.size() - 1);
    }

    private String next() {
        return StartTest.next(main);
    }

    @Test
    public void musicMainKeepsTheLibraryAndItsMenus() throws Exception {
        track("b", "Beta", "Favorites");
        YtMusicDto alpha = track("a", "Alpha", null);
        track("c", "Gamma", null);
        // setup() runs the activity through to resumed and visible, so both library pages are
        // filled before the first assertions.
        main = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        assertEquals(List.of("Beta"), titles(list(0)));
        assertEquals(List.of("Alpha", "Gamma"), titles(list(1)));

        // Rows outside Favorites offer three items; in Favorites "Move to Favorites" is absent, as
        // the two-item menu checked below shows.
        assertEquals(List.of("Move to Favorites", "Save As MP3", "Delete"), rowMenu(list(1), 0, "Move to Favorites"));
        assertEquals("move success", ShadowToast.getTextOfLatestToast());
        // The move lands asynchronously, so the test waits until Favorites holds two rows before
        // checking order.
        waitUntil(() -> titles(list(0)).size() == 2);
        assertEquals(List.of("Alpha", "Beta"), titles(list(0)));
        assertEquals(List.of("Gamma"), titles(list(1)));

        assertEquals(List.of("Save As MP3", "Delete"), rowMenu(list(0), 0, "Save As MP3"));
        // Save As MP3 starts an activity whose title extra is the track title plus ".mp3".
        Intent create = shadowOf(main).getNextStartedActivity();
        assertEquals("Alpha.mp3", create.getStringExtra(Intent.EXTRA_TITLE));
        Uri output = Uri.parse("content://test.files/Alpha.mp3");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Writes to the output uri are captured in saved, and receiveResult hands that uri back as
        // if the picker returned OK.
        shadowOf(main.getContentResolver()).registerOutputStream(output, saved);
        shadowOf(main).receiveResult(create, Activity.RESULT_OK, new Intent().setData(output));
        waitUntil(() -> "save success".equals(ShadowToast.getTextOfLatestToast()));
        // The exported bytes must begin with an ID3 tag header.
        assertEquals("ID3", new String(saved.toByteArray(), 0, 3));

        rowMenu(list(0), 0, "Delete");
        // The file is gone as soon as the click returns, while the list update is awaited
        // separately.
        assertFalse(new File(alpha.filePath).exists());
        waitUntil(() -> titles(list(0)).equals(List.of("Beta")));

        more("Clear Cache");
        // Clear Cache asks for confirmation; pressing OK empties list 1 while Favorites keeps
        // Beta.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        waitUntil(() -> titles(list(1)).isEmpty());
        assertEquals(List.of("Beta"), titles(list(0)));

        more("Setting");
        // next() returns the class name of the next activity started from main.
        assertEquals(SettingsActivity.class.getName(), next());
        more("Account");
        assertEquals(GoogleSignInActivity.class.getName(), next());
        // The Account step leaves a "Pro" text in main's window whose click opens PremiumActivity.
        withText(main.getWindow().getDecorView(), "Pro").performClick();
        assertEquals(PremiumActivity.class.getName(), next());

        View tabs = main.findViewById(R.id.tab_bar);
        ((android.view.ViewGroup) tabs).getChildAt(1).performClick();
        assertEquals(1, ((JViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        YtMusicWebView web = main.findViewById(R.id.view_twenty_six);
        assertEquals("https://music.youtube.com", shadowOf(web).getLastLoadedUrl());
        // Calling onPageFinished directly acts as the end of loading, after which
        // view_twenty_eight must end up GONE.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://music.youtube.com");
        waitUntil(() -> main.findViewById(R.id.view_twenty_eight).getVisibility() == View.GONE);
        // Back from the music screen starts HomeActivity.
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(HomeActivity.class.getName(), next());
    }

    @Test
    public void theLibraryOpensOverAnEmptyPlaylistFileAndExportsPathsWithSpaces() throws Exception {
        // The store is read once before its private static playlistFile is fetched by reflection
        // and overwritten.
        PlaylistStore.getTracksByGroup(app, "Cache");
        File playlist = ReflectionHelpers.getStaticField(PlaylistStore.class, "playlistFile");
        Files.write(playlist.toPath(), new byte[0]);
        main = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        // A zero-byte playlist file still gives an empty page rather than a failed screen.
        assertEquals(List.of(), titles(list(1)));
        // Truncated JSON must also read as an empty list instead of throwing.
        Files.write(playlist.toPath(), "{\"a\":{\"tit".getBytes());
        assertEquals(List.of(), PlaylistStore.getTracksByGroup(app, "Cache"));

        // The id contains a space, so the file is "my song.wav"; exporting it must still end in
        // "save success".
        track("my song", "Delta", null);
        waitUntil(() -> titles(list(1)).equals(List.of("Delta")));
        rowMenu(list(1), 0, "Save As MP3");
        Intent create = shadowOf(main).getNextStartedActivity();
        Uri output = Uri.parse("content://test.files/Delta.mp3");
        shadowOf(main.getContentResolver()).registerOutputStream(output, new ByteArrayOutputStream());
        shadowOf(main).receiveResult(create, Activity.RESULT_OK, new Intent().setData(output));
        waitUntil(() -> "save success".equals(ShadowToast.getTextOfLatestToast()));
        // The track is removed again so its entry does not outlast this test.
        PlaylistStore.removeTrack(app, "my song");
    }

    @Test
    public void aSongWhoseDownloadFailedCanBePlayedAgain() throws Exception {
        // Class.forName initialises NewPipeExtractor, so any static setup it has runs before the
        // current downloader is saved in web.
        Class.forName(app.media.NewPipeExtractor.class.getName());
        web = NewPipe.getDownloader();
        AtomicInteger asked = new AtomicInteger();
        // Every page request is counted and fails with an IOException.
        NewPipe.init(new Downloader() {
            @Override
            public Response execute(Request request) throws IOException {
                asked.incrementAndGet();
                throw new IOException("offline");
            }
        });
        main = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        PlayControlView control = main.findViewById(R.id.play_control);
        // Two rounds, each expecting a fresh "download error" toast and exactly one more request,
        // show that a failed attempt does not block the next one; reset() keeps the wait from
        // matching the previous round's toast.
        for (int i = 1; i <= 2; i++) {
            ShadowToast.reset();
            control.playFromUrl(main, "https://www.youtube.com/watch?v=abc");
            waitUntil(() -> "download error".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(i, asked.get());
        }
    }

    @Test
    public void aSongPlayedInTheMusicPageIsDownloadedAndPlayedForPremiumOnly() throws Exception {
        // ends on the boundary of the downloader's 512 KB segments
        byte[] song = java.util.Arrays.copyOf(wav(70), 512 * 1024);
        // Port 0 lets the system choose a free loopback port, which songUrl reads back.
        HttpServer audio = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        audio.createContext("/song", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            // Takes the start of a "bytes=N-..." header, or 0 with no header; for
            // "bytes=1000-2047", from is 1000.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            // A start at or past the end, such as "bytes=524288-", gets 416 with no body.
            if (from >= song.length) {
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
            // No header or an open end runs to the last byte; otherwise the end is capped at it,
            // so "bytes=1000-2047" gives to = 2047 and 1048 bytes are sent.
            int to = range == null || range.endsWith("-") ? song.length - 1 : Math.min(song.length - 1, Integer.parseInt(range.replaceAll(".*-", "")));
            // A full body answers 200 and a ranged one 206, with the exact length sent below.
            ex.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
            ex.getResponseBody().write(song, from, to - from + 1);
            ex.close();
        });
        audio.start();
        // As on a busy machine, the downloader is held after it submits a segment, which is done by the time it watches.
        ShadowLog.stream = new java.io.PrintStream(System.out) {
            @Override
            public void println(String line) {
                if (line.contains("提交下载任务")) java.util.concurrent.locks.LockSupport.parkNanos(300_000_000L);
            }
        };
        String songUrl = "http://127.0.0.1:" + audio.getAddress().getPort() + "/song";
        Class.forName(app.media.NewPipeExtractor.class.getName());
        web = NewPipe.getDownloader();
        NewPipe.init(new Downloader() {
            @Override
            public Response execute(Request request) throws java.io.IOException {
                // Only the watch page of abc is answered here, with a title, an uploader and one
                // audio stream at the local server; every other URL goes to the saved downloader.
                return !request.url().equals("https://music.youtube.com/watch?v=abc") ? web.execute(request) : new Response(200, null, null,
                        "{\"title\":\"Song\",\"uploader\":\"Singer\",\"audioStreams\":[{\"url\":\"" + songUrl + "\",\"bitrate\":128000}]}", request.url());
            }
        });
        // a part that an earlier, failed song left behind
        Files.write(new File(DownloadTask.resolveTaskDir(app, 0L) + "0_").toPath(), new byte[512 * 1024]);
        // Before this point a zero-filled 512 KB part is written under task directory 0; the byte
        // comparison further down proves it does not end up in the downloaded file.
        main = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        ((android.view.ViewGroup) main.findViewById(R.id.tab_bar)).getChildAt(1).performClick();
        // This local web is the web view, separate from the saved downloader field of the same
        // name.
        YtMusicWebView web = main.findViewById(R.id.view_twenty_six);
        web.loadUrl("https://music.youtube.com/watch?v=abc&list=x");
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // For a user without premium, an intercepted playback request gets an empty body, a toast
        // and a start of PremiumActivity.
        assertEquals(0, client.shouldInterceptRequest(web, StartTest.request("https://rr1.example/videoplayback?id=abc&range=0-1")).getData().available());
        assertEquals("only premium user allow", ShadowToast.getTextOfLatestToast());
        assertEquals(PremiumActivity.class.getName(), next());

        // After sign-in, with the premium check answering 200 "{}", a playback request no longer
        // opens any activity.
        signIn();
        server.handle("/tincat/v1/account/checkPremium/", ex -> VendorServer.send(ex, 200, "{}"));
        client.shouldInterceptRequest(web, StartTest.request("https://rr1.example/videoplayback?id=abc&range=1-2"));
        assertNull(next());
        web.loadUrl("https://music.youtube.com/watch?v=abc");
        client.shouldInterceptRequest(web, StartTest.request("https://rr1.example/videoplayback?id=abd"));
        // Loading the watch page without a list and intercepting a playback request leads, once
        // the download completes, to a service start with action "PlayList".
        waitUntil(() -> "PlayList".equals(lastService().getAction()));
        Intent play = lastService();
        // The playList extra is a JSON array of items, of which the first is the downloaded song.
        MusicPlayListItem item = JSON.parseArray(play.getStringExtra("playList"), MusicPlayListItem.class).get(0);
        assertEquals("Song", item.title);
        // The saved file must equal the served bytes exactly, across all 512 KB.
        assertArrayEquals(song, Files.readAllBytes(new File(item.musicUri).toPath()));
        // The store links the downloaded file to the original id abc.
        assertEquals("abc", PlaylistStore.findByFilePath(app, item.musicUri).originalId);
        audio.stop(0);

        // A status broadcast with isPlaying true and the item's JSON, then a progress broadcast,
        // are delivered once the main looper is idled.
        Intent status = new Intent("Music.Action").putExtra("type", "Music.Type.StatusChange").putExtra("isPlaying", true)
                .putExtra("data", JSON.toJSONString(item));
        app.sendBroadcast(status);
        app.sendBroadcast(new Intent("Music.Action").putExtra("type", "Music.Type.Progress").putExtra("duration", 70).putExtra("position", 65));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("Song", ((TextView) main.findViewById(R.id.txt_title)).getText().toString());
        // A duration of 70 shows as 1:10, that is 1 minute and 10 seconds.
        assertEquals("1:10", ((TextView) main.findViewById(R.id.txt_duration)).getText().toString());
        assertEquals(List.of("Song"), titles(main.findViewById(R.id.yt_list_view)));
        // Because playing is true, the middle button's action is Pause; each click must start a
        // service with the matching action.
        String[] actions = {"Previous", "Pause", "Next"};
        int[] buttons = {R.id.btn_previous, R.id.btn_play_pause, R.id.btn_next};
        for (int i = 0; i < 3; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(actions[i], lastService().getAction());
        }
        SeekBar seek = main.findViewById(R.id.seek_bar);
        // Setting progress alone sends nothing; the position 30 goes out only when tracking stops.
        seek.setProgress(30);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertEquals(30, lastService().getIntExtra("position", 0));
    }
}
