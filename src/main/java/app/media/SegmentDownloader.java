/*
 * Downloads one URL as parallel byte ranges and joins the pieces into one output file. start()
 * reads Content-Length with a first request and splits the length into inclusive ranges. It then
 * submits a SegmentWorker for each range not already on disk to a 100-thread pool and blocks in a
 * once-a-second loop that updates the shared ProgressInfo until running is cleared. Workers add to
 * the shared byte counter and report to the synchronized onSegmentDone, which resubmits failed
 * segments. When every range is done, onSegmentDone merges the chunk files in range order and
 * calls stop(). Errors from any thread are stored in error and rethrown by start() after the loop.
 */
package app.media;

import android.util.Log;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONWriter;
import com.jalriro.common.util.ExecutorUtils;
import com.jalriro.common.util.FileUtils2;
import com.jalriro.common.util.HttpUtils;
import com.jalriro.download.core.ProgressInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public final class SegmentDownloader {

    private static final String LOG_TAG = "j";

    // 下载地址
    private String url;
    // 请求头
    private Map<String, String> headers;
    // 分片文件名前缀
    private String filePrefix;
    // 合并目标地址
    private String outputPath;
    // 分片大小
    private long chunkSize;
    // 下载线程池
    private ExecutorService executor;
    // 下载区间[start, end]，包含两边
    private List<long[]> ranges = Collections.synchronizedList(new LinkedList<>());
    // 已完成的分片区间
    private List<SegmentWorker> completedTasks = Collections.synchronizedList(new LinkedList<>());
    // 下载进度信息
    private ProgressInfo progress = new ProgressInfo();
    // 下载是否正在进行
    private volatile boolean running = false;
    // 已下载字节数
    private AtomicLong downloadedBytes;
    // 下载过程中出现的异常
    private volatile Exception error;

    /**
     * chunkSize is added to a range start to get its inclusive end, so each full range holds
     * chunkSize + 1 bytes; a null headers map is replaced by an empty one.
     */
    public SegmentDownloader(String url, Map<String, String> headers, String filePrefix, String outputPath, long chunkSize) {
        this.url = url;
        this.headers = headers;
        this.filePrefix = filePrefix;
        this.outputPath = outputPath;
        this.chunkSize = chunkSize;
        if (headers == null) {
            this.headers = new HashMap<>();
        }
    }

    /**
     * Downloads one range. On retry the same instance is resubmitted, keeping its retryCount and
     * its own header map.
     */
    private static class SegmentWorker implements Runnable {

        private SegmentDownloader owner;
        private String url;
        private Map<String, String> headers;
        private long start;
        private long end;
        private String filePath;
        // times this segment was submitted again after failing
        private int retryCount = 0;

        public SegmentWorker(SegmentDownloader owner, String url, Map<String, String> headers, long start, long end, String filePath) {
            this.owner = owner;
            this.url = url;
            this.headers = headers;
            this.start = start;
            this.end = end;
            this.filePath = filePath;
        }

        private void reportProgress(Long progress) {
            addProgress(owner, progress);
        }

        @Override
        public void run() {
            // Data goes to a _downloading file that is renamed to the chunk name only after the
            // range has arrived, so start() never takes a half-written file for a finished chunk.
            // Deleting it first makes each attempt start from the first byte of the range.
            File tmpFile = new File(this.filePath+"_downloading");
            FileUtils2.deleteFile(tmpFile);
            // A range end of -1 marks the last range, which is sent open-ended, such as
            // bytes=202-, to read to the end of the file.
            if (this.end > 0) {
                this.headers.put("Range", "bytes="+start + "-" + this.end);
            } else {
                this.headers.put("Range", "bytes="+start + "-");
            }
            try {
                HttpUtils.downloadFile(this.url, this.headers, tmpFile.getAbsolutePath(), (progress) -> {
                    reportProgress(progress);
                });
                tmpFile.renameTo(new File(this.filePath));
                onSegmentFinished(owner, this, true);
            } catch (IOException e) {
                e.printStackTrace();
                // 分片下载失败，保持区间元素不变
                onSegmentFinished(owner, this, false);
            }
        }
    }

    /**
     * Static entry points through which the nested worker reaches the owner's private methods.
     */
    static void addProgress(SegmentDownloader downloader, long progress) {
        downloader.addBytes(progress);
    }

    static void onSegmentFinished(SegmentDownloader downloader, SegmentWorker task, boolean success) {
        downloader.onSegmentDone(task, success);
    }

    /**
     * 更新下载字节数
     * @param progress
     */
    private void addBytes(long progress) {
        // downloadedBytes is created in start(), so this and getDownloadedBytes must not run
        // before start().
        downloadedBytes.addAndGet(progress);
    }

    /**
     * 分片文件名
     * @param start
     * @param end
     * @return
     */
    private String chunkFileName(long start, long end) {
        // The last range, whose end is -1, gets a name ending in an underscore: prefix "part_"
        // gives "part_202_" for it and "part_0_100" for a full range.
        if (end == -1) {
            return filePrefix + start + "_";
        }
        return filePrefix + start + "_" + end;
    }

    /**
     * 分片下载结束
     * @param task
     */
    private synchronized void onSegmentDone(SegmentWorker task, boolean success) {
        // The method is synchronized, so the count test and the merge run for one worker at a
        // time.
        if (success) {
            completedTasks.add(task);
            // ranges is filled completely before any task runs, so this compares against the
            // total; with 3 ranges, the third success starts the merge.
            if (completedTasks.size() >= this.ranges.size()) {
                // 执行合并
                Log.d(LOG_TAG, "下载完成开始合并");
                try {
                    File mergeTarget = new File(this.outputPath);
                    FileUtils2.deleteFile(mergeTarget);
                    try (OutputStream os = new FileOutputStream(mergeTarget)) {
                        // Chunks are appended in range order, not in completion order, and each is
                        // deleted after copying; a chunk that is missing or empty is skipped.
                        for (long[] range: ranges) {
                            String chunkFile = chunkFileName(range[0], range[1]);
                            File chunk = new File(chunkFile);
                            if (chunk.exists() && chunk.isFile() && chunk.length() > 0) {
                                try (InputStream is = new FileInputStream(chunk)) {
                                    IOUtils.copyLarge(is, os);
                                    FileUtils2.deleteFile(chunk);
                                }
                            }
                        }
                    }
                    //下载完成，关闭线程池
                    stop();
                } catch (Exception e) {
                    // A merge failure is stored and ends the monitoring loop in start().
                    onError(e);
                }
            }
        } else if (task.retryCount < 5) {
            // 下载失败，该分片需要重新下载
            task.retryCount++;
            // A segment is resubmitted after each of its first five failures, so it gets six
            // attempts in all before the download fails.
            if (executor != null) {
                executor.submit(task);
            }
        } else {
            // Failed again after 5 retries: the download fails.
            onError(new IOException("segment download failed: " + task.headers.get("Range")));
        }
    }

    /**
     * @return 已下载字节数
     */
    public long getDownloadedBytes() {
        return downloadedBytes.get();
    }

    /**
     * 已完成分片数
     */
    public int getCompletedCount() {
        return completedTasks.size();
    }

    /**
     * 下载进度
     * @return
     */
    public ProgressInfo getProgress() {
        // Updated only by the monitoring loop in start().
        return progress;
    }

    /**
     * 分片个数
     */
    public int getRangeCount() {
        return ranges.size();
    }

    /**
     * Called from worker threads and from the merge. A null exception is replaced by a generic
     * one, so start() still finds an error to throw.
     */
    public void onError(Exception e) {
        if (e != null) {
            e.printStackTrace();
            error = e;
        } else {
            error = new RuntimeException("unknown error");
        }
        stop();
    }

    /**
     * 开始下载
     * @throws IOException
     */
    @SneakyThrows
    public void start() throws IOException {
        // Resets the state of each run so the instance can be started again; chunk files left from
        // an earlier run are reused below.
        error = null;
        downloadedBytes = new AtomicLong(0L);
        completedTasks.clear();
        ranges.clear();
        // This request is used only for its response headers, and the connection is released at
        // once.
        HttpURLConnection conn = HttpUtils.openConnection(this.url, headers);
        Map<String, List<String>> responseHeaders = conn.getHeaderFields();
        conn.disconnect();
        Log.d(LOG_TAG, "响应头: "+ JSON.toJSONString(responseHeaders, JSONWriter.Feature.PrettyFormat));
        // 提取文件大小
        long contentLength = 0;
        Iterator<String> iter = responseHeaders.keySet().iterator();
        // Header names are compared ignoring case, and isNotEmpty skips the null key that
        // HttpURLConnection uses for the status line.
        while (iter.hasNext()) {
            String headerName = iter.next();
            if (StringUtils.isNotEmpty(headerName) && headerName.toLowerCase().equals("content-length")) {
                contentLength = Long.parseLong(responseHeaders.get(headerName).get(0));
                break;
            }
        }
        // Without a positive length the file cannot be split, so the download fails before any
        // thread starts.
        if (contentLength <= 0) {
            throw new IOException("fail to read content length");
        }
        // Worked example with contentLength 250 and chunkSize 100: [0,100], then [101,201], then
        // chunkEnd 302 passes the last byte, 249, and the final range becomes [202,-1].
        long start = 0;
        long chunkSize = this.chunkSize;
        long chunkEnd = start + chunkSize;
        while (true) {
            boolean isEnd = false;
            // Ranges are inclusive at both ends: a range that reaches the last byte is the last one.
            if (chunkEnd >= contentLength - 1) {
                isEnd = true;
                chunkEnd = -1L;
            }
            this.ranges.add(new long[]{start, chunkEnd});
            if (isEnd) {
                break;
            } else {
                start = chunkEnd + 1;
                chunkEnd = start + chunkSize;
            }
        }
        // Set before any segment is submitted, so that a segment finishing at once can end the watch below.
        running = true;
        // A fixed pool of 100 threads, so ranges beyond that wait in the pool's queue.
        executor = Executors.newFixedThreadPool(100);
        for (long[] range: this.ranges) {
            String tmpFileName = chunkFileName(range[0], range[1]);
            // Each worker gets its own copy of the headers because it writes its Range header into
            // the map.
            Map<String, String> segmentHeaders = new HashMap<>();
            segmentHeaders.putAll(headers);
            SegmentWorker task = new SegmentWorker(this, this.url, segmentHeaders, range[0], range[1], tmpFileName);
            File f = new File(tmpFileName);
            // An existing chunk file counts as done, and this onSegmentDone call may already run
            // the merge and stop().
            if (f.exists()) {
                // 分片已存在表示已下载完成，无需重复下载
                // Counted as a finished segment, so that merging starts when it is the last one.
                onSegmentDone(task, true);
                Log.d(LOG_TAG, "下载任务已完成:" + range[0] + "-" + range[1]);
            } else {
                // 提交下载任务
                executor.submit(task);
                Log.d(LOG_TAG, "提交下载任务:" + range[0] + "-" + range[1]);
            }
        }
        // 每秒钟计算一次下载速度
        // 循环监控下载是否结束
        Log.d(LOG_TAG, "监控下载开始");
        // Speed is the bytes gained over the last one-second sleep; while the baseline is still
        // zero, a tick only records it.
        long lastDownloadedBytes = 0;
        while (running) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt ends monitoring; start() then returns unless an error was stored.
                Log.d(LOG_TAG, "监控下载被中断");
                running = false;
                break;
            }
            if (lastDownloadedBytes == 0) {
                lastDownloadedBytes = getDownloadedBytes();
            } else {
                long downloadedBytes = getDownloadedBytes();
                long increaseBytes = downloadedBytes - lastDownloadedBytes;
                if (increaseBytes > 0) {
                    int completed = completedTasks.size();
                    // Percent uses integer division over the range count, so 1 of 3 done gives 33
                    // with the label "1 / 3"; progress changes only on ticks where bytes
                    // increased.
                    this.progress.setProgress(completed * 100 / ranges.size(), "" + completed + " / " + ranges.size());
                    this.progress.setSpeed(increaseBytes);
                }
                lastDownloadedBytes = downloadedBytes;
            }
        }
        Log.d(LOG_TAG, "监控下载停止");
        if (error != null) {
            // @SneakyThrows lets the stored Exception be rethrown even though only IOException is
            // declared.
            throw error;
        }
    }

    /**
     * Clears running, which ends the loop in start() within about a second, and hands the pool to
     * ExecutorUtils.shutdownAsync; a worker thread also calls this after the merge.
     */
    public void stop() {
        this.running = false;
        ExecutorUtils.shutdownAsync(executor);
    }
}
