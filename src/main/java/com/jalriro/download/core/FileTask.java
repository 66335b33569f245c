/*
 * Downloads a single URL into a file named "file" in the task directory, resuming from its current
 * length, and then inspects what arrived to decide how the task continues. prepareTasks streams
 * the body and records the final URL before calling startSaving. produceParts then checks whether
 * the file is an HLS playlist or an MPD manifest, tests the final URL against YouTube watch and
 * shorts prefixes and the plan's file name for .torrent, and hands anything else to the consumer
 * as the finished file. resetState must run first, since every other method reads downloadFile,
 * and updateProgress derives speed from the file's growth between calls.
 */
package com.jalriro.download.core;

import android.util.Log;

import com.jalriro.common.util.SpeedFormatter;
import com.jalriro.common.util.HttpUtils;
import com.jalriro.common.util.FileUtils2;
import com.jalriro.download.component.DownloadNotificationReceiver;
import com.jalriro.download.component.DownloadService;
import com.jalriro.download.m3u8.M3U8;
import com.jalriro.download.mpd.Mpd;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public final class FileTask extends DownloadTask {

    private static final String TAG = "a";

    private File downloadFile;
    /**
     * Written only after a complete read in prepareTasks, and read by every branch of
     * produceParts.
     */
    private volatile String resolvedUrl; // 取最终地址
    /**
     * Zero means not yet seeded: the next updateProgress call only records the current length.
     */
    private volatile long lastLength = 0;

    public FileTask(DownloadService service, long taskId) {
        super(service, taskId);
    }

    @Override
    protected void produceParts(Consumer<TaskResult> consumer) throws IOException, DocumentException {
        boolean isM3u8 = false;
        boolean isMpd = false;
        // Only files under 2 MiB are examined; anything larger goes straight to the URL and
        // torrent checks and, failing those, is delivered as a plain file.
        if (downloadFile.length() < 2 * 1024 * 1024) {
            String text = FileUtils.readFileToString(downloadFile, "utf-8");
            Log.d(TAG, text);
            // Only the first non-blank line decides, because the break below ends the loop after
            // it whichever branch ran.
            for (String line : text.split("\n", Integer.MAX_VALUE)) {
                if (StringUtils.isEmpty(line.trim())) {
                    continue; // 忽略空白行
                }
                if (line.trim().toUpperCase().startsWith("#EXTM3U")) {
                    isM3u8 = true;
                } else {
                    // Any first line other than #EXTM3U triggers a parse of the whole text as XML;
                    // a parse failure is swallowed and leaves isMpd false, so the file is treated
                    // as a plain download.
                    try {
                        SAXReader reader = new SAXReader();
                        // 不加载外部实体
                        reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                        Document document = reader.read(new ByteArrayInputStream(text.getBytes("utf-8")));
                        Element root = document.getRootElement();
                        isMpd = root.getName().equals("MPD");
                    } catch (Exception e) {
                    }
                }
                break;
            }
        }
        if (isM3u8) {
            // 下载的是m3u8
            Log.d(TAG, "下载的是m3u8");
            String url = this.resolvedUrl;
            String text = FileUtils.readFileToString(downloadFile, "utf-8");
            M3U8 m3u8 = M3U8.parse(url, text);
            Log.d(TAG, "转换下载m3u8完成");
            // 删除下载好的文件
            downloadFile.delete();
            // A master playlist and a non-live media playlist both switch the plan to type 2 and
            // save the parsed playlist; only the master goes through showResolution, which
            // notifies and removes the task with false, while media playlists remove it with true
            // and show no notification.
            if (m3u8.isMaster()) {
                Plan.changeType(getTaskId(), url, Plan.Type_M3U8);
                // 保存主播列表
                HlsDownloadTask.saveM3U8(getTaskDir(), null, m3u8);
                showResolution(null);
            } else {
                if (m3u8.isLive()) {
                    // 直播
                    Plan.changeType(getTaskId(), url, Plan.Type_M3U8_Live);
                } else {
                    // 点播
                    Plan.changeType(getTaskId(), url, Plan.Type_M3U8);
                    // 需要保存初始m3u8数据
                    HlsDownloadTask.saveM3U8(getTaskDir(), null, m3u8);
                }
                service.removeTask(getTaskId(), true);
            }
        } else if (isMpd) {
            String url = this.resolvedUrl;
            String text = FileUtils.readFileToString(downloadFile, "utf-8");
            Log.d(TAG, "下载MPD: " + text);
            Mpd mpd = Mpd.parse(url, text);
            // 删除下载好的文件
            downloadFile.delete();
            // A live manifest selects type 6, otherwise 5; the parsed manifest is written to the
            // task directory before showResolution removes the task.
            Plan.changeType(getTaskId(), url, mpd.isLive() ? Plan.Type_Mpd_Live : Plan.Type_Mpd);
            Mpd.writeMpd2File(getTaskDir(), mpd);
            showResolution(null);
        } else {
            // 判断是否 youtube 链接
            List<String> youtubePrefixes = new LinkedList<>();
            youtubePrefixes.add("https://www.youtube.com/watch");
            youtubePrefixes.add("https://m.youtube.com/watch");
            youtubePrefixes.add("https://music.youtube.com/watch");
            youtubePrefixes.add("https://youtu.be/");
            youtubePrefixes.add("https://www.youtube.com/shorts");
            youtubePrefixes.add("https://m.youtube.com/shorts");
            // Only these exact https prefixes match the final URL; http links and other hosts fall
            // through, and a null resolvedUrl never matches.
            if (StringUtils.startsWithAny(this.resolvedUrl, youtubePrefixes.toArray(new String[youtubePrefixes.size()]))) {
                // 转为youtube处理
                String url = this.resolvedUrl;
                Plan.changeType(getTaskId(), url, Plan.Type_Yt);
                showResolution(null);
                return;
            }

            // 判断是否种子文件
            String fileName = Plan.getPlan(getTaskId()).fileName;
            if (fileName.endsWith(".torrent")) {
                // 把种子文件改名为文件名.torrent
                File saveFileName = new File(getTaskDir() + fileName);
                downloadFile.renameTo(saveFileName);
                Plan.changeType(getTaskId(), this.resolvedUrl, Plan.Type_Torrent);
                showResolution("Select File");
                return;
            }

            // 文件直链下载
            if (downloadFile.exists()) {
                consumer.accept(new TaskResult(downloadFile));
            } else {
                throw new IOException("file not exists");
            }
        }
    }

    /**
     * Marks the plan as Resolution, shows the done notification with the reason (null for
     * playlists, manifests and YouTube, "Select File" for torrents) and removes the task with
     * false.
     */
    protected void showResolution(String reason) {
        Plan.updateStatus(getTaskId(), "Resolution");
        // 弹通知
        DownloadNotificationReceiver.showDoneNotification(service, Plan.getPlan(getTaskId()), reason);
        // 删除任务
        service.removeTask(getTaskId(), false);
    }

    @Override
    protected void resetState(Plan plan) {
        // Every call points at the same path, so an existing partial file is kept and resumed by
        // prepareTasks.
        downloadFile = new File(getTaskDir() + "file");
    }

    /**
     * Speed is the file's byte growth since the previous call, e.g. lengths 3,000,000 then
     * 3,400,000 give 400,000; growth of zero or less leaves the previous speed in place.
     */
    @Override
    protected void updateProgress(ProgressInfo progressInfo) {
        // 速度 每秒下载字节数
        if (lastLength == 0) {
            lastLength = downloadFile.length();
            return;
        }
        long currLength = downloadFile.length();
        long speed = currLength - lastLength;
        lastLength = currLength;
        if (speed > 0) {
            progressInfo.setSpeed(speed);
        }
    }

    @Override
    protected void prepareTasks(Plan plan) throws IOException {
        InputStream input = null;
        FileOutputStream output = null;
        try {
            Map<String, String> headers = plan.getHeader();
            // A non-empty partial file adds an open-ended Range header starting at its length,
            // e.g. 4,000,000 bytes on disk gives bytes=4000000-.
            if (downloadFile.exists() && downloadFile.length() > 0) {
                // 从上次下载的位置继续下
                headers.put("Range", "bytes=" + downloadFile.length() + "-");
            }
            HttpURLConnection connection = HttpUtils.openConnection(plan.url, headers);
            // Only a 206 answer continues the partial file; a server that ignores Range answers
            // 200 with the whole body, which then replaces the file.
            boolean resumed = connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
            // 文件总大小
            long totalSize = 0L;
            // Header names are lowercased and only the first value of each is kept; the null key
            // that URLConnection uses for the status line is skipped.
            Map<String, String> heads = new HashMap<>();
            Map<String, List<String>> headerFields = connection.getHeaderFields();
            for (String key : headerFields.keySet()) {
                if (StringUtils.isEmpty(key)) {
                    // null
                    continue;
                }
                heads.put(key.toLowerCase(), headerFields.get(key).get(0));
            }
            String contentLength = heads.get("content-length");
            // On a resumed request Content-Length covers only the remaining bytes, so the length
            // already on disk is added: 4,000,000 on disk plus 6,000,000 remaining gives
            // 10,000,000. Without the header totalSize stays 0 and only the size is shown.
            if (StringUtils.isNotEmpty(contentLength)) {
                totalSize = Long.parseLong(contentLength);
                if (resumed) {
                    totalSize += downloadFile.length();
                }
            }
            // Reading header fields already opens a URLConnection, and connect() on an open
            // connection is ignored.
            connection.connect();
            input = connection.getInputStream();
            // On a 206, append mode keeps the bytes from earlier runs, so the resumed range lands
            // after them.
            output = new FileOutputStream(downloadFile, resumed);
            byte[] buff = new byte[1048576]; // 1M
            int len;
            while (this.isRunning()) {
                len = input.read(buff);
                if (len > 0) {
                    output.write(buff, 0, len);
                    long readLen = downloadFile.length();
                    if (totalSize > 0) {
                        // Progress is measured from the file's length on disk, e.g. 7,500,000 of
                        // 10,000,000 gives 75.
                        int progress = (int) (100 * ((double) readLen / totalSize));
                        getProgressInfo().setProgress(progress, progress + "%");
                    } else {
                        // 只显示当前下载大小
                        getProgressInfo().setProgress(0, SpeedFormatter.formatFileSize(readLen));
                    }
                } else {
                    // 已读完
                    output.flush();
                    Log.d(TAG, "下载文件成功");
                    // A read of -1 marks the end of the body; the connection's URL at that point,
                    // which after HTTP redirects is the final location, is what produceParts
                    // checks and passes on.
                    this.resolvedUrl = connection.getURL().toString();
                    startSaving(); // 开始解析
                    return;
                }
            }
            // Leaving the loop because isRunning() turned false ends with this exception; the
            // partial file stays on disk for the next Range resume.
            throw new IOException("download pause");
        } finally {
            FileUtils2.closeQuietly(input, output);
        }
    }

    /**
     * No executor is created in this class, so there is nothing to stop.
     */
    @Override
    protected void shutdownExecutor() {

    }
}
