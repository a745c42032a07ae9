/*
 * A data holder for one source of a place, filled from JSON; toString gives "type:unit", the form
 * that appears in AdLoader's log lines.
 */
package com.free.ads.config;

/**
 * One ad source of a place: the ad unit to request and its kind ("interstitial" or "native").
 */
public class AdSourcesBean {
    /**
     * AdLoader compares only with this value; every other type is loaded as an interstitial.
     */
    public static final String TYPE_NATIVE = "native";

    private String adPlaceID;
    private String adType;

    public String getAdPlaceID() {
        return adPlaceID;
    }

    public void setAdPlaceID(String adPlaceID) {
        this.adPlaceID = adPlaceID;
    }

    public String getAdType() {
        return adType;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    @Override
    public String toString() {
        return adType + ":" + adPlaceID;
    }
}
