/*
 * Runs as a foreground service that downloads the encrypted ads configuration and caches it in
 * preferences. The static starters send one of two actions; onStartCommand raises the notification
 * and handleIntent routes to refreshData, which does nothing when the cache is still valid, or
 * forceRefreshData, which fetches whenever the device is online. Both call loadAllConfigs, which
 * clears adsConfigLoaded and fires the primary and backup requests together. saveAdsConfig stores
 * only the first valid response, reloads AdManager, records load details and posts a finished
 * event. The refreshingAdsConfig flag stops a repeated start from launching a second pair of
 * requests while one pair is still running.
 */
package com.free.ads.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.free.ads.AdManager;
import com.free.ads.R;
import com.free.ads.config.AdsConfigBean;
import com.free.ads.event.ForceLoadAdConfigFinished;
import com.free.ads.event.LoadAdConfigFinished;
import com.free.ads.log.AdLog;
import com.free.ads.utils.AdsCacheChecker;
import com.free.ads.utils.AdsInstallHelper;
import com.free.base.analytics.AdEventTracker;
import com.free.base.http.HttpClient;
import com.free.base.helper.util.NetworkUtils;
import com.free.base.helper.util.PrefStore;
import com.free.base.helper.util.TimeUtils;
import com.free.base.utils.ActionUtils;
import com.free.base.utils.DesCipher;
import com.free.base.utils.NotificationHelper;

