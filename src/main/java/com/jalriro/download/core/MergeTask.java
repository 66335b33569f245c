/*
 * Downloads an audio stream and an optional video stream in ranged chunks, then joins them with
 * ffmpeg or, with no video, converts the audio to mp3. resetState takes the resolution info and
 * fixes audio.mp4 and video.mp4 in the task dir. prepareTasks runs the audio downloader and then
 * the video downloader, and calls startSaving only if the task is still running afterwards.
 * produceParts then runs ffmpeg and hands over the result. The downloader fields are shared with
 * updateProgress, which sums their chunk counts, and with shutdownExecutor, which stops and clears
 * them.
 */
package com.jalriro.download.core;

import android.util.Log;

import com.jalriro.common.util.FileUtils2;
import com.jalriro.download.component.DownloadService;
import com.jalriro.download.yt.YtResolutionInfo;

import app.media.SegmentDownloader;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public final class MergeTask extends DownloadTask {
    private static final String TAG = "w";

    /**
     * 512 KiB, which is 524,288 bytes, given to each SegmentDownloader as its chunk size.
     */
    private final long chunkSize = 512 * 1024L;

    private YtResolutionInfo info;

    private File audioFile;
    private File videoFile;

    private volatile SegmentDownloader audioDownloader;
    private volatile SegmentDownloader videoDownloader;

    public MergeTask(DownloadService service, long taskId) {
        super(service, taskId);
    }

    @Override
    protected void produceParts(Consumer<TaskResult> consumer) throws IOException {
        Plan.updateStatus(getTaskId(), "Merging");
        //先合并
        File targetFile;
        int code;
        // The branch follows the files on disk: when videoUrl was empty, no video was fetched and
        // the audio-only path runs.
        if (videoFile.exists() && videoFile.length() > 0) {
            targetFile = new File(getTaskDir() + "video_full.mp4");
            FileUtils2.deleteFile(targetFile);
            // "-c copy" puts the video and audio streams into video_full.mp4 without re-encoding.
            // Both inputs are deleted before the exit code is checked below.
            String cmd = "-i " + videoFile.getAbsolutePath() + ""
                    + " -i " + audioFile.getAbsolutePath() + ""
                    + " -c copy " + targetFile.getAbsolutePath();
            Log.d(TAG, "执行cmd: " + cmd);
            code = FfmpegRunner.executeSync(cmd);
            FileUtils2.deleteFile(audioFile);
            FileUtils2.deleteFile(videoFile);
        } else {
            targetFile = new File(getTaskDir() + "audio_full.mp3");
            FileUtils2.deleteFile(targetFile);
            // No codec is named, so ffmpeg picks the encoder from the .mp3 target. boostAudio adds
            // a 320k bitrate.
            String cmd = " -i " + audioFile.getAbsolutePath() + "";
            if (info.boostAudio) {
                cmd += " -ab 320k";
            }
            cmd += " " + targetFile.getAbsolutePath();
            Log.d(TAG, "执行cmd: " + cmd);
            code = FfmpegRunner.executeSync(cmd);
            FileUtils2.deleteFile(audioFile);
        }
        // A non-zero exit code throws, and the consumer is not called.
        if (code != 0) {
            throw new IOException("ffmpeg error code: " + code);
        }
        consumer.accept(new TaskResult(targetFile));
    }

    @Override
    protected void resetState(Plan plan) {
        // Fixes the output paths that prepareTasks writes and produceParts reads back.
        info = plan.getExtralYtResolutionInfo();
        audioFile = new File(getTaskDir() + "audio.mp4");
        videoFile = new File(getTaskDir() + "video.mp4");
    }

    @Override
    protected void updateProgress(ProgressInfo info) {
        // Counts from both downloaders add up: audio with 4 of 10 ranges done and video with 30 of
        // 30 show "34/40". When both exist, the video speed replaces the audio speed.
        int total = 0;
        int current = 0;
        // Read once: shutdownExecutor may null the fields meanwhile.
        SegmentDownloader audioDownloader = this.audioDownloader;
        SegmentDownloader videoDownloader = this.videoDownloader;

        if (audioDownloader != null) {
            total = audioDownloader.getRangeCount();
            current = audioDownloader.getCompletedCount();
            info.setSpeed(audioDownloader.getProgress().getSpeed());
        }

        if (videoDownloader != null) {
            total += videoDownloader.getRangeCount();
            current += videoDownloader.getCompletedCount();
            info.setSpeed(videoDownloader.getProgress().getSpeed());
        }
        // The numeric progress stays 0; only the text carries the chunk counts.
        info.setProgress(0, current + "/" + total);
    }

    @Override
    protected void prepareTasks(Plan plan) throws IOException {
        // Removes earlier output before a fresh download. Chunks go under the "audio" directory in
        // the task dir.
        FileUtils2.deleteFile(audioFile);
        // Started through a local: shutdownExecutor may null the field meanwhile.
        SegmentDownloader audio = audioDownloader = new SegmentDownloader(info.audioUrl, null, getTaskDir() + "audio", audioFile.getAbsolutePath(), chunkSize);
        audio.start();
        // A stopped (paused) downloader returns normally too: the stopped task goes no further.
        if (!isRunning()) return;

        // The video download runs only when a video URL is present, which leaves audio-only plans
        // with just the audio file.
        if (StringUtils.isNotEmpty(info.videoUrl)) {
            FileUtils2.deleteFile(videoFile);
            SegmentDownloader video = videoDownloader = new SegmentDownloader(info.videoUrl, null, getTaskDir() + "video", videoFile.getAbsolutePath(), chunkSize);
            video.start();
            if (!isRunning()) return;
        }
        // Reached only after both downloads return without throwing while the task still runs.
        startSaving();
    }

    @Override
    protected void shutdownExecutor() {
        // Each downloader is stopped before its field is cleared. After this, updateProgress shows
        // 0/0 until prepareTasks creates new downloaders.
        if (audioDownloader != null) {
            audioDownloader.stop();
            audioDownloader = null;
        }
        if (videoDownloader != null) {
            videoDownloader.stop();
            videoDownloader = null;
        }
    }
}
