/*
 * Holds app-wide flags and cached IP lookups, persisted through PrefStore so they survive
 * restarts. The static beans are filled by initialize, which parses the JSON saved by setIpBean
 * and setIpApiBean. Call it at startup before getCountryCode; otherwise the country falls back to
 * the device locale until a new lookup is stored. The rate and connection members are instance
 * methods reached through getInstance, and the debug flag lives only in memory.
 */
package com.free.base;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.free.base.bean.IPApiBean;
import com.free.base.bean.IPBean;
import com.free.base.helper.util.PrefStore;

import java.util.Locale;

/**
 * App-wide state kept in PrefStore: privacy consent, the last IP lookups (and the country code
 * they give), rating, connection flag and times, promotion and debug switches.
 */
public final class AppManager {
    private static final String KEY_PRIVACY_AGREED = "key_app_privacy_agreed";
    private static final String KEY_IP_INFO = "key_app_ip_info";
    private static final String KEY_IP_API_INFO = "key_app_ip_api_info";
    private static final String KEY_RATE_SHOWN = "key_app_rate_shown";
    private static final String KEY_PROMOTION_DISABLED = "key_app_promotion_disabled";
    private static final String KEY_PROXY_APPS = "key_app_proxy_apps";
    private static final String KEY_CONNECTED = "key_app_connected";
    private static final String KEY_CONNECT_TIME = "key_app_connect_time";
    private static final String KEY_DISCONNECT_TIME = "key_app_disconnect_time";

    /**
     * Eager singleton with no fields of its own, since all state is static or in PrefStore.
     */
    private static final AppManager INSTANCE = new AppManager();
    /**
     * Kept in memory only, so it is false again on every process start.
     */
    private static boolean debugMode;
    /**
     * Cached parse of the stored ipinfo.io JSON; null until initialize finds stored text or
     * setIpBean is called.
     */
    private static IPBean ipBean;
    private static IPApiBean ipApiBean;

    private AppManager() {
    }

    public static AppManager getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the IP lookups stored by an earlier run, so the country code is known at start.
     */
    public static void initialize() {
        // A corrupt stored string makes JSON.parseObject throw, and the catch lets startup
        // continue with the bean left null. A failure in the first parse also skips reading the
        // second lookup.
        try {
            String info = PrefStore.getInstance().getString(KEY_IP_INFO);
            if (!TextUtils.isEmpty(info)) {
                ipBean = JSON.parseObject(info, IPBean.class);
            }
            String apiInfo = PrefStore.getInstance().getString(KEY_IP_API_INFO);
            if (!TextUtils.isEmpty(apiInfo)) {
                ipApiBean = JSON.parseObject(apiInfo, IPApiBean.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * The splash is skipped only in debug mode.
     */
    public static boolean shouldSkipSplash() {
        return debugMode;
    }

    public static boolean isPrivacyAgreed() {
        return PrefStore.getInstance().getBoolean(KEY_PRIVACY_AGREED);
    }

    public static void setPrivacyAgreed(boolean agreed) {
        PrefStore.getInstance().putBoolean(KEY_PRIVACY_AGREED, agreed);
    }

    public static boolean isPromotionDisabled() {
        return PrefStore.getInstance().getBoolean(KEY_PROMOTION_DISABLED);
    }

    public static boolean isAdLocationEnabled() {
        // Any positive stored ad location counts as enabled; the default 0 or a negative value
        // disables it.
        return AppConfig.getAdLocation() > 0;
    }

    public static String getIpInfoUrl() {
        return "http://ipinfo.io/json";
    }

    public static String getIpApiUrl() {
        return "http://ip-api.com/json";
    }

    public static IPBean getIpInfo() {
        return ipBean;
    }

    /**
     * Passing null clears the cache and stores an empty string, which initialize then skips, so
     * the bean stays null after a restart.
     */
    public static void setIpBean(IPBean bean) {
        ipBean = bean;
        PrefStore.getInstance().putString(KEY_IP_INFO, bean == null ? "" : JSON.toJSONString(bean));
    }

    public static IPApiBean getIpApiInfo() {
        return ipApiBean;
    }

    public static void setIpApiBean(IPApiBean bean) {
        ipApiBean = bean;
        PrefStore.getInstance().putString(KEY_IP_API_INFO, bean == null ? "" : JSON.toJSONString(bean));
    }

    /**
     * The country of the ipinfo.io lookup, else of the ip-api.com lookup, else of the device
     * locale; upper case, e.g. "US".
     */
    public static String getCountryCode() {
        // Example: ipBean country "" and ipApiBean countryCode "de" gives "DE". With both beans
        // null on an en_US device the result is "US", and if the locale has no country the result
        // is "". Locale.ENGLISH keeps the upper-casing independent of the device language.
        String code = null;
        if (ipBean != null) {
            code = ipBean.getCountry();
        }
        if (TextUtils.isEmpty(code) && ipApiBean != null) {
            code = ipApiBean.getCountryCode();
        }
        if (TextUtils.isEmpty(code)) {
            code = Locale.getDefault().getCountry();
        }
        return code.toUpperCase(Locale.ENGLISH);
    }

    /**
     * Packages that bypass the VPN by default, comma-terminated; none.
     */
    public static String getDefaultBypassApps() {
        return "";
    }

    /**
     * The packages chosen on the proxy-apps screen, joined by ','.
     */
    public static String getProxyApps() {
        // AppsManagerActivity splits this string back on ',' to restore its check boxes.
        return PrefStore.getInstance().getString(KEY_PROXY_APPS);
    }

    public static void setProxyApps(String packages) {
        PrefStore.getInstance().putString(KEY_PROXY_APPS, packages);
    }

    /**
     * True once packages have been chosen on the proxy-apps screen.
     */
    public static boolean isEnabled() {
        // Unchecking every package makes AppsManagerActivity.toggle store an empty string, which
        // turns this back to false.
        return !TextUtils.isEmpty(getProxyApps());
    }

    public void markRateShown() {
        PrefStore.getInstance().putBoolean(KEY_RATE_SHOWN, true);
    }

    /**
     * True until markRateShown has run once; nothing here resets it.
     */
    public boolean checkNeedRate() {
        return !PrefStore.getInstance().getBoolean(KEY_RATE_SHOWN);
    }

    public void setConnected(boolean connected) {
        PrefStore.getInstance().putBoolean(KEY_CONNECTED, connected);
    }

    /**
     * Receives the disconnect time.
     */
    public void setDisconnectTime(long disconnectTime) {
        PrefStore.getInstance().putLong(KEY_DISCONNECT_TIME, disconnectTime);
    }

    /**
     * Receives the connect time.
     */
    public void setConnectTime(long connectTime) {
        PrefStore.getInstance().putLong(KEY_CONNECT_TIME, connectTime);
    }

    /**
     * The connect time, -1 before the first connection.
     */
    public long getConnectTime() {
        return PrefStore.getInstance().getLong(KEY_CONNECT_TIME);
    }
}
