/*
 * Shows the files in a download task's working folder and lets the user force a merge of the
 * downloaded parts into one output. start passes the task id and a transcode mode. From these,
 * onCreate builds the folder path under the app's external downloads directory and lists its
 * files. forceMerge looks up the task's plan, builds merge data for the plan type, and hands it to
 * the playlist or MPD merger along with the mode and the audio codec shown on screen. The merge
 * callback moves to the UI thread, closes the loading dialog, and on failure offers to open the
 * task's log.
 */
package app.picker;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.common.util.AndroidVersion;
import com.jalriro.common.util.DialogUtils;
import com.jalriro.common.util.MetaDataUtil;
import com.jalriro.common.util.SpeedFormatter;
import com.jalriro.common.util.UiThreadUtil;
import com.jalriro.download.api.MergeResult;
import com.jalriro.download.core.HlsDownloadTask;
import com.jalriro.download.core.LiveMpdDownloadTask;
import com.jalriro.download.core.M3U8LiveTask;
import com.jalriro.download.core.MpdTask;
import com.jalriro.download.core.Plan;
import com.jalriro.download.m3u8.M3U8MergeData;
import com.jalriro.download.mpd.MPDMergeData;
import com.jalriro.juicer.view.JListView;

import com.jalriro.tube.R;
import app.merge.FfmpegMerger;
import parser.AttributeParser;

import java.io.File;
import java.util.Arrays;
import java.util.function.Consumer;

public final class TaskDetailActivity extends ProxyDelegate {
    private long taskId;
    /**
     * Ends with a separator, which LogActivity relies on when it appends "log".
     */
    private String taskDir;
    /**
     * Set from the "type" extra; TranscodeChooserActivity passes "software", "hardware" or
     * "without-transcoding". It is shown on screen and forwarded to the mergers.
     */
    private String transcodeMode;
    private JListView fileList;

    /**
     * Rebuilds the list from scratch on each call; only regular files are listed and subfolders
     * are skipped.
     */
    private void loadFiles() {
        fileList.getAdapter().clear(false);
        File dir = new File(taskDir);
        if(dir.exists()){
            File[] files = dir.listFiles();
            if(files != null){
                // Sorts by name length only, so "9.ts" comes before "10.ts". Names of equal length
                // keep the order listFiles returned them in.
                Arrays.sort(files, (o1, o2) -> {
                    if(o1.getName().length() > o2.getName().length()){
                        return 1;
                    }
                    if(o1.getName().length() < o2.getName().length()){
                        return -1;
                    }
                    return 0;
                });
                for(File f : files){
                    if(f.isFile()){
                        JSONObject item = new JSONObject();
                        // Numbering counts the items already added, giving "1. ", "2. " and so on.
                        item.put("index", (fileList.getAdapter().getItems().size() + 1) + ". ");
                        item.put("title", f.getName());
                        item.put("size", SpeedFormatter.formatFileSize(f.length()));
                        item.put("path", f.getAbsolutePath());
                        fileList.addItem(item, R.layout.item_file, false);
                    }
                }
            }
        }
        fileList.getAdapter().notifyDataSetChanged();
    }

    /**
     * 初始化
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_task_detail);
        // 0 is used when no id is passed.
        taskId = getIntent().getLongExtra("taskId", 0L);
        transcodeMode = getIntent().getStringExtra("type");
        // For task 42 this gives the external Downloads directory followed by "/.tasks/42/".
        taskDir = MetaDataUtil.getExternalDir(getContext(), Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/.tasks/" + taskId + "/";
        getView(R.id.task_dir, TextView.class).setText(taskDir);
        getView(R.id.type, TextView.class).setText(transcodeMode);
        fileList = getView(R.id.file_list, JListView.class);
        fileList.setOnListClickListener(new JListView.ItemListener() {
            @Override
            public void onItemClick(View view, JSONObject item, int index) {
                AndroidVersion.openFile(getContext(), item.getString("path"));
            }
        });
        loadFiles();
    }

    /**
     * 选择转码音频
     * @param view View
     */
    public void audioCodec(View view) {
        // With no transcoding, the audio codec choice is refused and the dialog is not shown.
        if(transcodeMode.equals("without-transcoding")){
            Toast.makeText(getContext(), "not support", Toast.LENGTH_SHORT).show();
            return;
        }
        final String[] array = {"copy", "aac"};
        DialogUtils.showSingleChoiceDialog(getActivity(), "Select Audio Codec", array, index -> {
            showChoice(array, index);
        });
    }

