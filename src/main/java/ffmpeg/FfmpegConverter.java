package ffmpeg;

import android.content.Context;

import com.jalriro.download.api.MergeResult;
import com.jalriro.download.core.Plan;

import app.merge.FfmpegMerger;

import java.io.File;
import java.util.function.Consumer;

/**
 * Converts a recording with an ffmpeg command (the FfmpegMerger pattern): the plan shows Merging,
 * the ffmpeg log is kept beside the input.
 */
public final class FfmpegConverter {

    public static void convert(Context context, Plan plan, File input, String cmd, File targetFile, Consumer<MergeResult> consumer) {
        Plan.updateStatus(plan.getId(), Plan.Status_Merging);
        FfmpegMerger.runFfmpeg(context, input.getParentFile(), cmd, targetFile, consumer);
    }
}
