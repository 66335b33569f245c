/*
 * Lets the user choose how a task's parts should be merged, then opens TaskDetailActivity with the
 * matching mode string. The task id arrives through start and is passed on unchanged. The software
 * and hardware choices always open the detail screen. The no-transcoding choice opens it only for
 * plan types 2 and 3 and shows a toast for other types.
 */
package app.picker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.download.core.Plan;

import com.jalriro.tube.R;

public final class TranscodeChooserActivity extends ProxyDelegate {
    private long taskId;

    /**
     * 初始化
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_transcode_chooser);
        // 0 when the extra is missing; the id is only forwarded or looked up later, never checked
        // here.
        taskId = getIntent().getLongExtra("taskId", 0L);
    }

    /**
     * 软件转码
     * @param view 软件转码
     */
    public void software(View view) {
        TaskDetailActivity.start(getActivity(), taskId, "software");
    }

    /**
     * 硬件加速
     * @param view 硬件加速
     */
    public void hardware(View view) {
        TaskDetailActivity.start(getActivity(), taskId, "hardware");
    }

    /**
     * 不转码
     * @param view 不转码
     */
    public void withoutTranscoding(View view) {
        // Only types 2 and 3 accept the without-transcoding mode; every other type gets the toast
        // and no screen opens.
        Plan plan = Plan.getPlan(taskId);
        switch(plan.type){
            case 2:
            case 3:{
                TaskDetailActivity.start(getActivity(), taskId, "without-transcoding");
                break;
            }
            default:{
                Toast.makeText(getContext(), "mpd not support", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void start(Context context, long taskId) {
        Intent intent = createIntent(context, TranscodeChooserActivity.class);
        intent.putExtra("taskId", taskId);
        context.startActivity(intent);
    }
}