    /**
     * forceMerge later reads this label back as the audio codec.
     */
    private void showChoice(String[] array, Integer index) {
        getView(R.id.audio_codec, TextView.class).setText(array[index]);
    }

    /**
     * 强制合并
     * @param view 合并
     */
    public void forceMerge(View view) {
        // Dismissed by the merge callback, by the default branch or by the catch block.
        final Dialog progressDialog = DialogUtils.createLoadingDialog(getActivity(), "merging", false, null);
        DialogUtils.showDialogSafely(progressDialog);
        Plan plan = Plan.getPlan(taskId);
        // Read from the label text, so until the user picks a codec it is whatever the layout
        // shows.
        String audioCodec = getView(R.id.audio_codec, TextView.class).getText().toString();
        final Consumer<MergeResult> mergeCallback = new Consumer<MergeResult>() {
            @Override
            public void accept(final MergeResult mergeResult) {
                // Results are passed to the UI thread before any dialog is touched.
                UiThreadUtil.runOnUiThread(getActivity(), () -> onMergeResult(progressDialog, mergeResult));
            }

            private void onMergeResult(Dialog progressDialog, MergeResult mergeResult) {
                DialogUtils.dismissSafely(progressDialog);
                if(mergeResult.success){
                    DialogUtils.showTextDialog(getActivity(), "Merge finish");
                }else{
                    DialogUtils.showConfirmDialog(getActivity(), "Merge failed, go to see logs?", confirm -> openLogs(confirm));
                }
            }

            private void openLogs(Boolean confirm) {
                if(confirm){
                    // LogActivity reads the "log" file from this task folder.
                    LogActivity.start(getActivity(), getTaskDir(TaskDetailActivity.this));
                }
            }
        };
        try{
            // Types 2 and 3 go to the playlist merger and types 5 and 6 to the MPD merger. Each
            // builder reads the task folder, and the plan is attached to the result before
            // merging.
            switch(plan.type){
                case 2:{
                    M3U8MergeData result = HlsDownloadTask.buildMergeData(taskId, taskDir);
                    result.plan = plan;
                    AttributeParser.mergeM3u8(getContext(), result, transcodeMode, audioCodec, mergeCallback);
                    break;
                }
                case 3:{
                    M3U8MergeData result = M3U8LiveTask.buildMergeData(taskId, taskDir);
                    result.plan = plan;
                    AttributeParser.mergeM3u8(getContext(), result, transcodeMode, audioCodec, mergeCallback);
                    break;
                }
                case 5:{
                    MPDMergeData result = MpdTask.buildMergedMpd(taskId, taskDir);
                    result.plan = plan;
                    FfmpegMerger.mergeMpd(getContext(), result, transcodeMode, audioCodec, mergeCallback);
                    break;
                }
                case 6:{
                    MPDMergeData result = LiveMpdDownloadTask.buildMergeData(taskId, taskDir);
                    result.plan = plan;
                    FfmpegMerger.mergeMpd(getContext(), result, transcodeMode, audioCodec, mergeCallback);
                    break;
                }
                default: {
                    // Only playlist and MPD tasks have parts to merge
                    DialogUtils.dismissSafely(progressDialog);
                    Toast.makeText(getContext(), "not support", Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            DialogUtils.dismissSafely(progressDialog);
            Toast.makeText(getContext(), "merge fail: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public static void start(Context context, long taskId, String transcodeMode) {
        Intent intent = createIntent(context, TaskDetailActivity.class);
        intent.putExtra("taskId", taskId);
        intent.putExtra("type", transcodeMode);
        context.startActivity(intent);
    }

    /**
     * Lets the anonymous callback in forceMerge read the private taskDir of its enclosing
     * activity.
     */
    static String getTaskDir(TaskDetailActivity activity) {
        return activity.taskDir;
    }
}
