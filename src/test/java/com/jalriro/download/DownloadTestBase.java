/*
 * Each test registers routes keyed by path, starts downloads, and then polls the stored Plan until
 * it reaches a status. Requests arrive on pool threads, which update the shared hit counts and the
 * Range log while the test thread reads them. Intents the app sends to start DownloadService are
 * only recorded by Robolectric, so pump or one of the waiting helpers must run for any download to
 * make progress. startServerAndService sets TreeProvider.base before the provider is built, so
 * every document id resolves under this test's temp folder.
 */
package com.jalriro.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.provider.DocumentsContract;

import com.jalriro.common.util.DatabaseUtil;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.download.api.DownloadInfo;
import com.jalriro.download.component.DownloadService;
import com.jalriro.download.core.Plan;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import app.download.FreeM3u8Decryptor;
import config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * What the download tests share: a loopback HTTP server that serves what each test makes (with
 * byte ranges), the user's folder as a document tree, DownloadService fed with the intents the app
 * sends it, and Debian's ffmpeg to make media.
 */
public abstract class DownloadTestBase {

    /** One answer of the server: the n-th request (from 1) of a path. */
    interface Route {
        /**
         * n counts every request of the path, including this one, so a route can refuse the first
         * try and answer the retry.
         */
        void answer(HttpExchange exchange, int n) throws IOException;
    }

    /**
     * Gives each test fresh media and tree folders, which are deleted after it.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keys are paths without the leading slash, the same names serve and serveMedia use; the map
     * is concurrent because lookups run on server threads.
     */
    protected final Map<String, Route> routes = new ConcurrentHashMap<>();
    protected final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * One entry per request in arrival order, such as "a.ts bytes=100-", or "a.ts null" when no
     * Range was sent; it is synchronized because handler threads append to it concurrently.
     */
    protected final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
    protected HttpServer server;
    protected String base;
    protected File media;
    protected ServiceController<DownloadService> service;

