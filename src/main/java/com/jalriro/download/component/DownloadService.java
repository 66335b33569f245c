/*
 * Runs downloads inside an Android service, keeping the running tasks in a concurrent map keyed by
 * plan id. Each start command names an action and a task id: Start builds the task class matching
 * the plan's type and starts it, Stop halts and removes it, and Finish hands a live recording task
 * over to saving. A low-priority thread asks every running task to report progress every 1.5
 * seconds while running is true. Each change to the task set refreshes the shared task-list
 * notification, and the service stops itself once the map is empty; onDestroy stops all tasks,
 * shuts the torrent client down and exits the process.
 */
package com.jalriro.download.component;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.jalriro.download.core.DownloadTask;
import com.jalriro.download.core.FileTask;
import com.jalriro.download.core.FlvLiveTask;
import com.jalriro.download.core.HlsDownloadTask;
import com.jalriro.download.core.LiveMpdDownloadTask;
import com.jalriro.download.core.LiveTsTask;
import com.jalriro.download.core.M3U8LiveTask;
import com.jalriro.download.core.MergeTask;
import com.jalriro.download.core.MpdTask;
import com.jalriro.download.core.ParallelTask;
import com.jalriro.download.core.Plan;
import com.jalriro.download.core.TorrentTask;
import com.jalriro.download.torrent.TorrentClient;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;

public final class DownloadService extends Service {

