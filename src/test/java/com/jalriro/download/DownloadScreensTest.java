/*
 * Robolectric tests drive the download list screen, a ProxyActivity hosting DownloadTaskActivity,
 * against the local HTTP server and the waiting helpers inherited from DownloadTestBase (serve,
 * routes, hits, ranges, await, waitFor, pump, saved). Each test builds the list through list(),
 * adds tasks, and waits for status strings such as Finish, Failed or Resolution. It then clicks
 * row buttons on freshly bound row views, picks popup menu entries and confirms dialogs. Screens
 * started from a screen are built from the queued intent with opened(), and choose() passes a
 * picker's answer back to the list by hand. The page field is shared with the @After hook, so
 * every test must call list() before it ends.
 */
package com.jalriro.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.DocumentsContract;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.common.util.SpeedFormatter;
import com.jalriro.download.api.DownloadInfo;
import com.jalriro.download.component.TaskListView;
import com.jalriro.download.core.DownloadTask;
import com.jalriro.download.core.Plan;
import com.jalriro.download.enums.TaskType;
import com.jalriro.juicer.view.JListView;
import com.jalriro.tube.R;

import app.filemanager.FileManagerActivity;
import app.picker.LogActivity;
import app.picker.MpdPickerActivity;
import app.picker.ResolutionSelectActivity;
import app.picker.TaskDetailActivity;
import app.picker.TorrentFilePickerActivity;
import app.picker.TranscodeChooserActivity;
import app.picker.YtPickerActivity;
import app.player.PlayerTestApp;
import app.ui.DownloadTaskActivity;
import config.AppConfig;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libtorrent4j.TorrentBuilder;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The download list, its pickers, task detail, log and file manager, as the user reaches them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PlayerTestApp.class)
public class DownloadScreensTest extends DownloadTestBase {

    /** h264 (mpeg4 in TS carries no picture size that ffmpeg can copy into mp4) */
    private static final String HLS = "-c:v libx264 -c:a aac -f hls -hls_time 1 -hls_list_size 0 v.m3u8";

    /**
     * Controller of the list screen currently under test; list() sets it, the row helpers read its
     * activity, and closePage tears it down.
     */
    private ActivityController<ProxyActivity> page;

    /** The process keeps one database across tests: the list starts empty. */
    @Before
    public void noTasksYet() {
        // Plans stored by earlier tests stay in the shared database, so each is deleted here;
        // otherwise row counts such as the 1 or 0 asserted below would include old tasks.
        for (Plan plan : Plan.getPlanList()) {
            Plan.delete(plan.getId());
        }
    }

    @After
    public void closePage() {
        // Runs the rest of the lifecycle on the list screen. This needs page to be set, which each
        // test does through list() or partialHls().
        page.pause().stop().destroy();
    }

    private ProxyActivity list() {
        // The intent names the delegate class for ProxyActivity to host. setup() runs create,
        // start and resume, so the list view exists when this returns.
        page = Robolectric.buildActivity(ProxyActivity.class, ProxyDelegate.createIntent(app, DownloadTaskActivity.class)).setup();
        return page.get();
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        // The generator is seeded with the size, so a given size always yields the same bytes. For
        // example, random(3000) in one run equals random(3000) in the next, while random(1000) and
        // random(40000) differ in content as well as length.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    private JListView rows() {
        TaskListView tasks = page.get().findViewById(R.id.task_list);
        // The return value is not used; the call is made on the task list before its inner list
        // view and adapter are read.
        tasks.getData();
        return tasks.getListView();
    }

