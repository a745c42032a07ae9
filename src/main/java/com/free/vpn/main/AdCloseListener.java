/*
 * Callback for the splash ad. It ignores clicks, and when the ad is closed it opens MainActivity
 * with the ads-close source key.
 */
package com.free.vpn.main;

import com.free.ads.listener.AdClickListener;

class AdCloseListener implements AdClickListener {
  final SplashActivity activity;

  AdCloseListener(SplashActivity theActivity) {
    activity = theActivity;
  }

  @Override
  public void onAdClicked() {
  }

  @Override
  public void onAdClosed() {
    MainActivity.startFromSource(activity, "key_start_from_ads_close");
  }
}
