/*
 * Shows download tasks as rows of a JListView, rebuilt from Plan.getPlanList() as JSONObject
 * items, and turns taps on each row's buttons into task actions. getData clears the adapter, skips
 * plans that fail the name or finished filters, maps each plan's type and status to display flags,
 * and notifies the adapter once at the end. The listener set in the constructor resumes, pauses,
 * restarts, refreshes or deletes tasks through AppConfig. It also launches pickers whose callbacks
 * write the chosen resolution or file priorities into plan.extral before refreshing the task.
 * startMonitor and stopMonitor share the volatile running flag, and while it is set a background
 * thread posts getData to the UI thread every 1.5 seconds.
 */
package com.jalriro.download.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import res.Ids;
import res.Layouts;
import res.Strings;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.AndroidVersion;
import com.jalriro.common.util.DialogUtils;
import com.jalriro.common.util.DocumentPickerUtil;
import com.jalriro.common.util.HttpUtils;
import com.jalriro.common.util.SpeedFormatter;
import com.jalriro.common.util.UiThreadUtil;
import com.jalriro.download.core.DownloadTask;
import com.jalriro.download.core.HlsDownloadTask;
import com.jalriro.download.core.Plan;
import com.jalriro.download.m3u8.M3U8;
import com.jalriro.download.m3u8.M3U8ResolutionInfo;
import com.jalriro.download.mpd.MPDResolutionInfo;
import com.jalriro.download.mpd.Mpd;
import com.jalriro.download.torrent.TorrentMeta;
import com.jalriro.download.yt.YtResolutionInfo;
import com.jalriro.juicer.view.JListView;

import app.base.BaseActivity;
import app.filemanager.FileManagerActivity;
import app.picker.ResolutionSelectActivity;
import app.picker.MpdPickerActivity;
import app.picker.TranscodeChooserActivity;
import app.picker.TorrentFilePickerActivity;
import app.picker.YtPickerActivity;

