// Stand-in for Google Mobile Ads (play-services-ads): AdRequest and its Builder.
package com.google.android.gms.ads;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    /**
     * Stored but read by nothing here: AdLoader and InterstitialAd ignore the request.
     */
    private final List<String> testDevices;
    private final Location location;

    private AdRequest(Builder builder) {
        testDevices = builder.testDevices;
        location = builder.location;
    }

    public static class Builder {
        private final List<String> testDevices = new ArrayList<>();
        private Location location;

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
