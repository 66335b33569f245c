/*
 * Records a live HLS stream by fetching its playlist again and again and queuing each newly listed
 * segment on a worker pool. It also appends one JSON line per queued segment to a cache file in
 * the task directory. resetState has to run before prepareTasks, because it creates the executor
 * and the URL set that the refresh loop uses. Workers report back through onSegmentResult, which
 * counts bytes and resubmits failures. produceParts then rebuilds a local playlist from the cache
 * file and the segment files on disk, and passes it to the merger.
 */
package com.jalriro.download.core;

import android.util.Log;

import com.alibaba.fastjson2.JSON;
import com.jalriro.common.util.ExecutorUtils;
import com.jalriro.common.util.FileUtils2;
import com.jalriro.common.util.HttpUtils;
import com.jalriro.common.util.SnowflakeIdGenerator;
import com.jalriro.common.util.SpeedFormatter;
import com.jalriro.download.component.DownloadService;
import com.jalriro.download.m3u8.ExtInf;
import com.jalriro.download.m3u8.M3U8;
import com.jalriro.download.m3u8.M3U8MergeData;

import parser.AttributeParser;

import config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/* 下载直播m3u8直播 */
public final class M3U8LiveTask extends DownloadTask {

    private static final String TAG = "M3U8LiveTask";
    /**
     * Created in resetState. prepareTasks queues a segment only while this is non-null, and
     * shutdownExecutor hands it to ExecutorUtils.
     */
    private ExecutorService executor;
    /**
     * Replaced with an empty set in resetState, then seeded from the cache file by prepareTasks,
     * so segments queued in an earlier run are skipped.
     */
    private volatile RecentUrls recentUrls;

    /**
     * Set of queued segment URLs, used to skip segments a live playlist keeps listing on every
     * refresh. None is dropped: a window may list any number of segments, and a URL dropped while
     * still listed would be queued again. Both methods are synchronized so segment workers and
     * the refresh loop can share one instance.
     */
    private static class RecentUrls {
        private final int maxSize = Integer.MAX_VALUE;
        private LinkedList<String> urls = new LinkedList<>();
        public synchronized void add(String url) {
            urls.add(url);
            if (urls.size() > maxSize) {
                urls.removeFirst();
            }
        }
        /**
         * A linear scan of the list, so each check takes time in proportion to every URL queued so
         * far in this run.
         */
        public synchronized boolean contains(String url) {
            return urls.contains(url);
        }
    }

    public M3U8LiveTask(DownloadService service, long planId) {
        super(service, planId);
    }

