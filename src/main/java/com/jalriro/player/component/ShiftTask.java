package com.jalriro.player.component;

import android.app.Dialog;
import android.net.Uri;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriro.common.util.ActivityUtils;
import com.jalriro.common.util.DialogUtils;
import com.jalriro.common.util.FileUtils2;

import app.player.SubtitleParser;

import java.io.File;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;

/**
 * Reparses the subtitle with the chosen offset, writes it to the app-private file "subtitle", and
 * hands its Uri to onClick.
 */
class ShiftTask extends ActivityUtils.Task {
    final TextView time;
    final Dialog dialog;
    final Consumer onClick;
    final SubtitleOffsetDialog this1;

    ShiftTask(SubtitleOffsetDialog subtitleOffsetDialog, final TextView textView, final Dialog dialog, Consumer consumer) {
        this.time = textView;
        this.dialog = dialog;
        this.onClick = consumer;
        this.this1 = subtitleOffsetDialog;
    }

    @Override
    public Object doInBackground( ActivityUtils.TaskExecutor taskContext) {
        try {
            // The tag is read on the background thread. The dialog keeps accepting clicks, so the
            // offset used is whatever is set when the task runs.
            long offset = (long) time.getTag();
            SubtitleParser parser = SubtitleParser.parse(SubtitleOffsetDialog.getActivity(this1), SubtitleOffsetDialog.getSubtitleUri(this1));
            parser.setTimeOffset(offset);
            File viewFile = SubtitleOffsetDialog.getActivity(this1).getFileStreamPath("subtitle");
            // Every shift overwrites the same file, so earlier shifted copies don't accumulate.
            FileUtils2.deleteFile(viewFile);
            FileUtils.writeStringToFile(viewFile, parser.toString(), "utf-8", false);
            return Uri.fromFile(viewFile);
        } catch (Exception e) {
            // Errors are returned, not thrown, so onPostExecute can tell them apart from a Uri
            // result.
            return e;
        }
    }

    @Override
    public void onPostExecute( Object result) {
        // The dialog closes on both success and failure.
        DialogUtils.dismissSafely(dialog);
        if (result instanceof Exception) {
            Exception e = (Exception) result;
            Toast.makeText(SubtitleOffsetDialog.getActivity(this1), "parse subtitle error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        onClick.accept((Uri) result);
    }
}
