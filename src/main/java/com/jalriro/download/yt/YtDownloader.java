/*
 * Downloads one URL as parallel byte ranges and joins the parts into one output file. download()
 * reads the size from Content-Length, splits it into ranges and runs one SegmentTask per range on
 * a pool of 100 threads, skipping ranges whose part file already exists. It then blocks and
 * samples progress each second until monitoring is cleared. Each task downloads into a
 * "_downloading" file, renames it to its part name and reports to handleSegmentResult, which
 * resubmits failures and, once every range has a part, concatenates them and calls stop(). A
 * failure is stored in error, and download() rethrows it after the loop.
 */
package com.jalriro.download.yt;

import android.util.Log;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONWriter;
import com.jalriro.common.util.FileUtils2;
import com.jalriro.common.util.HttpUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public final class YtDownloader {
    private static final String TAG = "YtDownloader";

    private String url;
    private Map<String, String> headers;
    /**
     * Each entry is {start, end} in bytes, with end -1 for "to the end of the file"; the list
     * order is the order in which parts are merged.
     */
    private Vector<long[]> ranges = new Vector<>();
    private Vector<SegmentTask> finishedTasks = new Vector<>();
    private String partPrefix;
    private String outputPath;
    private long chunkSize;
    private ExecutorService executor;
    private ProgressInfo progressInfo = new ProgressInfo();
    /**
     * Written from many worker threads, so the increment goes through the synchronized
     * addDownloadedBytes, because a plain += on a volatile long is not atomic.
     */
    private volatile long downloadedBytes = 0L;
    private volatile boolean monitoring = false;
    private volatile Exception error;

    public YtDownloader(String url, Map<String, String> headers, String partPrefix, String outputPath,
                        long chunkSize) {
        this.url = url;
        this.headers = headers;
        this.partPrefix = partPrefix;
        this.outputPath = outputPath;
        this.chunkSize = chunkSize;
        if (headers == null) {
            this.headers = new HashMap<>();
        }
    }

    private synchronized void addDownloadedBytes(long bytes) {
        this.downloadedBytes += bytes;
    }

    /**
     * The name of a range's part file is partPrefix + start + "_" + end, for example prefix "p"
     * and range 0 to 100 gives "p0_100", and the open last range starting at 202 gives "p202_".
     */
    private String partFileName(long start, long end) {
        if (end == -1) {
            return this.partPrefix + start + "_";
        } else {
            return this.partPrefix + start + "_" + end;
        }
    }

    /**
     * Synchronized so that two tasks that finish at the same time cannot both see the last count
     * and merge twice.
     */
    private synchronized void handleSegmentResult(SegmentTask task, boolean success) {
        if (success) {
            this.finishedTasks.add(task);
            // Merging runs on the thread that reported the last part, which is a pool worker or
            // the download() thread if every part was already on disk.
            if (this.finishedTasks.size() >= this.ranges.size()) { //all tasks finished
                Log.d(TAG, "下载完成开始合并");
                try {
                    File outputFile = new File(this.outputPath);
                    FileUtils2.deleteFile(outputFile);
                    try (OutputStream outputStream = new FileOutputStream(outputFile)) {
                        for (long[] range : this.ranges) {
                            String filename = partFileName(range[0], range[1]);
                            File file = new File(filename);
                            // Missing or empty part files are passed over, so the output holds
                            // only the non-empty parts, in range order.
                            if (file.exists() && file.isFile() && file.length() > 0) {
                                try (InputStream inputStream = new FileInputStream(file)) {
                                    IOUtils.copyLarge(inputStream, outputStream);
                                    FileUtils2.deleteFile(file);
                                }
                            }
                        }
                    }
                    // Clearing monitoring here is what lets the loop in download() return.
                    stop();
                } catch (Exception e) {
                    fail(e);
                }
            }
        } else {
            // A failed task is resubmitted as the same object, so its retryCount keeps growing;
            // once stop() has nulled the executor, the failure is dropped.
            if (this.executor != null) {
                executor.submit(task);
            }
        }
    }

    public synchronized long getDownloadedBytes() {
        return downloadedBytes;
    }

    public synchronized int getFinishedCount() {
        return this.finishedTasks.size();
    }

    public ProgressInfo getProgressInfo() {
        return progressInfo;
    }

    public synchronized int getSegmentCount() {
        return this.ranges.size();
    }

    /**
     * Called from worker threads; stop() ends the wait in download(), which then throws the stored
     * error.
     */
    public void fail(Exception e) {
        if (e != null) {
            e.printStackTrace();
            this.error = e;
        } else {
            this.error = new RuntimeException("unknown error");
        }
        stop();
    }

    public void download() throws Exception {
        this.error = null;
        this.downloadedBytes = 0L;
        this.finishedTasks.clear();
        this.ranges.clear();
        // Only the response headers of this first request are read, to learn the total size.
        Map<String, List<String>> headerFields = HttpUtil.openConnection(this.url, headers).getHeaderFields();
        Log.d(TAG, "响应头: " + JSON.toJSONString(headerFields, JSONWriter.Feature.PrettyFormat));
        long totalLength = 0L;
        for (String key : headerFields.keySet()) {
            // The header name is matched without regard to case, and empty names are skipped.
            if (StringUtils.isNotEmpty(key) && key.toLowerCase().equals("content-length")) {
                totalLength = Long.parseLong(headerFields.get(key).get(0));
                break;
            }
        }
        if (totalLength <= 0) {
            throw new IOException("fail to read content length");
        }
        boolean finished = false;
        long start = 0;
        // Example with chunkSize 100 and totalLength 250: [0,100], then [101,201], then start 202
        // gives end 302 >= 249, so the last range is [202,-1].
        long end = this.chunkSize;
        while (true) {
            // Ranges are inclusive at both ends: a range that reaches the last byte is the last one.
            if (end >= totalLength - 1) {
                finished = true;
                end = -1; // 表示剩余所有
            }
            this.ranges.add(new long[]{start, end});
            if (finished) {
                break;
            }
            //更新start,end
            start = end + 1;
            end = start + this.chunkSize;
        }
        // Set before any part is submitted, so that a part finishing at once can end the watch below.
        this.monitoring = true;
        this.executor = Executors.newFixedThreadPool(100);
        for (long[] range : this.ranges) {
            String partPath = partFileName(range[0], range[1]);
            // Each task gets its own header map, because run() puts its own Range value into it.
            Map<String, String> h = new HashMap<>();
            h.putAll(this.headers);
            SegmentTask task = new SegmentTask(this, this.url, h, range[0], range[1], partPath);
            if (new File(partPath).exists()) {
                // Counted the way a finishing part is, so the merge runs once every part is there.
                handleSegmentResult(task, true);
                Log.d(TAG, "下载任务已完成:" + range[0] + "-" + range[1]);
            } else {
                this.executor.submit(task);
                Log.d(TAG, "提交下载任务:" + range[0] + "-" + range[1]);
            }
        }
        Log.d(TAG, "监控下载开始");
        long lastCheckBytes = 0L;
        while (this.monitoring) {
            //每秒查看进度
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.d(TAG, "监控下载被中断");
                this.monitoring = false;
                break;
            }
            // The first sample only sets the baseline; after that, speed is the byte count gained
            // since the previous sample, about one second earlier.
            if (lastCheckBytes != 0L) {
                long last = getDownloadedBytes();
                long diff = last - lastCheckBytes;
                if (diff > 0L) {
                    int finishedSegments = this.finishedTasks.size();
                    // Progress counts finished ranges, not bytes: 3 of 8 finished gives 3 * 100 /
                    // 8 = 37 in integer division, with the text "3 / 8".
                    progressInfo.setProgress(finishedSegments * 100 / this.ranges.size(),
                            finishedSegments + " / " + this.ranges.size());
                    progressInfo.setSpeed(diff);
                }
                lastCheckBytes = last;
            } else {
                lastCheckBytes = getDownloadedBytes();
            }
        }
        Log.d(TAG, "监控下载停止");
        if (this.error != null) {
            throw this.error;
        }
    }

    /**
     * shutdownNow interrupts running tasks, and nulling the executor stops handleSegmentResult
     * from resubmitting failed tasks.
     */
    public synchronized void stop() {
        this.monitoring = false;
        if (this.executor != null) {
            this.executor.shutdownNow();
            this.executor = null;
        }
    }

    private static class SegmentTask implements Runnable {
        private YtDownloader downloader;
        private String url;
        private Map<String, String> headers;
        private long start;
        private long end;
        private String partPath;
        private int retryCount = 0;

        public SegmentTask(YtDownloader downloader, String url, Map<String, String> headers,
                           long start, long end, String partPath) {
            this.downloader = downloader;
            this.url = url;
            this.headers = headers;
            this.start = start;
            this.end = end;
            this.partPath = partPath;
        }

        private void onBytesRead(Long bytes) {
            //更新downloadedBytes
            this.downloader.addDownloadedBytes(bytes);
        }

        @Override
        public void run() {
            // Bytes are written to a temporary name, so a part name exists only for a part that
            // finished, and download() can trust it on a later run.
            File file = new File(this.partPath + "_downloading");
            FileUtils2.deleteFile(file);
            // end is -1 for the last range, which yields an open request such as "bytes=202-".
            if (this.end > 0) {
                this.headers.put("Range", "bytes=" + this.start + "-" + this.end);
            } else {
                this.headers.put("Range", "bytes=" + this.start + "-");
            }
            try {
                // The callback adds each chunk of bytes read to the downloader's shared counter,
                // which the once-a-second sampling turns into speed.
                HttpUtil.download(this.url, this.headers, file.getAbsolutePath(), bytes -> this.onBytesRead(bytes));
                file.renameTo(new File(this.partPath));
                this.downloader.handleSegmentResult(this, true);
            } catch (IOException e) {
                e.printStackTrace();
                // At most 5 retries, then the download fails with this error.
                if (this.retryCount++ < 5) {
                    this.downloader.handleSegmentResult(this, false);
                } else {
                    this.downloader.fail(e);
                }
            }
        }
    }

    /**
     * Getters and setters are synchronized so that a reader on another thread sees progress and
     * its text set together.
     */
    public static class ProgressInfo implements Serializable {
        private int progress;
        private String progressText;
        private long speed;//bytes / s

        public synchronized int getProgress() {
            return progress;
        }

        public synchronized String getProgressText() {
            return progressText;
        }

        public synchronized long getSpeed() {
            return this.speed;
        }

        public synchronized void setProgress(int progress, String progressText) {
            this.progress = progress;
            this.progressText = progressText;
        }

        public synchronized void setSpeed(long speed) {
            this.speed = speed;
        }
    }
}
