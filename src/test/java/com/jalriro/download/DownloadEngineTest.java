/*
 * Runs every kind of download task end to end. A task is added through AppConfig, DownloadService
 * runs it, await polls its Plan until the status reaches Finish, Failed or Resolution, and the
 * file saved in the picked folder is compared byte for byte or by its streams. The media is made
 * by ffmpeg and served by a local HTTP server, where a handler in routes gets the exchange and the
 * request count n for its name and can hold, refuse or redirect requests. hits counts the requests
 * per name and ranges records the Range headers. Choices a user would make are written into the
 * plan's extral, and the task is then refreshed.
 */
package com.jalriro.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.download.api.DownloadInfo;
import com.jalriro.download.component.DownloadService;
import com.jalriro.download.core.DownloadTask;
import com.jalriro.download.core.HlsDownloadTask;
import com.jalriro.download.core.Plan;
import com.jalriro.download.enums.TaskType;
import com.jalriro.download.m3u8.ExtXStreamInf;
import com.jalriro.download.m3u8.M3U8;
import com.jalriro.download.mpd.MPDResolutionInfo;
import com.jalriro.download.mpd.Mpd;
import com.jalriro.download.torrent.TorrentClient;
import com.jalriro.download.torrent.TorrentMeta;
import com.jalriro.download.yt.YtDownloader;
import com.jalriro.download.yt.YtResolutionInfo;

import app.download.AesM3u8Decryptor;
import app.media.NewPipeExtractor;
import app.media.SegmentDownloader;
import config.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libtorrent4j.FileStorage;
import org.libtorrent4j.SessionManager;
import org.libtorrent4j.SessionParams;
import org.libtorrent4j.SettingsPack;
import org.libtorrent4j.TorrentBuilder;
import org.libtorrent4j.TorrentFlags;
import org.libtorrent4j.TorrentHandle;
import org.libtorrent4j.TorrentInfo;
import org.libtorrent4j.swig.settings_pack;
import org.robolectric.RobolectricTestRunner;
import org.schabi.newpipe.extractor.stream.StreamInfo;

