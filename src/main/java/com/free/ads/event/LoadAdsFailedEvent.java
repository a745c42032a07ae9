/*
 * Posted by AdLoader after its last source failed; it names the place id.
 */
package com.free.ads.event;

public class LoadAdsFailedEvent {
    private final String adPlaceId;

    public LoadAdsFailedEvent(String adPlaceId) {
        this.adPlaceId = adPlaceId;
    }

    public String getAdPlaceId() {
        return adPlaceId;
    }
}
