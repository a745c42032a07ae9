/*
 * Reports on the current VPN session: server flag, name and host, elapsed time, and download and
 * upload totals. Launched with the "action_start" action, the time ticks every second through a
 * Handler and the traffic text follows TrafficManager callbacks. With any other action the values
 * are filled once in initViews and then stay fixed. Leaving through the toolbar or Back goes
 * through exitReport, which may show an ad first if the launch extra asked for one.
 */
package com.free.vpn.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.free.allconnect.ConnectManager;
import com.free.allconnect.bean.ServerBean;
import com.free.allconnect.location.IpInfoActivity;
import com.free.allconnect.traffic.TrafficManager;
import com.free.allconnect.ui.BaseConnectActivity;
import com.free.ads.AdManager;
import com.free.ads.fragment.NativeAdFragment;
import com.free.base.AppLifecycle;
import com.free.base.share.ShareHelper;
import com.free.base.helper.util.TimeUtils;
import com.free.vpn.integrity.IntegrityChecker;
import com.free.vpn.secure.proxy.R;

import com.orhanobut.logger.Logger;

public class ConnReportActivity extends BaseConnectActivity implements Handler.Callback,
    TrafficManager.TrafficListener {

  private TextView connectTimeView;
  private TextView downloadView;
  private TextView uploadView;
  private View rateLayout;
  private View nativeAdLayout;
  private String launchAction;
  private boolean showCloseAd;

  /**
   * Built with this activity as its callback, so message 100 is handled in handleMessage. It uses
   * the looper of the thread that creates the activity.
   */
  private Handler handler = new Handler(this);

  public ConnReportActivity() {
    super(R.layout.activity_conn_report);
  }

  @Override
  protected void onStateUpdated() {

  }

  @Override
  protected void onServiceReady() {

  }

  /**
   * A failure while committing the fragment is caught and logged, so the screen still opens, just
   * without the ad.
   */
  private void loadNativeAd() {
    try {
      FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
      fragmentTransaction.replace(R.id.nativeAdLayout, NativeAdFragment.newInstance("vpn_shouye2", 11));
      fragmentTransaction.commit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * A null context is ignored. The action chooses live or static mode, and the boolean extra comes
   * back as showCloseAd in initViews.
   */
  public static void start(Context context, String action, boolean showCloseAd) {
    if (context == null) return;
    Intent intent = new Intent(context, ConnReportActivity.class);
    intent.setAction(action);
    intent.putExtra("key_extra_show_close_ad", showCloseAd);
    if (!(context instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    context.startActivity(intent);
  }

  /**
   * 更新时间
   */
  private void updateDuration() {
    // Each smaller unit subtracts the larger ones already counted. If millisToUnit returns whole
    // units, 3725 s gives hour 1, minute 62 − 60 = 2 and second 3725 − 3600 − 120 = 5.
    long duration = ConnectManager.getInstance().getElapsedSeconds() * 1000;
    long hour = TimeUtils.millisToUnit(duration, 3600000);
    long minuteWithHour = TimeUtils.millisToUnit(duration, 60000);
    long minute = minuteWithHour - hour * 60L;
    long second = TimeUtils.millisToUnit(duration, 1000) - hour * 3600 - minute * 60;

    try {
      connectTimeView.setText(
          getString(de.blinkt.openvpn.R.string.connect_report_duration_detail, hour, minute, second));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void exitReport() {
    // With showCloseAd set, "vpn_msg" is tried first, and "vpn_conn" only if that showAd returns
    // false. finish() runs in every case.
    if (showCloseAd) {
      if (!AdManager.getInstance().showAd("vpn_msg")) {
        AdManager.getInstance().showAd("vpn_conn");
      }
    }
    finish();
  }

  @Override
  protected void initViews() {
    IntegrityChecker.reportIfInvalid();
    Toolbar toolbar = findViewById(de.blinkt.openvpn.R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
    }
    toolbar.setNavigationOnClickListener(v -> exitReport());

    launchAction = getIntent().getAction();
    showCloseAd = getIntent().getBooleanExtra("key_extra_show_close_ad", false);
    if (TextUtils.equals(launchAction, "action_start") && actionBar != null) {
      actionBar.setTitle(de.blinkt.openvpn.R.string.connect_report_label_connect);
    }
    ImageView ivCurrentCountryFlag = findViewById(R.id.ivCurrentCountryFlag);
    TextView tvCountryName = findViewById(R.id.tv_country_name);
    TextView tvServerIp = findViewById(R.id.tv_server_ip);
    connectTimeView = findViewById(R.id.tv_connect_time);
    downloadView = findViewById(R.id.tv_data_download);
    uploadView = findViewById(R.id.tv_data_upload);

    rateLayout = findViewById(R.id.rateLayout);
    nativeAdLayout = findViewById(R.id.nativeAdLayout);

    // In fixed-IP mode the VIP current server replaces the regular one. A null bean or a failing
    // view call is caught, leaving the server details blank while the rest of the screen still
    // sets up.
    ServerBean serverBean = ConnectManager.getInstance().getCurrentServer();
    if (ConnectManager.getInstance().isFixIp()) {
      serverBean = ConnectManager.getInstance().getVipCurrentServer();
    }
    try {
      serverBean.inflateCountryFlag(ivCurrentCountryFlag);
      tvCountryName.setText(serverBean.getAliaName());
      tvServerIp.setText(serverBean.getHost());
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Live mode starts the once-a-second tick at once. Static mode draws a single snapshot of time
    // and traffic.
    if (TextUtils.equals(launchAction, "action_start")) {
      handler.sendEmptyMessage(100);
    } else {
      updateDuration();
      downloadView.setText(
          getString(de.blinkt.openvpn.R.string.data_download, TrafficManager.getInstance().getDownloadText()));
      uploadView.setText(getString(de.blinkt.openvpn.R.string.data_upload, TrafficManager.getInstance().getUploadText()));
    }

    findViewById(R.id.ipInfoLayout)
        .setOnClickListener(v -> IpInfoActivity.start(ConnReportActivity.this));

    // Removed again in onDestroy. onTrafficUpdate ignores callbacks unless the screen is in live
    // mode.
    TrafficManager.getInstance().addTrafficListener(this);

    addFragment(R.id.rateLayout);
    loadNativeAd();

    findViewById(R.id.btnShare).setOnClickListener(v -> ShareHelper.shareReport(this));
  }

  @Override
  public void onTrafficUpdate(String download, String upload, String downloadSpeed,
      String uploadSpeed) {
    if (TextUtils.equals(launchAction, "action_start")) {
      if (downloadView != null) {
        downloadView.setText(getString(de.blinkt.openvpn.R.string.data_download, download));
      }
      if (uploadView != null) {
        uploadView.setText(getString(de.blinkt.openvpn.R.string.data_upload, upload));
      }
    }
  }

  @Override
  public boolean handleMessage(Message msg) {
    // The tick reschedules itself only while visible. A message that arrives while hidden ends the
    // chain; onResume starts it again.
    if (activityVisible && msg.what == 100) {
      updateDuration();
      handler.sendEmptyMessageDelayed(100, 1000);
    }
    return false;
  }

  @Override
  public void onBackPressed() {
    exitReport();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    TrafficManager.getInstance().removeTrafficListener(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (TextUtils.equals(launchAction, "action_start")) {
      // Clearing pending ticks before sending a new one keeps a single chain running, so returning
      // to the screen does not make the clock advance faster.
      handler.removeMessages(100);
      handler.sendEmptyMessage(100);
    }
    AdManager.getInstance().loadAllVpnAds();
  }

  @Override
  protected void onStart() {
    // When the app is not in the foreground as this screen starts, launchIntent is started before
    // super.onStart.
    boolean appForeground = AppLifecycle.isAppForeground();
    Logger.d(ConnReportActivity.class.getSimpleName() + " onStart isAppForeground = " + appForeground);
    if (!appForeground) {
      startActivity(launchIntent);
    }
    super.onStart();
  }
}
