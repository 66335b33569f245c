/*
 * Robolectric tests of the video player's subtitle handling: loading a local SRT through the
 * document picker, shifting its cue times, dropping cues with bad timings, searching and
 * downloading a subtitle online through chained proxy screens, naming a text track after its
 * language, and unpacking a zip. Before each test, open registers the test content provider and
 * starts a player activity on a twenty-second silent WAV, and close tears it down afterwards. The
 * helpers click entries of the subtitle menu dialog and read back the first subtitle configuration
 * of the current media item, including the text of the file it points to.
 */
package app.player;

import static app.player.PlayerTestApp.file;
import static app.player.PlayerTestApp.waitFor;
import static app.player.PlayerTestApp.wav;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.util.MimeTypes;
import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.common.util.LanguageUtil;
import com.jalriro.common.util.ZipUtil;
import com.jalriro.juicer.view.JListView;
import com.jalriro.player.VideoPlayerView;
import com.jalriro.player.dto.VideoPlayListItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import opensubtitles.SubtitleServer;
import vendorserver.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = PlayerTestApp.class)
public class SubtitleTest {

    /**
     * Two cues with CRLF line endings; a loaded file must come back byte for byte, while an offset
     * rewrite writes LF endings and a blank line after every cue.
     */
    private static final String SRT = "1\r\n00:00:01,000 --> 00:00:02,500\r\nHello\r\n\r\n2\r\n00:00:03,000 --> 00:00:04,000\r\nWorld\r\n";

    /**
     * Built anew for each test in open and destroyed in close, so no player outlives its test.
     */
    private ActivityController<VideoPlayerActivity> controller;
    private VideoPlayerView view;