/** Each kind of task, from a URL through DownloadService to the file in the picked folder. */
@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest extends DownloadTestBase {

    /**
     * One-second HLS segments, with every segment kept in the playlist; callers append the
     * playlist name and any further options.
     */
    private static final String HLS = "-f hls -hls_time 1 -hls_list_size 0 ";
    /**
     * One-second DASH segments addressed by a template with a timeline, written to v.mpd.
     */
    private static final String DASH = "-f dash -seg_duration 1 -use_template 1 -use_timeline 1 v.mpd";

    /**
     * Seeded, so each test gets the same bytes on every run.
     */
    private static byte[] random(int size, int seed) {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    @Test
    public void plainFileResumesAfterAStopAndIsSaved() throws Exception {
        byte[] body = random(2 * 1024 * 1024, 1);
        CountDownLatch stopped = new CountDownLatch(1);
        // The first request writes half the body and then blocks until the task has been paused,
        // after which 1000 more bytes go out. Any later request is answered by send.
        routes.put("file.bin", (exchange, n) -> {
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
            } catch (InterruptedException e) {
                return;
            }
            out.write(body, body.length / 2, 1000);
            out.flush();
        });
        long id = AppConfig.addDownloadTask(app, info(base + "file.bin", "file.bin"));
        File part = new File(DownloadTask.resolveTaskDir(app, id) + "file");
        // The task's partial data is the file named "file" in its task directory; the pause is
        // issued only once half of the body is there.
        waitFor(() -> part.length() >= body.length / 2, 10);
        AppConfig.pauseTask(app, id);
        // pump() lets the service handle the pause before the first response is released.
        pump();
        stopped.countDown();
        waitFor(() -> "download pause".equals(Plan.getPlan(id).remark), 10);

        AppConfig.startTask(app, id);
        await(id, "Finish", 10);
        assertArrayEquals(body, Files.readAllBytes(saved("file.bin").toPath()));
        // The resumed request asks for bytes from half + 1000, so the 1000 bytes that arrived
        // around the pause were kept; with 2 MiB that is bytes=1049576-.
        assertEquals("file.bin bytes=" + (body.length / 2 + 1000) + "-", ranges.get(1));
    }

    @Test
    public void plainFileFromAServerThatIgnoresRangeIsSavedWhole() throws Exception {
        byte[] body = random(100000, 5);
        routes.put("whole.bin", (exchange, n) -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        long id = AppConfig.addDownloadTask(app, info(base + "whole.bin", "whole.bin"));
        // half of it on disk from an earlier run
        Files.write(new File(DownloadTask.resolveTaskDir(app, id) + "file").toPath(), Arrays.copyOf(body, body.length / 2));
        await(id, "Finish", 10);
        assertEquals("whole.bin bytes=" + body.length / 2 + "-", ranges.get(0));
        // The server ignored the range and sent the whole body with 200. The saved file equals the
        // body, so that answer replaced the half on disk rather than being appended to it.
        assertArrayEquals(body, Files.readAllBytes(saved("whole.bin").toPath()));
    }

    @Test
    public void aRepeatedStartLeavesTheDownloadsRunningAndEachNotificationOpensItsFile() throws Exception {
        byte[] body = random(300000, 6);
        CountDownLatch go = new CountDownLatch(1);
        routes.put("slow.bin", (exchange, n) -> {
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body, 0, body.length / 2);
            out.flush();
            try {
                go.await();
            } catch (InterruptedException e) {
                return;
            }
            out.write(body, body.length / 2, body.length - body.length / 2);
            out.close();
        });
        serve("quick.bin", random(1000, 7));
        long slow = AppConfig.addDownloadTask(app, info(base + "slow.bin", "slow.bin"));
        File part = new File(DownloadTask.resolveTaskDir(app, slow) + "file");
        waitFor(() -> part.length() >= body.length / 2, 10);
        // startTask on a task that is already downloading must not stop it. The service must also
        // keep running.
        AppConfig.startTask(app, slow);
        pump();
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        long quick = AppConfig.addDownloadTask(app, info(base + "quick.bin", "quick.bin"));
        // The quick task has to finish while the slow one is still held by the server.
        await(quick, "Finish", 10);
        go.countDown();
        await(slow, "Finish", 10);
        assertArrayEquals(body, Files.readAllBytes(saved("slow.bin").toPath()));

        NotificationManager notifications = service.get().getSystemService(NotificationManager.class);
        for (long id : new long[]{quick, slow}) {
            // Each task's notification id is Integer.MAX_VALUE minus the task id; for task 1 that
            // is 2147483646.
            PendingIntent tap = shadowOf(notifications).getNotification(Integer.MAX_VALUE - (int) id).contentIntent;
            assertFalse(shadowOf(tap).isCanceled());
            // Tapping the notification opens the saved file, so its intent carries the plan's
            // targetUri as "uri", and the intent is still live.
            assertEquals(Plan.getPlan(id).targetUri, shadowOf(tap).getSavedIntent().getStringExtra("uri"));
        }
    }

    @Test
    public void parallelRangesCoverTheFileToItsLastByte() throws Exception {
        // Twice 5 MiB + 1 gives 10485762 bytes, so the ranges have to cover the byte beyond the
        // two 5 MiB halves.
        byte[] body = random(2 * (5 * 1024 * 1024 + 1), 2);
        serve("big.bin", body);
        DownloadInfo info = info(base + "big.bin", "big.bin");
        info.parallel = true;
        long id = AppConfig.addDownloadTask(app, info);
        assertEquals(Plan.Type_Parallel, Plan.getPlan(id).type);
        await(id, "Finish", 30);
        assertArrayEquals(body, Files.readAllBytes(saved("big.bin").toPath()));
    }

    @Test
    public void parallelTaskSavesPartsAlreadyOnDiskAndFailsOnARangeTheServerRefuses() throws Exception {
        byte[] body = random(1000, 6);
        serve("done.bin", body);
        // The first request answers normally so the task learns the length; every later request
        // gets 500.
        routes.put("bad.bin", (exchange, n) -> {
            if (n == 1) {
                send(exchange, body); // the length
            } else {
                exchange.sendResponseHeaders(500, -1);
            }
        });
        DownloadInfo done = info(base + "done.bin", "done.bin");
        done.parallel = true;
        DownloadInfo bad = info(base + "bad.bin", "bad.bin");
        bad.parallel = true;
        long doneId = AppConfig.addDownloadTask(app, done);
        long badId = AppConfig.addDownloadTask(app, bad);
        // the only part, downloaded by an earlier run
        Files.write(new File(DownloadTask.resolveTaskDir(app, doneId) + "0_").toPath(), body);
        await(doneId, "Finish", 10);
        assertArrayEquals(body, Files.readAllBytes(saved("done.bin").toPath()));
        assertEquals("download range failed: bytes=0-", await(badId, "Failed", 20).remark);
        // One length request plus six attempts at the refused range, after which the task fails.
        assertEquals(Integer.valueOf(1 + 6), hits.get("bad.bin"));
    }

    @Test
    public void youtubePartsEndAtTheLastByteAPartsFolderIsMergedAgainAndARefusedPartFailsTheDownload() throws Exception {
        byte[] body = random(2002, 5);
        serve("yt.bin", body);
        String parts = new File(media, "part").getAbsolutePath();
        File out = new File(media, "yt.out");
        // parts is a path prefix, and part files are named prefix + "start_end", with the last
        // part left open-ended as "start_". Ranges are inclusive, so 1000 gives parts of 1001
        // bytes.
        YtDownloader downloader = new YtDownloader(base + "yt.bin", null, parts, out.getAbsolutePath(), 1000);
        ExecutorService runner = Executors.newSingleThreadExecutor();
        // parts 0-1000 and 1001-2001, the last byte
        runner.submit(() -> {
            downloader.download();
            return null;
        }).get(20, TimeUnit.SECONDS);
        assertArrayEquals(body, Files.readAllBytes(out.toPath()));

        // a retry that finds every part on disk merges them
        Files.write(new File(parts + "0_1000").toPath(), Arrays.copyOfRange(body, 0, 1001));
        Files.write(new File(parts + "1001_").toPath(), Arrays.copyOfRange(body, 1001, body.length));
        Files.delete(out.toPath());
        runner.submit(() -> {
            downloader.download();
            return null;
        }).get(20, TimeUnit.SECONDS);
        assertEquals(2, downloader.getSegmentCount());
        assertArrayEquals(body, Files.readAllBytes(out.toPath()));

        routes.put("busy.bin", (exchange, n) -> {
            // Ranged requests are refused with 503, while a plain request still gets the body, so
            // the failure comes only from the part downloads.
            if (exchange.getRequestHeaders().containsKey("Range")) {
                exchange.sendResponseHeaders(503, -1);
            } else {
                send(exchange, body);
            }
        });
        YtDownloader refused = new YtDownloader(base + "busy.bin", null, parts + "busy", out.getAbsolutePath(), 1000);
        try {
            runner.submit(() -> {
                refused.download();
                return null;
            }).get(20, TimeUnit.SECONDS);
            fail();
        } catch (ExecutionException e) {
            // The failure surfaces to the caller as an IOException wrapped by the executor.
            assertTrue(e.getCause() instanceof IOException);
        }
    }

    @Test
    public void encryptedHlsIsRefusedByTheFreeStrategyAndDecryptedByThePremiumOne() throws Exception {
        Files.write(new File(media, "k.key").toPath(), "0123456789abcdef".getBytes(StandardCharsets.UTF_8));
        // ffmpeg's key info file lists the key URI written into the playlist, the local key file
        // used for encryption and the IV in hex, one per line.
        Files.write(new File(media, "k.info").toPath(), (base + "k.key\nk.key\n00112233445566778899aabbccddeeff\n").getBytes(StandardCharsets.UTF_8));
        makeClip(HLS + "-hls_key_info_file k.info v.m3u8");
        serveMedia();
        long id = AppConfig.addDownloadTask(app, info(base + "v.m3u8", "hls.mp4"));
        // The default strategy stops at encrypted segments: the task fails with the method
        // recorded and the pro-version remark.
        Plan plan = await(id, "Failed", 20);
        assertEquals(Plan.Type_M3U8, plan.type);
        assertEquals("AES-128", plan.m3u8EncryptMethod);
        assertEquals("only pro version allow to download encrypted m3u8", plan.remark);

        // With AesM3u8Decryptor as the strategy, the same task started again decrypts and merges.
        AppConfig.setDownloadStrategy(new AesM3u8Decryptor(null, null));
        AppConfig.startTask(app, id);
        await(id, "Finish", 30);
        // streams lists the codec types of the saved file, so "video,audio" means both tracks were
        // merged.
        assertEquals("video,audio", streams(saved("hls.mp4")));

        // the IV's hex prefix may be written in upper case
        String upper = new String(read("v.m3u8"), StandardCharsets.UTF_8).replace("IV=0x", "IV=0X");
        // Checks that the replacement really changed the playlist, so the case of the prefix is
        // what gets tested.
        assertTrue(upper.contains("IV=0X"));
        serve("upper.m3u8", upper.getBytes(StandardCharsets.UTF_8));
        await(AppConfig.addDownloadTask(app, info(base + "upper.m3u8", "upper.mp4")), "Finish", 30);
        assertEquals("video,audio", streams(saved("upper.mp4")));

        // a key without IV takes each segment's media sequence number as its IV
        M3U8 noIv = M3U8.parse(base + "n.m3u8", "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:4\n#EXT-X-KEY:METHOD=AES-128,URI=\"k.key\"\n#EXTINF:1,\na.ts\n#EXTINF:1,\nb.ts\n");
        // The media sequence starts at 4, so the second segment, index 1, is number 5, and its IV
        // is 5 as 32 hex digits after 0x.
        assertEquals("0x00000000000000000000000000000005", noIv.EXT_INF_LIST.get(1).extXKey.IV);
    }

    @Test
    public void hlsAndDashFailOnASegmentThatKeepsFailing() throws Exception {
        makeClip(HLS + "v.m3u8");
        makeClip(DASH);
        serveMedia();
        // endless redirects end in a ProtocolException
        for (String name : new String[]{"v1.ts", "chunk-stream0-00002.m4s"}) {
            // Each of these names redirects to itself forever, so the HTTP client gives up with a
            // ProtocolException on that segment.
            routes.put(name, (exchange, n) -> {
                exchange.getResponseHeaders().add("Location", base + name);
                exchange.sendResponseHeaders(302, -1);
            });
        }
        long hls = AppConfig.addDownloadTask(app, info(base + "v.m3u8", "hls.mp4"));
        long dash = AppConfig.addDownloadTask(app, info(base + "v.mpd", "dash.mp4"));
        // The DASH task waits in Resolution for representations before it fetches segments.
        await(dash, "Resolution", 10);
        chooseRepresentations(dash);
        assertEquals("download segment failed: " + base + "v1.ts", await(hls, "Failed", 20).remark);
        assertEquals("download segment failed: " + base + "chunk-stream0-00002.m4s", await(dash, "Failed", 20).remark);
        // Failed tasks leave nothing in the saved folder.
        assertEquals(0, new File(TreeProvider.base, "root").list().length);
    }

    /** makeClip's clip, of the given length. */
    private void makeClip(int seconds, String output) throws Exception {
        // A 64x48 test picture at 10 fps with a sine tone. -g 10 puts a keyframe every 10 frames,
        // which is one second, so one-second segmenting cuts at every second.
        run("ffmpeg -y -v error -f lavfi -i testsrc=d=" + seconds + ":s=64x48:r=10 -f lavfi -i sine=d=" + seconds
                + " -g 10 -c:v libx264 -c:a aac " + output);
    }

    @Test
    public void liveHlsIsSavedWhenThePlaylistGoesAway() throws Exception {
        // 34 seconds at one-second segments gives 34 segments.
        makeClip(34, HLS + "v.m3u8"); // more than 32 segments listed
        serveMedia();
        // Without ENDLIST the playlist reads as live, and the first sequence number becomes 1.
        byte[] live = new String(read("v.m3u8"), StandardCharsets.UTF_8).replace("#EXT-X-ENDLIST", "")
                .replace("MEDIA-SEQUENCE:0", "MEDIA-SEQUENCE:1").getBytes(StandardCharsets.UTF_8);
        routes.put("live.m3u8", (exchange, n) -> {
            // The first three playlist fetches succeed; after that 404 ends the live stream, and
            // the task saves what it has.
            if (n <= 3) {
                send(exchange, live);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        });
        KeyValueUtil.put("Live_Timeout_Millis", 1000L);
        long id = AppConfig.addDownloadTask(app, info(base + "live.m3u8", "live.mp4"));
        assertEquals(Plan.Type_M3U8_Live, await(id, "Finish", 40).type);
        assertEquals("video,audio", streams(saved("live.mp4")));
        for (String name : media.list()) {
            // Every .ts segment was fetched exactly once, although the playlist that lists it was
            // read three times.
            assertTrue(name, !name.endsWith(".ts") || hits.get(name) == 1);
        }
    }

    /** What the MPD picker does: video and audio representation chosen, the task refreshed. */
    private void chooseRepresentations(long id) {
        Plan plan = Plan.getPlan(id);
        MPDResolutionInfo choice = new MPDResolutionInfo();
        // ffmpeg numbers the representations by input order, so "0" is the video and "1" is the
        // audio.
        choice.videoRepresentationId = "0";
        choice.audioRepresentationId = "1";
        plan.setExtralMPDResolutionInfo(choice);
        Plan.updateExtral(id, plan.extral);
        // The refresh makes the task go on with the choice now stored in its extral.
        AppConfig.refreshTask(app, id);
    }

    @Test
    public void dashFetchesEverySegmentOfTheTimelineAndMerges() throws Exception {
        makeClip(DASH);
        serveMedia();
        long id = AppConfig.addDownloadTask(app, info(base + "v.mpd", "dash.mp4"));
        assertEquals(Plan.Type_Mpd, await(id, "Resolution", 10).type);
        chooseRepresentations(id);
        await(id, "Finish", 30);
        for (String name : media.list()) {
            // Every .m4s segment ffmpeg wrote was requested, so no segment of the timeline was
            // skipped.
            assertTrue(name, !name.endsWith(".m4s") || hits.containsKey(name));
        }
        assertEquals("video,audio", streams(saved("dash.mp4")));
    }

    @Test
    public void dashOfWholeMinutesFetchesTheSegmentsOfItsDuration() throws Exception {
        // Ten-second segments without a timeline, so the number of segments has to come from the
        // durations: 60 / 10 gives 6 per stream.
        run("ffmpeg -y -v error -f lavfi -i testsrc=d=60:s=64x48:r=10 -f lavfi -i sine=d=60 -g 10 -c:v libx264 -c:a aac "
                + "-f dash -seg_duration 10 -use_template 1 -use_timeline 0 v.mpd");
        serveMedia();
        // the same duration as ffmpeg's "PT1M0.0S", without seconds
        String mpd = new String(read("v.mpd"), StandardCharsets.UTF_8);
        assertTrue(mpd.contains("mediaPresentationDuration=\"PT1M0.0S\""));
        serve("v.mpd", mpd.replace("PT1M0.0S", "PT1M").getBytes(StandardCharsets.UTF_8));
        long id = AppConfig.addDownloadTask(app, info(base + "v.mpd", "minute.mp4"));
        await(id, "Resolution", 10);
        // the saved manifest's period has no own duration: it takes the presentation's
        assertEquals(60, Mpd.readMpdFromFile(DownloadTask.resolveTaskDir(app, id), base + "v.mpd").period.getDurationSecond(), 0);
        chooseRepresentations(id);
        await(id, "Finish", 30);
        // Template numbers start at 1, so chunk 00006 is the last of the 6 video segments.
        assertTrue(hits.containsKey("chunk-stream0-00006.m4s"));
        assertEquals("video,audio", streams(saved("minute.mp4")));
    }

    @Test
    public void liveDashIsSavedWhenTheManifestGoesAway() throws Exception {
        // 20 seconds gives 20 one-second segments per stream, 40 listed in all.
        makeClip(20, DASH); // more than 32 segments listed
        serveMedia();
        byte[] live = new String(read("v.mpd"), StandardCharsets.UTF_8)
                .replace("type=\"static\"", "type=\"dynamic\" minimumUpdatePeriod=\"PT1S\"").getBytes(StandardCharsets.UTF_8);
        routes.put("live.mpd", (exchange, n) -> {
            if (n <= 3) {
                send(exchange, live);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        });
        KeyValueUtil.put("Live_Timeout_Millis", 1000L);
        long id = AppConfig.addDownloadTask(app, info(base + "live.mpd", "live.mp4"));
        assertEquals(Plan.Type_Mpd_Live, await(id, "Resolution", 10).type);
        chooseRepresentations(id);
        await(id, "Finish", 40);
        assertEquals("video,audio", streams(saved("live.mp4")));
        // 20 s at 10 fps: each segment once
        assertEquals("200", run("ffprobe -v error -select_streams v -show_entries stream=nb_frames -of csv=p=0 " + saved("live.mp4")));
    }

    @Test
    public void flvAndTsLiveCallAgainAtTheEndOfTheStreamAndAreSavedWhenTheUserEndsThem() throws Exception {
        makeClip("-f flv v.flv");
        makeClip("-f mpegts v.ts");
        for (String name : new String[]{"v.flv", "v.ts"}) {
            byte[] body = read(name);
            routes.put(name, (exchange, n) -> {
                // Each stream is served once and then answers 404; more than one hit shows the
                // task asked again after the stream ended.
                if (n == 1) {
                    send(exchange, body);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            });
        }
        DownloadInfo flv = info(base + "v.flv", "flv.mp4");
        flv.taskType = TaskType.FLV_Live;
        DownloadInfo ts = info(base + "v.ts", "ts.mp4");
        ts.taskType = TaskType.TS_Live;
        long flvId = AppConfig.addDownloadTask(app, flv);
        long tsId = AppConfig.addDownloadTask(app, ts);
        assertEquals(Plan.Type_Flv_Live, Plan.getPlan(flvId).type);
        assertEquals(Plan.Type_Ts_Live, Plan.getPlan(tsId).type);
        waitFor(() -> hits.getOrDefault("v.flv", 0) > 1 && hits.getOrDefault("v.ts", 0) > 1, 15);

        // as the row's Finish button ends a recording
        app.startForegroundService(new Intent(app, DownloadService.class).putExtra("action", "Finish").putExtra("taskId", flvId));
        app.startForegroundService(new Intent(app, DownloadService.class).putExtra("action", "Finish").putExtra("taskId", tsId));
        await(flvId, "Finish", 20);
        await(tsId, "Finish", 20);
        assertEquals("video,audio", streams(saved("flv.mp4")));
        assertEquals("video,audio", streams(saved("ts.mp4")));
    }

    /** What the YouTube picker does with the chosen streams of a page FileTask took for YouTube. */
    private long chooseYoutubeStreams(String title, String videoUrl, String audioUrl) {
        // The plan is made directly, not through addDownloadTask, and turned into Type_Yt. The
        // chosen URLs and title go into extral and the file name becomes title + ".mp4", and the
        // refresh then starts the task.
        long id = Plan.addPlan(app, info(base + "watch", "watch"));
        Plan.changeType(id, base + "watch", Plan.Type_Yt);
        Plan plan = Plan.getPlan(id);
        YtResolutionInfo choice = new YtResolutionInfo();
        choice.title = title;
        choice.videoUrl = videoUrl;
        choice.audioUrl = audioUrl;
        Plan.updateFileName(id, title + ".mp4");
        plan.setExtralYtResolutionInfo(choice);
        Plan.updateExtral(id, plan.extral);
        AppConfig.refreshTask(app, id);
        return id;
    }

    @Test
    public void youtubeVideoAndAudioFromThePageAnswerAreMerged() throws Exception {
        run("ffmpeg -y -v error -f lavfi -i testsrc=d=3:s=64x48:r=10 -c:v libx264 v.mp4");
        run("ffmpeg -y -v error -f lavfi -i sine=d=3 -c:a aac a.m4a");
        serveMedia();
        // The "watch" page answers with JSON naming one video-only stream and one audio stream,
        // which NewPipeExtractor reads into a StreamInfo.
        serve("watch", ("{\"title\": \"Clip\", \"videoOnlyStreams\": [{\"url\": \"" + base + "v.mp4\", \"height\": 48}],"
                + " \"audioStreams\": [{\"url\": \"" + base + "a.m4a\", \"bitrate\": 128000}]}").getBytes(StandardCharsets.UTF_8));
        StreamInfo page = NewPipeExtractor.fetchStreamInfo(base + "watch");
        long id = chooseYoutubeStreams(page.getName(), page.getVideoOnlyStreams().get(0).getContent(), page.getAudioStreams().get(0).getContent());
        await(id, "Finish", 30);
        assertEquals("video,audio", streams(saved("Clip.mp4")));
    }

    @Test
    public void youtubeTaskPausedWhileItsAudioDownloadsStaysPausedAndResumes() throws Exception {
        run("ffmpeg -y -v error -f lavfi -i testsrc=d=3:s=64x48:r=10 -c:v libx264 v.mp4");
        run("ffmpeg -y -v error -f lavfi -i sine=d=3 -c:a aac a.m4a");
        serveMedia();
        byte[] audio = read("a.m4a");
        CountDownLatch paused = new CountDownLatch(1);
        routes.put("a.m4a", (exchange, n) -> {
            // The second request for the audio is held until the pause is issued, so the pause
            // lands while the audio is downloading.
            if (n == 2) {
                // the first segment is held until the task is paused
                try {
                    paused.await();
                } catch (InterruptedException e) {
                    return;
                }
            }
            send(exchange, audio);
        });
        long id = chooseYoutubeStreams("Paused", base + "v.mp4", base + "a.m4a");
        waitFor(() -> hits.getOrDefault("a.m4a", 0) == 2, 10);
        AppConfig.pauseTask(app, id);
        pump();
        paused.countDown();
        // the stopped audio download returns within its 1 s watch
        Thread.sleep(2500);
        pump();
        // A paused task reads "Failed" with no remark.
        assertEquals("Failed", Plan.getPlan(id).status);
        assertEquals(null, Plan.getPlan(id).remark);
        // The video was never requested, so the audio is fetched before the video, and nothing was
        // saved.
        assertEquals(null, hits.get("v.mp4"));
        assertEquals(0, new File(TreeProvider.base, "root").list().length);

        AppConfig.startTask(app, id);
        await(id, "Finish", 30);
        assertEquals("video,audio", streams(saved("Paused.mp4")));
    }

    @Test
    public void torrentFromALocalFileFetchesTheChosenFileFromALoopbackPeer() throws Exception {
        // libtorrent4j-linux has its native library for x86_64 only: on other machines the task
        // must end Failed with the reason, and that is what is tested there.
        boolean engine = System.getProperty("os.arch").matches("amd64|x86_64");
        File pack = new File(media, "pack");
        pack.mkdir();
        byte[] wanted = random(40000, 3);
        Files.write(new File(pack, "a.bin").toPath(), wanted);
        Files.write(new File(pack, "b.bin").toPath(), random(30000, 4));
        File torrent = new File(temp.getRoot(), "pack.torrent");
        TorrentMeta meta = new TorrentMeta();
        SessionManager seeder = engine ? new SessionManager() : null;
        if (engine) {
            int port;
            // Binding port 0 gets a free port from the system, which is released right away for
            // the seeder to listen on.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // the tracker names the seeder to the others (all peers share 127.0.0.1)
            ByteArrayOutputStream peers = new ByteArrayOutputStream();
            peers.write(("d8:intervali60e5:peers6:").getBytes(StandardCharsets.ISO_8859_1));
            // The compact peer entry is four address bytes and two port bytes, high byte first:
            // port 50000 gives 0xC3, 0x50. The 'e' closes the dictionary.
            peers.write(new byte[]{127, 0, 0, 1, (byte) (port >> 8), (byte) port, 'e'});
            String seederPort = "port=" + port + "&";
            // The seeder's own announce carries its port and gets an empty peer list; any other
            // peer is told of the seeder.
            routes.put("announce", (exchange, n) -> send(exchange, exchange.getRequestURI().getQuery().contains(seederPort)
                    ? "d8:intervali60e5:peers0:e".getBytes(StandardCharsets.ISO_8859_1) : peers.toByteArray()));
            Files.write(torrent.toPath(), new TorrentBuilder().path(pack).addTracker(base + "announce").generate().entry().bencode());
            SettingsPack settings = new SettingsPack().listenInterfaces("127.0.0.1:" + port);
            settings.setEnableDht(false);
            settings.setEnableLsd(false);
            settings.setBoolean(settings_pack.bool_types.enable_upnp.swigValue(), false);
            // DHT, local discovery, UPnP and NAT-PMP are off, so the tracker is the only way peers
            // find each other.
            settings.setBoolean(settings_pack.bool_types.enable_natpmp.swigValue(), false);
            seeder.start(new SessionParams(settings));
            // Seed mode takes the files already in media as complete, so the seeder can serve them
            // without checking them first.
            seeder.download(new TorrentInfo(torrent), media, null, null, null, TorrentFlags.SEED_MODE);
            TorrentHandle seeding = seeder.find(new TorrentInfo(torrent).infoHash());
            waitFor(() -> seeding.status().isSeeding() && !seeding.status().flags().and_(TorrentFlags.PAUSED).non_zero(), 10);
            FileStorage files = new TorrentInfo(torrent).files();
            meta.priorities = new String[files.numFiles()];
            for (int i = 0; i < files.numFiles(); i++) {
                // Only a.bin is wanted; b.bin is ignored and must not appear in the output.
                meta.priorities[i] = files.fileName(i).equals("a.bin") ? "DEFAULT" : "IGNORE";
            }
            // a limit of 4 GiB/s + 1 KB/s, in bytes, must not wrap around to 1 KB/s
            KeyValueUtil.put("Torrent_DownloadKb_Limit", 4 * 1024 * 1024 + 1);
            TorrentClient.applySettings();
            SessionManager client = (SessionManager) FieldUtils.readStaticField(TorrentClient.class, "session", true);
            // 4194305 KB/s is 4294968320 bytes/s, beyond the int range, so the limit has to be
            // clamped to Integer.MAX_VALUE.
            assertEquals(Integer.MAX_VALUE, client.downloadRateLimit());
        } else {
            // A bencoded dictionary whose info dictionary is empty, enough for the task to be
            // typed as a torrent.
            Files.write(torrent.toPath(), "d4:infodee".getBytes(StandardCharsets.ISO_8859_1));
            meta.priorities = new String[]{"DEFAULT", "IGNORE"};
        }
        Plan choice = new Plan();
        choice.setExtralTorrentMeta(meta);
        // A local file URI with no name; the task reads the torrent from disk.
        DownloadInfo info = info(Uri.fromFile(torrent).toString(), null);
        info.extral = choice.extral;
        long id = AppConfig.addDownloadTask(app, info);
        assertEquals(Plan.Type_Torrent, Plan.getPlan(id).type);
        if (engine) {
            Plan plan = await(id, "Finish", 60);
            seeder.stop();
            assertArrayEquals(wanted, Files.readAllBytes(saved("pack/pack/a.bin").toPath()));
            assertFalse(saved("pack/pack/b.bin").exists());
            String hash = plan.getExtralTorrentMeta().hashDex;
            // Torrents are downloaded in sequential order.
            assertTrue(TorrentClient.findStatus(hash).flags().and_(TorrentFlags.SEQUENTIAL_DOWNLOAD).non_zero());
        } else {
            assertTrue(await(id, "Failed", 20).remark.startsWith("torrent engine not available"));
        }
    }

    @Test
    public void fileTaskTakesAMasterPlaylistAndATorrentToTheChoiceOfTheUser() throws Exception {
        serve("master.m3u8", ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=100000,RESOLUTION=32x24\nlow.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=200000,RESOLUTION=64x48,CODECS=\"mp4v.20.9,mp4a.40.2\"\nhigh.m3u8\n").getBytes(StandardCharsets.UTF_8));
        serve("x.torrent", "d4:infodee".getBytes(StandardCharsets.ISO_8859_1));
        long master = AppConfig.addDownloadTask(app, info(base + "master.m3u8", "m.mp4"));
        long torrent = AppConfig.addDownloadTask(app, info(base + "x.torrent", "x.torrent"));

        Plan plan = await(master, "Resolution", 10);
        assertEquals(Plan.Type_M3U8, plan.type);
        ExtXStreamInf best = HlsDownloadTask.loadM3U8(DownloadTask.resolveTaskDir(app, master), plan.url).EXT_X_STREAM_INF_LIST.get(0);
        // The higher-bandwidth stream comes first in the list although the playlist gives it
        // second, and its CODECS attribute is kept.
        assertEquals(base + "high.m3u8", best.url);
        assertEquals("mp4v.20.9,mp4a.40.2", best.CODECS);
        assertEquals(Plan.Type_Torrent, await(torrent, "Resolution", 10).type);
        // A .torrent link is stored in the task directory and waits in Resolution for the user to
        // choose files.
        assertTrue(new File(DownloadTask.resolveTaskDir(app, torrent) + "x.torrent").exists());
    }

    @Test
    public void segmentDownloadStartedAgainAfterAFailedMergeMergesThePartsOnDisk() throws Exception {
        byte[] body = random(3000, 5);
        serve("parts.bin", body);
        File out = new File(temp.getRoot(), "out/parts.bin");
        // 3000 bytes in 1000-byte parts gives 3 ranges.
        SegmentDownloader downloader = new SegmentDownloader(base + "parts.bin", null, temp.getRoot() + "/part", out.getPath(), 1000);
        ExecutorService thread = Executors.newSingleThreadExecutor();
        Callable<Void> start = () -> {
            downloader.start();
            return null;
        };
        // the output's folder is missing: the 3 parts are downloaded and the merge fails
        try {
            thread.submit(start).get(10, TimeUnit.SECONDS);
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof FileNotFoundException);
        }
        out.getParentFile().mkdir();
        thread.submit(start).get(10, TimeUnit.SECONDS);
        assertEquals(3, downloader.getRangeCount());
        assertArrayEquals(body, Files.readAllBytes(out.toPath()));
        // One length request and three ranges on the first start, and a single request on the
        // second, so the parts already on disk are not fetched again.
        assertEquals(1 + 3 + 1, (int) hits.get("parts.bin"));
        thread.shutdown();
    }

    @Test
    public void aMissingFileAndAFailedMergeMarkTheTaskFailedWithTheReason() throws Exception {
        // These bodies are not media, so the merge of the two streams fails in ffmpeg.
        serve("v.mp4", "not a video".getBytes(StandardCharsets.UTF_8));
        serve("a.m4a", "not a sound".getBytes(StandardCharsets.UTF_8));
        long missing = AppConfig.addDownloadTask(app, info(base + "missing.bin", "missing.bin"));
        long broken = chooseYoutubeStreams("Broken", base + "v.mp4", base + "a.m4a");
        // a stream whose segment keeps failing: tried again 5 times, then the task fails
        routes.put("busy.m4a", (exchange, n) -> {
            if (exchange.getRequestHeaders().getFirst("Range") == null) {
                send(exchange, "not a sound".getBytes(StandardCharsets.UTF_8));
            } else {
                exchange.sendResponseHeaders(503, -1);
            }
        });
        long busy = chooseYoutubeStreams("Busy", base + "v.mp4", base + "busy.m4a");
        assertEquals("file not found 404", await(missing, "Failed", 10).remark);
        assertTrue(await(broken, "Failed", 20).remark.startsWith("ffmpeg error code"));
        assertEquals("segment download failed: bytes=0-", await(busy, "Failed", 20).remark);
        // One plain request and six ranged attempts.
        assertEquals(1 + 6, (int) hits.get("busy.m4a"));
        // None of the failed tasks leaves a file in the saved folder.
        assertEquals(0, new File(TreeProvider.base, "root").list().length);
    }
}