import config.AppConfig;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public final class TaskListView extends FrameLayout {
    /**
     * Gates the cast entry of the row menu; false until setCastEnable is called.
     */
    private boolean castEnabled = false;
    /**
     * Stored lowercased by setFilter; null or blank means getData applies no name filter.
     */
    private String filterText;
    /**
     * When true, getData leaves out plans whose status is "Finish".
     */
    private boolean filterFinished = false;
    private JListView listView;
    /**
     * Volatile because stopMonitor writes it on one thread while the monitor thread reads it in
     * its loop.
     */
    private volatile boolean running;
    /**
     * Optional receiver for play and cast; while it is null both menu entries do nothing.
     */
    private TaskListener listener;

    public TaskListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor the constructor returns before inflating, so listView stays null
        // there.
        if (isInEditMode()) {
            return;
        }

        // Inflated with no parent, so the layout's own root params are not applied and the list is
        // added with explicit MATCH_PARENT sizes instead.
        listView = (JListView) LayoutInflater.from(context).inflate(Layouts.taskList, null);
        addView(listView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // Only onItemTouch acts: it branches on the id of the touched child view, and each branch
        // returns, so one touch runs at most one action.
        listView.setOnListClickListener(new JListView.ItemListener() {
            @Override
            public void onItemTouch(View view, JSONObject item, int position) {
                // Assumes the hosting context is a BaseActivity; the item's "id" is the Plan id
                // that getData put into the row.
                BaseActivity activity = (BaseActivity) getContext();
                long id = item.getLongValue("id");
                Plan plan = Plan.getPlan(id);
                int viewId = view.getId();
                if (viewId == Ids.resume) {
                    // 恢复
                    AppConfig.startTask(TaskListView.this.getContext(), id);
                    return;
                }
                if (viewId == Ids.refresh) {
                    // 刷新
                    AppConfig.refreshTask(TaskListView.this.getContext(), id);
                    TaskListView.this.getData();
                    return;
                }
                // Type codes match the labels in getData: 2 is M3U8, 5 and 6 are MPD, 9 is YT
                // Video; any other type reaches the return with nothing launched.
                if (viewId == Ids.resolution) {
                    // 分辨率选择
                    int type = plan.type;
                    String url = plan.url;
                    if (type == 2) {
                        // M3U8
                        M3U8 m3u8;
                        try {
                            // Reads the playlist saved in the task directory; a null result and a
                            // read or parse error each show a different toast and stop before the
                            // picker opens.
                            m3u8 = HlsDownloadTask.loadM3U8(DownloadTask.resolveTaskDir(TaskListView.this.getContext(), id), url);
                            if (m3u8 == null) {
                                Toast.makeText(context, "m3u8 file not exists", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } catch (Exception e) {
                            Toast.makeText(context, "error m3u8 file", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The picker callback hands the chosen variant to applyM3u8Resolution,
                        // which fetches it on a new thread.
                        ResolutionSelectActivity.launchForResult(activity,
                                m3u8,
                                resolutionInfo -> applyM3u8Resolution(id,
                                        context,
                                        plan,
                                        url,
                                        resolutionInfo));
                    }
                    if (type == 5 || type == 6) {
                        // MPD
                        Mpd mpd;
                        try {
                            mpd = Mpd.readMpdFromFile(DownloadTask.resolveTaskDir(TaskListView.this.getContext(), id),
                                    url);
                        } catch (Exception e) {
                            Toast.makeText(context, "error mpd file", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        MpdPickerActivity.launch((BaseActivity) TaskListView.this.getContext(),
                                mpd, resolutionInfo -> applyMpdResolution(plan, id, resolutionInfo));
                    }
                    if (type == 9) {
                        // The task directory and "file" are joined by plain string concatenation,
                        // as with plan.fileName in the torrent branch, so the path lies inside the
                        // directory only if resolveTaskDir's result ends with a separator.
                        YtPickerActivity.launch(activity,
                                new File(DownloadTask.resolveTaskDir(TaskListView.this.getContext(), id) + "file"),
                                plan.url, resolutionInfo -> applyYtResolution(id, plan, resolutionInfo));
                    }
                    return;
                }
                if (viewId == Ids.selectFile) {
                    // torrent 选择任务
                    String uri = DownloadTask.resolveTaskDir(TaskListView.this.getContext(), id) + plan.fileName;
                    TorrentFilePickerActivity.launch(activity, uri, priorities -> applyTorrentPriorities(uri, plan, id, priorities));
                    return;
                }
                if (viewId == Ids.restart) {
                    // 重新下载
                    AppConfig.restartTask(TaskListView.this.getContext(), id);
                    TaskListView.this.getData();
                    return;
                }
                if (viewId == Ids.finish) {
                    // 结束直播录制：DownloadService 的 Finish 动作
                    context.startForegroundService(new Intent(context, DownloadService.class).putExtra("action", "Finish").putExtra("taskId", id));
                    TaskListView.this.getData();
                    return;
                }
                if (viewId == Ids.pause) {
                    // 暂停下载
                    AppConfig.pauseTask(TaskListView.this.getContext(), id);
                    TaskListView.this.getData();
                    return;
                }
                if (viewId == Ids.more) {
                    // 操作按钮
                    DialogUtils.PopupMenuBuilder actions = DialogUtils.createPopupMenu(activity, view);
                    // The cast entry needs both the flag and a URL containing one of three
                    // substrings; because contains matches anywhere, ".mp4" followed by a query
                    // string still qualifies.
                    if (castEnabled && (plan.url.contains(".m3u8") || plan.url.contains(".mpd") || plan.url.contains(".mp4"))) {
                        actions.addItem(context.getString(Strings.cast), () -> cast(plan));
                    }
                    actions.addItem(context.getString(Strings.copyUrl), () -> copyUrl(plan, context));
                    actions.addItem(context.getString(Strings.shareUrl), () -> shareUrl(plan));
                    actions.addItem(context.getString(Strings.delete), () -> confirmDelete(activity, id));
                    actions.addItem(context.getString(Strings.deleteWithFile), () -> confirmDeleteWithFile(activity, id));
                    int type = plan.type;
                    // Types 2, 3, 5 and 6 (M3U8, M3U8 Live, MPD and MPD Live) also get the
                    // transcode chooser and the open-location entry.
                    if (type == 2 || type == 3 || type == 5 || type == 6) {
                        actions.addItem(context.getString(Strings.selectFile),
                                () -> TranscodeChooserActivity.start(activity, id));
                        actions.addItem(context.getString(Strings.openLocation), () -> openFileLocation(plan));
                    }
                    actions.addItem(context.getString(Strings.changeLocation), () -> pickDirectory(context, plan));
                    actions.addItem(context.getString(Strings.play), () -> play(plan));
                    actions.show();
                    return;
                }
                if (viewId == Ids.liveAutoEnd) {
                    SwitchCompat liveAutoEndSwitch = (SwitchCompat) view;
                    // Persists the switch's new checked state at once; getData reads it back as
                    // liveAutoEnd == 1.
                    Plan.updateLiveAutoEnd(plan.getId(), liveAutoEndSwitch.isChecked());
                    return;
                }
            }

            @Override
            public void onItemClick(View view, JSONObject item, int position) {
            }

            private void applyM3u8Resolution(long id, Context context, Plan plan, String url,
                                             M3U8ResolutionInfo resolutionInfo) {
                // Runs on a new thread because downloadM3u8 does network and file I/O.
                new Thread(() -> downloadM3u8(id, context, resolutionInfo, plan, url)).start();
            }

            private void downloadM3u8(long id, Context context, M3U8ResolutionInfo resolutionInfo,
                                      Plan plan,
                                      String url) {
                // Steps run in order: status set to Downloading, variant downloaded into a
                // per-task cache file, parsed together with that file's text, then the file
                // deleted.
                try {
                    // 下载所选的m3u8，解析后保存到任务目录
                    Plan.updateStatus(id, "Downloading");
                    // Each task has its own cache file, so selections for two tasks running at
                    // once keep their playlists apart.
                    File f = new File(context.getCacheDir().getAbsolutePath() + "/tmp" + id + ".m3u8");
                    M3U8 m3u8 =
                            M3U8.parse(HttpUtils.downloadFile(resolutionInfo.videoUrl,
                                    plan.getHeader(), f.getAbsolutePath(), null), FileUtils.readFileToString(f, "utf-8"));
                    f.delete();
                    // The choice is written into extral and persisted before the type change, so
                    // the task record holds the selection when it is refreshed.
                    plan.setExtralM3U8ResolutionInfo(resolutionInfo);
                    Plan.updateExtral(id, plan.extral);
                    // A live playlist switches the task to Type_M3U8_Live and points it at the variant URL
                    // itself, while a fixed playlist keeps the original URL as Type_M3U8 and stores
                    // the parsed variant in the task directory instead.
                    if (m3u8.isLive()) {
                        Plan.changeType(id, resolutionInfo.videoUrl, Plan.Type_M3U8_Live);
                    } else {
                        Plan.changeType(id, url, Plan.Type_M3U8);
                        // A failure to save the parsed playlist fails the task below instead of
                        // refreshing it.
                        try {
                            HlsDownloadTask.saveM3U8(DownloadTask.resolveTaskDir(TaskListView.this.getContext(), id),
                                    resolutionInfo.videoUrl,
                                    m3u8);
                        } catch (IOException e) {
                            e.printStackTrace();
                            throw e;
                        }
                    }
                    // Reached only when every step succeeded; any IOException instead stores its
                    // message as the remark and marks the task Failed, which getData shows through
                    // showRemark and canStart.
                    AppConfig.refreshTask(TaskListView.this.getContext(), id);
                } catch (IOException e) {
                    Plan.updateRemark(id, e.getMessage());
                    Plan.updateStatus(id, "Failed");
                }

            }

            // Unlike the M3U8 and YT paths, this neither changes the status nor catches errors; it
            // only stores the selection and refreshes.
            private void applyMpdResolution(Plan plan, long id, MPDResolutionInfo resolutionInfo) {
                plan.setExtralMPDResolutionInfo(resolutionInfo);
                Plan.updateExtral(id, plan.extral);
                AppConfig.refreshTask(TaskListView.this.getContext(), id);
            }

            private void applyYtResolution(long id, Plan plan, YtResolutionInfo resolutionInfo) {
                try {
                    String url = resolutionInfo.videoUrl;
                    String fileName;
                    // The extension follows videoUrl: with a title of "clip" the file becomes
                    // "clip.mp4" when videoUrl is non-empty and "clip.mp3" when it is null or
                    // empty.
                    if (StringUtils.isNotEmpty(url)) {
                        fileName = resolutionInfo.title + ".mp4";
                    } else {
                        fileName = resolutionInfo.title + ".mp3";
                    }
                    Plan.updateFileName(id, fileName);
                    Plan.updateStatus(id, "Downloading");
                    plan.setExtralYtResolutionInfo(resolutionInfo);
                    Plan.updateExtral(id, plan.extral);

                    AppConfig.refreshTask(TaskListView.this.getContext(), id);
                } catch (Exception e) {
                    Plan.updateRemark(id, e.getMessage());
                    Plan.updateStatus(id, "Failed");
                }
            }

            private void applyTorrentPriorities(String torrent, Plan plan, long id,
                                                String[] priorities) {
                // Wraps the torrent path and the per-file priorities into a TorrentMeta stored in
                // extral, then refreshes the task so it picks them up.
                TorrentMeta meta = new TorrentMeta();
                meta.torrentUri = torrent;
                meta.priorities = priorities;
                plan.setExtralTorrentMeta(meta);

                Plan.updateExtral(id, plan.extral);

                AppConfig.refreshTask(TaskListView.this.getContext(), id);
            }

            private void cast(Plan plan) {
                if (TaskListView.this.listener != null) {
                    listener.onCast(plan.url);
                }
            }

            private void copyUrl(Plan plan, Context context) {
                AndroidVersion.copyToClipboard(TaskListView.this.getContext(), plan.url);
                Toast.makeText(context, "copy Success",
                        Toast.LENGTH_SHORT)
                        .show();
            }

            private void shareUrl(Plan plan) {
                AndroidVersion.shareText(TaskListView.this.getContext(), "Share Url", plan.url);
            }

            private void confirmDelete(BaseActivity activity, long id) {
                // Deletion waits for confirmation; this path passes false to deleteTask, while the
                // "with file" path below passes true.
                DialogUtils.showConfirmDialog(activity,
                        "Delete this task?", isConfirm -> onDeleteConfirmed(id,
                                isConfirm));
            }

            private void onDeleteConfirmed(long id, Boolean isConfirm) {
                // Nothing happens on a cancelled dialog; a confirmed delete also rebuilds the
                // list.
                if (isConfirm) {
                    AppConfig.deleteTask(TaskListView.this.getContext(), id, false);
                    TaskListView.this.getData();
                }
            }

            private void confirmDeleteWithFile(BaseActivity activity, long id) {
                DialogUtils.showConfirmDialog(activity,
                        "Delete this task with file?", isConfirm -> onDeleteWithFileConfirmed(id,
                                isConfirm));
            }

            private void onDeleteWithFileConfirmed(long id, Boolean isConfirm) {
                if (isConfirm) {
                    AppConfig.deleteTask(TaskListView.this.getContext(), id, true);
                    TaskListView.this.getData();
                }
            }

            private void openFileLocation(Plan plan) {
                // Opens the file manager at the task's working directory, not at its target
                // location.
                FileManagerActivity.start(TaskListView.this.getContext(), DownloadTask.resolveTaskDir(TaskListView.this.getContext(),
                        plan.getId()));
            }

            private void play(Plan plan) {
                if (TaskListView.this.listener != null) {
                    listener.onPlay(plan.url);
                }
            }

            private void pickDirectory(Context context, Plan plan) {
                // A null uri means no folder was granted and only a toast is shown.
                DocumentPickerUtil.pickFolderTree((BaseActivity) getContext(), uri -> {
                    if (uri == null) {
                        Toast.makeText(context, "failed to access dir",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Takes persistable read and write permission so the granted tree stays usable
                    // after the app restarts, then stores it as the plan's location.
                    context.getContentResolver().takePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Plan.updateLocationUri(plan.getId(), uri);
                });
            }
        });
    }

    /**
     * Each call starts a new thread, so two calls without a stopMonitor in between leave two loops
     * polling. The thread casts the context to Activity to post work to the UI thread.
     */
    public void startMonitor() {
        running = true;
        new Thread(new Runnable() {

            @Override
            public void run() {
                Log.d(TaskListView.class.getSimpleName(), "下载监控开始");
                // The flag is checked once per pass, so after stopMonitor the thread may post one
                // more refresh and ends within about 1.5 seconds.
                while (running) {
                    UiThreadUtil.runOnUiThread((Activity) getContext(), () -> refreshData());
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged and the loop continues, so clearing running
                        // is the only way to end it.
                        e.printStackTrace();
                    }
                }
                Log.d(TaskListView.class.getSimpleName(), "下载监控结束");
            }

            private void refreshData() {
                TaskListView.this.getData();
            }
        }) {
            {
                // Runs at minimum priority so polling yields to the download and UI threads.
                setPriority(MIN_PRIORITY);
            }
        }.start();
    }

    /**
     * Only clears the flag; the running loop sees it on its next check.
     */
    public void stopMonitor() {
        running = false;
    }

    public void getData() {
        // Items are added with notify set to false, and a single notifyDataSetChanged at the end
        // redraws the whole list.
        listView.getAdapter().clear(false);
        for (Plan plan : Plan.getPlanList()) {
            // Matching ignores case because filterText is lowercased in setFilter and fileName
            // here: the filter "Movie" becomes "movie" and matches "My.MOVIE.mp4".
            if (StringUtils.isNotBlank(filterText) && !plan.fileName.toLowerCase().contains(filterText)) {
                // 过滤
                continue;
            }
            if (filterFinished && plan.status.equals("Finish")) {
                continue;
            }
            JSONObject task = new JSONObject();
            task.put("id", plan.getId());
            task.put("type", plan.type);
            task.put("url", plan.url);
            task.put("targetUri", plan.targetUri);
            task.put("fileName", plan.fileName);
            task.put("size", SpeedFormatter.formatFileSize(plan.fileSize));
            task.put("status", plan.status);
            // Speed uses the same size formatter with " / s" appended.
            task.put("speed", SpeedFormatter.formatFileSize(plan.speed) + " / s");
            task.put("progress", plan.progressText);
            task.put("liveAutoEnd", plan.liveAutoEnd == 1);
            task.put("canOperate", true);
            task.put("isM3U8Encrypted", StringUtils.isNotEmpty(plan.m3u8EncryptMethod));
            if (StringUtils.isNotEmpty(plan.m3u8EncryptMethod)) {
                task.put("m3u8EncryptInfo", "Encrypted By " + plan.m3u8EncryptMethod);
            }
            // Buttons follow status: pause only while Downloading, start only when Failed, and
            // speed shown whenever pause is.
            String status = plan.status;
            task.put("isFinish", "Finish".equals(status));
            task.put("canPause", "Downloading".equals(status));
            task.put("canStart", "Failed".equals(status));
            task.put("canShowSpeed", task.getBooleanValue("canPause"));
            // Live types 3, 6, 7 and 8 show a finish button instead of the speed, and the auto-end
            // switch until the task is finished.
            if (plan.type == 3 || plan.type == 6 || plan.type == 7 || plan.type == 8) {
                task.put("canFinish", task.getBooleanValue("canPause"));
                task.put("canShowSpeed", Boolean.FALSE);
                task.put("showLiveAutoEnd", !task.getBooleanValue("isFinish"));
            }
            // "Resolution" status means a choice is pending: a torrent (type 10) gets the
            // file-selection button with a blank status, any other type gets the resolution
            // button, and progress reads 100%.
            if ("Resolution".equals(status)) {
                if (plan.type == 10) {
                    task.put("status", "");
                    task.put("canSelectFile", true);
                } else {
                    task.put("canResolution", true);
                }
                task.put("progress", "100%");
            }
            if (StringUtils.isNotEmpty(plan.targetUri)) {
                task.put("hasTargetUri", true);
            }
            task.put("remark", plan.remark);
            // A remark appears only for a failed task with a non-empty remark.
            task.put("showRemark", "Failed".equals(status) && StringUtils.isNotEmpty(plan.remark));
            // Types without a case here leave the row with no "taskType" key.
            switch (plan.type) {
                case 1:
                    task.put("taskType", "File");
                    break;
                case 4:
                    task.put("taskType", "Parallel");
                    break;
                case 2:
                    task.put("taskType", "M3U8");
                    break;
                case 3:
                    task.put("taskType", "M3U8 Live");
                    break;
                case 5:
                    task.put("taskType", "MPD");
                    break;
                case 6:
                    task.put("taskType", "MPD Live");
                    break;
                case 7:
                    task.put("taskType", "FLV Live");
                    break;
                case 9:
                    task.put("taskType", "YT Video");
                    break;
                case 10:
                    task.put("taskType", "Torrent");
                    break;
                case 8:
                    task.put("taskType", "TS Live");
                    break;
            }
            listView.addItem(task, Layouts.taskItem, false);
        }
        listView.getAdapter().notifyDataSetChanged();
    }

    public JListView getListView() {
        return listView;
    }

    /**
     * Affects only menus built after the call, since each menu reads the flag when it opens.
     */
    public void setCastEnable(boolean enable) {
        this.castEnabled = enable;
    }

    /**
     * Stores the filter lowercased and rebuilds the list right away.
     */
    public void setFilter(String filter) {
        this.filterText = filter.toLowerCase();
        getData();
    }

    /**
     * Does not rebuild the list; the new setting takes effect on the next getData.
     */
    public void setFilterFinished(boolean filterFinished) {
        this.filterFinished = filterFinished;
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the host to receive the plan URL from the play and cast menu entries.
     */
    public interface TaskListener {
        void onPlay(String url);

        void onCast(String url);
    }
}
