/*
 * The decoded config JSON is parsed into this holder; AdsCacheChecker accepts it only when ads is
 * non-null and non-empty.
 */
package com.free.ads.config;

import java.util.List;

/**
 * The ad config: its ad places and when it was last updated.
 */
public class AdsConfigBean {
    private String lastUpdated;
    private List<AdPlaceBean> ads;

    public String getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public List<AdPlaceBean> getAds() {
        return ads;
    }

    public void setAds(List<AdPlaceBean> ads) {
        this.ads = ads;
    }
}
