/*
 * Returns a persistent identifier, a random UUID with its dashes removed (32 hex characters). It
 * is generated on the first call and stored under pref_key_uuid, so later calls return the same
 * value.
 */
package com.free.base.utils;

import android.text.TextUtils;

import com.free.base.helper.util.PrefStore;

import java.util.UUID;

public class UuidUtils {
    public static String getUuid() {
        String uuid = PrefStore.getInstance().getString("pref_key_uuid");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString().replaceAll("-", "");
            PrefStore.getInstance().putString("pref_key_uuid", uuid);
        }
        return uuid;
    }
}
