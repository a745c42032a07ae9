/*
 * Shows a subscription-success dialog that cannot be cancelled. Tapping either the OK button or
 * the root view tells the inherited dialogListener, if one is set, and then dismisses the dialog.
 * showDialog builds and shows it in one call and returns it so the caller can attach a listener.
 */
package com.free.vpn.iap;

import android.app.Activity;
import android.view.View;

import com.free.base.dialog.BaseDialog;

import de.blinkt.openvpn.R;

public class SubSuccessDialog extends BaseDialog implements View.OnClickListener {

  public SubSuccessDialog(Activity context) {
    super(context, R.style.dialog_untran);
    // Back presses and outside touches cannot close it, so a click handled in onClick is the only
    // way out.
    setCancelable(false);
    setContentView(com.free.vpn.secure.proxy.R.layout.dialog_iap_sub_success);
    bindViews();
    setCancelOnTouchOutside(false);
  }

  private void closeDialog() {
    dismiss();
  }

  private void bindViews() {
    findViewById(R.id.dialog_root_view).setOnClickListener(this);
    findViewById(com.free.vpn.secure.proxy.R.id.btnOK).setOnClickListener(this);
  }

  public static SubSuccessDialog showDialog(Activity activity) {
    SubSuccessDialog dialog = new SubSuccessDialog(activity);
    dialog.show();
    return dialog;
  }

  @Override
  public void onClick(View v) {
    final int id = v.getId();
    if (id == com.free.vpn.secure.proxy.R.id.btnOK || id == R.id.dialog_root_view) {
      if (dialogListener != null) {
        dialogListener.onConfirm();
      }
      closeDialog();
    }
  }
}
