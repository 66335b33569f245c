/*
 * Exercises DialogUtils' confirm, single-choice and multi-choice dialogs on a Robolectric
 * activity. Each test fetches the newest dialog through ShadowDialog and clicks its buttons or
 * list rows by id, then checks what the callback received. Answers are collected in lists, so both
 * the values and the number of callback calls are checked.
 */
package com.jalriro.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalriro.juicer.view.JListView;
import com.jalriro.tube.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

    /**
     * JUnit creates a new instance for each test, so every test gets its own freshly set-up
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    @Test
    public void confirmDialogReportsOkAndCancel() {
        List<Boolean> answers = new ArrayList<>();
        DialogUtils.showConfirmDialog(activity, "Delete?", answers::add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog shows the message followed by a tab.
        assertEquals("Delete?\t", ((TextView) dialog.findViewById(R.id.content_text)).getText().toString());
        dialog.findViewById(R.id.ok_button).performClick();
        // OK both answers and dismisses the dialog.
        assertFalse(dialog.isShowing());

        DialogUtils.showConfirmDialog(activity, "Delete?", answers::add);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        // OK answers true and Cancel answers false, each exactly once and in click order.
        assertEquals(Arrays.asList(true, false), answers);
    }

    @Test
    public void singleChoiceReturnsThePickedRow() {
        List<Integer> picked = new ArrayList<>();
        DialogUtils.showSingleChoiceDialog(activity, "Quality", new String[]{"1080p", "720p", "480p"}, picked::add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        JListView list = dialog.findViewById(R.id.list_view);
        // Rows come from the list's adapter, and the row's first child holds the item text;
        // position 1 is "720p".
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("720p", ((TextView) ((android.view.ViewGroup) row).getChildAt(0)).getText().toString());

        list.performItemClick(row, 1, 1);
        // The main looper is idled, so whatever the click posted has run before the callback and
        // the dismissal are checked.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(1), picked);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void multiChoiceReportsSelectedIndexesAndCancelReportsNothing() {
        List<Integer[]> results = new ArrayList<>();
        DialogUtils.showMultiChoiceDialog(activity, "Files", new String[]{"a", "b", "c"}, results::add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        JListView list = dialog.findViewById(R.id.list_view);
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        // Rows are picked in the order 2 then 0, but OK reports the indexes ascending as 0, 2.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        dialog.findViewById(R.id.ok_button).performClick();
        assertEquals(Arrays.asList(0, 2), Arrays.asList(results.get(0)));

        DialogUtils.showMultiChoiceDialog(activity, "Files", new String[]{"a"}, results::add);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        // Cancel leaves the results at one entry, so a cancelled multi-choice dialog calls back
        // with nothing.
        assertEquals(1, results.size());
    }
}
