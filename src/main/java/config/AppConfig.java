package config;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.jalriro.download.api.DownloadInfo;
import com.jalriro.download.component.DownloadService;
import com.jalriro.download.core.Plan;
import com.jalriro.download.m3u8.ExtXKey;

import app.download.FreeM3u8Decryptor;
import app.downloader.DownloadConfig;
import app.downloader.DownloadStrategy;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * The download side's settings: the DownloadStrategy that AppBootstrap.setupDownloader sets (the
 * free one until then) gives the DownloadConfig and decrypts HLS segments. Its task calls change
 * Plans and send DownloadService its "action"/"taskId" intents, which is what runs the engine.
 */
public final class AppConfig {

    private static final AppConfig instance = new AppConfig();
    private static volatile DownloadStrategy strategy = new FreeM3u8Decryptor(null, null);

    public static AppConfig getInstance() {
        return instance;
    }

    public static void setDownloadStrategy(DownloadStrategy downloadStrategy) {
        strategy = downloadStrategy;
    }

    public DownloadConfig getConfig() {
        return strategy.downloadConfig();
    }

    public void decrypt(File input, File output, ExtXKey key) throws Exception {
        strategy.decrypt(input, output, key);
    }

    private static void send(Context context, String action, long taskId) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("action", action);
        intent.putExtra("taskId", taskId);
        context.startForegroundService(intent);
    }

    public static long addDownloadTask(Context context, DownloadInfo info) {
        long id = Plan.addPlan(context, info);
        send(context, "Start", id);
        return id;
    }

    /** Resumes: the task goes on from what it already has on disk. */
    public static void startTask(Context context, long id) {
        Plan.updateStatus(id, Plan.Status_Downloading);
        send(context, "Start", id);
    }

    /** Starts the task anew from its plan as it is now (e.g. after a resolution was chosen). */
    public static void refreshTask(Context context, long id) {
        send(context, "Stop", id);
        startTask(context, id);
    }

    public static void restartTask(Context context, long id) {
        Plan.updateProgress(id, 0, 0, "0%");
        refreshTask(context, id);
    }

    /** The task stops where it is and is left to be resumed, as a stopped FileTask is; Finish ends a live recording. */
    public static void pauseTask(Context context, long id) {
        Plan.updateStatus(id, Plan.Status_Failed);
        send(context, "Stop", id);
    }

    /** The service, finding the plan gone, stops the task and removes its local files. */
    public static void deleteTask(Context context, long id, boolean withFile) {
        Plan plan = Plan.getPlan(id);
        Plan.delete(id);
        send(context, "Stop", id);
        if (withFile && plan != null && StringUtils.isNotEmpty(plan.targetUri)) {
            DocumentFile.fromSingleUri(context, Uri.parse(plan.targetUri)).delete();
        }
    }

    public static void deleteAllTasks(Context context, boolean withFiles) {
        for (Plan plan : Plan.getPlanList()) {
            deleteTask(context, plan.getId(), withFiles);
        }
    }

    public static void clearAll(Context context) {
        deleteAllTasks(context, false);
    }

    public static void clearFinished(Context context) {
        for (Plan plan : Plan.getFinishTaskList()) {
            deleteTask(context, plan.getId(), false);
        }
    }
}
