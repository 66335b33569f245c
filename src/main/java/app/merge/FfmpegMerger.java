/*
 * Turns downloaded MPD content into a single video.mp4 with FFmpeg, and copies String fields to
 * and from XML attributes by reflection. mergeMpdAsync marks the plan as merging and calls
 * mergeMpd. For a small MPD in hardware mode, mergeMpd passes the MPD straight to FFmpeg.
 * Otherwise, on a new thread, it concatenates each adaptation set's init and segment files into
 * one file per set and then muxes video and audio. Both paths end in runFfmpeg, whose async
 * session writes its log next to the MPD and reports a MergeResult to the consumer.
 */
package app.merge;

import android.content.Context;
import android.util.Log;

import com.arthenica.ffmpegkit.ReturnCode;
import com.jalriro.common.util.FileUtils2;
import com.jalriro.common.util.SpeedFormatter;
import com.jalriro.download.api.MergeResult;
import com.jalriro.download.core.FfmpegRunner;
import com.jalriro.download.core.Plan;
import com.jalriro.download.core.TaskResult;
import com.jalriro.download.mpd.AdaptationSet;
import com.jalriro.download.mpd.MPDMergeData;
import com.jalriro.download.mpd.Mpd;
import com.jalriro.download.mpd.SegmentList;
import com.jalriro.download.mpd.SegmentURL;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.dom4j.Element;

public class FfmpegMerger {

