/*
 * Builds and shows the app's dialogs. The create methods inflate a layout into a themed Dialog and
 * size and position its window from the activity's decor view. The show methods take a created
 * dialog, find child views by the ViewIds resource ids, wire buttons to dismiss the dialog and
 * report to a callback, then display it through showDialogSafely. dismissSafely and
 * showDialogSafely swallow failures so callers never see exceptions from window state. The input
 * dialog delegates keyboard hiding to KeyboardUtil, and reports its result from
 * ConfirmKeyboardCallback or CancelKeyboardCallback once that finishes. It also uses an
 * ActivityUtils task to delay focusing the field.
 */
package com.jalriro.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.alibaba.fastjson2.JSONObject;
import com.google.android.material.textfield.TextInputLayout;
import com.jalriro.juicer.view.JListView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import app.res.ids2.ColorIds;
import app.res.ids2.LayoutIds;
import app.res.ids2.MiscIds;
import app.res.ids2.StringIds;
import app.res.ids2.StyleIds;
import app.res.ids2.ViewIds;

public class DialogUtils {
    public static void showTextDialog(Activity activity, String text) {
        Dialog dialog = DialogUtils.createCenterDialog(activity, LayoutIds.dialogText);
        // Neither the back key nor an outside touch closes it; only the ok button does.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        View root = dialog.getWindow().getDecorView().getRootView();
        TextView textView = root.findViewById(ViewIds.contentText);
        // Lets long text scroll inside the TextView instead of stretching the dialog.
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());
        // The appended tab affects only the displayed text. The copy button below copies the
        // original string without it.
        textView.setText(text + "\t");

        View closeBtn = root.findViewById(ViewIds.okButton);
        closeBtn.setOnClickListener(v -> {
            dismissSafely(dialog);
        });

