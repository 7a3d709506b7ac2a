/*
 * Keeps one static SharedPreferences handle and wraps it in typed getters and setters keyed by
 * string. preparePrefs stores the handle, so every later call from any class reads and writes the
 * same store. Each setter writes its single key with apply, which saves to disk in the background
 * while later reads already see the new value.
 */
package com.GalvoTia.defaults.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Typed access to the app's default SharedPreferences. preparePrefs must run before any get or
 * set.
 */
public class APPPreferenceManager {
    /**
     * Null until preparePrefs runs, and every accessor uses it directly, so an early call throws a
     * NullPointerException.
     */
    private static SharedPreferences prefs;

    public static void preparePrefs(Context context) {
        // The application context is used so the static field never holds the activity that was
        // passed in.
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static String getKeyString(String key, String defValue) {
        // Returns defValue when the key is absent; a key stored with another type makes the typed
        // getter throw ClassCastException, so each key must keep one type.
        return prefs.getString(key, defValue);
    }

    public static void setKeyString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public static boolean getKeyBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public static void setKeyBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public static long getKeyLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public static void setKeyLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public static int getKeyInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public static void setKeyInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }
}
