/*
 * Background task that writes a time-shifted copy of the loaded subtitle and hands its file Uri to
 * the caller. doInBackground reads the millisecond offset from the TextView's tag, reparses the
 * subtitle from the dialog's Uri, applies the offset and rewrites the app-private file "subtitle".
 * onPostExecute then closes the dialog and either shows the error or passes the Uri on.
 */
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

class ShiftTask extends ActivityUtils.Task {
    final TextView time;
    final Dialog dialog;
    final Consumer onClick;
    final SubtitleOffsetDialog offsetDialog;

    ShiftTask(SubtitleOffsetDialog subtitleOffsetDialog, final TextView textView, final Dialog dialog, Consumer consumer) {
        this.time = textView;
        this.dialog = dialog;
        this.onClick = consumer;
        this.offsetDialog = subtitleOffsetDialog;
    }

    @Override
    public Object doInBackground( ActivityUtils.TaskExecutor taskContext) {
        try {
            // The tag holds the Long set by SubtitleOffsetDialog, starting at 0 and moved in steps
            // of 100.
            long offset = (long) time.getTag();
            SubtitleParser parser = SubtitleParser.parse(SubtitleOffsetDialog.getActivity(offsetDialog), SubtitleOffsetDialog.getSubtitleUri(offsetDialog));
            parser.setTimeOffset(offset);
            File subtitleFile = SubtitleOffsetDialog.getActivity(offsetDialog).getFileStreamPath("subtitle");
            // The old file is deleted and the write does not append, so the file holds only the
            // latest shifted text.
            FileUtils2.deleteFile(subtitleFile);
            FileUtils.writeStringToFile(subtitleFile, parser.toString(), "utf-8", false);
            return Uri.fromFile(subtitleFile);
        } catch (Exception e) {
            // The exception is returned rather than thrown, so onPostExecute can tell failure from
            // success by the result's type.
            return e;
        }
    }

    @Override
    public void onPostExecute( Object result) {
        DialogUtils.dismissSafely(dialog);
        if (result instanceof Exception) {
            Exception e = (Exception) result;
            Toast.makeText(SubtitleOffsetDialog.getActivity(offsetDialog), "parse subtitle error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        // The consumer receives only a Uri, never an exception.
        onClick.accept((Uri) result);
    }
}
