/*
 * Builds a confirm dialog from resource ids in its constructor and wires both buttons to one
 * onClick, which dismisses the dialog and then tells the listener. The static show helpers create
 * and display it at once. A listener set on the returned dialog still works, because it is read
 * only when a button is tapped.
 */
package com.free.base.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.free.base.R;

/**
 * A message with OK and (optionally) cancel buttons; each closes the dialog and tells the listener.
 */
public class ConfirmDialog extends BaseDialog implements View.OnClickListener {

    public ConfirmDialog(Activity activity, int titleRes, int msgRes, boolean showCancel) {
        super(activity, R.style.BaseConfirmDialog);
        setContentView(R.layout.base_dialog_confirm);
        TextView titleView = findViewById(R.id.tvDialogTitle);
        // A title id of 0 hides the title view, which is how the two-argument show builds a dialog
        // without a title.
        if (titleRes != 0) {
            titleView.setText(titleRes);
        } else {
            titleView.setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.tvDialogMessage)).setText(msgRes);
        findViewById(R.id.btnDialogOk).setOnClickListener(this);
        View cancel = findViewById(R.id.btnDialogCancel);
        // The cancel button always gets the listener; when hidden with GONE it simply cannot be
        // tapped.
        cancel.setOnClickListener(this);
        cancel.setVisibility(showCancel ? View.VISIBLE : View.GONE);
    }

    public static ConfirmDialog show(Activity activity, int msgRes) {
        // Shows no title and a visible cancel button.
        return show(activity, 0, msgRes, true);
    }

    public static ConfirmDialog show(Activity activity, int titleRes, int msgRes, boolean showCancel) {
        ConfirmDialog dialog = new ConfirmDialog(activity, titleRes, msgRes, showCancel);
        dialog.show();
        return dialog;
    }

    @Override
    public void onClick(View v) {
        // Dismissed before the listener runs, so the listener may open another dialog; with no
        // listener a tap only closes this one.
        dismiss();
        if (dialogListener == null) {
            return;
        }
        if (v.getId() == R.id.btnDialogOk) {
            dialogListener.onConfirm();
        } else {
            dialogListener.onCancel();
        }
    }
}
