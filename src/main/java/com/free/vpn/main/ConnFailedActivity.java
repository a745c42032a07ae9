/*
 * Shows the connection-failed screen with three tappable HTML tips and two buttons, and each of
 * them acts and then closes the screen. The launch logic sits in Companion. The static launch and
 * launchForResult methods just forward to the one shared instance.
 */
package com.free.vpn.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.free.base.BaseActivity;
import com.free.vpn.main.servers.ServerListTabActivity;
import com.free.vpn.secure.proxy.R;

public final class ConnFailedActivity extends BaseActivity implements View.OnClickListener {

  /**
   * The single shared Companion; its private constructor stops other instances from being created.
   */
  public static final Companion companion = new Companion();

  @Override
  protected void initViews() {
    TextView tvDialogTips1 = findViewById(R.id.tv_dialog_tips1);
    TextView tvDialogTips2 = findViewById(R.id.tv_dialog_tips2);
    TextView tvDialogTips3 = findViewById(R.id.tv_dialog_tips3);
    if (tvDialogTips1 != null) {
      // Html.fromHtml renders the markup in the string resource. All three tips use this same
      // listener, which onClick dispatches by view id.
      tvDialogTips1.setText(Html.fromHtml(getString(de.blinkt.openvpn.R.string.connection_failed_tips_1)));
      tvDialogTips1.setOnClickListener(this);
    }
    if (tvDialogTips2 != null) {
      tvDialogTips2.setText(Html.fromHtml(getString(de.blinkt.openvpn.R.string.connection_failed_tips_2)));
      tvDialogTips2.setOnClickListener(this);
    }
    if (tvDialogTips3 != null) {
      tvDialogTips3.setText(Html.fromHtml(getString(de.blinkt.openvpn.R.string.connection_failed_tips_3)));
      tvDialogTips3.setOnClickListener(this);
    }

    findViewById(R.id.btnBackToHome).setOnClickListener(this);
    findViewById(R.id.btnSwitchServer).setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    // Handled ids fall through to finish() after acting. Unknown ids return early and keep this
    // screen open. Switching server and the second tip both open the server list, and back-to-home
    // and the third tip (go back and connect again) only finish.
    switch (v.getId()) {
      case R.id.btnSwitchServer:
      case R.id.tv_dialog_tips2:
        ServerListTabActivity.launch(this);
        break;
      case R.id.btnBackToHome:
      case R.id.tv_dialog_tips3:
        break;
      case R.id.tv_dialog_tips1:
        // The first tip opens the system Wi-Fi settings, and finish() below then closes this
        // screen behind it.
        Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivity(wifiIntent);
        break;
      default:
        return;
    }
    finish();
  }

  public ConnFailedActivity() {
    super(R.layout.activity_conn_failed);
  }

  public static final void launch(Context context) {
    companion.launch(context);
  }

  public static final void launchForResult(Activity context) {
    companion.launchForResult(context);
  }

  public static final class Companion {

    private Companion() {
    }

    public final void launch(Context context) {
      Intent intent = new Intent(context, ConnFailedActivity.class);
      // startActivity from a non-Activity context, such as a service or the application, needs
      // FLAG_ACTIVITY_NEW_TASK. An Activity context keeps the new screen in its own task.
      if (!(context instanceof Activity)) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      context.startActivity(intent);
    }

    public final void launchForResult(Activity context) {
      // The calling activity must match request code 30000 in its onActivityResult to react when
      // this screen closes.
      context.startActivityForResult(new Intent(context, ConnFailedActivity.class), 30000);
    }
  }

}