    @Before
    public void open() throws Exception {
        // Must run before any picker result is delivered, so that content URIs from
        // TestFilesProvider.uri resolve to files in the cache dir.
        Robolectric.setupContentProvider(TestFilesProvider.class, "test.files");
        String local = Uri.fromFile(file("a.wav", wav(20))).toString();
        // One-item playlist starting at index 0; setup runs the activity through create, start and
        // resume, so the player view and its player exist afterwards.
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, VideoPlayerActivityTest.playlist(0, local)).setup();
        view = controller.get().findViewById(ViewIds.videoPlayerView);
    }

    @After
    public void close() {
        // Pause, stop and destroy run in the lifecycle order, which lets the activity release its
        // player before the next test builds a new one.
        controller.pause().stop().destroy();
    }

    /** Picks an entry of the player's subtitle menu, counted from its end (1 is the offset entry). */
    private void subtitleMenu(int fromEnd) {
        view.findViewById(ViewIds.subtitleButton).performClick();
        JListView menu = ShadowDialog.getLatestDialog().findViewById(ViewIds.listView);
        // The clicked position is count minus fromEnd; with a menu of 4 entries, fromEnd 2 clicks
        // position 2 and fromEnd 1 clicks position 3, the last one.
        menu.performItemClick(null, menu.getAdapter().getCount() - fromEnd, 0);
        // Runs the work the click posted to the main looper, such as dismissing the dialog or
        // starting the picker, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MediaItem.SubtitleConfiguration subtitle() {
        // Throws if the current media item has no subtitle configuration; callers only use it
        // after a subtitle has been loaded.
        return view.getPlayer().getCurrentMediaItem().localConfiguration.subtitleConfigurations.get(0);
    }

    private String subtitleText() throws Exception {
        // Reads the file through the URI's path, so this works only for file URIs; the bytes are
        // decoded as UTF-8.
        return new String(Files.readAllBytes(new File(subtitle().uri.getPath()).toPath()), "utf-8");
    }

    @Test
    public void aLocalSrtLoadsAndAnOffsetShiftRewritesItsTimes() throws Exception {
        // Both files are written to the cache dir so the provider can report their sizes; the .txt
        // copy holds valid SRT text and is only there to be rejected by its name.
        file("a.srt", SRT.getBytes());
        file("a.txt", SRT.getBytes());
        ShadowActivity player = shadowOf(controller.get());
        // fromEnd 2 is the local-file entry, which starts a document picker for a result.
        subtitleMenu(2);
        Intent picker = player.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The provider reports the display name "a.txt", so the player refuses the file and shows
        // a toast.
        player.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(TestFilesProvider.uri("a.txt")));
        assertEquals("only support srt subtitle", ShadowToast.getTextOfLatestToast());
        // The menu has to be opened again, because the first picker request was consumed by
        // getNextStartedActivityForResult.
        subtitleMenu(2);
        player.receiveResult(player.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(TestFilesProvider.uri("a.srt")));
        // Lets the posted load finish, so the current media item has been rebuilt with the
        // subtitle before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The label is the display name that the provider query returned, and the subtitle is read
        // from a file copy of the picked content.
        assertEquals("a.srt", subtitle().label);
        assertEquals(MimeTypes.APPLICATION_SUBRIP, subtitle().mimeType);
        assertEquals(SRT, subtitleText());

        subtitleMenu(1);
        Dialog offset = ShadowDialog.getLatestDialog();
        // Each click adds 100 ms, so two clicks give the "200ms" checked below.
        offset.findViewById(ViewIds.increaseButton).performClick();
        offset.findViewById(ViewIds.increaseButton).performClick();
        assertEquals("200ms", ((TextView) offset.findViewById(ViewIds.offsetText)).getText().toString());
        offset.findViewById(ViewIds.applyButton).performClick();
        // The dialog is dismissed only once the rewrite is done, so the test polls for it instead
        // of idling just once.
        waitFor(() -> !offset.isShowing());
        // Every time moves by 200 ms: 00:00:01,000 becomes 01,200 and 00:00:02,500 becomes 02,700.
        assertEquals("1\n00:00:01,200 --> 00:00:02,700\nHello\n\n2\n00:00:03,200 --> 00:00:04,200\nWorld\n\n", subtitleText());
        assertEquals("a.srt", subtitle().label);
    }

    @Test
    public void aCueWithABadTimingLineIsDroppedAndTheNextCueKeepsItsText() throws Exception {
        // The first timing line has no milliseconds, so that cue is expected to be dropped whole.
        String srt = "1\n00:00:01 --> 00:00:02\nBad\n\n2\n00:00:03,000 --> 00:00:04,000\nWorld\n";
        SubtitleParser parser = SubtitleParser.parse(controller.get(), Uri.fromFile(file("b.srt", srt.getBytes())));
        // The cue that is kept is renumbered from 1 and written with LF endings and a trailing
        // blank line.
        assertEquals("1\n00:00:03,000 --> 00:00:04,000\nWorld\n\n", parser.toString());
    }

    @Test
    public void searchesOnlineAndDownloadsTheChosenSubtitle() throws Exception {
        // Both servers run locally, and the system properties below point the app at them; the
        // finally block clears the properties and stops the servers even when an assertion fails.
        VendorServer vendor = new VendorServer().start();
        SubtitleServer server = new SubtitleServer("guest", "guest");
        // One English subtitle whose file name is expected to come back as the label.
        server.addSubtitle("Movie.2020.srt", "eng", SRT.getBytes());
        System.setProperty("vendor_server", vendor.getBaseUrl());
        System.setProperty("opensubtitles.url", server.getUrl());
        try {
            // fromEnd 3 is the online search entry, which starts a search screen for a result.
            subtitleMenu(3);
            ShadowActivity.IntentForResult toSearch = shadowOf(controller.get()).getNextStartedActivityForResult();
            // Robolectric does not launch activities that are started, so each screen in the chain
            // is built by hand from the captured intent.
            ProxyActivity search = Robolectric.buildActivity(ProxyActivity.class, toSearch.intent).setup().get();
            ((EditText) search.findViewById(ViewIds.keywordInput)).setText("movie");
            ((JListView) search.findViewById(ViewIds.languageList)).performItemClick(null, LanguageUtil.getNames().indexOf("English"), 0);
            // Picking a language starts the search on another thread, so the test polls until the
            // search screen asks for the download screen.
            waitFor(() -> shadowOf(search).peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult toDownload = shadowOf(search).getNextStartedActivityForResult();
            // After the download screen is built, the first result is clicked and then the first
            // entry of the dialog that follows.
            ProxyActivity download = Robolectric.buildActivity(ProxyActivity.class, toDownload.intent).setup().get();
            ((JListView) download.findViewById(ViewIds.listView)).performItemClick(null, 0, 0);
            ((JListView) ShadowDialog.getLatestDialog().findViewById(ViewIds.listView)).performItemClick(null, 0, 0);
            // The download screen finishes once the file has been fetched, which sets its result.
            waitFor(download::isFinishing);
            // Results are passed back up by hand, download to search and then search to player; in
            // the reverse order the search screen would not have a result yet.
            shadowOf(search).callOnActivityResult(toDownload.requestCode, shadowOf(download).getResultCode(), shadowOf(download).getResultIntent());
            shadowOf(controller.get()).callOnActivityResult(toSearch.requestCode, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
            // Lets the player apply the downloaded subtitle before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Movie.2020.srt", subtitle().label);
            assertEquals(SRT, subtitleText());
        } finally {
            System.clearProperty("vendor_server");
            System.clearProperty("opensubtitles.url");
            server.stop();
            vendor.stop();
        }
    }

    @Test
    public void aSubtitleTrackIsNamedAfterItsLanguage() throws Exception {
        ExoPlayer player = view.getPlayer();
        // A subtitle track that carries the language code "fil" and no label, so any name the menu
        // shows comes from the language.
        MediaItem.SubtitleConfiguration track = new MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(file("b.srt", SRT.getBytes())))
                .setMimeType(MimeTypes.APPLICATION_SUBRIP).setLanguage("fil").build();
        // Replaces the playlist item from open with one that carries the subtitle track.
        player.setMediaItem(new MediaItem.Builder().setUri(Uri.fromFile(file("a.wav", wav(20)))).setTag(new VideoPlayListItem())
                .setSubtitleConfigurations(List.of(track)).build());
        // The menu can list the track only after the player has exposed a text track, which
        // happens while the item loads.
        waitFor(() -> player.getCurrentTracks().containsType(C.TRACK_TYPE_TEXT));
        view.findViewById(ViewIds.subtitleButton).performClick();
        JListView menu = ShadowDialog.getLatestDialog().findViewById(ViewIds.listView);
        // The first child of the first menu row holds the track's name, here the display name of
        // the language code.
        assertEquals("Filipino", ((TextView) ((ViewGroup) menu.getAdapter().getView(0, null, menu)).getChildAt(0)).getText().toString());
    }

    @Test
    public void anArchiveWithoutFolderEntriesIsUnpacked() throws Exception {
        // The empty file only creates the path in the cache dir; the ZipOutputStream below writes
        // over it.
        File zip = file("s.zip", new byte[0]);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // No directory entries are written, so the Extras folder must be created by the unzip
            // itself.
            out.putNextEntry(new ZipEntry("Movie.srt"));
            out.write(SRT.getBytes());
            out.putNextEntry(new ZipEntry("Extras/Movie.nfo"));
            out.write("notes".getBytes());
        }
        File dir = new File(zip.getParent(), "unpacked");
        dir.mkdirs();
        // Unpacks into a folder that already exists; the next lines check that the flat entry and
        // the nested entry both arrive.
        ZipUtil.unzip(zip.getPath(), dir.getPath());
        assertEquals(SRT, new String(Files.readAllBytes(new File(dir, "Movie.srt").toPath()), "utf-8"));
        assertEquals("notes", new String(Files.readAllBytes(new File(dir, "Extras/Movie.nfo").toPath()), "utf-8"));
    }
}