    /**
     * 通过本地缓存的ts文件构建直播回放
     */
    public static M3U8MergeData buildMergeData(long planId, String dir) throws IOException {
        // The plan's url locates the cache file, so the plan row must still exist when this is
        // called. It is also attached to the result for the merger.
        Plan pb = Plan.getPlan(planId);
        M3U8MergeData res = new M3U8MergeData();
        res.plan = pb;

        // Named by the MD5 of the playlist URL plus .json, the same file prepareTasks appends to.
        // dir is joined by plain concatenation, so it must end with a path separator.
        File videoJsonFile = new File(dir + SpeedFormatter.md5(pb.url) + ".json");
        List<ExtInf> tsFileLines = new LinkedList<>();
        List<String> lines = FileUtils.readLines(videoJsonFile, "utf-8");
        for (String line : lines) {
            if (StringUtils.isEmpty(line)) {
                continue;
            }
            LiveTsInfo ts;
            try {
                ts = JSON.parseObject(line, LiveTsInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            File file = new File(dir + ts.filePath);
            // Only segments whose final file exists and is non-empty enter the playlist. A segment
            // still under its temporary name, or one that never finished, is left out, so the
            // replay can have gaps.
            if (file.exists() && file.isFile() && file.length() > 0) {
                ExtInf tsInfo = new ExtInf();
                tsInfo.duration = ts.duration;
                // The entry URL is the bare file name, which is relative to dir, so the written
                // playlist points at segments stored beside it.
                tsInfo.url = ts.filePath;
                tsFileLines.add(tsInfo);
            }
        }

        File videoM3U8File = new File(dir + "video.m3u8");
        // video.m3u8 is rebuilt from scratch on each call, listing segments in cache-file line
        // order, which is the order they were queued.
        FileUtils2.deleteFile(videoM3U8File);
        FileUtils.writeStringToFile(videoM3U8File, AttributeParser.toM3U8Content(tsFileLines), StandardCharsets.UTF_8);

        res.m3u8File = videoM3U8File;
        return res;
    }

    @Override
    protected void resetState(Plan plan) {
        // 统计已下载的字节数(包含之前已经下载的ts文件)
        for (File file : new File(getTaskDir()).listFiles()) {
            // Only final .ts files count. Temporary files end in _downloading or _map_merge, so
            // partial data is not added to the total.
            if (file.getName().endsWith(".ts")) {
                addDownloadedBytes(file.length());
            }
        }
        // Eight segments download at once. A new pool is made on every reset.
        executor = Executors.newFixedThreadPool(8);
        recentUrls = new RecentUrls();
        Log.d(TAG, "直播开始下载");
    }

    /* ts分片下载任务 */
    private static class TsSegmentTask implements Runnable {
        private M3U8LiveTask owner;
        private ExtInf ext;
        private Map<String, String> headers;
        private String localPath;
        /**
         * Counts resubmissions. It is read and incremented under this task's lock because failures
         * can be reported from different worker threads.
         */
        private int retryCount = 0;

        public TsSegmentTask(M3U8LiveTask owner, ExtInf ext, Map<String, String> headers, String localPath) {
            this.owner = owner;
            this.ext = ext;
            this.headers = headers;
            this.localPath = localPath;
        }

        public ExtInf getExt() {
            return ext;
        }

        public synchronized int getRetryCount() {
            return retryCount;
        }

        public synchronized void incrementRetryCount() {
            ++retryCount;
        }

        @Override
        public void run() {
            File localFile = new File(localPath);
            // An existing final file is reported as success with length 0, so its bytes are not
            // added again after resetState has already counted them.
            if (localFile.exists()) {
                owner.onSegmentResult(this, true, 0);
                return;
            }

            // Data lands under a temporary name first, so a partial download never has the final
            // path that buildMergeData and resetState look for.
            File downloadFile = new File(localPath + "_downloading");
            FileUtils2.deleteFile(downloadFile);
            try {
                String tsUrl = ext.url;
                // 下载ts文件
                HttpUtils.downloadFile(tsUrl, headers, downloadFile.getAbsolutePath(), null);
                // 将EXT-X-MAP指定的初始化片段合并到文件头部
                if (ext.extXMap != null) {
                    // The init section is looked for beside the segment, under the name
                    // prepareTasks saved it as. If it is missing, the segment is kept without it.
                    File extXMapFile = new File(downloadFile.getParent() + "/" + ext.extXMap.getFileName());
                    if (extXMapFile.exists()) {
                        File mapMergeFile = new File(localPath + "_map_merge");
                        FileUtils2.deleteFile(mapMergeFile);
                        // Init bytes are written first and segment bytes appended second into a
                        // third file, which then replaces the temporary file. The decrypt or
                        // rename step below therefore sees one combined file.
                        FileUtils.writeByteArrayToFile(mapMergeFile, FileUtils.readFileToByteArray(extXMapFile), false);
                        FileUtils.writeByteArrayToFile(mapMergeFile, FileUtils.readFileToByteArray(downloadFile), true);
                        downloadFile.delete();
                        mapMergeFile.renameTo(downloadFile);
                    }
                }
                File newLocalFile = new File(localPath);
                if (ext.extXKey != null) {
                    // 解密文件
                    AppConfig.getInstance().decrypt(downloadFile, newLocalFile, ext.extXKey);
                    downloadFile.delete();
                } else {
                    // 文件改名
                    downloadFile.renameTo(newLocalFile);
                }
                // 任务已被删除时丢弃文件
                if (Plan.getPlan(owner.getTaskId()) != null) {
                    long fileLength = newLocalFile.length();
                    owner.onSegmentResult(this, true, fileLength);
                } else {
                    newLocalFile.delete();
                }
            } catch (Exception ex) {
                // Any exception, including one from the HTTP call or from decryption, is reported
                // as a failure, so onSegmentResult can resubmit this same task object with its
                // count.
                Log.d(TAG, "下载文件失败: " + ext.url);
                ex.printStackTrace();
                owner.onSegmentResult(this, false, 0);
            }
        }

    };

    /* ts文件下载结果 */
    private synchronized void onSegmentResult(TsSegmentTask task, boolean success, long length) {
        // 任务意外结束
        if (!isRunning()) {
            // After the task stops, results are dropped, so no bytes are counted and no retries
            // are queued.
            return;
        }
        if (success) {
            // A zero length (the file already existed) leaves the total and the progress text
            // unchanged.
            if (length > 0) {
                addDownloadedBytes(length);
                // A live stream has no known total, so progress stays 0 and the text shows only
                // the downloaded size.
                getProgressInfo().setProgress(0, SpeedFormatter.formatFileSize(getDownloadedBytes()));
            }
        } else {
            // 重试
            if (task.getRetryCount() < 5) {
                task.incrementRetryCount();
                executor.submit(task);
                Log.d(TAG, "直播下载ts失败，进入重试， " + "当前重试次数:" + task.getRetryCount() + ", url=" + task.getExt().url);
            } else {
                Log.d(TAG, "直播下载ts失败，超过重试次数，跳过");
            }
        }
    }

    /* 直播数据信息 */
    private static class LiveTsInfo implements Serializable {
        /**
         * One cache-file line per queued segment. url is the remote address used to skip repeats,
         * and filePath is the local file name relative to the task directory.
         */
        public String url;
        public double duration;
        public String filePath;
    }

    /**
     * Left empty. In this class the only progress change is the size text set in onSegmentResult.
     */
    @Override
    protected void updateProgress(ProgressInfo p) {
        // 直播不更新进度
    }

    @Override
    protected void prepareTasks(Plan plan) throws IOException, InterruptedException {
        File videoJsonFile = new File(getTaskDir() + SpeedFormatter.md5(plan.url) + ".json");
        // 读取之前已经下载的列表
        if (videoJsonFile.exists()) {
            // Seeding recentUrls with previously queued URLs lets a resumed task skip segments the
            // playlist still lists. A corrupt line is logged and skipped.
            List<String> lines = FileUtils.readLines(videoJsonFile, "utf-8");
            for (String line : lines) {
                if (StringUtils.isEmpty(line)) {
                    continue;
                }
                try {
                    LiveTsInfo ts = JSON.parseObject(line, LiveTsInfo.class);
                    recentUrls.add(ts.url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        Log.d(TAG, "直播读取本地video.json完成");

        // Time of the first failed fetch in the current run of failures, or 0 when the last
        // refresh succeeded.
        long tryGetM3U8ErrorBeginTime = 0;
        while (true) {
            // 任务意外结束
            if (!isRunning()) {
                break;
            }
            M3U8 m3u8 = null;
            try {
                Log.d(TAG, "直播开始读取m3u8");
                File tmpM3U8File = new File(getTaskDir() + "tmp.m3u8");
                // The playlist is saved to tmp.m3u8, read back as UTF-8 and parsed along with the
                // value downloadFile returns. The temporary file is removed after each successful
                // fetch.
                m3u8 = M3U8.parse(HttpUtils.downloadFile(plan.url, plan.getHeader(), tmpM3U8File.getAbsolutePath(), null), FileUtils.readFileToString(tmpM3U8File, "utf-8"));
                tmpM3U8File.delete();
            } catch (IOException e) {
                Log.d(TAG, "直播读取m3u8错误:" + e.getMessage());
                e.printStackTrace();
                // 持续读取失败超过设定时长且开启了自动结束时，认为直播结束
                if (tryGetM3U8ErrorBeginTime <= 0) {
                    tryGetM3U8ErrorBeginTime = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - tryGetM3U8ErrorBeginTime > AppConfig.getInstance().getConfig().liveTimeoutMillis && Plan.getPlan(getTaskId()).liveAutoEnd != 0) {
                    this.startSaving();
                    Log.d(TAG, "直播下载结束");
                    return;
                }
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e1) {
                    Log.d(TAG, "直播下载结束");
                    return;
                }
                continue;
            }

            if (!isRunning()) {
                Log.d(TAG, "直播下载任务已结束, 中断下载");
                break;
            }

            // Duration of the last new segment seen in this refresh. It stays 0 when nothing new
            // is found, which picks a fallback wait below.
            double duration = 0;

            if (m3u8 != null) {
                // m3u8如果加密了，我们需要解析密钥下载
                if (m3u8.isEncrypted()) {
                    String encryptMethod = m3u8.getEncryptMethod();
                    // The method is stored before it is checked, so the plan records it even when
                    // a check below throws and ends prepareTasks.
                    Plan.updateM3U8EncryptMethod(getTaskId(), encryptMethod);
                    if (!encryptMethod.equals("AES-128")) {
                        throw new UnsupportedOperationException("unsupport " + encryptMethod + " encrypted m3u8");
                    }
                    // 验证下载授权
                    if (!AppConfig.getInstance().getConfig().proVersion) {
                        throw new UnsupportedOperationException("only pro version allow to download encrypted m3u8");
                    }
                }
                // Key files and init sections are fetched before any segment is queued. A worker
                // prepends an init file only if it is already on disk.
                for (ExtInf ext : m3u8.EXT_INF_LIST) {
                    if (ext.extXKey != null) {
                        // 只下载密钥文件
                        File keyFile = new File(getTaskDir() + SpeedFormatter.md5(ext.extXKey.URI) + ".key");
                        // 密钥文件不存在才下载
                        if (!keyFile.exists()) {
                            try {
                                HttpUtils.downloadFile(ext.extXKey.URI, plan.getHeader(), keyFile.getAbsolutePath(), null);
                            } catch (Exception e) {
                                // A key download failure is rethrown as IOException, which ends
                                // prepareTasks.
                                throw new IOException("download encrypt key error: " + e.getMessage());
                            }
                        }
                    }
                    // 这里下载扩展标签中指定的文件
                    if (ext.extXMap != null) {
                        try {
                            File extFile = new File(getTaskDir() + ext.extXMap.getFileName());
                            // 文件不存在才下载
                            if (!extFile.exists()) {
                                Map<String, String> headers = new HashMap<>();
                                headers.putAll(plan.getHeader());
                                // Applies only when a byte range is given. Offset 100 with length
                                // 50 gives bytes=100-149, because the HTTP range end is inclusive.
                                if (ext.extXMap.getByteRangeLength() > 0) {
                                    headers.put("Range", "bytes=" + ext.extXMap.getByteRangeOffset() + "-" + (ext.extXMap.getByteRangeOffset() + ext.extXMap.getByteRangeLength() - 1));
                                }
                                HttpUtils.downloadFile(ext.extXMap.URI, headers, extFile.getAbsolutePath(), null);
                            }
                        } catch (Exception e) {
                            throw new IOException("download ext-x-map error: " + e.getMessage());
                        }
                    }
                }
                boolean hasNewTs = false;
                for (ExtInf ext : m3u8.EXT_INF_LIST) {
                    String tsUrl = ext.url;
                    // 这个ts文件已经下载过，跳过
                    if (recentUrls.contains(tsUrl)) {
                        Log.d(TAG, "直播" + tsUrl + "已经下载过");
                        continue;
                    }
                    // 异步下载ts文件
                    if (executor != null) {
                        // Local names come from the ID generator, not from the URL, so recentUrls
                        // and the cache file are what link a segment across refreshes.
                        String tsFilePath = getTaskDir() + SnowflakeIdGenerator.nextIdString() + ".ts";
                        TsSegmentTask task = new TsSegmentTask(this, ext, plan.getHeader(), tsFilePath);
                        executor.submit(task);
                        try {
                            // If the cache write fails it is only logged, and the segment still
                            // downloads but is left out of the replay built by buildMergeData.
                            recentUrls.add(tsUrl);
                            LiveTsInfo l = new LiveTsInfo();
                            l.url = tsUrl;
                            l.duration = ext.duration;
                            l.filePath = new File(tsFilePath).getName();
                            // 写入本地直播源缓存
                            FileUtils.writeStringToFile(videoJsonFile, JSON.toJSONString(l) + "\n", "utf-8", true);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Overwritten for each new segment, so the last new one's duration sets the
                    // wait.
                    duration = ext.duration;
                    hasNewTs = true;
                    Log.d(TAG, "直播下载ts:" + ext.url);
                }
                if (!hasNewTs) {
                    Log.d(TAG, "直播没有新的ts文件");
                }
            } else {
                Log.d(TAG, "直播m3u8为空");
            }

            // Example waits: a last new segment of 6.0 s gives 6000 ms; otherwise a target
            // duration of 10 gives 7000 ms; with neither, 2000 ms.
            long sleepTime = 2000;
            if (duration > 0) {
                // 以最后一个新ts的duration作为请求间隔
                sleepTime = (long) (duration * 1000);
            } else if (m3u8 != null && m3u8.EXT_X_TARGETDURATION > 0) {
                // 如果没有读取到duration的情况下我们尝试基于EXT_X_TARGET_DURATION的0.7倍计算
                sleepTime = m3u8.EXT_X_TARGETDURATION * 700;
            }
            Log.d(TAG, "直播等待" + sleepTime + ", duration=" + duration);
            Thread.sleep(sleepTime);
            // Reached only after a fetch that did not throw, so the auto-end timeout measures
            // consecutive failures only.
            tryGetM3U8ErrorBeginTime = 0;
        }

        Log.d(TAG, "直播下载结束");
    }

    @Override
    protected void produceParts(Consumer<TaskResult> consumer) throws IOException {
        // 构建合并数据
        M3U8MergeData mergeData = buildMergeData(getTaskId(), getTaskDir());
        // Covers only the segment files present on disk when this is called.
        Log.d(TAG, "下载完成开始合并");
        // 合并文件
        AttributeParser.merge(getContext(), getTaskId(), mergeData, consumer);
    }

    @Override
    protected void shutdownExecutor() {
        ExecutorUtils.shutdownAsync(executor);
    }

}