import com.orhanobut.logger.Logger;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class AdIntentService extends Service implements Handler.Callback {
    private static final String NOTIFY_TAG = AdIntentService.class.getSimpleName() + "_tag_load_ads";
    private static final String ACTION_REFRESH_DATA = "com.free.ads.service.action.refresh_data";
    private static final String ACTION_REFRESH_DATA_FORCE = "com.free.ads.service.action.refresh_data_force";

    /**
     * Encrypted primary address, decrypted by DesCipher in loadAllConfigs; the decrypted text is
     * then used as a String.format pattern that receives the config version.
     */
    private String adsConfigUrl = "1sX2tp8mIaLapLQYE+9I0lDfNFtQwAfOl4nTEdvXLym7jhZzHy4IX8Ke4XdK+vr3G1jTbpWw5V0RisFfvaqEQOmAnAmgCT35nJmJBeVyRwI=";
    /**
     * Encrypted backup address, handled the same way and requested in parallel with the primary.
     */
    private String adsConfigBackupUrl = "18y20+mGn2kAQDeqi7eJm+roF/Sm+SJx37rjvBAuHsF6z19dnJxHr0QREb6kV5Etcd5XPO6KewV+0jCW6p17ApqDtJQBmJoiXxiQtgeENpQ0cgTOELK/lA==";
    /**
     * Set once a valid response has been stored, so the slower of the two parallel responses is
     * ignored; reset at the start of each round in loadAllConfigs.
     */
    private boolean adsConfigLoaded;
    /**
     * Shared by both loaders; the backup loader runs second and overwrites it, so the logged
     * duration is measured from the backup's start.
     */
    private long loadStartTime;
    /**
     * True while a round of requests is outstanding; both refresh paths check it, and either
     * request callback clears it.
     */
    private boolean refreshingAdsConfig;
    /**
     * Action of the latest start command; saveAdsConfig reads it to choose which finished event to
     * post.
     */
    private String currentAction;

    @Override
    public IBinder onBind(final Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public boolean handleMessage(final Message msg) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        AdLog.debug("AdIntentService onStartCommand");
        // On Android O and later, a service launched with startForegroundService must enter the
        // foreground promptly, so this happens before any other work.
        startForeground(39999, NotificationHelper.buildActionNotification(this,
                getString(R.string.update_servers_config),
                ActionUtils.buildAction(".MAIN")));
        handleIntent(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    protected void handleIntent(final Intent intent) {
        // A null intent, which a sticky restart can deliver, stops the service at once.
        if (intent == null) {
            stopRefreshService();
            return;
        }
        currentAction = intent.getAction();
        if (ACTION_REFRESH_DATA.equals(currentAction)) {
            refreshData();
        } else if (ACTION_REFRESH_DATA_FORCE.equals(currentAction)) {
            forceRefreshData();
        } else {
            // Any other action stops the service without loading.
            stopRefreshService();
        }
    }

    private void refreshData() {
        // Without a network, no request is sent and the service stops.
        if (!NetworkUtils.isConnected()) {
            AdLog.debug("handleActionRefreshData no network connection.");
            stopRefreshService();
            return;
        }
        // Only an invalid or expired cache triggers a download; a valid cache stops the service
        // right away.
        if (!AdsCacheChecker.isCacheValid()) {
            AdEventTracker.logEvent("loadStart");
            AdLog.debug("handleActionRefreshData isRefreshingAdsConfig = " + refreshingAdsConfig);
            // If a round is already running, this start only logs, and that round's callbacks stop
            // the service.
            if (!refreshingAdsConfig) {
                refreshingAdsConfig = true;
                loadAllConfigs();
            }
        } else {
            AdLog.debug("handleActionRefreshData ads cache valid");
            stopRefreshService();
        }
    }

    private void forceRefreshData() {
        if (!NetworkUtils.isConnected()) {
            AdLog.debug("handleActionRefreshData no network connection.");
            stopRefreshService();
            return;
        }
        // Unlike refreshData, the cache is not checked, so an online device always reaches the
        // request step.
        AdEventTracker.logEvent("loadStart");
        AdLog.debug("handleActionRefreshData isRefreshingAdsConfig = " + refreshingAdsConfig);
        if (!refreshingAdsConfig) {
            refreshingAdsConfig = true;
            loadAllConfigs();
        }
    }

    private void loadFromServer(final String url) {
        loadStartTime = System.currentTimeMillis();
        // An address that does not decode sends no request and ends this round.
        if (TextUtils.isEmpty(url)) {
            refreshingAdsConfig = false;
            stopRefreshService();
            return;
        }
        // Locale.ENGLISH keeps the formatted version independent of the device's locale.
        final String finalUrl = String.format(Locale.ENGLISH, url, AdsInstallHelper.getConfigVersion());
        AdLog.debug("start loadFromServer ads config url = " + finalUrl);

        HttpClient.get(finalUrl, new HttpClient.HttpCallback() {
            @Override
            public void onError(String error) {
                Logger.e("finalUrl = " + finalUrl + "\n" + error);
                AdLog.debug("loadFromServer Finished");
                // Either callback clears the flag and stops the service, so the first of the two
                // requests to finish ends the service, whether it succeeded or failed.
                refreshingAdsConfig = false;
                stopRefreshService();
            }

            @Override
            public void onSuccess(String response) {
                AdLog.debug("loadAds = " + finalUrl + " config consume time = " + (System.currentTimeMillis() - loadStartTime) / 1000.0 + "s");
                // The version is passed as paramName and stored by saveLoadInfo; the source label
                // tags the analytics event and the stored load source.
                saveAdsConfig(String.valueOf(AdsInstallHelper.getConfigVersion()), response, "loadFromServer");

                AdLog.debug("loadFromServer Finished");
                refreshingAdsConfig = false;
                stopRefreshService();
            }
        });
    }

    /**
     * Same request as loadFromServer but against the backup address; an empty address returns
     * without touching the flag or the service, so those are left to the primary request.
     */
    private void loadFromBackupServer(final String url) {
        loadStartTime = System.currentTimeMillis();
        if (TextUtils.isEmpty(url)) {
            return;
        }

        final String finalUrl = String.format(Locale.ENGLISH, url, AdsInstallHelper.getConfigVersion());
        AdLog.debug("start loadFromServer ads config url = " + finalUrl);

        HttpClient.get(finalUrl, new HttpClient.HttpCallback() {
            @Override
            public void onError(String error) {
                Logger.e("finalUrl = " + finalUrl + "\n" + error);
                AdLog.debug("loadFromServer Finished");
                refreshingAdsConfig = false;
                stopRefreshService();
            }

            @Override
            public void onSuccess(String response) {
                AdLog.debug("loadAds = " + finalUrl + " config consume time = " + (System.currentTimeMillis() - loadStartTime) / 1000.0 + "s");
                // Uses the same source label as the primary, so the stored load source is the same
                // for both addresses.
                saveAdsConfig(String.valueOf(AdsInstallHelper.getConfigVersion()), response, "loadFromServer");

                AdLog.debug("loadFromServer Finished");
                refreshingAdsConfig = false;
                stopRefreshService();
            }
        });
    }

    /**
     * Validates a response and, if it is the first valid one this round, persists it and notifies
     * listeners through EventBus.
     */
    private void saveAdsConfig(String paramName, String config, String loadFrom) {
        Logger.d("loadAdsConfigSuccess = " + adsConfigLoaded);
        // Only the first valid response that arrives is stored
        if (adsConfigLoaded) return;
        // A null or empty body is dropped without changing adsConfigLoaded.
        if (TextUtils.isEmpty(config)) return;

        // An invalid body leaves adsConfigLoaded false, so the other source's response can still
        // be stored.
        if (AdsCacheChecker.isConfigValid(config)) {
            AdEventTracker.logEvent(loadFrom);
            // The config is stored still encrypted, next to the time it was saved.
            PrefStore.getInstance().putString("key_ads_config_encode_6", config);
            PrefStore.getInstance().putLong("key_ads_config_encode_cache_time_6", System.currentTimeMillis());
            // Set before the later steps so that a response arriving afterwards is rejected at the
            // check above.
            adsConfigLoaded = true;
            AdLog.info(DesCipher.decryptString(config));

            // The stored config is re-parsed before saveLoadInfo, which reads getAdsConfig() for the
            // last-updated value.
            AdManager.getInstance().loadEncodedConfig();

            saveLoadInfo(paramName, loadFrom);
            // A forced refresh posts ForceLoadAdConfigFinished; any other action posts
            // LoadAdConfigFinished.
            if (TextUtils.equals(currentAction, ACTION_REFRESH_DATA_FORCE)) {
                EventBus.getDefault().post(new ForceLoadAdConfigFinished());
            } else {
                EventBus.getDefault().post(new LoadAdConfigFinished());
            }
        }
    }

    // Requests the config from both sources at once
    private void loadAllConfigs() {
        // Reset first, so a config saved in an earlier round does not block this round's
        // responses.
        adsConfigLoaded = false;
        loadFromServer(DesCipher.decryptString(adsConfigUrl));
        loadFromBackupServer(DesCipher.decryptString(adsConfigBackupUrl));
    }

    /**
     * Leaves the foreground, removing the notification, then ends the service; it can be called
     * more than once in a round.
     */
    private void stopRefreshService() {
        AdLog.debug("AdIntentService stopForegroundService");
        stopForeground(true);
        stopSelf();
    }

    /**
     * Records details of the successful load; it must run after AdManager has reloaded the config,
     * so that getAdsConfig reflects the new data.
     */
    private void saveLoadInfo(String paramName, String loadFrom) {
        PrefStore.getInstance().putString("key_ad_param_name_6", paramName);
        AdsConfigBean adsConfigBean = AdManager.getInstance().getAdsConfig();
        if (adsConfigBean != null) {
            PrefStore.getInstance().putString("key_ad_last_update_time_6", adsConfigBean.getLastUpdated());
        }
        PrefStore.getInstance().putLong("key_ad_load_success_time_6", System.currentTimeMillis());
        PrefStore.getInstance().putString("key_ad_load_from_source_6", loadFrom);
        PrefStore.getInstance().putLong("key_load_ads_install_time_6", AdManager.getInstance().getInstallTime());
        // The unit 86400000 ms is one day, so the install-time span is stored in days.
        PrefStore.getInstance().putLong("key_load_ads_install_days_6", TimeUtils.getTimeSpanByNow(AdManager.getInstance().getInstallTime(), 86400000));
        // Marks that the current config came from the network.
        PrefStore.getInstance().putBoolean("key_load_ads_from_network_6", true);
    }

    public static void startRefreshService(Context context) {
        // The cache is checked before the service is started, so a valid cache costs no service
        // start or notification.
        if (!AdsCacheChecker.isCacheValid()) {
            Intent intent = new Intent(context, AdIntentService.class);
            intent.setAction(ACTION_REFRESH_DATA);
            // Android O and later limit starting background services, so the foreground variant is
            // used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }

    /**
     * Starts the forced refresh with no cache check; the service then loads whenever the device is
     * online.
     */
    public static void startForceRefreshService(Context context) {
        Intent intent = new Intent(context, AdIntentService.class);
        intent.setAction(ACTION_REFRESH_DATA_FORCE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
