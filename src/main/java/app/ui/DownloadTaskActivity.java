/*
 * Shows the list of download tasks and adds new tasks to it. The static addDownloadTask builds a
 * DownloadInfo from a URL and an optional name, stores it through AppConfig, then opens this
 * screen. onCreate binds the TaskListView, sets its listener and starts its monitor, and onDestroy
 * stops it. The overflow menu's clear and delete actions change the stored tasks through
 * AppConfig, then call getData so the list reloads. Both delete actions ask for confirmation
 * first.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.common.util.AndroidVersion;
import com.jalriro.common.util.DialogUtils;
import com.jalriro.common.util.MetaDataUtil;
import com.jalriro.download.api.DownloadInfo;
import com.jalriro.download.component.TaskListView;

import app.base.BaseActivity;
import app.premium.PremiumManager;
import app.premium.StubActivity;
import app.res.ids.LayoutIds;
import app.res.ids.StringIds;
import app.res.ids.ViewIds;

import config.AppConfig;
import download.DownloadDirectory;

import org.apache.commons.lang3.StringUtils;

/**
 * 下载任务页面，封装了添加任务的方法
 */
public final class DownloadTaskActivity extends StubActivity {

    private TaskListView taskListView;

    public static void addDownloadTask(BaseActivity activity, String url, String fileName) {
        // A null or empty URL adds no task and shows only a toast asking the user to wait for the
        // page to load.
        if (StringUtils.isEmpty(url)) {
            Toast.makeText(activity, "wait page load finish", Toast.LENGTH_SHORT).show();
            return;
        }
        // The same URL is passed as both constructor arguments. The file name defaults to
        // "video.mp4". A non-empty name gets ".mp4" appended, so "clip" becomes "clip.mp4".
        DownloadInfo info = new DownloadInfo(url, url);
        info.fileName = "video.mp4";
        if (StringUtils.isNotEmpty(fileName)) {
            info.fileName = fileName + ".mp4";
        }
        // The location is stored as the URI string of whatever directory DownloadDirectory returns
        // at the moment the task is added.
        info.location = DownloadDirectory.getDirectory(activity).getUri().toString();

        AppConfig.addDownloadTask(activity, info);
        Toast.makeText(activity, "add download task success", Toast.LENGTH_SHORT).show();
        // After the task is stored, this screen is opened from the caller's activity, where the
        // new task appears in the list.
        startActivity(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.layoutDownloadTask);
        taskListView = getView(ViewIds.taskList, TaskListView.class);
        // onCast is left empty. onPlay receives an error text and turns it into an email report to
        // support.
        taskListView.setListener(new TaskListView.TaskListener() {
            @Override
            public void onCast(String url) {

            }

            @Override
            public void onPlay(String error) {
                // The report holds the error, a run of blank lines, then package, version code,
                // version name and CPU info, each on its own line.
                String report = "download error: " + error + "\n\n\n\n\n"
                        + "Package: " + getContext().getPackageName() + "\n"
                        + "VersionCode: " + MetaDataUtil.getVersionCode(getContext()) + "\n"
                        + "VersionName: " + MetaDataUtil.getVersionName(getContext()) + "\n"
                        + "CPU: " + AndroidVersion.getCpuInfo();
                AndroidVersion.sendEmail(getContext(), PremiumManager.getSupportEmail(getContext()), "Tincat Tube Download Error Report", report);
            }
        });
        // Monitoring starts once the listener is attached, and onDestroy is the only place that
        // stops it.
        taskListView.startMonitor();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that runs before onCreate assigned the view. Clearing
        // the field drops the reference once monitoring has stopped.
        if (taskListView != null) {
            taskListView.stopMonitor();
            taskListView = null;
        }
    }

    public static void startActivity(Context context) {
        context.startActivity(ProxyDelegate.createIntent(context, DownloadTaskActivity.class));
    }

    /**
     * The View parameter makes this usable as a click handler. It builds a popup anchored on the
     * pressed view. The two clear items run at once, while the two delete items go through a
     * confirm dialog.
     */
    public void more(View moreView) {
        DialogUtils.PopupMenuBuilder popupMenu = DialogUtils.createPopupMenu(getActivity(), moreView);
        popupMenu.addItem(getString(StringIds.clearAll), this::clearAllTasks);
        popupMenu.addItem(getString(StringIds.clearFinished), this::clearFinishedTasks);
        popupMenu.addItem(getString(StringIds.deleteAll), this::confirmDeleteAll);
        popupMenu.addItem(getString(StringIds.deleteAllWithFiles), this::confirmDeleteAllWithFiles);
        popupMenu.show();
    }

    /**
     * After AppConfig changes the stored tasks, getData reloads the list so the view matches the
     * stored state.
     */
    private void clearAllTasks() {
        AppConfig.clearAll(getContext());
        taskListView.getData();
    }

    private void clearFinishedTasks() {
        AppConfig.clearFinished(getContext());
        taskListView.getData();
    }

    private void confirmDeleteAll() {
        DialogUtils.showConfirmDialog(getActivity(), "Delete all tasks?", this::onDeleteAllConfirmed);
    }

    /**
     * Nothing happens unless the answer is true. The false flag is what separates this from the
     * "with files" variant below.
     */
    private void onDeleteAllConfirmed(Boolean isConfirmed) {
        if (isConfirmed) {
            AppConfig.deleteAllTasks(getContext(), false);
            taskListView.getData();
        }
    }

    private void confirmDeleteAllWithFiles() {
        DialogUtils.showConfirmDialog(getActivity(), "Delete all tasks with files?", this::onDeleteAllWithFilesConfirmed);
    }

    /**
     * Same as onDeleteAllConfirmed, but passes true, which matches the dialog's "with files"
     * wording.
     */
    private void onDeleteAllWithFilesConfirmed(Boolean isConfirmed) {
        if (isConfirmed) {
            AppConfig.deleteAllTasks(getContext(), true);
            taskListView.getData();
        }
    }

}