    private static final String TAG = DownloadService.class.getSimpleName();
    /**
     * Volatile because onDestroy clears it on the main thread while the monitor thread reads it in
     * its loop.
     */
    private volatile boolean running = false;
    /**
     * Concurrent so the monitor thread can read it while the synchronized methods change it.
     */
    private Map<Long, DownloadTask> tasks = new ConcurrentHashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The torrent client is set up before any task can start and is torn down in onDestroy.
        TorrentClient.init(this);
        this.running = true;
        Thread monitorThread = new Thread(this::monitorSpeed);
        monitorThread.setPriority(Thread.MIN_PRIORITY);
        monitorThread.start();
        Log.d(TAG, "下载服务创建");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "下载服务被杀死");
        this.running = false;
        // The notification is removed and every task stopped before the map is cleared, the
        // torrent client destroyed and the process ended by System.exit.
        stopForeground(true);
        DownloadNotificationReceiver.cancelContentNotification(this);
        for (Long taskId : tasks.keySet()) {
            stopTask(taskId);
        }
        tasks.clear();
        TorrentClient.destroy();
        System.exit(0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without an action stops the service; a missing taskId reads as 0.
        String action = intent.getStringExtra("action");
        long taskId = intent.getLongExtra("taskId", 0);
        if (StringUtils.isEmpty(action)) {
            stopSelf();
            return super.START_NOT_STICKY;
        }
        try {
            switch (action) {
                case "Start":
                    startTask(taskId);
                    break;
                case "Stop":
                    stopTask(taskId);
                    break;
                case "Finish":
                    finishTask(taskId);
                    break;
                default:
                    stopSelf();
            }
        } catch (Exception e) {
            e.printStackTrace();
            markTaskFailed(taskId, e);
            stopSelf();
        }
        return super.START_NOT_STICKY;
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        Log.d(TAG, "下载服务超时");
        super.onTimeout(startId, fgsType);
        for (Plan plan : Plan.getPlanList()) {
            if (StringUtils.equals(plan.status, "Downloading")) {
                markTaskFailed(plan.getId(), new TimeoutException("service timeout need restart app to reset system limit"));
            }
        }
        stopSelf(startId);
    }

    /**
     * Sets status Failed with the exception message as remark; a
     * ForegroundServiceStartNotAllowedException gets a fixed remark instead.
     */
    private synchronized void markTaskFailed(long taskId, Exception e) {
        Plan.updateStatus(taskId, "Failed");
        String remark = e.getMessage();
        if (e instanceof ForegroundServiceStartNotAllowedException) {
            remark = "service exceeds 6 hours need restart app to reset system limit";
        }
        Plan.updateRemark(taskId, remark);
    }

    private synchronized void startTask(long taskId) {
        DownloadTask downloadTask = tasks.get(taskId);
        // A task already in memory is not started twice: its Start only posts the foreground
        // notification again, and the service goes on with every task.
        if (downloadTask != null) {
            refreshNotification();
        } else {
            Plan plan = Plan.getPlan(taskId);
            if (plan == null) {
                // No such task: the service stops only when no other task runs.
                if (tasks.isEmpty()) {
                    stopSelf();
                }
            } else {
                // The plan type picks the task class; type 1 and any unlisted value fall through
                // to FileTask.
                switch (plan.type) {
                    case 4:
                        downloadTask = new ParallelTask(this, plan.getId());
                        break;
                    case 2:
                        downloadTask = new HlsDownloadTask(this, plan.getId());
                        break;
                    case 5:
                        downloadTask = new MpdTask(this, plan.getId());
                        break;
                    case 3:
                        downloadTask = new M3U8LiveTask(this, plan.getId());
                        break;
                    case 6:
                        downloadTask = new LiveMpdDownloadTask(this, plan.getId());
                        break;
                    case 7:
                        downloadTask = new FlvLiveTask(this, plan.getId());
                        break;
                    case 8:
                        downloadTask = new LiveTsTask(this, plan.getId());
                        break;
                    case 9:
                        downloadTask = new MergeTask(this, plan.getId());
                        break;
                    case 10:
                        downloadTask = new TorrentTask(this, plan.getId());
                        break;
                    default:
                        downloadTask = new FileTask(this, plan.getId());
                }
                // The loaded plan is attached and the task is put in the map before startDownload,
                // so the monitor thread and the notification already see it while it starts.
                downloadTask.plan = plan;
                this.tasks.put(taskId, downloadTask);
                Log.d(TAG, "创建任务" + downloadTask + ", taskId=" + downloadTask.getTaskId());
                downloadTask.startDownload();
                Log.d(TAG, "启动任务" + downloadTask + ", taskId=" + downloadTask.getTaskId());
                refreshNotification();
            }
        }
    }

    /**
     * Stops the task if it is running, then always removes the id, which stops the whole service
     * when it was the last task.
     */
    private synchronized void stopTask(long taskId) {
        Log.d(TAG, "开始停止任务 taskId=" + taskId);
        DownloadTask downloadTask = tasks.get(taskId);
        if (downloadTask != null) {
            Log.d(TAG, "开始停止任务 task=" + downloadTask +  ", taskId=" + taskId);
            downloadTask.stopTask();
            Log.d(TAG, "停止任务" + downloadTask + ", taskId=" + downloadTask.getTaskId());
        }
        removeTask(taskId, false);
        if (Plan.getPlan(taskId) == null) {
            // 任务已经删除，清除本地残余文件
            DownloadTask.deleteTaskFiles(this,  taskId);
        }
    }

    /**
     * Removes the task without refreshing the notification or stopping the service. Tasks of the
     * four live kinds switch to saving what they recorded, any other task is only dropped from the
     * map, and an id not in the map marks the plan Failed and shows a toast.
     */
    private synchronized void finishTask(long taskId) {
        DownloadTask downloadTask = tasks.remove(taskId);
        if (downloadTask == null) {
            Plan.updateStatus(taskId, "Failed");
            Toast.makeText(this, "task not running, run the task first", Toast.LENGTH_SHORT).show();
        } else {
            if (downloadTask instanceof M3U8LiveTask) {
                M3U8LiveTask liveTask = (M3U8LiveTask) downloadTask;
                liveTask.startSaving();
            }  else if (downloadTask instanceof LiveMpdDownloadTask) {
                LiveMpdDownloadTask liveTask = (LiveMpdDownloadTask) downloadTask;
                liveTask.startSaving();
            } else if (downloadTask instanceof FlvLiveTask) {
                FlvLiveTask liveTask = (FlvLiveTask) downloadTask;
                liveTask.startSaving();
            } else if (downloadTask instanceof LiveTsTask) {
                LiveTsTask liveTask = (LiveTsTask) downloadTask;
                liveTask.startSaving();
            }
        }
    }

    /**
     * With restart true, startTask builds a fresh task from the stored plan, since the id has just
     * left the map; the monitor is reentrant, so this nested synchronized call is allowed.
     * Otherwise an empty map stops the service and a non-empty one refreshes the notification.
     */
    public synchronized void removeTask(long taskId, boolean restart) {
        tasks.remove(taskId);
        Log.d(TAG, "删除任务, taskId=" + taskId);
        if (restart) {
            startTask(taskId);
        } else {
            if (tasks.isEmpty()) {
                Log.d(TAG, "停止下载服务");
                stopSelf();
            } else {
                refreshNotification();
                Log.d(TAG, "删除正在下载任务:" + taskId + ", 当前下载任务池:" + tasks.size());
            }
        }
    }

    public synchronized void refreshNotification() {
        DownloadNotificationReceiver.showTasksNotification(this, tasks.values());
    }

    /**
     * Body of the monitor thread: every 1500 ms it asks each running task to report progress,
     * until running turns false or the thread is interrupted.
     */
    private void monitorSpeed() {
        Log.d(TAG, "速度监控线程启动");
        while (running) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                running = false;
                Log.d(TAG, "速度监控线程被打断");
                break;
            }
            // The keys are copied and each task looked up again, since a task may be removed
            // between the copy and the lookup; such a task is skipped.
            List<Long> ids = new LinkedList<>();
            ids.addAll(tasks.keySet());
            for (long taskId : ids) {
                DownloadTask task = tasks.get(taskId);
                if (task == null) continue;
                task.reportProgress();
            }
            Log.d(TAG, "速度监控线程运行中");
        }
        Log.d(TAG, "速度监控线程死亡");
    }
}
