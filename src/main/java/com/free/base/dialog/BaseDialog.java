/*
 * Dialog base that stores an OnDialogListener for subclasses to call from their buttons and
 * applies the outside-touch setting each time the dialog starts. Because of that,
 * setCancelOnTouchOutside takes effect on the next show, not on a dialog already visible.
 */
package com.free.base.dialog;

import android.app.Activity;
import android.app.Dialog;

/**
 * Dialog base holding the confirm/cancel listener that subclasses call.
 */
public class BaseDialog extends Dialog {
    protected boolean cancelOnTouchOutside = true;
    protected OnDialogListener dialogListener;

    public BaseDialog(Activity activity, int themeResId) {
        super(activity, themeResId);
    }

    public void setCancelOnTouchOutside(boolean cancelOnTouchOutside) {
        this.cancelOnTouchOutside = cancelOnTouchOutside;
    }

    public void setOnDialogListener(OnDialogListener listener) {
        this.dialogListener = listener;
    }

    @Override
    protected void onStart() {
        super.onStart();
        setCanceledOnTouchOutside(cancelOnTouchOutside);
    }

    /**
     * Subclasses decide which method runs; ConfirmDialog chooses by the id of the tapped button.
     */
    public interface OnDialogListener {
        void onCancel();

        void onConfirm();
    }
}
