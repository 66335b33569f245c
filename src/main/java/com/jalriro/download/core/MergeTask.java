package com.jalriro.download.core;

import android.util.Log;

import com.jalriro.common.util.FileUtils2;
import com.jalriro.download.component.DownloadService;
import com.jalriro.download.yt.YtResolutionInfo;

import segment.SegmentDownloader;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

/**
 * Downloads separate audio and optional video streams in segments, then merges them with ffmpeg
 * (audio only is converted to mp3).
 */
public final class MergeTask extends DownloadTask {
    private static final String TAG = "w";

    /**
     * 512 KiB = 524288 bytes per segment.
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
    protected void produceOutput(Consumer<TaskResult> consumer) {
        Plan.updateStatus(getTaskId(), "Merging");
        //先合并
        File targetFile;
        // The merge path is taken only when a non-empty video file exists; otherwise output is
        // audio only.
        if (videoFile.exists() && videoFile.length() > 0) {
            targetFile = new File(getWorkDir() + "video_full.mp4");
            FileUtils2.deleteFile(targetFile);
            // Paths are not quoted, so a work dir with spaces would split the ffmpeg arguments.
            String cmd = "-i " + videoFile.getAbsolutePath() + ""
                    + " -i " + audioFile.getAbsolutePath() + ""
                    + " -c copy " + targetFile.getAbsolutePath();
            Log.d(TAG, "执行cmd: " + cmd);
            FfmpegRunner.run(cmd);
            FileUtils2.deleteFile(audioFile);
            FileUtils2.deleteFile(videoFile);
        } else {
            targetFile = new File(getWorkDir() + "audio_full.mp3");
            FileUtils2.deleteFile(targetFile);
            String cmd = " -i " + audioFile.getAbsolutePath() + "";
            // boostAudio re-encodes at 320 kbps; without it ffmpeg uses its default mp3 bitrate.
            if (info.boostAudio) {
                cmd += " -ab 320k";
            }
            cmd += " " + targetFile.getAbsolutePath();
            Log.d(TAG, "执行cmd: " + cmd);
            FfmpegRunner.run(cmd);
            FileUtils2.deleteFile(audioFile);
        }
        consumer.accept(new TaskResult(targetFile));
    }

    @Override
    protected void prepare(Plan plan) {
        info = plan.getExtralYtResolutionInfo();
        audioFile = new File(getWorkDir() + "audio.mp4");
        videoFile = new File(getWorkDir() + "video.mp4");
    }

    @Override
    protected void updateProgress(ProgressInfo info) {
        // Counts from both downloaders are summed; speed shows the video one when both exist,
        // since it is set last.
        int total = 0;
        int current = 0;

        if (audioDownloader != null) {
            total = audioDownloader.getTotalCount();
            current = audioDownloader.getDoneCount();
            info.setSpeed(audioDownloader.getSpeedCounter().getSpeed());
        }

        if (videoDownloader != null) {
            total += videoDownloader.getTotalCount();
            current += videoDownloader.getDoneCount();
            info.setSpeed(videoDownloader.getSpeedCounter().getSpeed());
        }
        info.setProgress(0, current + "/" + total);
    }

    @Override
    protected void run(Plan plan) throws IOException {
        // Stale output is removed so each run starts from an empty file.
        FileUtils2.deleteFile(audioFile);
        audioDownloader = new SegmentDownloader(info.audioUrl, null, getWorkDir() + "audio", audioFile.getAbsolutePath(), chunkSize);
        audioDownloader.download();

        // An empty videoUrl means an audio-only download.
        if (StringUtils.isNotEmpty(info.videoUrl)) {
            FileUtils2.deleteFile(videoFile);
            videoDownloader = new SegmentDownloader(info.videoUrl, null, getWorkDir() + "video", videoFile.getAbsolutePath(), chunkSize);
            videoDownloader.download();
        }
        // Reached only after both downloads return without throwing.
        complete();
    }

    @Override
    protected void release() {
        // Fields are nulled so progress polling stops reading cancelled downloaders.
        if (audioDownloader != null) {
            audioDownloader.cancel();
            audioDownloader = null;
        }
        if (videoDownloader != null) {
            videoDownloader.cancel();
            videoDownloader = null;
        }
    }
}