    @Before
    public void startServerAndService() throws IOException {
        DatabaseUtil.initDatabase(app);
        // Port 0 lets the system pick a free port, which is read back once the server has started;
        // a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets parallel requests, such as several ranges of one file, run at once
        // instead of waiting in line.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            // merge returns the new count: 1 on the first request of a path, 2 on the next;
            // unknown paths are counted and logged too.
            int n = hits.merge(path, 1, Integer::sum);
            ranges.add(path + " " + exchange.getRequestHeaders().getFirst("Range"));
            Route route = routes.get(path);
            if (route == null) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                route.answer(exchange, n);
            }
            exchange.close();
        });
        server.start();
        // With the trailing slash, base + name is the URL of the route stored under name.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        media = temp.newFolder("media");
        // The "root" folder is the document that info() uses as the picked tree.
        TreeProvider.base = temp.newFolder("tree");
        new File(TreeProvider.base, "root").mkdir();
        ProviderInfo info = new ProviderInfo();
        info.authority = TreeProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        // Registers the provider under AUTHORITY so that resolver calls on the tree URI reach it.
        Robolectric.buildContentProvider(TreeProvider.class).create(info);
        // Created but not started: pump delivers each start intent to this one instance.
        service = Robolectric.buildService(DownloadService.class).create();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // AppConfig and KeyValueUtil are static, so the default strategy is restored and stored
        // values are cleared to keep them out of the next test.
        AppConfig.setDownloadStrategy(new FreeM3u8Decryptor(null, null));
        KeyValueUtil.clear();
    }

    /** Serves these bytes at the path, honouring Range (206, or 416 past the end). */
    protected void serve(String path, byte[] body) {
        // Every request gets the same body, whatever n is.
        routes.put(path, (exchange, n) -> send(exchange, body));
    }

    protected static void send(HttpExchange exchange, byte[] body) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        int code = 200;
        if (range != null) {
            // The -1 limit keeps a trailing empty part, so "bytes=100-" gives ["100", ""] and
            // means "to the end".
            String[] r = range.substring("bytes=".length()).split("-", -1);
            int from = Integer.parseInt(r[0]);
            // An end past the body is clipped: with 1000 bytes, "bytes=900-2000" gives
            // Content-Range "bytes 900-999/1000" and 100 bytes.
            int to = r[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(r[1]), body.length - 1);
            // A start at or past the end, such as bytes=1000- on 1000 bytes, gets 416 and no body.
            if (from >= body.length) {
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            body = Arrays.copyOfRange(body, from, to + 1);
            code = 206;
        }
        // An empty body must be sent as -1, because a length of 0 would mean a chunked response.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    protected byte[] read(String name) throws IOException {
        return java.nio.file.Files.readAllBytes(new File(media, name).toPath());
    }

    /** Serves every file ffmpeg wrote into the media folder under its name. */
    protected void serveMedia() throws IOException {
        // Files are served under their bare names, so base + name fetches each one.
        for (String name : media.list()) {
            serve(name, read(name));
        }
    }

    /** A download as the app adds one: the URL, a name and the picked folder. */
    protected DownloadInfo info(String url, String fileName) {
        DownloadInfo info = new DownloadInfo(url, url);
        info.fileName = fileName;
        // The tree URI of document "root", in the form a folder picker returns.
        info.location = DocumentsContract.buildTreeDocumentUri(TreeProvider.AUTHORITY, "root").toString();
        return info;
    }

    /** The file the task saved into the picked folder. */
    protected File saved(String name) {
        return new File(TreeProvider.base, "root/" + name);
    }

    /** Hands the intents the app sent on to the one DownloadService, as Android does. */
    protected void pump() {
        Intent intent;
        // Drains every recorded start intent in order, each as one onStartCommand with flags and
        // startId 0.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, 0);
        }
        // Runs the work posted to the main looper; starts it causes are picked up by the next
        // pump.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pumps and polls every 100 ms until the plan has the status; it fails at the deadline, or at
     * once on "Failed" unless "Failed" is the status awaited, and the message gives the last
     * status and remark.
     */
    protected Plan await(long id, String status, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            pump();
            Plan plan = Plan.getPlan(id);
            if (plan != null && status.equals(plan.status)) {
                return plan;
            }
            if (System.currentTimeMillis() > end || plan != null && "Failed".equals(plan.status)) {
                fail("task " + id + " is " + (plan == null ? null : plan.status + " (" + plan.remark + ")") + ", not " + status);
            }
            Thread.sleep(100);
        }
    }

    protected void waitFor(java.util.function.BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is checked before the first pump, so it returns at once if it already
        // holds.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            pump();
            Thread.sleep(100);
        }
    }

    /** Runs ffmpeg (or ffprobe) in the media folder; returns what it printed. */
    protected String run(String command) throws IOException, InterruptedException {
        // The command is split on single spaces, so no argument may contain one; stderr is merged
        // so errors appear in the assert message.
        Process process = new ProcessBuilder(command.split(" ")).directory(media).redirectErrorStream(true).start();
        String out = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        // The output is read to the end before waitFor, so a full pipe can't block the process.
        assertEquals(out, 0, process.waitFor());
        return out.trim();
    }

    /** A short clip (64x48 test picture at 10 fps, H.264, and a tone, AAC) in the given container. */
    protected void makeClip(String output) throws IOException, InterruptedException {
        // -y overwrites earlier output; -g 10 at 10 fps puts a keyframe every second, three in the
        // 3-second clip.
        run("ffmpeg -y -v error -f lavfi -i testsrc=d=3:s=64x48:r=10 -f lavfi -i sine=d=3 -g 10 -c:v libx264 -c:a aac " + output);
    }

    /** The kinds of stream in a media file, e.g. "video,audio". */
    protected String streams(File file) throws IOException, InterruptedException {
        // The path is made absolute because run works in the media folder; each stream prints its
        // type on its own line, and those lines are joined with commas.
        return run("ffprobe -v error -show_entries stream=codec_type -of csv=p=0 " + file.getAbsolutePath()).replace("\n", ",");
    }
}
