/*
 * A data holder for one place of the ad config, filled from JSON through its setters. The is*Ads
 * methods compare the place id with five fixed ids, and AdLoader uses them to choose which
 * AdManager loading flag to set.
 */
package com.free.ads.config;

import java.util.List;

/**
 * One ad place of the ad config. adStatus 0 turns the place off; cacheMode 0 loads it only on
 * demand (never preloaded); priorMode 0 serves the newest cached ad, 1 lets AdSelector choose;
 * limit is the launcher wait in seconds. The sources are tried in order until one fills.
 */
public class AdPlaceBean {
    private String adPlaceID;
    /**
     * An int left unset is 0, so a place with no adStatus counts as off.
     */
    private int adStatus;
    private int cacheMode;
    private int priorMode;
    private int limit;
    /**
     * The order matters: AdLoader tries the sources by index, and AdSelector ranks cached ads by
     * the same index.
     */
    private List<AdSourcesBean> adSources;

    public String getAdPlaceID() {
        return adPlaceID;
    }

    public void setAdPlaceID(String adPlaceID) {
        this.adPlaceID = adPlaceID;
    }

    public int getAdStatus() {
        return adStatus;
    }

    public void setAdStatus(int adStatus) {
        this.adStatus = adStatus;
    }

    public int getCacheMode() {
        return cacheMode;
    }

    public void setCacheMode(int cacheMode) {
        this.cacheMode = cacheMode;
    }

    public int getPriorMode() {
        return priorMode;
    }

    public void setPriorMode(int priorMode) {
        this.priorMode = priorMode;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public List<AdSourcesBean> getAdSources() {
        return adSources;
    }

    public void setAdSources(List<AdSourcesBean> adSources) {
        this.adSources = adSources;
    }

    /**
     * A null id matches none of the five checks, since each calls equals on the constant.
     */
    public boolean isLauncherAds() {
        return "vpn_qidong".equals(adPlaceID);
    }

    public boolean isHomeAds() {
        return "vpn_shouye2".equals(adPlaceID);
    }

    public boolean isConnectAds() {
        return "vpn_conn".equals(adPlaceID);
    }

    public boolean isVpnMsgAds() {
        return "vpn_msg".equals(adPlaceID);
    }

    public boolean isVpnCloseAds() {
        return "vpn_close".equals(adPlaceID);
    }
}
