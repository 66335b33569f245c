/*
 * Drives a torrent download through TorrentClient, keyed by the info hash in the TorrentMeta from
 * the plan's extra data. prepareTasks tries to resume that hash first. If resuming throws, it
 * parses the .torrent saved in the task dir, applies per-file priorities, starts a new download
 * and stores the returned hash back into the plan. updateProgress polls the status, logs it and
 * reports percentage and rate. When the torrent is finished while the task runs, it stops the task
 * and calls startSaving. produceParts hands over the whole task dir, and shutdownExecutor pauses
 * the torrent by the same hash.
 */
package com.jalriro.download.core;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONWriter;
import com.jalriro.common.util.FileUtils2;
import com.jalriro.download.component.DownloadService;
import com.jalriro.download.torrent.TorrentClient;
import com.jalriro.download.torrent.TorrentMeta;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import org.libtorrent4j.Priority;
import org.libtorrent4j.TorrentInfo;
import org.libtorrent4j.TorrentStatus;

public final class TorrentTask extends DownloadTask {
    private static final String TAG = "t";

    private TorrentMeta meta;

    /**
     * The target is targetBasePath joined directly with fileName, so the base path must end with a
     * separator. An IOException is rethrown unchecked.
     */
    public static void copyUriToFile(Context context, String targetBasePath, Uri sourceUri, String fileName) {
        File targetFile = new File(targetBasePath + fileName);
        try {
            FileUtils2.copyUriToFile(context, sourceUri, targetFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public TorrentTask(DownloadService service, long taskId) {
        super(service, taskId);
    }

    @Override
    protected void produceParts(Consumer<TaskResult> consumer) {
        // The result is the task directory itself, which holds every file the torrent wrote.
        consumer.accept(new TaskResult(new File(getTaskDir())));
    }

    @Override
    protected void resetState(Plan plan) {
        // meta can be null here; prepareTasks stops the task in that case.
        meta = plan.getExtralTorrentMeta();
    }

    @Override
    protected void updateProgress(ProgressInfo info) {
        // With no status for the hash, the method returns and progress is left unchanged.
        TorrentStatus status = TorrentClient.findStatus(meta.hashDex);
        if (status == null) {
            return;
        }
        Log.d(TAG, "--- 任务详情 ---");
        Log.d(TAG, "状态: " + status.state());
        Log.d(TAG, "进度: " + status.progress() * 100 + "%");
        Log.d(TAG, "连接数: " + status.numConnections() + " (Peers: " + status.numPeers() + ")");
        Log.d(TAG, "下载速度: " + status.downloadPayloadRate() / 1024 + " KB/s");
        Log.d(TAG, "底层错误码: " + status.errorCode().getMessage());
        Log.d(TAG, "当前连接数 (Connections): " + status.numConnections()); // 任务的连接数
        Log.d(TAG, "种子可见数 (Peers in swarm): " + status.listPeers());
        // progress() is a fraction from 0 to 1 and is truncated after scaling: 0.537 gives 53 and
        // "53%".
        info.setProgress((int) (status.progress() * 100), (int) (status.progress() * 100) + "%");
        info.setSpeed(status.downloadRate());
        // A finished torrent is stopped before saving, so the saving step starts from a stopped
        // task.
        if (isRunning() && status.isFinished()){
            stopTask();
            Log.d(TAG, "任务已结束=" + status);
            startSaving();
        }
    }

    @Override
    protected void prepareTasks(Plan plan) {
        // Without metadata there is no hash or priority list to work with, so the task just stops.
        if (meta == null) {
            stopTask();
            return;
        }
        try {
            // Any exception from resume is taken to mean the client does not hold this torrent,
            // and the download is added anew.
            TorrentClient.resume(meta.hashDex);
        } catch (Exception e) {
            File torrentFile = new File(getTaskDir() + plan.fileName);
            TorrentInfo info = TorrentClient.parseTorrent(getContext(), torrentFile.getAbsolutePath());
            // Stored priorities are converted one by one into libtorrent4j Priority values,
            // keeping their order.
            Priority[] priorities = new Priority[meta.priorities.length];
            for (int i = 0; i < priorities.length; i++){
                priorities[i] = Priority.valueOf(meta.priorities[i]);
            }
            // The new hash is saved into meta and persisted with updateExtral, so later resume,
            // status and pause calls find the torrent.
            meta.hashDex = TorrentClient.download(info, new File(getTaskDir()), priorities);
            plan.setExtralTorrentMeta(meta);
            Plan.updateExtral(getTaskId(), plan.extral);
            Log.d(TAG, "添加任务=" + JSON.toJSONString(meta, JSONWriter.Feature.PrettyFormat));
        }
    }

    @Override
    protected void shutdownExecutor() {
        // Uses the same hash as resume; meta must have been set by resetState.
        TorrentClient.pause(meta.hashDex);
    }

}
