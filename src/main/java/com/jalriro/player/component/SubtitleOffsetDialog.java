/*
 * Dialog for shifting a loaded subtitle's timing in 100 ms steps and producing a shifted copy.
 * showOffsetDialog keeps the running offset as a Long in the text view's tag. The increase and
 * decrease buttons update it, and the apply button hands it to a ShiftTask run through
 * ActivityUtils. The package-level static getters let that task read the activity and subtitle
 * Uri, and the caller's consumer gets the new file Uri after the task succeeds.
 */
package com.jalriro.player.component;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriro.common.util.ActivityUtils;
import com.jalriro.common.util.DialogUtils;

import app.base.BaseActivity;
import app.player.LayoutIds;
import app.player.ViewIds;

import java.util.function.Consumer;

public class SubtitleOffsetDialog {
    private BaseActivity activity;
    private Uri subtitleUri;

    public SubtitleOffsetDialog(BaseActivity activity, Uri subtitleUri) {
        this.activity = activity;
        this.subtitleUri = subtitleUri;
    }

    static BaseActivity getActivity(SubtitleOffsetDialog offsetDialog) {
        return offsetDialog.activity;
    }

    static Uri getSubtitleUri(SubtitleOffsetDialog offsetDialog) {
        return offsetDialog.subtitleUri;
    }

    /**
     * Runs the rewrite off the UI thread with a cancelable task config; the dialog stays open
     * until ShiftTask dismisses it in onPostExecute.
     */
    private void applyOffset( final TextView time, final Dialog dialog, final Consumer onClick, final View applyButton) {
        ActivityUtils.TaskConfig taskConfig = new ActivityUtils.TaskConfig();
        taskConfig.cancelable = true;
        ActivityUtils.execute(activity, taskConfig, new ShiftTask(this, time, dialog, onClick));
    }

    public void showOffsetDialog(final Consumer<Uri> onClick) {
        // Without a subtitle Uri there is nothing to shift, so only a toast is shown.
        if (subtitleUri == null) {
            Toast.makeText(activity, "please load a srt subtitle", Toast.LENGTH_SHORT).show();
            return;
        }

        Dialog dialog = DialogUtils.createCenterDialog(activity, LayoutIds.subtitleOffsetDialog);
        DialogUtils.showDialogSafely(dialog);
        // The offset text and buttons are looked up inside the dialog's window, not in the
        // activity's layout.
        View view = dialog.getWindow().getDecorView().getRootView();

        final TextView time = view.findViewById(ViewIds.offsetText);
        // The tag, not the displayed text, holds the offset, and each new dialog starts at 0. For
        // example, two decrease taps and then one increase tap leave -100 and show "-100ms".
        time.setTag(0L);
        view.findViewById(ViewIds.decreaseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                // No bounds are applied, so the offset may go negative or grow without limit.
                long offsetTime = (long) time.getTag();
                offsetTime -= 100;
                time.setTag(offsetTime);
                time.setText(offsetTime + "ms");
            }
        });
        view.findViewById(ViewIds.increaseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                long offsetTime = (long) time.getTag();
                offsetTime += 100;
                time.setTag(offsetTime);
                time.setText(offsetTime + "ms");
            }
        });
        view.findViewById(ViewIds.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                // Cancel only closes the dialog; no task runs and the consumer is not called.
                DialogUtils.dismissSafely(dialog);
            }
        });
        view.findViewById(ViewIds.applyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                applyOffset(time, dialog, onClick, v);
            }
        });
    }
}
