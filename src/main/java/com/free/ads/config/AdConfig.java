/*
 * Builds the fallback ad config as one JSON string from two source snippets and five places, and
 * hands it out only in encrypted form.
 */
package com.free.ads.config;

import com.free.base.utils.DesCipher;

/**
 * The bundled ad config. AdManager.init stores it as the app stores every ad config (encrypted
 * with DesCipher), and AdManager decodes the stored copy into its AdsConfigBean. The ad units are
 * Google's public test units.
 */
public class AdConfig {

    private static final String INTERSTITIAL = "{\"adPlaceID\":\"ca-app-pub-3940256099942544/1033173712\",\"adType\":\"interstitial\"}";
    private static final String NATIVE = "{\"adPlaceID\":\"ca-app-pub-3940256099942544/2247696110\",\"adType\":\"native\"}";

    /**
     * Every place is on (adStatus 1). Only the launcher place sets limit, to 5 seconds, so the
     * others keep 0. vpn_close alone has cacheMode 0, and the two native places have priorMode 0.
     */
    private static final String DEFAULT_CONFIG = "{\"lastUpdated\":\"local\",\"ads\":["
            + "{\"adPlaceID\":\"vpn_qidong\",\"adStatus\":1,\"cacheMode\":1,\"priorMode\":1,\"limit\":5,\"adSources\":[" + INTERSTITIAL + "]},"
            + "{\"adPlaceID\":\"vpn_conn\",\"adStatus\":1,\"cacheMode\":1,\"priorMode\":1,\"adSources\":[" + INTERSTITIAL + "]},"
            + "{\"adPlaceID\":\"vpn_msg\",\"adStatus\":1,\"cacheMode\":1,\"priorMode\":1,\"adSources\":[" + INTERSTITIAL + "]},"
            + "{\"adPlaceID\":\"vpn_shouye2\",\"adStatus\":1,\"cacheMode\":1,\"priorMode\":0,\"adSources\":[" + NATIVE + "]},"
            + "{\"adPlaceID\":\"vpn_close\",\"adStatus\":1,\"cacheMode\":0,\"priorMode\":0,\"adSources\":[" + NATIVE + "]}"
            + "]}";

    /**
     * Encrypts the string anew on every call and returns the encoded text, the form
     * AdsCacheChecker.isConfigValid decodes.
     */
    public static String getDefault() {
        return DesCipher.encryptString(DEFAULT_CONFIG);
    }
}
