/*
 * Makes two checks on the ad config: whether the stored copy is still fresh, and whether an
 * encoded config decodes to usable data. Both read through PrefStore and DesCipher, and neither
 * throws.
 */
package com.free.ads.utils;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.free.ads.config.AdsConfigBean;
import com.free.base.helper.util.PrefStore;
import com.free.base.utils.DesCipher;

/**
 * The ad config fetched by AdIntentService is kept for CACHE_TIME; the bundled copy (cache time
 * -1, see AdManager) is never a valid cache, so it is refreshed at the first chance.
 */
public class AdsCacheChecker {
    private static final long CACHE_TIME = 12 * 60 * 60 * 1000L;

    public static boolean isCacheValid() {
        if (TextUtils.isEmpty(PrefStore.getInstance().getString("key_ads_config_encode_6"))) {
            return false;
        }
        long cacheTime = PrefStore.getInstance().getLong("key_ads_config_encode_cache_time_6");
        long age = System.currentTimeMillis() - cacheTime;
        // Rejects a non-positive stamp such as -1 and a clock that moved back (negative age);
        // otherwise the copy is fresh for under 12 h, so a stamp 11 h old passes and one 12 h old
        // fails.
        return cacheTime > 0 && age >= 0 && age < CACHE_TIME;
    }

    /**
     * An encoded config is valid when it decodes to a config with at least one ad place.
     */
    public static boolean isConfigValid(String config) {
        // Any decoding or parsing failure is caught and reported as invalid.
        try {
            String decoded = DesCipher.decryptString(config);
            if (TextUtils.isEmpty(decoded)) {
                return false;
            }
            AdsConfigBean adsConfig = JSON.parseObject(decoded, AdsConfigBean.class);
            return adsConfig != null && adsConfig.getAds() != null && !adsConfig.getAds().isEmpty();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
