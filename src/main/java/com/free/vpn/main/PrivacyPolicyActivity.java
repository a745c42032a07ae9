/*
 * Consent screen shown full-screen before the app is used. Agreeing stores the consent flag, opens
 * MainActivity and closes this screen. Disagreeing only closes it, so the flag stays unset and the
 * splash screen sends the user here again next time.
 */
package com.free.vpn.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.free.base.AppManager;
import com.free.base.BaseActivity;
import com.free.base.helper.util.BarUtils;
import com.free.vpn.secure.proxy.R;

public final class PrivacyPolicyActivity extends BaseActivity implements View.OnClickListener {
  public static final Launcher launcher = new Launcher();

  public static void start(Context context) {
    launcher.launch(context);
  }

  public static final class Launcher {
    private Launcher() {
    }

    public final void launch(Context context) {
      context.startActivity(new Intent(context, PrivacyPolicyActivity.class));
    }
  }

  public PrivacyPolicyActivity() {
    super(R.layout.activity_privacy_policy);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The full-screen flag is set before super.onCreate runs, matching the order used by
    // SplashActivity.
    setFullScreen(true);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void initViews() {
    // The top padding equals the status bar height, so the full-screen content starts below the
    // bar.
    findViewById(R.id.rootView).setPadding(0, BarUtils.getStatusBarHeight(), 0, 0);

    TextView tvTermsTips = findViewById(R.id.tvTermsTips);
    // The tips string is rendered as HTML markup, and tapping anywhere on the text opens the full
    // policy.
    tvTermsTips.setText(Html.fromHtml(getString(R.string.privacy_tips)));
    tvTermsTips.setOnClickListener(v -> openPrivacyPolicy());

    findViewById(R.id.btnAgree).setOnClickListener(this);
    findViewById(R.id.btnDisagree).setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btnAgree:
        // The flag is stored before MainActivity starts, so later launches skip this screen.
        AppManager.setPrivacyAgreed(true);
        MainActivity.start(this);
        finish();
        break;

      case R.id.btnDisagree:
        finish();
        break;
    }
  }
}
