/*
 * Posted by AdLoader once the place's ad is cached; it names the place id.
 */
package com.free.ads.event;

public class LoadAdsSuccessEvent {
    private final String adPlaceId;

    public LoadAdsSuccessEvent(String adPlaceId) {
        this.adPlaceId = adPlaceId;
    }

    public String getAdPlaceId() {
        return adPlaceId;
    }
}
