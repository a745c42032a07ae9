/*
 * Starts the app's services in order on launch: the parent's setup, logging, AppManager, Flurry
 * analytics, Mobile Ads, the server list from assets and the ad manager, with debug output
 * switched off.
 */
package com.free.vpn.app;

import androidx.core.content.ContextCompat;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryPerformance;
import com.free.ads.AdManager;
import com.free.ads.config.AdConfig;
import com.free.allconnect.ConnectManager;
import com.free.base.AppManager;
import com.free.base.utils.AssetUtils;
import com.free.vpn.secure.proxy.R;
import com.google.android.gms.ads.MobileAds;

import com.orhanobut.logger.Logger;

/**
 * 自定义application，方便处理相关事宜
 */
public final class App extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // AppCallback reports nothing as loggable, so Logger output through this adapter is
        // dropped.
        Logger.addLogAdapter(new AppCallback());

        AppManager.initialize();
        FlurryAgent.Builder builder = new FlurryAgent.Builder();
        // Flurry also records uncaught exceptions and background sessions, with its own logging
        // off.
        builder.withCaptureUncaughtExceptions(true);
        builder.withIncludeBackgroundSessionsInMetrics(true);
        builder.withLogLevel(2);
        builder.withLogEnabled(false);
        builder.withPerformanceMetrics(FlurryPerformance.ALL);
        builder.build(this, "YOUR_FLURRY_API_KEY");

        MobileAds.initialize(this, getString(R.string.admob_app_id));

        // Passes what AssetUtils reads from the "server" asset to ConnectManager as its local
        // config.
        ConnectManager.getInstance().loadLocalConfig(false, AssetUtils.readAsset("server"));
        AdManager.getInstance().init(false, AdConfig.getDefault(), 0, ContextCompat.getColor(this, R.color.bg_connect_item_color));
        AdManager.getInstance().setDebugToast(false);
        AdManager.getInstance().setDebugLog(false);

        AppManager.setDebugMode(false);
    }
}
