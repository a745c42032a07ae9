/*
 * Confirmation dialog that shows a message with OK and cancel buttons; either button dismisses it
 * and then calls dialogListener's onConfirm or onCancel. The static Factory, whose constructor is
 * private, is the only instance; showDialog goes through it to build and show the dialog in one
 * call. isAdLoaded reports on the native ad view in the layout.
 */
package com.free.vpn.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.free.ads.fragment.ExitNativeNoLoadAdView;
import com.free.base.dialog.BaseDialog;

import de.blinkt.openvpn.R;

public final class DisconnectDialog extends BaseDialog implements View.OnClickListener {
    public static final Factory factory = new Factory();

    private final ExitNativeNoLoadAdView adView;

    public DisconnectDialog(Activity activity, int messageId) {
        this(activity, activity.getString(messageId));
    }

    public DisconnectDialog(Activity activity, String msg) {
        super(activity, R.style.dialog_untran);
        // setCancelable(false) stops the back key from closing it, leaving the buttons as the way
        // out.
        setCancelable(false);
        cancelOnTouchOutside = false;
        setContentView(com.free.vpn.secure.proxy.R.layout.dialog_disconnect_confirm_layout);
        TextView textView = findViewById(R.id.tv_dialog_title);

        try {
            if (textView != null) {
                textView.setText(msg);
                View view = findViewById(R.id.action_ok_btn);
                if (view != null) {
                    view.setOnClickListener(this);
                    view = findViewById(R.id.action_cancel_btn);
                    if (view != null) {
                        view.setOnClickListener(this);
                    } else {
                        // throw null raises a NullPointerException, so a missing title, OK or
                        // cancel view lands in the catch below and the dialog is dismissed.
                        throw null;
                    }
                } else {
                    throw null;
                }
            } else {
                throw null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            this.dismiss();
        }
        // Looked up even after a failed setup; it may be null if the layout lacks it, which
        // isAdLoaded allows for.
        adView = findViewById(com.free.vpn.secure.proxy.R.id.bigNativeAdView);
    }

    private final void closeDialog() {
        this.dismiss();
    }

    public static final DisconnectDialog showDialog(Activity activity, int descriptionResId) {
        return factory.create(activity, descriptionResId);
    }

    public final boolean isAdLoaded() {
        if (this.adView != null) {
            return adView.isAdShown();
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.action_cancel_btn) {
            // The dialog is dismissed before the listener runs, so the callback sees it already
            // closed.
            this.closeDialog();
            BaseDialog.OnDialogListener listener = this.dialogListener;
            if (listener != null) {
                listener.onCancel();
            }
        } else if (id == R.id.action_ok_btn) {
            closeDialog();
            BaseDialog.OnDialogListener listener = this.dialogListener;
            if (listener != null) {
                listener.onConfirm();
            }
        }

    }

    public static final class Factory {
        private Factory() {
        }

        public final DisconnectDialog create(Activity activity, int msgId) {
            DisconnectDialog dialog = new DisconnectDialog(activity, msgId);
            dialog.show();
            return dialog;
        }
    }
}