    private View row(long id) {
        JListView rows = rows();
        // Scans adapter positions for the item whose data has this task id in its "id" key. Null
        // is returned when no row matches.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (rows.getAdapter().getItems().get(i).data.getLongValue("id") == id) {
                // A new view is bound for that position (no view to reuse), so its buttons carry
                // the adapter's click handling even though it is not attached to the list.
                return rows.getAdapter().getView(i, null, rows);
            }
        }
        return null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void click(long task, int button) {
        row(task).findViewById(button).performClick();
        // Runs the work the click posted, so the caller can assert on the row, the database or the
        // next started activity right away.
        pump();
    }

    /** Picks the entry of the popup menu shown last. */
    private void menu(String title) {
        // The latest popup's content is a ListView whose items are MenuItem objects. Every entry
        // whose title equals the argument is clicked; if none matches, nothing is clicked and only
        // the pump runs.
        ListView items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                items.performItemClick(null, i, i);
            }
        }
        pump();
    }

    private static String dialogText() {
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.content_text);
        // Returns an empty string when the latest dialog has no content_text view, so the waitFor
        // loops below can compare it against a message on every poll without a null check.
        return text == null ? "" : text.getText().toString();
    }

    private void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        pump();
    }

    /** Opens the screen that the activity started last (for a result or not) and checks which one it is. */
    private ProxyActivity opened(Activity from, Class<? extends ProxyDelegate> screen) {
        // Takes the next started intent off the activity's queue, so each call consumes one
        // launch. The proxyClass extra tells which delegate the intent would host.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getStringExtra("proxyClass"));
        return Robolectric.buildActivity(ProxyActivity.class, intent).setup().get();
    }

    /** Presses the picker's OK and hands what it answers back to the list. */
    private void choose(ProxyActivity picker) {
        picker.findViewById(R.id.picker_ok).performClick();
        // OK sets the picker's result, but it is not delivered by itself. The list's pending
        // request is popped to get its requestCode, and the picker's result code and intent are
        // passed to the list's onActivityResult.
        ShadowActivity list = shadowOf(page.get());
        ShadowActivity.IntentForResult request = list.getNextStartedActivityForResult();
        list.callOnActivityResult(request.requestCode, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        pump();
    }

    @Test
    public void anAddedUrlGivesARowThatReachesFinishWithItsSizeAndItsUrlIsCopiedAndShared() throws Exception {
        serve("clip.bin", random(3000));
        // Downloads are saved through the tree document provider rooted at "root", which is where
        // saved() finds the output files.
        KeyValueUtil.put("DownloadDirectory", DocumentsContract.buildTreeDocumentUri(TreeProvider.AUTHORITY, "root").toString());
        ProxyActivity list = list();
        DownloadTaskActivity.addDownloadTask(list, base + "clip.bin", "clip");
        assertEquals("add download task success", ShadowToast.getTextOfLatestToast());
        // Adding a task shows a toast and also starts the list screen again.
        assertEquals(DownloadTaskActivity.class.getName(), shadowOf(list).getNextStartedActivity().getStringExtra("proxyClass"));
        long id = Plan.getPlanList().get(0).getId();
        await(id, "Finish", 10);
        View row = row(id);
        // The name given as "clip" is shown with an mp4 extension, and the file is saved under
        // that name.
        assertEquals("clip.mp4", text(row, R.id.task_file_name));
        assertEquals(SpeedFormatter.formatFileSize(3000), text(row, R.id.task_size));
        // A finished row hides its pause button.
        assertEquals(View.GONE, row.findViewById(R.id.pause).getVisibility());
        assertEquals(3000, saved("clip.mp4").length());

        click(id, R.id.more);
        menu("Copy Url");
        assertEquals(base + "clip.bin", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        click(id, R.id.more);
        menu("Share Url");
        // Share Url starts a chooser, so the actual share intent is read from its EXTRA_INTENT.
        Intent share = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(base + "clip.bin", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pauseResumeRestartAndDeleteChangeTheRowAndTheFiles() throws Exception {
        byte[] body = random(200000);
        CountDownLatch stopped = new CountDownLatch(1);
        // On the first request the server announces the full 200000 bytes, sends 100000, and
        // blocks until stopped. It then sends 1000 more bytes and returns, leaving the response
        // short. Any later request gets the whole body.
        routes.put("slow.bin", (exchange, n) -> {
            if (n > 1) {
                send(exchange, body);
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body, 0, body.length / 2);
            out.flush();
            try {
                stopped.await();
                out.write(body, body.length / 2, 1000);
            } catch (InterruptedException ignored) {
            }
        });
        makeClip(HLS);
        serveMedia();
        byte[] last = read("v2.ts");
        CountDownLatch paused = new CountDownLatch(1);
        // The first request for the last segment blocks until the pause is clicked and then
        // answers 503. Later requests get the real segment.
        routes.put("v2.ts", (exchange, n) -> {
            if (n > 1) {
                send(exchange, last);
                return;
            }
            try {
                paused.await();
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(503, -1);
        });
        list();
        long hls = AppConfig.addDownloadTask(app, info(base + "v.m3u8", "hls.mp4"));
        // The pause is clicked only once the last segment has been requested, so the failing reply
        // arrives after the task is already paused.
        waitFor(() -> hits.containsKey("v2.ts"), 10);
        click(hls, R.id.pause);
        paused.countDown();
        assertEquals(View.VISIBLE, row(hls).findViewById(R.id.resume).getVisibility());
        click(hls, R.id.resume);
        await(hls, "Finish", 30);
        // v0.ts was fetched once, so resuming reuses segments that are already downloaded instead
        // of starting over.
        assertEquals(1, (int) hits.get("v0.ts"));
        assertEquals("video,audio", streams(saved("hls.mp4")));

        long slow = AppConfig.addDownloadTask(app, info(base + "slow.bin", "slow.bin"));
        // later.bin has no route yet, so this task fails with a 404 until it is served below.
        long later = AppConfig.addDownloadTask(app, info(base + "later.bin", "later.bin"));
        // The task directory path already ends with a separator (the detail screen below shows it
        // with a trailing slash), so "file" lands inside it.
        File part = new File(DownloadTask.resolveTaskDir(app, slow) + "file");
        // Half the body (100000 bytes) on disk means the first request is now blocked in the
        // handler.
        waitFor(() -> part.length() >= body.length / 2, 10);
        assertEquals(View.VISIBLE, row(slow).findViewById(R.id.pause).getVisibility());
        click(slow, R.id.pause);
        // Releasing the handler after the pause lets the short response end, and the task settles
        // in Failed with resume offered.
        stopped.countDown();
        await(slow, "Failed", 10);
        assertEquals(View.VISIBLE, row(slow).findViewById(R.id.resume).getVisibility());
        click(slow, R.id.resume);
        await(slow, "Finish", 10);
        // The resumed request carried a Range header, so the download continued from the partial
        // file rather than fetching from zero.
        assertTrue(ranges.stream().anyMatch(range -> range.startsWith("slow.bin bytes=")));
        assertArrayEquals(body, Files.readAllBytes(saved("slow.bin").toPath()));

        await(later, "Failed", 10);
        assertEquals("file not found 404", text(row(later), R.id.task_remark));
        serve("later.bin", body);
        click(later, R.id.restart);
        await(later, "Finish", 10);

        click(slow, R.id.more);
        menu("Delete");
        confirm();
        // Delete removes the plan but leaves the saved file; Delete With File below removes both.
        assertNull(Plan.getPlan(slow));
        assertTrue(saved("slow.bin").exists());
        click(later, R.id.more);
        menu("Delete With File");
        confirm();
        assertFalse(saved("later.bin").exists());
        // Only the HLS task is left, after slow and later were deleted.
        assertEquals(1, rows().getAdapter().getCount());
    }

    @Test
    public void aLiveRowKeepsItsAutoEndSwitchAndFinishSavesItIntoTheChangedLocation() throws Exception {
        makeClip("-c:v mpeg4 -c:a aac -f mpegts v.ts");
        byte[] body = read("v.ts");
        // The first poll gets the whole TS body and every later poll gets 404, so the live task
        // keeps polling without new data.
        routes.put("v.ts", (exchange, n) -> {
            if (n == 1) {
                send(exchange, body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        });
        // The sub folder must exist in the tree before it can be chosen as the new location.
        new File(TreeProvider.base, "root/sub").mkdir();
        list();
        DownloadInfo info = info(base + "v.ts", "ts.mp4");
        info.taskType = TaskType.TS_Live;
        long id = AppConfig.addDownloadTask(app, info);
        // More than one hit means the task is polling as a live stream, which is when the row
        // shows its live controls.
        waitFor(() -> hits.getOrDefault("v.ts", 0) > 1, 15);
        assertEquals(View.VISIBLE, row(id).findViewById(R.id.finish).getVisibility());
        assertEquals(View.GONE, row(id).findViewById(R.id.task_speed).getVisibility());
        click(id, R.id.live_auto_end);
        // The auto-end switch started on; one click stores 0 for the plan.
        assertEquals(0, Plan.getPlan(id).liveAutoEnd);

        click(id, R.id.more);
        menu("Change Location");
        ShadowActivity.IntentForResult pick = shadowOf(page.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        // The tree picker's answer is delivered by hand; it points the task at root/sub.
        shadowOf(page.get()).callOnActivityResult(pick.requestCode, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri(TreeProvider.AUTHORITY, "root/sub")));
        // Finish ends the live recording, and the merged output is written into the location
        // chosen above rather than the root.
        click(id, R.id.finish);
        await(id, "Finish", 20);
        assertEquals("video,audio", streams(new File(TreeProvider.base, "root/sub/ts.mp4")));
    }

    @Test
    public void clearFinishedClearAllAndDeleteAllWithAndWithoutFiles() throws Exception {
        serve("a.bin", random(1000));
        ProxyActivity list = list();
        long done = AppConfig.addDownloadTask(app, info(base + "a.bin", "a.bin"));
        long failed = AppConfig.addDownloadTask(app, info(base + "none.bin", "none.bin"));
        await(done, "Finish", 10);
        await(failed, "Failed", 10);
        list.findViewById(R.id.task_more).performClick();
        menu("Clear Finished");
        // Clear Finished removes only the finished row, leaving the failed one, so 1 row remains.
        assertEquals(1, rows().getAdapter().getCount());
        list.findViewById(R.id.task_more).performClick();
        menu("Clear All");
        assertEquals(0, rows().getAdapter().getCount());
        // Clearing rows leaves saved files in place.
        assertTrue(saved("a.bin").exists());

        await(AppConfig.addDownloadTask(app, info(base + "a.bin", "b.bin")), "Finish", 10);
        list.findViewById(R.id.task_more).performClick();
        menu("Delete All");
        confirm();
        assertEquals(0, rows().getAdapter().getCount());
        // Delete All removes the rows but keeps files; Delete All With Files below also removes
        // them.
        assertTrue(saved("b.bin").exists());
        await(AppConfig.addDownloadTask(app, info(base + "a.bin", "c.bin")), "Finish", 10);
        list.findViewById(R.id.task_more).performClick();
        menu("Delete All With Files");
        confirm();
        assertEquals(0, rows().getAdapter().getCount());
        assertFalse(saved("c.bin").exists());
    }

    @Test
    public void theResolutionRowOpensThePickerOfAnHlsMasterAnMpdAndAYoutubePageAndTheChoiceIsDownloaded() throws Exception {
        makeClip(HLS);
        makeClip("-c:v mpeg4 -c:a aac -f dash -seg_duration 1 -use_template 1 -use_timeline 1 v.mpd");
        run("ffmpeg -y -v error -f lavfi -i testsrc=d=3:s=64x48:r=10 -c:v mpeg4 v.mp4");
        run("ffmpeg -y -v error -f lavfi -i sine=d=3 -c:a aac a.m4a");
        serveMedia();
        // Each master playlist lists one 64x48 variant, pointing at v.m3u8 and w.m3u8
        // respectively.
        serve("master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=100000,RESOLUTION=64x48\nv.m3u8\n".getBytes(StandardCharsets.UTF_8));
        serve("master2.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=100000,RESOLUTION=64x48\nw.m3u8\n".getBytes(StandardCharsets.UTF_8));
        byte[] playlist = read("v.m3u8");
        CountDownLatch held = new CountDownLatch(1);
        // w.m3u8 is sent chunked: the first 10 bytes go out at once, and the rest only after held
        // is released, so that playlist stays in flight. An interrupt ends the handler without
        // finishing the body.
        routes.put("w.m3u8", (exchange, n) -> {
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(playlist, 0, 10);
            out.flush();
            try {
                held.await();
            } catch (InterruptedException e) {
                return;
            }
            out.write(playlist, 10, playlist.length - 10);
            out.close();
        });
        // A JSON reply with a title, one video-only stream and one audio stream. The YouTube task
        // reads its choices from this reply.
        serve("watch", ("{\"title\": \"Clip\", \"videoOnlyStreams\": [{\"url\": \"" + base + "v.mp4\", \"height\": 48}],"
                + " \"audioStreams\": [{\"url\": \"" + base + "a.m4a\", \"bitrate\": 128000}]}").getBytes(StandardCharsets.UTF_8));
        list();
        long hls = AppConfig.addDownloadTask(app, info(base + "master.m3u8", "hls.mp4"));
        long hls2 = AppConfig.addDownloadTask(app, info(base + "master2.m3u8", "hls2.mp4"));
        long dash = AppConfig.addDownloadTask(app, info(base + "v.mpd", "dash.mp4"));
        // what FileTask makes of a YouTube watch page (no YouTube host is reached from here)
        long yt = Plan.addPlan(app, info(base + "watch", "watch"));
        Plan.changeType(yt, base + "watch", Plan.Type_Yt);
        // Setting the type and status directly puts this row in the Resolution state without the
        // usual fetch.
        Plan.updateStatus(yt, "Resolution");
        await(hls, "Resolution", 10);
        await(dash, "Resolution", 10);
        await(hls2, "Resolution", 10);

        // hls2's playlist is still coming in while hls's is fetched, saved and its cache copy deleted
        click(hls2, R.id.resolution);
        choose(opened(page.get(), ResolutionSelectActivity.class));
        // Waits until hls2's playlist has started into the cache directory before hls is chosen.
        waitFor(() -> app.getCacheDir().list((dir, name) -> name.endsWith(".m3u8")).length > 0, 10);
        click(hls, R.id.resolution);
        choose(opened(page.get(), ResolutionSelectActivity.class));
        // hls is under way once its first segment is fetched; only then is hls2's playlist allowed
        // to finish.
        waitFor(() -> hits.containsKey("v0.ts"), 10);
        held.countDown();
        click(dash, R.id.resolution);
        choose(opened(page.get(), MpdPickerActivity.class));
        click(yt, R.id.resolution);
        ProxyActivity picker = opened(page.get(), YtPickerActivity.class);
        JListView audio = picker.findViewById(R.id.audio_list);
        // The audio list fills in after the picker opens; OK is pressed once the single audio
        // stream is listed.
        waitFor(() -> audio.getAdapter().getCount() == 1, 10);
        choose(picker);

        await(hls, "Finish", 30);
        await(hls2, "Finish", 30);
        await(dash, "Finish", 30);
        await(yt, "Finish", 30);
        assertEquals("video,audio", streams(saved("hls.mp4")));
        assertEquals("video,audio", streams(saved("hls2.mp4")));
        assertEquals("video,audio", streams(saved("dash.mp4")));
        // The YouTube output is named after the reply's title, Clip, not after the task's name.
        assertEquals("video,audio", streams(saved("Clip.mp4")));
    }

    @Test
    public void aTorrentsFilePickerSetsTheChosenFiles() throws Exception {
        File pack = new File(media, "pack");
        pack.mkdir();
        Files.write(new File(pack, "a.bin").toPath(), random(40000));
        Files.write(new File(pack, "b.bin").toPath(), random(30000));
        // A v1-only torrent of the pack folder with a.bin and b.bin, served like any other file.
        serve("pack.torrent", new TorrentBuilder().path(pack).flags(TorrentBuilder.V1_ONLY).generate().entry().bencode());
        list();
        long id = AppConfig.addDownloadTask(app, info(base + "pack.torrent", "pack.torrent"));
        await(id, "Resolution", 10);
        click(id, R.id.select_file);
        ProxyActivity picker = opened(page.get(), TorrentFilePickerActivity.class);
        JListView files = picker.findViewById(R.id.torrent_file_list);
        // Entry 1 is b.bin, so entry 0 is a.bin.
        assertEquals("b.bin", files.getAdapter().getItems().get(1).data.getString("fileName"));
        // Rows toggle selection and both start selected. Clicking 1 and then 0 deselects both, so
        // OK is refused with a toast and the picker stays open.
        files.performItemClick(null, 1, 1);
        files.performItemClick(null, 0, 0);
        picker.findViewById(R.id.picker_ok).performClick();
        assertEquals("select file to download", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
        // Selecting a.bin again gives a.bin TOP_PRIORITY and leaves b.bin IGNORE, the pair
        // asserted after choose.
        files.performItemClick(null, 0, 0);
        choose(picker);
        assertEquals(Arrays.asList("TOP_PRIORITY", "IGNORE"), Arrays.asList(Plan.getPlan(id).getExtralTorrentMeta().priorities));
        // The task is paused and pending work is run before the page is closed.
        AppConfig.pauseTask(app, id);
        pump();
    }

    /** An HLS download whose last segment is missing: it stays Downloading with the others in its folder. */
    private long partialHls() throws Exception {
        makeClip(HLS);
        serveMedia();
        // Without a route, v2.ts is never served, so the task cannot finish.
        routes.remove("v2.ts");
        list();
        long id = AppConfig.addDownloadTask(app, info(base + "v.m3u8", "v.mp4"));
        File dir = new File(DownloadTask.resolveTaskDir(app, id));
        // Exactly two .ts files in the task folder means every segment that can arrive has been
        // saved.
        waitFor(() -> dir.list((d, name) -> name.endsWith(".ts")).length == 2, 20);
        return id;
    }

    @Test
    public void selectFileLeadsToTaskDetailWhoseForceMergeWritesTheOutputAndAFailedMergeShowsTheLog() throws Exception {
        long id = partialHls();
        File dir = new File(DownloadTask.resolveTaskDir(app, id));
        click(id, R.id.more);
        menu("Select File");
        ProxyActivity chooser = opened(page.get(), TranscodeChooserActivity.class);
        // The software choice on the chooser leads on to the task detail screen.
        chooser.findViewById(R.id.software).performClick();
        ProxyActivity detail = opened(chooser, TaskDetailActivity.class);
        assertEquals(dir.getAbsolutePath() + "/", text(detail.getWindow().getDecorView(), R.id.task_dir));
        detail.findViewById(R.id.force_merge).performClick();
        // Force merge reports through a dialog; success writes video.mp4 inside the task folder.
        waitFor(() -> "Merge finish\t".equals(dialogText()), 20);
        assertEquals("video,audio", streams(new File(dir, "video.mp4")));

        for (File segment : dir.listFiles((d, name) -> name.endsWith(".ts"))) {
            // Overwriting every segment with four bytes of text makes the next merge fail.
            Files.write(segment.toPath(), "junk".getBytes(StandardCharsets.UTF_8));
        }
        detail.findViewById(R.id.force_merge).performClick();
        waitFor(() -> "Merge failed, go to see logs?\t".equals(dialogText()), 20);
        // Confirming the failure dialog opens the log screen, whose text holds the merge error.
        confirm();
        ProxyActivity log = opened(detail, LogActivity.class);
        assertTrue(text(log.getWindow().getDecorView(), R.id.log).contains("Invalid data"));
        AppConfig.pauseTask(app, id);
        pump();

        // a task of another kind has no parts to merge: the merging dialog goes away
        TaskDetailActivity.start(detail, Plan.addPlan(app, info(base + "x.bin", "x.bin")), "software");
        opened(detail, TaskDetailActivity.class).findViewById(R.id.force_merge).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("not support", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openLocationListsTheTaskFolderOpensAFileAndDeletesAll() throws Exception {
        long id = partialHls();
        File dir = new File(DownloadTask.resolveTaskDir(app, id));
        // An extra folder in the task directory shows up in the file manager as the last row.
        new File(dir, "sub").mkdir();
        AppConfig.pauseTask(app, id);
        pump();
        click(id, R.id.more);
        menu("Open Location");
        ProxyActivity files = opened(page.get(), FileManagerActivity.class);
        JListView list = files.findViewById(R.id.file_list);
        int last = list.getAdapter().getCount() - 1;
        assertEquals("sub", list.getAdapter().getItems().get(last).data.getString("fileName"));
        // Clicking a folder starts another file manager with that folder's absolute path in the
        // path extra.
        list.performItemClick(null, last, last);
        assertEquals(new File(dir, "sub").getAbsolutePath(), shadowOf(files).getNextStartedActivity().getStringExtra("path"));
        // A long press on the first entry opens it with ACTION_VIEW. The URI path is "/root"
        // followed by the entry's path.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Intent open = shadowOf(files).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("/root" + list.getAdapter().getItems().get(0).data.getString("path"), open.getData().getPath());

        files.findViewById(R.id.file_more).performClick();
        menu("Delete All");
        confirm();
        // Delete All removes the whole task folder, after which the screen finishes with a toast.
        waitFor(files::isFinishing, 10);
        assertEquals("delete success", ShadowToast.getTextOfLatestToast());
        assertFalse(dir.exists());

        // Opened without a path extra, the file manager refuses Delete All with a toast.
        ProxyActivity dataDir = Robolectric.buildActivity(ProxyActivity.class, ProxyDelegate.createIntent(app, FileManagerActivity.class)).setup().get();
        dataDir.findViewById(R.id.file_more).performClick();
        menu("Delete All");
        confirm();
        assertEquals("root can't delete", ShadowToast.getTextOfLatestToast());
    }
}
