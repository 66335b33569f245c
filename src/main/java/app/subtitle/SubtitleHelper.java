/*
 * Downloads and searches subtitles on behalf of an activity. downloadSubtitle empties a subtitle
 * folder under the downloads directory, fetches a zip into it, checks every entry with
 * checkZipEntries before unzipping, and passes the first top-level .srt file to the callback.
 * searchSubtitles first asks the app backend for OpenSubtitles credentials, then logs into the
 * OpenSubtitles XML-RPC API in a background task and searches. Each background task returns either
 * its result or the exception it caught, and onPostExecute turns exceptions and empty results into
 * toasts, so callbacks get only a file or a non-empty list.
 */
package app.subtitle;

import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;
import com.github.wtekiela.opensub4j.api.OpenSubtitlesClient;
import com.github.wtekiela.opensub4j.impl.OpenSubtitlesClientImpl;
import com.github.wtekiela.opensub4j.response.SubtitleInfo;
import com.jalriro.common.util.ActivityUtils;
import com.jalriro.common.util.FileUtils2;
import com.jalriro.common.util.HttpUtils;
import com.jalriro.common.util.MetaDataUtil;
import com.jalriro.common.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import app.base.BaseActivity;

import app.network.HttpClient;
import app.network.JsonCallback;
import app.network.RequestConfig;

public class SubtitleHelper {

