/*
 * Records a live MPEG-TS stream by appending the HTTP response body to one file, then copies that
 * file's streams into an MP4 with ffmpeg. resetState sets the file path, and prepareTasks,
 * updateProgress and produceParts all use it, so resetState must run first. prepareTasks
 * reconnects in a loop while the task runs and appends every read to the file. Once some bytes
 * exist, a failure is retried every three seconds. Failures lasting past the configured live
 * timeout, with auto-end on, call startSaving. produceParts then builds video.mp4 and reports
 * either the file or an IOException to the consumer.
 */
package com.jalriro.download.core;

import android.util.Log;

import com.jalriro.common.util.FileUtils2;
import com.jalriro.common.util.HttpUtils;
import com.jalriro.common.util.SpeedFormatter;
import com.jalriro.download.component.DownloadService;

import config.AppConfig;
import ffmpeg.FfmpegConverter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Map;
import java.util.function.Consumer;

public final class LiveTsTask extends DownloadTask {
    private static final String TAG = "v";

    private File file;

    /**
     * File length seen at the previous progress update; 0 means no baseline has been taken yet.
     */
    private volatile long lastSize = 0;

    public LiveTsTask(DownloadService service, long taskId) {
        super(service, taskId);
    }

    @Override
    protected void produceParts(Consumer<TaskResult> consumer) throws IOException {
        if (file.exists()) {
            // The output sits beside the recorded file, and any earlier video.mp4 is deleted so
            // the result holds only this conversion.
            File outputFile = new File(file.getParent() + "/video.mp4");
            FileUtils2.deleteFile(outputFile);

            // "-c copy" copies the streams without re-encoding. Both paths are quoted so that a
            // space in a directory name stays inside one argument.
            String args = "-i \"" + file.getAbsolutePath() + "\" -c copy \"" + outputFile.getAbsolutePath() + "\"";
            // The consumer is called from the converter's callback: on success with the target
            // file, otherwise with an IOException that carries the converter's error message when
            // there is one.
            FfmpegConverter.convert(getContext(), Plan.getPlan(getTaskId()), file, args, outputFile, result-> {
                if (result.success) {
                    consumer.accept(new TaskResult(result.targetFile));
                } else {
                    IOException error;
                    if (result.error != null) {
                        error = new IOException("convert ts failed for " + result.error.getMessage());
                    } else {
                        error = new IOException("convert ts failed see the logs");
                    }
                    consumer.accept(new TaskResult(error));
                }
            });
        } else {
            // Reached when nothing was ever written, so there is nothing to convert.
            throw new IOException("file not exists");
        }
    }

    @Override
    protected void resetState(Plan plan) {
        // getTaskDir() is joined to "file" with no separator, so the directory string must already
        // end with one.
        file = new File(getTaskDir() + "file");
    }

    @Override
    protected void updateProgress(ProgressInfo info) {
        // The first call only records a baseline. Later calls report growth since the previous
        // call as speed: 5,000,000 then 5,400,000 gives 400,000. When the file did not grow, no
        // speed is set.
        if (lastSize == 0) {
            lastSize = file.length();
            return;
        }
        long size = file.length();
        long speed = size - lastSize;
        lastSize = size;
        if (speed > 0) {
            info.setSpeed(speed);
        }
    }

    @Override
    protected void prepareTasks(Plan plan) throws IOException {
        Log.d(TAG, "ts直播开始");
        // Time the current run of failures began, or 0 when none is running. It is cleared before
        // every read, so only failures with no read between them count toward the timeout.
        long errorStartTime = 0;
        while (isRunning()) {
            InputStream in = null;
            FileOutputStream out = null;
            try {
                Map<String, String> headers = plan.getHeader();
                headers.put("Connection", "Keep-Alive");
                URLConnection con = HttpUtils.openConnection(plan.url, headers);
                con.connect();
                in = con.getInputStream();
                // Append mode makes each reconnection add onto the data already recorded instead
                // of overwriting it.
                out = new FileOutputStream(file, true);

                int len = 0;
                byte[] b = new byte[1048576];
                while (isRunning()) {
                    errorStartTime = 0;
                    // A read of -1 (the stream ended) goes to the reconnect below.
                    if ((len = in.read(b)) > 0) {
                        out.write(b, 0, len);
                        long size = file.length();
                        // The numeric progress stays 0 because a live stream has no known total;
                        // only the text shows the recorded size.
                        getProgressInfo().setProgress(0, SpeedFormatter.formatFileSize(size));
                    } else if (len < 0) {
                        throw new IOException("live stream ended");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failure before any data exists is rethrown and ends the task. With
                // liveTimeoutMillis 60000, the first failure stamps the time, retries follow about
                // every 3 s, and the first failure more than 60 s later calls startSaving when
                // liveAutoEnd is non-zero. With liveAutoEnd 0 it keeps retrying while the task
                // runs.
                if (file.exists() && file.length() > 0) {
                    if (errorStartTime <= 0) {
                        errorStartTime = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() - errorStartTime > AppConfig.getInstance().getConfig().liveTimeoutMillis) {//直播错误超过配置的时长，则停止下载
                        if (Plan.getPlan(getTaskId()).liveAutoEnd != 0) {
                            startSaving();
                            break;
                        }
                    }
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ie) {
                        // An interrupt during the wait leaves the loop without calling
                        // startSaving.
                        break;
                    }
                } else {
                    throw e;
                }
            } finally {
                // Runs on every pass, after the retry wait as well, so each reconnection opens
                // fresh streams.
                FileUtils2.closeQuietly(in, out);
            }
        }
        Log.d(TAG, "ts直播结束");
    }

    /**
     * Nothing to stop here; both read loops end by checking isRunning.
     */
    @Override
    protected void shutdownExecutor() {
    }

}
