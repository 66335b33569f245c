/*
 * When KeyboardUtil calls onComplete after hiding the keyboard, closes the input dialog, then
 * reports a confirm with the field's current text.
 */
package com.jalriro.common.util;

import android.app.Dialog;
import android.widget.EditText;

class ConfirmKeyboardCallback extends KeyboardUtil.KeyboardListener {
    final Dialog dialog;
    final DialogUtils.InputCallback callback;
    final EditText editText;

    ConfirmKeyboardCallback(Dialog dialog, DialogUtils.InputCallback callback, EditText editText) {
        this.dialog = dialog;
        this.callback = callback;
        this.editText = editText;
    }

    @Override
    public void onComplete() {
        DialogUtils.dismissSafely(dialog);
        // The text is read after the dismissal, so it reflects the field's final contents.
        callback.onResult(true, editText.getText().toString());
    }
}