    /**
     * Rejects the archive before extraction if any entry would land outside destDir. Each entry
     * name is resolved against destDir and canonicalized, which collapses .. segments and
     * symlinks. For destDir /d/subtitle, the entry ../x.srt becomes /d/x.srt and throws
     * IOException, while sub/a.srt becomes /d/subtitle/sub/a.srt and passes.
     */
    private static void checkZipEntries(File zip, File destDir) throws IOException {
        String destCanonical = destDir.getCanonicalPath();
        // The trailing separator stops a sibling such as /d/subtitle2 from passing a plain prefix
        // test against /d/subtitle.
        String destPrefix = destCanonical + File.separator;
        // try-with-resources closes the ZipFile even when an entry throws, so the archive is not
        // held open when ZipUtil unzips it.
        try (ZipFile archive = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = archive.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String target = new File(destDir, entry.getName()).getCanonicalPath();
                // An entry that resolves to destDir itself, such as ".", is allowed.
                if (!target.equals(destCanonical) && !target.startsWith(destPrefix)) {
                    throw new IOException("invalid zip entry: " + entry.getName());
                }
            }
        }
    }

    /**
     * cancelable goes into the task config, and onSuccess runs from onPostExecute with the
     * extracted .srt file.
     */
    public static void downloadSubtitle(BaseActivity activity, boolean cancelable, String url, Consumer<File> onSuccess) {
        ActivityUtils.TaskConfig config = new ActivityUtils.TaskConfig();
        config.cancelable = cancelable;
        config.message = "Downloading";
        ActivityUtils.execute(activity, config, new ActivityUtils.Task() {
            @Override
            public Object doInBackground(ActivityUtils.TaskExecutor progress) {
                try {
                    File tempDir = MetaDataUtil.getDirectory(activity, Environment.DIRECTORY_DOWNLOADS);
                    File srtDir = new File(tempDir.getAbsolutePath() + "/subtitle");
                    // Deleting the previous folder first means only files from this download are
                    // searched for an .srt.
                    if (srtDir.exists()) {
                        FileUtils2.deleteRecursively(srtDir);
                    }
                    srtDir.mkdirs();
                    File zipFile = new File(srtDir.getAbsolutePath() + "/subtitle.zip");
                    HttpUtils.downloadFile(url, null, zipFile.getAbsolutePath(), null);
                    // Validation has to run before ZipUtil.unzip. The IOException it throws is
                    // caught below and shown as a toast carrying the invalid zip entry message.
                    checkZipEntries(zipFile, srtDir);
                    ZipUtil.unzip(zipFile.getAbsolutePath(), srtDir.getAbsolutePath());
                    // Only the top level of srtDir is scanned, in whatever order listFiles
                    // returns, and the suffix match ignores case, so A.SRT counts. subtitle.zip is
                    // skipped because its name ends in .zip, and subtitles inside subfolders are
                    // never found.
                    File[] files = srtDir.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (file.getName().toLowerCase().endsWith(".srt")) {
                                return file;
                            }
                        }
                    }
                } catch (Exception e) {
                    // The exception is returned rather than thrown, so onPostExecute can show its
                    // message.
                    return e;
                }
                // null means no top-level .srt was found or listFiles returned null, and
                // onPostExecute reports both as no srt subtitle found.
                return null;
            }

            @Override
            public void onPostExecute(Object result) {
                // Checked in order: null, then Exception, then the File that doInBackground
                // returned.
                if (result == null) {
                    Toast.makeText(activity, "download failed: no srt subtitle found", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (result instanceof Exception) {
                    Toast.makeText(activity, "download failed: " + ((Exception) result).getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                onSuccess.accept((File) result);
            }
        });
    }

    /**
     * Fetches OpenSubtitles credentials from the app backend, then logs in and searches by
     * keyword and language.
     */
    public static void searchSubtitles(BaseActivity activity, boolean cancelable, String keyword, String language, Consumer<List<SubtitleInfo>> onSuccess) {
        RequestConfig config = new RequestConfig();
        config.writeCache = cancelable;
        // The search task is created only inside onSuccess, so no OpenSubtitles call starts until
        // the backend has returned credentials.
        new HttpClient().send(
                activity,
                0,
                "https://www.vendor.example/player/v1/app/subtitle/account",
                new JSONObject(),
                new HashMap<>(),
                new RequestConfig(),
                new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject result, int code) {
                        // username and password come from the backend's JSON reply, and the
                        // background task below captures them.
                        String username = result.getString("username");
                        String password = result.getString("password");
                        ActivityUtils.TaskConfig taskConfig = new ActivityUtils.TaskConfig();
                        taskConfig.cancelable = cancelable;
                        taskConfig.message = "Searching";
                        taskConfig.showDialog = true;
                        ActivityUtils.execute(
                                activity,
                                taskConfig,
                                new ActivityUtils.Task() {
                                    @Override
                                    public Object doInBackground(ActivityUtils.TaskExecutor progress) {
                                        try {
                                            // A new XML-RPC client is built for every search. A
                                            // stalled connection or reply ends in an exception
                                            // after 15000 ms.
                                            URL url = new URL("https", "api.opensubtitles.org", 443, "/xml-rpc");
                                            XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
                                            config.setServerURL(url);
                                            config.setConnectionTimeout(15000);
                                            config.setReplyTimeout(15000);
                                            OpenSubtitlesClient client = new OpenSubtitlesClientImpl(config);
                                            // Login has to come before searchSubtitles on the same
                                            // client; the "en" and user-agent strings are passed
                                            // as they are.
                                            client.login(username, password, "en", "TemporaryUserAgent");
                                            // Passes language and keyword with the two remaining
                                            // criteria null; getData().get() unwraps the response
                                            // into the list.
                                            List<SubtitleInfo> subtitles = client.searchSubtitles(language, keyword, null, null).getData().get();
                                            // Logs the whole result list as pretty-printed JSON at
                                            // debug level on every successful search.
                                            Log.d("字幕", "字幕" + JSON.toJSONString(subtitles, JSONWriter.Feature.PrettyFormat));
                                            return subtitles;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            // Any failure during login or search, timeouts
                                            // included, goes back to onPostExecute as the
                                            // exception itself.
                                            return e;
                                        }
                                    }

                                    @Override
                                    public void onPostExecute(Object result) {
                                        if (result instanceof Exception) {
                                            Toast.makeText(activity, "search failed: " + ((Exception) result).getMessage(), Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        // Any result that is not an exception is cast to the list
                                        // returned by doInBackground.
                                        List<SubtitleInfo> subtitles = (List<SubtitleInfo>) result;
                                        // An empty list shows "no subtitles found" instead of
                                        // calling onSuccess with nothing.
                                        if (subtitles.isEmpty()) {
                                            Toast.makeText(activity, "no subtitles found", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        onSuccess.accept(subtitles);
                                    }
                                }
                        );
                    }
                }
        );
    }
}
