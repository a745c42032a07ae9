/*
 * Lazily creates one instance wrapping the private "pref_store" SharedPreferences file of the
 * application from Utils, so Utils.init must run before the first getInstance. Each put goes
 * through apply, which updates the in-memory values at once and writes to disk in the background.
 * getInt and the two-argument getBoolean take the caller's default instead of the fixed ones.
 */
package com.free.base.helper.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide key/value store on SharedPreferences. Absent keys give "" for strings, -1 for longs and
 * false for booleans.
 */
public final class PrefStore {
    private static PrefStore instance;
    private final SharedPreferences sp;

    private PrefStore() {
        sp = Utils.getApp().getSharedPreferences("pref_store", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two threads calling at the same moment cannot each create an instance.
     */
    public static synchronized PrefStore getInstance() {
        if (instance == null) {
            instance = new PrefStore();
        }
        return instance;
    }

    public String getString(String key) {
        return sp.getString(key, "");
    }

    public void putString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    /**
     * A stored value of -1 reads the same as a missing key.
     */
    public long getLong(String key) {
        return sp.getLong(key, -1L);
    }

    public void putLong(String key, long value) {
        sp.edit().putLong(key, value).apply();
    }

    public void remove(String key) {
        sp.edit().remove(key).apply();
    }
}
