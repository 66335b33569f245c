/*
 * When KeyboardUtil calls onComplete after hiding the keyboard, closes the input dialog, then
 * reports a cancel along with the field's current text.
 */
package com.jalriro.common.util;

import android.app.Dialog;
import android.widget.EditText;

class CancelKeyboardCallback extends KeyboardUtil.KeyboardListener {
    final Dialog dialog;
    final DialogUtils.InputCallback callback;
    final EditText editText;

    CancelKeyboardCallback(Dialog dialog, DialogUtils.InputCallback callback, EditText editText) {
        this.dialog = dialog;
        this.callback = callback;
        this.editText = editText;
    }

    @Override
    public void onComplete() {
        DialogUtils.dismissSafely(dialog);
        // The text is still passed on cancel, so callers must check the confirm flag before using
        // it.
        callback.onResult(false, editText.getText().toString());
    }
}