        View copyBtn = root.findViewById(ViewIds.copyButton);
        copyBtn.setOnClickListener(v -> {
            AndroidVersion.copyToClipboard(activity, text);
            Toast.makeText(activity, "copy to clipboard", Toast.LENGTH_SHORT).show();
        });
        showDialogSafely(dialog);
    }

    /**
     * The callback receives true for ok and false for cancel. In both cases the dialog is
     * dismissed before the callback runs.
     */
    public static void showConfirmDialog(Activity activity, String text, Consumer<Boolean> callback) {
        Dialog dialog = DialogUtils.createCenterDialog(activity, LayoutIds.dialogConfirm);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        View root = dialog.getWindow().getDecorView().getRootView();
        TextView textView = root.findViewById(ViewIds.contentText);
        textView.setText(text + "\t");

        View closeBtn = root.findViewById(ViewIds.okButton);
        closeBtn.setOnClickListener(v -> {
            dismissSafely(dialog);
            callback.accept(true);
        });
        View cancelBtn = root.findViewById(ViewIds.cancelButton);
        cancelBtn.setOnClickListener(v -> {
            dismissSafely(dialog);
            callback.accept(false);
        });
        showDialogSafely(dialog);
    }

    public static Dialog createBottomSheet(Activity activity, int res) {
        // On a tablet the decor view's height is used as the sheet's width; otherwise the sheet
        // spans the full width.
        int width = AndroidVersion.isPad(activity) ? activity.getWindow().getDecorView().getHeight() : ViewGroup.LayoutParams.MATCH_PARENT;
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Dialog_NoActionBar);
        dialog.getWindow().setBackgroundDrawableResource(MiscIds.bottomSheetBackground);
        dialog.getWindow().setWindowAnimations(StyleIds.bottomSheetAnimation);
        dialog.getWindow().setElevation(0);
        dialog.getWindow().getDecorView().setElevation(0);
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the layout params passed to setContentView decide its
        // size.
        View root = inflater.inflate(res, null);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setContentView(root, lp);
        return dialog;
    }

    public static Dialog createCenterDialog(Activity activity, int res) {
        // 85% of the decor width, e.g. 1080 px gives 918 px. On a tablet it is replaced by the
        // decor height.
        int width = (int) (activity.getWindow().getDecorView().getWidth() * 0.85f);
        width = AndroidVersion.isPad(activity) ? activity.getWindow().getDecorView().getHeight() : width;
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Dialog_NoActionBar);
        dialog.getWindow().setBackgroundDrawableResource(MiscIds.centerDialogBackground);
        dialog.getWindow().setWindowAnimations(StyleIds.centerDialogAnimation);
        dialog.getWindow().setElevation(0);
        dialog.getWindow().getDecorView().setElevation(0);
        dialog.getWindow().setDimAmount(0.3f);
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(res, null);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setContentView(root, lp);
        return dialog;
    }

    /**
     * The loading dialog is a fixed 160 dp square. cancelable controls whether back can cancel it,
     * and the cancel listener is attached only when one is given.
     */
    public static Dialog createLoadingDialog(Activity activity, String message, boolean cancelable, DialogInterface.OnCancelListener callback) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(LayoutIds.dialogLoading, null);
        int size = DisplayUtils.dpToPx(activity, 160);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Dialog_NoActionBar);
        dialog.setContentView(root, new ViewGroup.LayoutParams(size, size));
        dialog.setCancelable(cancelable);
        dialog.getWindow().setWindowAnimations(StyleIds.centerDialogAnimation);
        dialog.getWindow().setBackgroundDrawableResource(MiscIds.loadingBackground);
        dialog.getWindow().setElevation(0);
        dialog.getWindow().getDecorView().setElevation(0);
        dialog.getWindow().setDimAmount(0.3f);
        if (callback != null) {
            dialog.setOnCancelListener(callback);
        }
        // Both null and empty messages fall back to the default loading string resource.
        if (StringUtils.isEmpty(message)) {
            message = activity.getString(StringIds.loadingMessage);
        }
        TextView messageView = root.findViewById(ViewIds.loadingText);
        messageView.setText(message);
        return dialog;
    }

    /**
     * Pinned to the right edge at full height, with its width following the content.
     */
    public static Dialog createSideDialog(Activity activity, int res) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Dialog_NoActionBar);
        dialog.getWindow().setBackgroundDrawableResource(ColorIds.primaryColor);
        dialog.getWindow().setWindowAnimations(StyleIds.sideDialogAnimation);
        dialog.getWindow().setElevation(0);
        dialog.getWindow().getDecorView().setElevation(0);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.RIGHT);
        dialog.getWindow().setDimAmount(0.3f);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(res, null);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.setContentView(root, lp);
        return dialog;
    }

    public static void dismissSafely(Dialog dialog) {
        try {
            // A null or already hidden dialog is a no-op. Any exception from dismiss is printed,
            // not rethrown.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showSingleChoiceDialog(Activity activity, String title, String[] items, Consumer<Integer> callback) {
        showChoiceDialog(activity, title, items, true, callback);
    }

    public static void showChoiceDialog(Activity activity, String title, String[] items, boolean showCancelIcon, Consumer<Integer> callback) {
        Dialog dialog = DialogUtils.createCenterDialog(activity, LayoutIds.dialogChoice);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        View root = dialog.getWindow().getDecorView().getRootView();
        // A null title falls back to a default string, but an empty string is shown as is.
        if (title == null) {
            title = activity.getString(StringIds.choiceTitle);
        }
        TextView titleView = root.findViewById(ViewIds.titleText);
        titleView.setText(title);

        View closeBtn = root.findViewById(ViewIds.cancelButton);
        // Cancelling only closes the dialog; the callback is not called.
        closeBtn.setOnClickListener(v -> dismissSafely(dialog));

        JListView listView = root.findViewById(ViewIds.listView);
        // With showCancelIcon the list is 48 dp per item, capped at 60% of the decor height. If 48
        // dp converts to 144 px, 5 items need 720 px, which stays under a 1200 px cap on a 2000 px
        // screen. Otherwise the list always takes the full 60%.
        if (showCancelIcon) {
            int listHeight = items.length * DisplayUtils.dpToPx(activity, 48);
            int maxHeight = (int) (activity.getWindow().getDecorView().getHeight() * 0.6f);
            listHeight = listHeight > maxHeight ? maxHeight : listHeight;
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) listView.getLayoutParams();
            lp.height = listHeight;
            listView.setLayoutParams(lp);
        }
        else {
            int listHeight = (int) (activity.getWindow().getDecorView().getHeight() * 0.6f);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) listView.getLayoutParams();
            lp.height = listHeight;
            listView.setLayoutParams(lp);
        }
        for (String item : items) {
            JSONObject data = new JSONObject();
            data.put("text", item);
            // The item layout follows the same flag: itemChoice for the capped list,
            // itemChoiceScrolling for the fixed-height one.
            if (showCancelIcon) {
                listView.addItem(data, LayoutIds.itemChoice, false);
            }
            else {
                listView.addItem(data, LayoutIds.itemChoiceScrolling, false);
            }
        }
        listView.setOnListClickListener(new JListView.ItemListener() {
            @Override
            public void onItemClick(View itemView, JSONObject itemData, int position) {
                // The dialog closes before the position is reported. Here a null callback is
                // allowed and simply skipped.
                dismissSafely(dialog);
                if (callback != null) {
                    callback.accept(position);
                }
            }
        });
        showDialogSafely(dialog);
    }

    /**
     * Each item's selection lives in its JSON data under "selected". Toggling an item or using
     * select-all changes that data and refreshes the adapter. Confirm turns it into item indexes.
     */
    public static void showMultiChoiceDialog(Activity activity, String title, String[] items, Consumer<Integer[]> callback) {
        Dialog dialog = DialogUtils.createCenterDialog(activity, LayoutIds.dialogMultiChoice);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        View root = dialog.getWindow().getDecorView().getRootView();
        TextView titleView = root.findViewById(ViewIds.titleText);
        titleView.setText(title);

        JListView listView = root.findViewById(ViewIds.listView);
        // Rows are sized at 44 dp each, capped at 60% of the decor height as in the single-choice
        // list.
        int listHeight = items.length * DisplayUtils.dpToPx(activity, 44);
        int maxHeight = (int) (activity.getWindow().getDecorView().getHeight() * 0.6f);
        listHeight = listHeight > maxHeight ? maxHeight : listHeight;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) listView.getLayoutParams();
        lp.height = listHeight;
        listView.setLayoutParams(lp);

        for (String item : items) {
            JSONObject data = new JSONObject();
            data.put("text", item);
            listView.addItem(data, LayoutIds.itemMultiChoice, false);
        }
        listView.setOnListClickListener(new JListView.ItemListener() {
            @Override
            public void onItemClick(View itemView, JSONObject itemData, int position) {
                // fastjson2's getBooleanValue reads a missing key as false, so the first click on
                // an item selects it.
                itemData.put("selected", !itemData.getBooleanValue("selected"));
                listView.getAdapter().notifyDataSetChanged();
            }
        });
        View allBox = root.findViewById(ViewIds.selectAllCheckBox);
        allBox.setOnClickListener(v -> {
            CheckBox checkBox = (CheckBox) v;
            for (JListView.ListItem item : listView.getAdapter().getItems()) {
                // Every item is set to the checkbox's new state, so select-all both checks and
                // clears.
                item.data.put("selected", checkBox.isChecked());
            }
            listView.getAdapter().notifyDataSetChanged();
        });

        View cancelBtn = root.findViewById(ViewIds.cancelButton);
        // Cancel closes without calling the callback.
        cancelBtn.setOnClickListener(v -> DialogUtils.dismissSafely(dialog));

        View confirmBtn = root.findViewById(ViewIds.okButton);
        confirmBtn.setOnClickListener(v -> {
            DialogUtils.dismissSafely(dialog);
            List<Integer> result = new LinkedList<>();
            // index counts every item, not just selected ones, so the reported positions match the
            // order of the items array. Example: with B and C of A, B, C selected, the result is
            // [1, 2].
            int index = 0;
            for (JListView.ListItem item : listView.getAdapter().getItems()) {
                if (item.data.getBooleanValue("selected")) {
                    result.add(index);
                }
                index++;
            }
            // The callback is still called with an empty array when nothing is selected.
            callback.accept(result.toArray(new Integer[result.size()]));
        });
        showDialogSafely(dialog);
    }

    /**
     * Returns a builder already holding the activity and anchor. The caller adds items and then
     * calls show().
     */
    public static PopupMenuBuilder createPopupMenu(Activity activity, View anchor) {
        PopupMenuBuilder menu = new PopupMenuBuilder();
        PopupMenuBuilder.setActivity(menu, activity);
        PopupMenuBuilder.setAnchor(menu, anchor);
        return menu;
    }
    
    public static void showInputDialog(Activity activity, String hint, String text, InputCallback callback) {
        Dialog dialog = DialogUtils.createCenterDialog(activity, LayoutIds.dialogInput);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        View root = dialog.getWindow().getDecorView().getRootView();
        EditText input = root.findViewById(ViewIds.inputEdit);
        TextInputLayout inputLayout = root.findViewById(ViewIds.inputLayout);
        // The hint goes on both the EditText and its TextInputLayout. Initial text is fully
        // selected so typing replaces it.
        if (hint != null) {
            input.setHint(hint);
            inputLayout.setHint(hint);
        }
        if (text != null) {
            input.setText(text);
            input.selectAll();
        }

        View confirmBtn = root.findViewById(ViewIds.okButton);
        confirmBtn.setOnClickListener(v -> {
            String value = input.getText().toString();
            // An empty field makes ok do nothing. Otherwise the keyboard is hidden first, and the
            // dismissal and result happen in ConfirmKeyboardCallback once hiding completes.
            if (!value.isEmpty()) {
                KeyboardUtil.hideSoftInput(activity, new ConfirmKeyboardCallback(dialog, callback, input));
            }
        });

        View cancelBtn = root.findViewById(ViewIds.cancelButton);
        cancelBtn.setOnClickListener(v -> {
            // Cancel also hides the keyboard first and reports through CancelKeyboardCallback with
            // confirm false and whatever text is present.
            KeyboardUtil.hideSoftInput(activity, new CancelKeyboardCallback(dialog, callback, input));
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // No progress dialog is used: this silent 50 ms background wait runs after the
                // dialog appears, then the keyboard opens only if the dialog is still showing.
                ActivityUtils.TaskConfig config = new ActivityUtils.TaskConfig();
                config.showDialog = false;
                ActivityUtils.execute(activity, config, new ActivityUtils.Task() {
                    @Override
                    public Object doInBackground(ActivityUtils.TaskExecutor executor) {
                        //显示dialog以后，再等待50毫秒，再让输入框获取焦点
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    public void onPostExecute(Object result) {
                        if (dialog != null && dialog.isShowing()) {
                            KeyboardUtil.showSoftInput(activity, input);
                        }
                    }
                });
            }
        });
        // onShown receives the EditText before the dialog is displayed, so the caller can adjust
        // the field up front.
        callback.onShown(input);
        showDialogSafely(dialog);
    }

    private static final String TAG = "s";

    /**
     * Unwraps only one ContextWrapper level. A themed Dialog holds a ContextThemeWrapper, so the
     * base is normally the Activity passed in. If that base is not an Activity, the dialog is not
     * shown and only a debug line is logged.
     */
    public static void showDialogSafely(Dialog dialog) {
        Context context = dialog.getContext();
        if (context == null) {
            Log.d(TAG, "context为null，无法弹窗1");
            return;
        }
        if (context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context == null) {
            Log.d(TAG, "context为null，无法弹窗2");
            return;
        }
        if (!(context instanceof Activity)) {
            Log.d(TAG, "context不是activity，无法弹窗");
            return;
        }
        try {
            // Exceptions from show() are printed and swallowed, so callers get no signal that the
            // dialog did not appear.
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onResult reports whether the user confirmed, plus the field text at that moment. onShown is
     * an optional hook with an empty default.
     */
    public static abstract class InputCallback {
        public abstract void onResult(boolean confirm, String text);
        public void onShown(EditText editText) {
        }
    }

    public static class PopupMenuBuilder {
        private Activity activity;
        private View anchor;
        /**
         * Titles are kept in insertion order in items, and each title maps to its action in
         * actions.
         */
        private List<String> items = new LinkedList<>();
        private Map<String, Runnable> actions = new HashMap<>();

        public PopupMenuBuilder addItem(String item, Runnable action) {
            items.add(item);
            // A repeated title appears twice in the menu, but the map keeps only the last action,
            // so both entries run that action.
            actions.put(item, action);
            return this;
        }

        public void show() {
            // The menu is rebuilt from items on every show(), using the popup menu style.
            PopupMenu popupMenu = new PopupMenu(activity, anchor, 0, 0, StyleIds.popupMenuStyle);
            for (String item : items) {
                popupMenu.getMenu().add(item);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // A clicked entry is matched back by its title text. The first equal title
                    // stops the search and its mapped action runs if present.
                    String title = menuItem.getTitle().toString();
                    for (int i = 0; i < items.size(); i++) {
                        String item = items.get(i);
                        if (title.equals(item)) {
                            Runnable action = actions.get(title);
                            if (action != null) {
                                action.run();
                            }
                            break;
                        }
                    }
                    // Returns false, reporting the click as not consumed, even after running an
                    // action.
                    return false;
                }
            });
            popupMenu.show();
        }

        static void setActivity(PopupMenuBuilder menu, Activity activity) {
            menu.activity = activity;
        }

        static void setAnchor(PopupMenuBuilder menu, View anchor) {
            menu.anchor = anchor;
        }

        static List getItems(PopupMenuBuilder menu) {
            return menu.items;
        }

        static Map getActions(PopupMenuBuilder menu) {
            return menu.actions;
        }
    }
}
