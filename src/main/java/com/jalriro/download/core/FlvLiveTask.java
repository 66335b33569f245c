/*
 * Records a live FLV stream by appending it to a file named "file" in the task directory, and when
 * saving, remuxes it to video.mp4 through FfmpegConverter with a stream-copy command. prepareTasks
 * reconnects in a loop while the task runs, tolerating failures once data exists and ending the
 * recording itself after a configured outage when the plan allows it. produceParts reports the
 * converted file or the conversion error to the consumer from the converter's callback. resetState
 * must run first because the other methods use downloadFile.
 */
package com.jalriro.download.core;

import android.util.Log;

import com.jalriro.common.util.SpeedFormatter;
import com.jalriro.common.util.HttpUtils;
import com.jalriro.common.util.FileUtils2;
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

public final class FlvLiveTask extends DownloadTask {

    private static final String TAG = "e";

    private File downloadFile;
    private volatile long lastLength = 0;


    public FlvLiveTask(DownloadService service, long taskId) {
        super(service, taskId);
    }

    @Override
    protected void produceParts(Consumer<TaskResult> consumer) throws IOException {
        if (!downloadFile.exists()) {
            throw new IOException("file not exists");
        }
        // The output sits next to the recording; a leftover from an earlier attempt is removed
        // first so the conversion starts with no existing output.
        File outputFile = new File(downloadFile.getParent() + "/video.mp4");
        // 如果这里有残留文件删除
        FileUtils2.deleteFile(outputFile);
        // 转换为mp4
        String cmd = "-i \"" + downloadFile.getAbsolutePath() + "\"" + " -c copy \"" + outputFile.getAbsolutePath() + "\"";
        FfmpegConverter.convert(getContext(), Plan.getPlan(getTaskId()), downloadFile, cmd, outputFile, result -> {
            if (result.success) {
                // 任务成功结束
                consumer.accept(new TaskResult(result.targetFile));
            } else {
                // The message includes the converter's error when one is given; otherwise it
                // points to the logs.
                IOException ex = result.error != null ?
                        new IOException("convert flv failed for " + result.error.getMessage()) : new IOException("convert flv failed see the logs");
                consumer.accept(new TaskResult(ex));
            }
        });
    }

    @Override
    protected void resetState(Plan plan) {
        downloadFile = new File(getTaskDir() + "file");
    }

    @Override
    protected void updateProgress(ProgressInfo progressInfo) {
        // 速度 每秒下载字节数
        if (lastLength == 0) {
            // Seeds the baseline, treating a missing file as 0, so later calls measure only
            // growth; speed is updated only when the file grew.
            lastLength = downloadFile.exists() ? downloadFile.length() : 0;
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
        Log.d(TAG, "flv直播开始");
        InputStream input;
        FileOutputStream output;
        long errorTime = 0; // 失败时间
        while (isRunning()) {
            input = null;
            output = null;
            try {
                Map<String, String> headers = plan.getHeader();
                // Each reconnect re-reads the plan headers and asks to keep the connection alive.
                headers.put("Connection", "Keep-Alive");
                URLConnection connection = HttpUtils.openConnection(plan.url, headers);
                connection.connect();
                input = connection.getInputStream();
                // Appending means every reconnect continues the same recording file.
                output = new FileOutputStream(downloadFile, true);
                byte[] buff = new byte[1048576]; // 1M
                int len;
                // errorTime is cleared after a successful connect and after every read, so the
                // outage timer counts only consecutive failures with no working connection in
                // between.
                errorTime = 0;
                while (isRunning()) {
                    len = input.read(buff);
                    if (len > 0) {
                        output.write(buff, 0, len);
                        long readLen = downloadFile.length();
                        getProgressInfo().setProgress(0, SpeedFormatter.formatFileSize(readLen));
                    } else if (len < 0) {
                        throw new IOException("live stream ended"); // reconnect below
                    }
                    errorTime = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failure before any data is recorded is rethrown and ends the task; once the
                // file has content, the first failure starts the outage timer.
                if (downloadFile.exists() && downloadFile.length() > 0) {
                    if (errorTime <= 0) {
                        errorTime = System.currentTimeMillis();
                    } else {
                        // liveTimeout is compared with elapsed milliseconds: with 60000, errors at
                        // 0 s and then every ~3 s keep retrying until one comes more than 60 s
                        // after the first. Then, if liveAutoEnd is non-zero, the recording is
                        // saved and the loop ends; otherwise retries go on.
                        if (System.currentTimeMillis() - errorTime > AppConfig.getInstance().getConfig().liveTimeoutMillis) {
                            if (Plan.getPlan(getTaskId()).liveAutoEnd != 0) { // 此任务设置了到地址中断时自动结束
                                this.startSaving(); // 这时任务已自动结束
                                break;
                            }
                        }
                    }
                    try {
                        // Retries wait 3 s between attempts; an interrupt during the wait stops
                        // the loop without saving.
                        Thread.sleep(3000);
                    } catch (InterruptedException e1) {
                        break;
                    }
                    // 继续下载
                } else {
                    throw e;
                }
            } finally {
                FileUtils2.closeQuietly(input, output);
            }
        }
        Log.d(TAG, "flv直播下载结束");
    }

    /**
     * No executor is created here, so there is nothing to stop.
     */
    @Override
    protected void shutdownExecutor() {

    }
}
