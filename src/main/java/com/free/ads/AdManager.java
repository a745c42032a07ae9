/*
 * Keeps a process-wide cache of loaded ad objects and decides, per ad place, whether an ad may be
 * loaded or shown. The list of places comes from an encrypted config string held in PrefStore.
 * init writes that string from the bundled config on first run, and getAdsConfig decrypts and
 * parses it lazily. isPlaceEnabled combines the config with the VIP and show-ads preferences, and
 * each public load or show entry point checks it before anything else. Loads are started through
 * AdLoader, five externally set loading flags let preload and load-by-id skip a place type that is
 * already loading, and showing picks a cached ad according to the place's priorMode while
 * reporting events to AdEventTracker.
 */
package com.free.ads;

import android.location.Location;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.free.ads.bean.AdObject;
import com.free.ads.bean.ContentAdsBean;
import com.free.ads.bean.ContentAdsConfig;
import com.free.ads.bean.FamilyAdsConfig;
import com.free.ads.config.AdPlaceBean;
import com.free.ads.config.AdsConfigBean;
import com.free.ads.listener.AdClickListener;
import com.free.ads.listener.AdLoadListener;
import com.free.ads.log.AdLog;
import com.free.ads.util.PackageInfoUtils;
import com.free.ads.service.AdIntentService;
import com.free.ads.utils.ChannelUtils;
import com.free.base.AppManager;
import com.free.base.bean.IPApiBean;
import com.free.base.bean.IPBean;
import com.free.base.analytics.AdEventTracker;
import com.free.base.helper.util.NetworkUtils;
import com.free.base.helper.util.PrefStore;
import com.free.base.helper.util.TimeUtils;
import com.free.base.helper.util.Utils;
import com.free.base.utils.DesCipher;
import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class AdManager {

    /**
     * Lazily created singleton; every method that calls getInstance() internally works on this
     * same object and its cache.
     */
    private static AdManager instance;
    private boolean debugMode;
    private int adTheme = 0;
    /**
     * Evaluated when the singleton is constructed, so Utils.getApp() must already return the
     * application context before the first getInstance() call; init later overwrites this value.
     */
    private int adBgColor = ContextCompat.getColor(Utils.getApp(), R.color.ad_color_block_bg);
    /**
     * Memoized parsed config: once set, getAdsConfig returns it without rereading PrefStore, and
     * only loadEncodedConfig replaces it.
     */
    private AdsConfigBean adsConfig;
    private ContentAdsConfig contentAdsConfig;
    /**
     * These five flags are only written through their setters; isAdPlaceLoading maps each place
     * type to one of them.
     */
    private boolean launcherAdsLoading;
    private boolean homeAdsLoading;
    private boolean connectAdsLoading;
    private boolean vpnMsgAdsLoading;
    private boolean vpnCloseAdsLoading;

    private static final String PLACE_SHOUYE2 = "vpn_shouye2";
    private static final String PLACE_CONNECT = "vpn_conn";
    private static final String PLACE_MSG = "vpn_msg";
    private static final String PLACE_QIDONG = "vpn_qidong";
    private static final String PLACE_CLOSE = "vpn_close";

    private static final String SP_KEY_ADS_CONFIG_6 = "key_ads_config_encode_6";
    private static final String SP_KEY_ADS_CONFIG_CACHE_TIME_6 = "key_ads_config_encode_cache_time_6";
    private static final String SP_KEY_ENABLE_ADS_DEBUG_MODE = "key_enable_ads_debug_mode";
    private static final String SP_KEY_CONTENT_ADS_CONFIG_6 = "key_content_ads_config_6";
    private static final String SP_KEY_LOAD_ADS_INSTALL_TIME_6 = "key_load_ads_install_time_6";
    private static final String SP_KEY_LOAD_ADS_FROM_NETWORK_6 = "key_load_ads_from_network_6";
    private static final String SP_KEY_LOAD_ADS_INSTALL_DAYS_6 = "key_load_ads_install_days_6";
    private static final String SP_KEY_AD_PARAM_NAME_6 = "key_ad_param_name_6";
    /**
     * Prefix for per-place show counters, e.g. place "vpn_conn" is counted under key
     * "ad_place_vpn_conn".
     */
    private static final String SP_KEY_PLACE_DAILY_SHOW_BASE_6 = "ad_place_";

    private static final String SP_KEY_PRODUCT_FAMILY_6 = "key_product_family_config_6";

    private static final String SP_KEY_IS_VIP = "is_vip";
    private static final String SP_KEY_SHOW_ADS = "key_show_ads";
    private static final String SP_KEY_SHOW_DEBUG_LOG_6 = "key_show_debug_log_6";
    private static final String SP_KEY_SHOW_DEBUG_TOAST_6 = "key_show_debug_toast_6";
    private static final String SP_KEY_FIRST_INIT_6 = "key_first_init_6";
    private static final String LOCAL_ADS_CONFIG = "local_ads_config";

    /**
     * Comma-separated list compared entry by entry with the app channel in loadEncodedConfig and
     * startAdService; a channel matching no entry gets neither a config reload nor the refresh
     * service.
     */
    public String enabledChannels = "9E3FBE101CFAB15129F290434AE5E66B";
    /**
     * Split on commas by getTestDeviceIds and registered on ad requests only in debug mode.
     */
    public String testDeviceIds = "A28CE1E093F4EE1E1C9ED0C65345EA01,71BBBB569C7F5AA83BD4BBE7ED11FC9B,5FC61C5A0E23A745C21A04F98D88BA4F,2041DCB152D62F1093A1F00149971934,C6C5D4D7A92F51AE543344EC0EAAE6B6,04BB409E552B0D633113574A917AD7B8";

    /**
     * Chooses which refill set removeAd requests: all five VPN places when true, the four basic
     * ones otherwise.
     */
    private boolean vpnActive;

    private AdManager() {
    }

    /**
     * 获取实例
     */
    public static AdManager getInstance() {
        // The outer null check avoids taking the class lock on every call once the instance
        // exists; the inner one stops two threads that both passed the outer check from creating
        // two instances.
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager();
                }
            }
        }
        return instance;
    }

    /**
     * Increments a persistent counter with no reset here, e.g. a stored 2 becomes 3;
     * getAdPlaceShowCount reads the same key with 0 as default.
     */
    public static void recordAdPlaceShow(String adPlaceId) {
        int showCount = PrefStore.getInstance().getInt(SP_KEY_PLACE_DAILY_SHOW_BASE_6 + adPlaceId, 0) + 1;
        PrefStore.getInstance().putInt(SP_KEY_PLACE_DAILY_SHOW_BASE_6 + adPlaceId, showCount);
    }

    /**
     * Used only by preloadAds; it starts at most one loader per call and does nothing when the
     * place already has a usable cached ad or its type is flagged as loading.
     */
    private void loadAdPlace(AdPlaceBean adPlace) {
        if (hasAvailableAd(adPlace)) {
            AdLog.debug("already cache ad adPlaceId = " + adPlace.getAdPlaceID());
            dumpCache();
            return;
        }

        if (AdManager.getInstance().isAdPlaceLoading(adPlace)) {
            AdLog.debug("has loading ads... adPlace = " + adPlace.getAdPlaceID() + " toString = " + adPlace.getClass().getName() + "@" + Integer.toHexString(adPlace.hashCode()));
            return;
        }

        AdLog.debug("start load ads by sort adPlace = " + adPlace.getAdPlaceID());
        AdLoader adLoader = new AdLoader(Utils.getApp(), adPlace);
        adLoader.load();
    }

    private boolean hasAvailableAd(AdPlaceBean adPlace) {
        // Null entries and ads that are no longer available are ignored, so an expired ad left in
        // the list does not block a reload.
        for (AdObject adObject : this.adObjects) {
            if (adObject != null && adObject.isAdAvailable() && adObject.getAdPlaceId().equals(adPlace.getAdPlaceID())) {
                return true;
            }
        }
        return false;
    }

    public int getAdBgColor() {
        return adBgColor;
    }

    /**
     * Each call goes through loadAdByPlaceId, so places that are disabled, already cached or
     * already loading are skipped individually.
     */
    public void loadAllVpnAds() {
        AdManager.getInstance().loadAdByPlaceId(AdManager.PLACE_SHOUYE2);
        AdManager.getInstance().loadAdByPlaceId(AdManager.PLACE_CONNECT);
        AdManager.getInstance().loadAdByPlaceId(AdManager.PLACE_MSG);
        AdManager.getInstance().loadAdByPlaceId(AdManager.PLACE_QIDONG);
        AdManager.getInstance().loadAdByPlaceId(AdManager.PLACE_CLOSE);
    }


    public void loadVpnMainAds() {
        AdManager.getInstance().loadAdByPlaceId(AdManager.PLACE_SHOUYE2);
        AdManager.getInstance().loadAdByPlaceId(AdManager.PLACE_CONNECT);
        AdManager.getInstance().loadAdByPlaceId(AdManager.PLACE_MSG);
    }

    /**
     * Same as loadAllVpnAds minus the close place; removeAd uses this set while the VPN is
     * inactive.
     */
    public void loadVpnBasicAds() {
        AdManager.getInstance().loadAdByPlaceId(AdManager.PLACE_CONNECT);
        AdManager.getInstance().loadAdByPlaceId(AdManager.PLACE_MSG);
        AdManager.getInstance().loadAdByPlaceId(AdManager.PLACE_QIDONG);
        AdManager.getInstance().loadAdByPlaceId(AdManager.PLACE_SHOUYE2);
    }

    public static void setShowAds(boolean showAds) {
        PrefStore.getInstance().putBoolean(SP_KEY_SHOW_ADS, showAds);
    }

    public static boolean isShowAds() {
        // Defaults to true, so ads are shown until setShowAds(false) is stored.
        return PrefStore.getInstance().getBoolean(SP_KEY_SHOW_ADS, true);
    }

    /**
     * 显示调试日志
     */
    public void setDebugLog(boolean enabled) {
        PrefStore.getInstance().putBoolean(SP_KEY_SHOW_DEBUG_LOG_6, enabled);
    }

    /**
     * 是否显示调试日志
     */
    public boolean isDebugLogEnabled() {
        return PrefStore.getInstance().getBoolean(SP_KEY_SHOW_DEBUG_LOG_6);
    }

    /**
     * 显示调试吐司
     */
    public void setDebugToast(boolean enabled) {
        PrefStore.getInstance().putBoolean(SP_KEY_SHOW_DEBUG_TOAST_6, enabled);
    }

    /**
     * 是否显示调试吐司
     */
    public boolean isDebugToastEnabled() {
        return PrefStore.getInstance().getBoolean(SP_KEY_SHOW_DEBUG_TOAST_6);
    }

    public void setContentAdsConfig(ContentAdsConfig contentAdsConfig) {
        // Only a non-null config is persisted, but the field is assigned either way; passing null
        // therefore makes the next getContentAdsConfig reload the last persisted JSON.
        if (contentAdsConfig != null) {
            PrefStore.getInstance().putString(SP_KEY_CONTENT_ADS_CONFIG_6, JSON.toJSONString(contentAdsConfig));
        }
        this.contentAdsConfig = contentAdsConfig;
    }

    /**
     * 获取启动广告加载状态
     */
    public boolean getLauncherAdsLoading() {
        return launcherAdsLoading;
    }

    /**
     * 设置启动广告加载状态
     */
    public void setLauncherAdsLoading(boolean loading) {
        this.launcherAdsLoading = loading;
    }

    /**
     * 获取首页广告加载状态
     */
    public boolean getHomeAdsLoading() {
        return homeAdsLoading;
    }

    /**
     * 设置首页广告加载状态
     */
    public void setHomeAdsLoading(boolean loading) {
        this.homeAdsLoading = loading;
    }

    public void setVpnCloseAdsLoading(boolean loading) {
        this.vpnCloseAdsLoading = loading;
    }

    /**
     * 获取连接广告加载状态
     */
    public boolean getConnectAdsLoading() {
        return connectAdsLoading;
    }

    /**
     * 设置连接广告加载状态
     */
    public void setConnectAdsLoading(boolean loading) {
        this.connectAdsLoading = loading;
    }

    /**
     * 获取VPN消息广告加载状态
     */
    public boolean getVpnMsgAdsLoading() {
        return vpnMsgAdsLoading;
    }

    public boolean getVpnCloseAdsLoading() {
        return vpnCloseAdsLoading;
    }

    /**
     * 设置VPN消息广告加载状态
     */
    public void setVpnMsgAdsLoading(boolean loading) {
        this.vpnMsgAdsLoading = loading;
    }


    /**
     * 保存产品家族配置
     */
    public void saveFamilyAdsConfig(FamilyAdsConfig config) {
        // A null config is ignored and leaves the previously stored JSON in place.
        if (config != null) {
            PrefStore.getInstance().putString(SP_KEY_PRODUCT_FAMILY_6, JSON.toJSONString(config));
        }
    }

    /**
     * 获取第一个内容广告
     */
    public ContentAdsBean getFirstContentAd() {
        ContentAdsConfig config = getContentAdsConfig();
        if (config != null) {
            try {
                List<ContentAdsBean> adsList = config.getAdsList();
                // Null or empty list yields null; exceptions thrown while reading the list are
                // printed and also yield null.
                if (adsList != null && !adsList.isEmpty()) {
                    return adsList.get(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 初始化广告模块
     */
    public void init(boolean debugMode, String strAdsConfig, int adTheme, int adBgColor) {
        // An empty config string fails fast. The bundled config is stored only while the
        // first-init flag is still at its default of true. Later calls update only the debug flag,
        // ad theme and colour, so a stored config that was replaced afterwards is kept.
        if (TextUtils.isEmpty(strAdsConfig)) {
            throw new RuntimeException("You should pass all need arguments.");
        }

        this.debugMode = debugMode;
        this.adTheme = adTheme;
        this.adBgColor = adBgColor;

        // 第一次安装，使用本地配置
        if (PrefStore.getInstance().getBoolean(SP_KEY_FIRST_INIT_6, true)) {
            AdLog.debug("first run, init ads config");
            // The string is stored still encoded; decryption happens later in getAdsConfig or
            // loadEncodedConfig.
            cacheEncodedConfig(strAdsConfig);
            PrefStore.getInstance().putBoolean(SP_KEY_FIRST_INIT_6, false);
        }
    }

    /**
     * 是否开启广告Debug模式
     */
    public boolean isDebugMode() {
        // True if either the flag passed to init or the persisted preference is set, so the
        // preference can turn debug mode on in a build initialised with false.
        boolean adSetting = PrefStore.getInstance().getBoolean(SP_KEY_ENABLE_ADS_DEBUG_MODE);
        return debugMode || adSetting;
    }

    /**
     * 是否为VIP
     */
    public boolean isVip() {
        return PrefStore.getInstance().getBoolean(SP_KEY_IS_VIP);
    }

    /**
     * 执行预加载广告
     */
    public void preloadAds() {
        // Without a connection nothing is cleared or loaded, so failed entries stay in the cache
        // until a later call while connected.
        if (!NetworkUtils.isConnected()) {
            return;
        }

        // Drops ads flagged as failed before the loop so hasAvailableAd and the loaders see only
        // live entries.
        removeFailedAds();

        if (getAdsConfig() == null) {
            return;
        }

        List<AdPlaceBean> adPlaces = getAdsConfig().getAds();
        if (adPlaces == null || adPlaces.isEmpty()) {
            return;
        }

        for (AdPlaceBean adPlace : adPlaces) {
            // cacheMode 0 marks a place that is not preloaded; it can still be loaded on demand
            // through loadAdByPlaceId or getAdAsync.
            if (adPlace.getCacheMode() == 0) {
                continue;
            }
            if (!isPlaceEnabled(adPlace.getAdPlaceID())) {
                continue;
            }
            loadAdPlace(adPlace);
        }
    }

    /**
     * 加载指定广告位广告
     */
    public void loadAdByPlaceId(String adPlaceId) {
        // Purging unavailable ads first makes getCachedAd below reflect only usable ads, so an
        // expired ad triggers a new load.
        removeInvalidAds();

        // 判断广告位是否打开
        if (!isPlaceEnabled(adPlaceId)) {
            return;
        }

        // Non-null here because isPlaceEnabled already returned false for places missing from the
        // config.
        AdPlaceBean adPlaceBean = getAdPlaceBean(adPlaceId);
        // Both conditions must hold: a cached ad or a running load of the same place type
        // suppresses the new loader; loader errors are printed and swallowed.
        if (getInstance().getCachedAd(adPlaceId) == null && !isAdPlaceLoading(adPlaceBean)) {
            try {
                AdLoader adLoader = new AdLoader(Utils.getApp(), adPlaceBean);
                adLoader.load();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取异步广告
     */
    public void getAdAsync(String adPlaceId, AdLoadListener listener) {
        removeInvalidAds();

        // 判断广告位是否打开
        if (!isPlaceEnabled(adPlaceId)) {
            // Error code -100 tells the listener the place is disabled, not that a network load
            // failed.
            if (listener != null) {
                //广告位被关闭
                listener.onLoadFailed(-100);
            }
            return;
        }

        AdPlaceBean adPlaceBean = getAdPlaceBean(adPlaceId);
        AdObject adObject = AdManager.getInstance().getCachedAd(adPlaceId);
        // A cached ad is delivered synchronously on the caller's thread; otherwise the listener is
        // handed to the loader.
        if (adObject != null) {
            // 使用缓存
            if (listener != null) {
                listener.onAdLoaded(adObject);
            }
        } else {
            // 当没有缓存时，加载广告
            try {
                AdLoader adLoader = new AdLoader(Utils.getApp(), adPlaceBean);
                adLoader.setAdLoadListener(listener);
                adLoader.load();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setReservedFlag(boolean shouldNotAdsOpen) {
    }

    /**
     * 加载加密的广告配置
     */
    public void loadEncodedConfig() {
        // Reparses only when the app channel equals one of the comma-separated entries; if the
        // decrypted text is empty the previous in-memory config is kept.
        String ch = ChannelUtils.getChannel(Utils.getApp());
        String[] split = enabledChannels.split(",");
        for (String s : split) {
            if (s.equals(ch)) {
                try {
                    String configEncodeStr = PrefStore.getInstance().getString(SP_KEY_ADS_CONFIG_6);
                    String decode = DesCipher.decryptString(configEncodeStr);
                    if (!TextUtils.isEmpty(decode)) {
                        // Overwrites the memoized config, which is how a changed stored string
                        // becomes visible after getAdsConfig has cached the old one.
                        adsConfig = JSON.parseObject(decode, AdsConfigBean.class);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void startAdService() {
        String ch = ChannelUtils.getChannel(Utils.getApp());
        String[] split = enabledChannels.split(",");
        for (String s : split) {
            if (s.equals(ch)) {
                // Started once for each matching entry, so a channel listed twice starts the
                // service twice.
                AdIntentService.startRefreshService(Utils.getApp());
            }
        }
    }

    /**
     * 广告位开启检查
     */
    public boolean isPlaceEnabled(String adPlaceId) {
        // VIP不显示广告
        if (isVip()) {
            // VIP status overrides everything, including a place whose adStatus is on.
            return false;
        }

        if (!isShowAds()) {
            return false;
        }
        AdPlaceBean adPlace = getAdPlaceBean(adPlaceId);
        // A place missing from the config counts as disabled; any adStatus other than 0 counts as
        // enabled.
        return adPlace != null && adPlace.getAdStatus() != 0;
    }

    /**
     * 根据广告位ID取广告配置
     */
    public AdPlaceBean getAdPlaceBean(String adPlaceId) {
        // Returns null for an empty id, a missing config or a config without an ad list; otherwise
        // the first place whose id matches exactly.
        if (TextUtils.isEmpty(adPlaceId) || getAdsConfig() == null || getAdsConfig().getAds() == null) {
            return null;
        }

        for (AdPlaceBean checkPlace : getAdsConfig().getAds()) {
            if (checkPlace.getAdPlaceID().equals(adPlaceId)) {
                return checkPlace;
            }
        }

        return null;
    }

    /**
     * 获取广告位已展示次数
     */
    public static int getAdPlaceShowCount(String adPlaceId) {
        return PrefStore.getInstance().getInt(SP_KEY_PLACE_DAILY_SHOW_BASE_6 + adPlaceId, 0);
    }

    /**
     * 移除某一具体广告
     */
    public void removeAd(AdObject adObject) {
        // Lookup uses equals; an ad not in the cache is ignored and triggers no refill.
        int index = adObjects.indexOf(adObject);
        if (index != -1) {
            adObjects.remove(index);
            dumpCache();
            // After removal the cache is refilled: preload places with a nonzero cacheMode, then
            // the VPN set chosen by vpnActive.
            preloadAds();
            if (getVpnActive()) {
                loadAllVpnAds();
            } else {
                loadVpnBasicAds();
            }
        }
    }

    public boolean getVpnActive() {
        return vpnActive;
    }

    public void setVpnActive(boolean active) {
        this.vpnActive = active;
    }


    /**
     * 移除所有无效广告
     */
    public void removeInvalidAds() {
        Iterator<AdObject> iterator = adObjects.iterator();
        while (iterator.hasNext()) {
            AdObject cachedAd = iterator.next();
            // Null entries are removed as well as unavailable ones.
            if (cachedAd == null || !cachedAd.isAdAvailable()) {
                AdLog.info("remove invalid cache ads adObject = " + cachedAd);
                iterator.remove();
            }
        }
    }

    /**
     * 查找可用的广告
     */
    public AdObject findAd(String adSourceId, String adPlaceId) {
        // Either id empty returns null without scanning the cache.
        if (TextUtils.isEmpty(adSourceId)) {
            return null;
        }
        if (TextUtils.isEmpty(adPlaceId)) {
            return null;
        }

        AdObject targetCache = null;

        for (AdObject cacheAd : this.adObjects) {
            // Matches on both the source's place id and the ad place id; the loop does not break,
            // so the last matching available ad in list order wins.
            if (TextUtils.equals(cacheAd.getAdSourcesBean().getAdPlaceID(), adSourceId) && TextUtils.equals(cacheAd.getAdPlaceId(), adPlaceId) && cacheAd.isAdAvailable()) {
                targetCache = cacheAd;
            }
        }

        return targetCache;
    }

    /**
     * Returns the last available ad for the place; since addAd appends, that is the most recently
     * added one.
     */
    private AdObject findLastAvailableAd(AdPlaceBean adPlace) {
        AdObject targetCache = null;
        for (AdObject cacheAd : this.adObjects) {
            if (cacheAd == null) {
                continue;
            }
            if (TextUtils.equals(cacheAd.getAdPlaceId(), adPlace.getAdPlaceID()) && cacheAd.isAdAvailable()) {
                targetCache = cacheAd;
            }
        }
        return targetCache;
    }

    public AdObject getCachedAd(String adPlaceId) {
        AdPlaceBean adPlace = getAdPlaceBean(adPlaceId);
        if (adPlace == null) {
            return null;
        }

        // priorMode 0 returns the newest available ad, 1 lets AdSelector choose among all
        // available ones, and any other value yields null so nothing is shown for that place.
        int priorMode = adPlace.getPriorMode();
        if (priorMode == 0) {
            return findLastAvailableAd(adPlace);
        } else if (priorMode == 1) {
            return pickAvailableAd(adPlace);
        }

        return null;
    }

    // ====== 缓存管理 ======

    private List<AdObject> adObjects = new ArrayList<>();

    /**
     * Builds a text listing of each cached ad, one entry framed by newlines.
     */
    private void dumpCache() {
        StringBuilder cacheStrBuilder = new StringBuilder();
        for (AdObject adObject : this.adObjects) {
            cacheStrBuilder.append("\n");
            cacheStrBuilder.append(adObject.toString());
            cacheStrBuilder.append("\n");
        }
    }

    private void removeFailedAds() {
        Iterator<AdObject> iterator = this.adObjects.iterator();
        while (iterator.hasNext()) {
            // Selection uses the isLoadFailed field only; availability is checked separately by
            // removeInvalidAds.
            if (iterator.next().isLoadFailed) {
                iterator.remove();
            }
        }
    }

    private AdObject pickAvailableAd(AdPlaceBean adPlace) {
        List<AdObject> availableAds = new ArrayList<>();
        for (AdObject checkAdObject : this.adObjects) {
            if (TextUtils.equals(checkAdObject.getAdPlaceId(), adPlace.getAdPlaceID()) && checkAdObject.isAdAvailable()) {
                availableAds.add(checkAdObject);
            }
        }

        // With no available ad for the place the selector is never constructed.
        if (availableAds.isEmpty()) {
            return null;
        }

        if (adPlace.getPriorMode() == 0) {
            return availableAds.get(0);
        } else {
            return new AdSelector(availableAds).select();
        }
    }

    public void addAd(AdObject adObject) {
        // Stamps the insertion time in epoch milliseconds before appending; null is ignored.
        if (adObject != null) {
            adObject.setCacheTime(System.currentTimeMillis());
            this.adObjects.add(adObject);
            dumpCache();
        }
    }

    public int getAdTheme() {
        return this.adTheme;
    }

    public static void applyAdLocation(AdRequest.Builder adBuilder) {
        // Location is attached only when the app-level switch allows it.
        boolean adLocationEnabled = AppManager.isAdLocationEnabled();
        AdLog.debug("enableAdLocation = " + adLocationEnabled);
        if (!adLocationEnabled) {
            return;
        }
        try {
            // "IPInfo" is only the provider label of the Location object; the coordinates come
            // from the IP lookups below.
            Location location = new Location("IPInfo");
            IPBean ipBean = AppManager.getIpInfo();
            if (ipBean != null) {
                String locationString = ipBean.getLoc();
                // Expects "lat,lon", e.g. "37.4,-122.1" gives latitude 37.4 and longitude -122.1;
                // a string without a comma or a non-number throws and is caught below, leaving the
                // builder without a location.
                String[] split = locationString.split(",");
                double latitude = Double.parseDouble(split[0]);
                double longitude = Double.parseDouble(split[1]);
                // A zero in either coordinate is treated as no position and skips setLocation.
                if (latitude == 0 || longitude == 0) {
                    return;
                }
                location.setLatitude(latitude);
                location.setLongitude(longitude);
            } else {
                // The second IP source is used only when the first returns null, not when it
                // returns zero coordinates.
                IPApiBean ipApiBean = AppManager.getIpApiInfo();
                if (ipApiBean == null) {
                    return;
                }
                double lat = ipApiBean.getLat();
                double lon = ipApiBean.getLon();
                if (lat == 0 || lon == 0) {
                    return;
                }
                location.setLatitude(lat);
                location.setLongitude(lon);
            }
            adBuilder.setLocation(location);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ====== 配置管理 ======

    public long getInstallTime() {
        // First-install time of this app's own package, as reported by PackageInfoUtils.
        return PackageInfoUtils.getFirstInstallTime(Utils.getApp(), Utils.getApp().getPackageName());
    }

    /**
     * 缓存广告配置
     */
    private void cacheEncodedConfig(String encodeConfig) {
        try {
            PrefStore.getInstance().putString(SP_KEY_ADS_CONFIG_6, encodeConfig);
            // A cache time of -1 marks the stored config as the bundled one rather than a fetched
            // one.
            PrefStore.getInstance().putLong(SP_KEY_ADS_CONFIG_CACHE_TIME_6, -1L);
            saveLocalAdParam(LOCAL_ADS_CONFIG);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveLocalAdParam(String paramName) {
        PrefStore.getInstance().putString(SP_KEY_AD_PARAM_NAME_6, paramName);
        PrefStore.getInstance().putLong(SP_KEY_LOAD_ADS_INSTALL_TIME_6, getInstallTime());
        // The span unit is 1000*60*60*24 = 86,400,000 ms, so the value stored is the install age
        // measured in days.
        PrefStore.getInstance().putLong(SP_KEY_LOAD_ADS_INSTALL_DAYS_6, TimeUtils.getTimeSpanByNow(getInstallTime(), 1000 * 60 * 60 * 24));
        // Records that the current config did not come from the network.
        PrefStore.getInstance().putBoolean(SP_KEY_LOAD_ADS_FROM_NETWORK_6, false);
    }

    public AdsConfigBean getAdsConfig() {
        try {
            // Returns the memoized config without touching PrefStore; stored-string changes are
            // only seen after loadEncodedConfig.
            if (adsConfig != null) {
                return adsConfig;
            }
            String configStr = PrefStore.getInstance().getString(SP_KEY_ADS_CONFIG_6);
            String config = DesCipher.decryptString(configStr);
            if (!TextUtils.isEmpty(config)) {
                adsConfig = JSON.parseObject(config, AdsConfigBean.class);
            }
        } catch (Exception e) {
            // Decryption or parse errors are printed and null is returned, which callers treat as
            // no places configured.
            e.printStackTrace();
        }
        return adsConfig;
    }

    public ContentAdsConfig getContentAdsConfig() {
        // Parsed once from the persisted JSON and then reused until setContentAdsConfig replaces
        // it.
        if (contentAdsConfig == null) {
            try {
                String config = PrefStore.getInstance().getString(SP_KEY_CONTENT_ADS_CONFIG_6);
                if (!TextUtils.isEmpty(config)) {
                    contentAdsConfig = JSON.parseObject(config, ContentAdsConfig.class);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return contentAdsConfig;
    }


    public void setShowingContentAd(boolean showing) {
        AdLog.debug("showingContentAd = " + showing);
    }

    public boolean isAdPlaceLoading(AdPlaceBean adPlace) {
        if (adPlace != null) {
            // Checks run in this order and the first matching type decides; a place of none of
            // these types is never reported as loading.
            if (adPlace.isLauncherAds()) {
                return getLauncherAdsLoading();
            } else if (adPlace.isHomeAds()) {
                return getHomeAdsLoading();
            } else if (adPlace.isConnectAds()) {
                return getConnectAdsLoading();
            } else if (adPlace.isVpnMsgAds()) {
                return getVpnMsgAdsLoading();
            } else if (adPlace.isVpnCloseAds()) {
                return getVpnCloseAdsLoading();
            }
        }
        return false;
    }

    public boolean isAdPlaceLoadingById(String adPlace) {
        // Same mapping as isAdPlaceLoading, resolving the id first; an unknown id gives false.
        AdPlaceBean adPlaceBean = AdManager.getInstance().getAdPlaceBean(adPlace);
        if (adPlaceBean != null) {
            if (adPlaceBean.isLauncherAds()) {
                return getLauncherAdsLoading();
            } else if (adPlaceBean.isHomeAds()) {
                return getHomeAdsLoading();
            } else if (adPlaceBean.isConnectAds()) {
                return getConnectAdsLoading();
            } else if (adPlaceBean.isVpnMsgAds()) {
                return getVpnMsgAdsLoading();
            } else if (adPlaceBean.isVpnCloseAds()) {
                return getVpnCloseAdsLoading();
            }
        }
        return false;
    }

    public boolean isAdAvailableInCache(String adPlaceId) {
        // 判断广告位是否打开
        if (!isPlaceEnabled(adPlaceId)) {
            return false;
        }

        AdPlaceBean adPlaceBean = AdManager.getInstance().getAdPlaceBean(adPlaceId);
        if (adPlaceBean == null) {
            return false;
        }

        if (adPlaceBean.getAdStatus() == 0) {
            return false;
        }

        try {
            // Errors from selection are printed and reported as no cached ad.
            AdObject adObject = AdManager.getInstance().getCachedAd(adPlaceId);
            if (adObject != null) {
                AdLog.debug("available ad in the cache adPlaceId = " + adPlaceId);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean showAd(String adPlaceId) {
        if (!isPlaceEnabled(adPlaceId)) {
            return false;
        }

        AdPlaceBean adPlaceBean = AdManager.getInstance().getAdPlaceBean(adPlaceId);
        if (adPlaceBean == null) {
            return false;
        }

        if (adPlaceBean.getAdStatus() == 0) {
            return false;
        }

        // The request is tracked before the cache lookup, so every enabled call counts even if
        // nothing is shown.
        AdEventTracker.trackShowRequest(adPlaceId);

        AdObject adObject = AdManager.getInstance().getCachedAd(adPlaceId);
        if (adObject != null) {
            // showAd returning false means the cached object could not be shown; it stays in the
            // cache here and is tracked as invalid.
            if (adObject.showAd()) {
                AdLog.debug("adPlaceId = " + adPlaceId + " show");
                AdEventTracker.trackShowSuccess(adPlaceId);
                return true;
            }
            AdLog.debug("adPlaceId = " + adPlaceId + " cache invalid");
            AdEventTracker.trackCacheInvalid(adPlaceId);
        } else {
            // The event name carries the loading state, e.g. "vpn_conn_false" when nothing is
            // cached and no load of that place type is running.
            AdEventTracker.trackNoCache(adPlaceId + "_" + isAdPlaceLoadingById(adPlaceId));
        }
        return false;
    }

    public boolean showAdWithCallback(String adPlaceId, AdClickListener listener) {
        if (!isPlaceEnabled(adPlaceId)) {
            return false;
        }

        AdPlaceBean adPlaceBean = AdManager.getInstance().getAdPlaceBean(adPlaceId);
        if (adPlaceBean == null) {
            return false;
        }

        if (adPlaceBean.getAdStatus() == 0) {
            return false;
        }

        AdEventTracker.trackShowRequest(adPlaceId);

        AdObject adObject = AdManager.getInstance().getCachedAd(adPlaceId);
        if (adObject != null) {
            if (adObject.showAd()) {
                // The click callback is attached only after showAd succeeds, so a failed show
                // leaves the ad's previous callback unchanged.
                adObject.setAdClickCallback(listener);
                AdLog.debug("adPlaceId = " + adPlaceId + " show");
                AdEventTracker.trackShowSuccess(adPlaceId);
                return true;
            }
            AdLog.debug("adPlaceId = " + adPlaceId + " cache invalid");
            AdEventTracker.trackCacheInvalid(adPlaceId);
        } else {
            AdEventTracker.trackNoCache(adPlaceId + "_" + isAdPlaceLoadingById(adPlaceId));
        }
        return false;
    }

    public void addTestDevices(AdRequest.Builder adBuilder) {
        // Outside debug mode the request gets no test devices.
        if (AdManager.getInstance().isDebugMode()) {
            List<String> testDeviceIds = getTestDeviceIds();
            for (String testDevice : testDeviceIds) {
                adBuilder.addTestDevice(testDevice);
            }
        }
    }

    public List<String> getTestDeviceIds() {
        // A fresh list is returned on every call, so callers may modify it without affecting the
        // stored string.
        List<String> list = new ArrayList<>();
        try {
            String[] split = testDeviceIds.split(",");
            list.addAll(Arrays.asList(split));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
}