    /**
     * Reports only through the consumer, from FFmpeg's completion callback; a failure to write the
     * log is printed and does not change the result.
     */
    public static void runFfmpeg(Context context, File dir, String cmd, File targetFile, Consumer<MergeResult> consumer) {
        Log.d(FfmpegMerger.class.getSimpleName(), "执行ffmpeg命令:" + cmd);
        FfmpegRunner.executeAsync(cmd, session -> {
            // The log in dir/log is replaced on each run.
            File logFile = new File(dir.getAbsolutePath() + "/log");
            try {
                FileUtils2.deleteFile(logFile);
                FileUtils.writeStringToFile(logFile, session.getLogsAsString(), "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (ReturnCode.isSuccess(session.getReturnCode())) {
                MergeResult result = new MergeResult();
                result.success = true;
                result.targetFile = targetFile;
                consumer.accept(result);
            } else {
                MergeResult result = new MergeResult();
                result.success = false;
                result.error = new IOException("ffmpeg error code: " + session.getReturnCode().getValue());
                consumer.accept(result);
            }
        });
    }

    /**
     * Parses ISO 8601 hour, minute and second durations: "PT1H2M3.5S" yields 1, then 2, then 3.5
     * truncated to 3, so 3600 + 120 + 3 = 3723 seconds; a missing part counts as zero.
     */
    public static int parseDuration(String duration) {
        duration = duration.replace("PT", "");
        int hour = 0;
        if (duration.contains("H")) {
            // The -1 limit keeps a trailing empty part, so "1H" leaves an empty remainder instead
            // of a one-element array.
            String[] split = duration.split("H", -1);
            hour = Integer.parseInt(split[0]);
            duration = split[1];
        }
        int minute = 0;
        if (duration.contains("M")) {
            String[] split = duration.split("M", -1);
            minute = Integer.parseInt(split[0]);
            duration = split[1];
        }
        int second = 0;
        if (duration.contains("S")) {
            String[] split = duration.split("S");
            second = (int) Double.parseDouble(split[0]);
        }
        return hour * 3600 + minute * 60 + second;
    }

    /**
     * Asks for the direct FFmpeg path with stream copy, which mergeMpd may override, and maps the
     * MergeResult to a TaskResult holding either the file or an IOException.
     */
    public static void mergeMpdAsync(Context context, long planId, MPDMergeData mergeData, Consumer<TaskResult> consumer) {
        Plan.updateStatus(planId, "Merging");
        mergeMpd(context, mergeData, "hardware", "copy", result -> {
            if (result.success) {
                consumer.accept(new TaskResult(result.targetFile));
            } else {
                IOException e;
                if (result.error != null) {
                    e = new IOException("merge mpd failed for " + result.error.getMessage());
                } else {
                    e = new IOException("merge mpd failed see the logs");
                }
                consumer.accept(new TaskResult(e));
            }
        });
    }

    public static void mergeMpd(Context context, MPDMergeData mergeData, String method, String audioCodec, Consumer<MergeResult> consumer) {
        // Any earlier video.mp4 beside the MPD is deleted first, so FFmpeg writes a new file.
        File targetFile = new File(mergeData.mpdFile.getParent() + "/video.mp4");
        FileUtils2.deleteFile(targetFile);
        String mode = method;
        // An MPD over 40 * 1024 bytes forces the software path, whatever method was asked for.
        if (mergeData.mpdFile.length() > 40 * 1024) {
            Log.d(FfmpegMerger.class.getSimpleName(), "mpd文件超过50K， 文件大小为: " + SpeedFormatter.formatFileSize(mergeData.mpdFile.length()));
            mode = "software";
        }
        // For a small MPD, a method other than "hardware" or "software" runs neither branch, and
        // the consumer is not called.
        if ("hardware".equals(mode)) {
            String cmd = "-allowed_extensions ALL -i \"" + mergeData.mpdFile.getAbsolutePath() + "\" -c copy \"" + targetFile.getAbsolutePath() + "\"";
            // With audioCodec "aac", video is still copied but audio is re-encoded to AAC with the
            // aac_adtstoasc filter; audioCodec must not be null.
            if (audioCodec.equals("aac")) {
                cmd = cmd.replace("-c copy", "-vcodec copy -acodec aac -absf aac_adtstoasc");
            }
            runFfmpeg(context, mergeData.mpdFile.getParentFile(), cmd, targetFile, consumer);
        } else if ("software".equals(mode)) {
            new Thread(() -> {
                Log.d(FfmpegMerger.class.getSimpleName(), "开始软合并");
                File videoFile = null;
                File audioFile = null;

                String mpdDir = mergeData.mpdFile.getParent() + "/";
                try {
                    // Parses the MPD with an empty base URL and uses only the first representation
                    // of each adaptation set.
                    List<AdaptationSet> adaptationSetList = Mpd.parse("", FileUtils.readFileToString(mergeData.mpdFile, "utf-8")).period.adaptationSetList;
                    for (AdaptationSet adaptationSet : adaptationSetList) {
                        SegmentList segmentList = adaptationSet.representationList.get(0).segmentList;
                        String url = segmentList.segmentURLList.get(0).media;
                        // The extension comes from the first segment URL; a URL with no dot makes
                        // substring throw, and the catch below reports a failed result.
                        String ext = url.substring(url.lastIndexOf("."));
                        // A random name keeps the joined file from clashing with segment files in
                        // the same directory.
                        File file = new File(mpdDir + UUID.randomUUID().toString() + ext);
                        // 删除缓存文件
                        FileUtils2.deleteFile(file);
                        // 写入初始化文件
                        if (segmentList.initialization != null) {
                            // Init and segment names are resolved inside the MPD directory; a name
                            // that is absent or points outside it is skipped, and every write
                            // appends.
                            File initFile = resolveInDir(mpdDir, segmentList.initialization.sourceURL);
                            if (initFile != null && initFile.exists()) {
                                FileUtils.writeByteArrayToFile(file, FileUtils.readFileToByteArray(initFile), true);
                            }
                        }
                        // 追加下载数据
                        for (SegmentURL segmentURL : segmentList.segmentURLList) {
                            File segmentFile = resolveInDir(mpdDir, segmentURL.media);
                            if (segmentFile != null && segmentFile.exists()) {
                                FileUtils.writeByteArrayToFile(file, FileUtils.readFileToByteArray(segmentFile), true);
                            }
                        }
                        // If several sets share a content type, the last one wins.
                        if ("video".equals(adaptationSet.contentType)) {
                            videoFile = file;
                        }
                        if ("audio".equals(adaptationSet.contentType)) {
                            audioFile = file;
                        }
                    }
                    // If no video or no audio set was found, its file is still null, so these
                    // lines throw and the merge is reported as failed.
                    Log.d(FfmpegMerger.class.getSimpleName(), "音频大小" + SpeedFormatter.formatFileSize(audioFile.length()));
                    Log.d(FfmpegMerger.class.getSimpleName(), "视频大小" + SpeedFormatter.formatFileSize(videoFile.length()));
                    Log.d(FfmpegMerger.class.getSimpleName(), "软合并成功，开始转换格式");
                    String cmd = "-i \"" + videoFile + "\"";
                    cmd += " -i \"" + audioFile.getAbsolutePath() + "\"";
                    cmd += " -c copy \"" + targetFile.getAbsolutePath() + "\"";
                    if (audioCodec.equals("aac")) {
                        cmd = cmd.replace("-c copy", "-vcodec copy -acodec aac -absf aac_adtstoasc");
                    }
                    runFfmpeg(context, mergeData.mpdFile.getParentFile(), cmd, targetFile, consumer);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Removes the joined files made so far before reporting the error.
                    FileUtils2.deleteFile(videoFile);
                    FileUtils2.deleteFile(audioFile);
                    MergeResult result = new MergeResult();
                    result.success = false;
                    result.error = e;
                    consumer.accept(result);
                }
            }).start();
        }
    }

    /**
     * Returns the canonical file only when it lies under dir, else null. With dir "/d/", "a.m4s"
     * gives "/d/a.m4s", while "../x" gives "/x" and so null. The separator is appended so that
     * "/d2/x" cannot match base "/d".
     */
    private static File resolveInDir(String dir, String name) throws IOException {
        String base = new File(dir).getCanonicalPath();
        File file = new File(dir + name).getCanonicalFile();
        if (!file.getPath().startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
            return null;
        }
        return file;
    }

    /**
     * Sets each non-static String field declared on the entity's own class, not its superclasses,
     * from the XML attribute of the same name; a missing attribute sets the field to null. An
     * error is printed and ends the loop, leaving fields already set as they are.
     */
    public static void readAttributes(Object entity, Element ele) {
        try {
            Field[] declaredFields = entity.getClass().getDeclaredFields();
            for (Field field : declaredFields) {
                if (!Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                    field.setAccessible(true);
                    field.set(entity, ele.attributeValue(field.getName()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the same fields back as attributes, skipping null values.
     */
    public static void writeAttributes(Object entity, Element ele) {
        try {
            Field[] declaredFields = entity.getClass().getDeclaredFields();
            for (Field field : declaredFields) {
                if (!Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                    field.setAccessible(true);
                    Object val = field.get(entity);
                    if (val != null) {
                        ele.addAttribute(field.getName(), (String) val);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
