/*
 * Holds no state. parseAttributes and toM3U8Content only turn text into a map or a list into text.
 * merge marks the plan Merging, calls mergeM3u8 and turns its MergeResult into a TaskResult;
 * mergeM3u8 builds one ffmpeg argument string and hands it, with the callback, to
 * FfmpegMerger.runFfmpeg.
 */
package parser;

import android.content.Context;

import com.jalriro.common.util.FileUtils2;
import com.jalriro.download.api.MergeResult;
import com.jalriro.download.core.Plan;
import com.jalriro.download.core.TaskResult;
import com.jalriro.download.m3u8.ExtInf;
import com.jalriro.download.m3u8.M3U8MergeData;

import app.merge.FfmpegMerger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * HLS helper: reads the attribute list of a playlist tag, writes a local media playlist and merges
 * local playlists into video.mp4 through ffmpeg (the FfmpegMerger pattern).
 */
public final class AttributeParser {

    /**
     * A name of letters, digits and hyphens starts the line or follows a comma. Its value is
     * either a whole quoted string, so commas inside quotes stay in it (CODECS="avc1,mp4a"), or
     * everything up to the next comma.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("(?:^|,)\\s*([A-Za-z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    /** #EXT-X-KEY:METHOD=AES-128,URI="k.key" gives METHOD=AES-128 and URI=k.key (quotes dropped). */
    public static Map<String, String> parseAttributes(String line) {
        Map<String, String> attributes = new HashMap<>();
        // Without a colon, indexOf gives -1, so the whole line is parsed.
        Matcher m = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (m.find()) {
            // A repeated name keeps its last value.
            attributes.put(m.group(1), StringUtils.strip(m.group(2), "\""));
        }
        return attributes;
    }

    /** A finished (VOD) media playlist of the given segments. */
    public static String toM3U8Content(List<ExtInf> segments) {
        // Starting at 1 keeps the target duration at least 1, even for an empty list; segments of
        // 4.2 and 6.006 seconds give 7.
        double max = 1;
        StringBuilder sb = new StringBuilder();
        for (ExtInf ext : segments) {
            max = Math.max(max, ext.duration);
            sb.append("#EXTINF:").append(ext.duration).append(",\n").append(ext.url).append("\n");
        }
        return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + (long) Math.ceil(max)
                + "\n#EXT-X-MEDIA-SEQUENCE:0\n" + sb + "#EXT-X-ENDLIST\n";
    }

    public static void merge(Context context, long planId, M3U8MergeData mergeData, Consumer<TaskResult> consumer) {
        Plan.updateStatus(planId, Plan.Status_Merging);
        // A failed merge becomes a TaskResult holding an IOException with the merger's error
        // message.
        mergeM3u8(context, mergeData, "hardware", "copy", result -> consumer.accept(result.success
                ? new TaskResult(result.targetFile) : new TaskResult(new IOException("merge m3u8 failed for " + result.error.getMessage()))));
    }

    public static void mergeM3u8(Context context, M3U8MergeData mergeData, String method, String audioCodec, Consumer<MergeResult> consumer) {
        File targetFile = new File(mergeData.m3u8File.getParent() + "/video.mp4");
        // An output left from an earlier run is removed first.
        FileUtils2.deleteFile(targetFile);
        String cmd = "-allowed_extensions ALL -i \"" + mergeData.m3u8File.getAbsolutePath() + "\"";
        String maps = "";
        // Subtitle file i is ffmpeg input i+1; a null list counts as none.
        for (int i = 0; mergeData.subtitleFileList != null && i < mergeData.subtitleFileList.size(); i++) {
            cmd += " -allowed_extensions ALL -i \"" + mergeData.subtitleFileList.get(i).getAbsolutePath() + "\"";
            maps += " -map " + (i + 1);
        }
        // Two subtitles give -map 0 -map 1 -map 2 -c copy -c:s mov_text: every stream of the
        // playlist plus each subtitle, with subtitles turned into the text format mp4 holds.
        cmd += maps.isEmpty() ? " -c copy" : " -map 0" + maps + " -c copy -c:s mov_text";
        cmd += " \"" + targetFile.getAbsolutePath() + "\"";
        // Swaps the stream copy for video copy with the audio re-encoded to AAC; merge passes
        // copy, so it keeps the plain copy.
        if (audioCodec.equals("aac")) {
            cmd = cmd.replace("-c copy", "-vcodec copy -acodec aac -absf aac_adtstoasc");
        }
        // ffmpeg runs in the playlist's own folder, where video.mp4 is written.
        FfmpegMerger.runFfmpeg(context, targetFile.getParentFile(), cmd, targetFile, consumer);
    }
}
