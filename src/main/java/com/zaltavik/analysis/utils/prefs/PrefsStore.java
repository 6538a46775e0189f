/*
 * Keeps one process-wide SharedPreferences handle: init must run before putString or getString,
 * which use it without a check, and isInitialized lets callers test that first.
 */
package com.zaltavik.analysis.utils.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import app.cache.strings.KeyNames;

/**
 * The SDK's stored settings, in SharedPreferences.
 */
public class PrefsStore {
    private static SharedPreferences prefs;

    public static boolean isInitialized() {
        return prefs != null;
    }

    public static void init(Context context) {
        prefs = context.getApplicationContext()
                .getSharedPreferences(KeyNames.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value) {
        // apply writes to disk in the background, yet a getString right after already sees the
        // value.
        prefs.edit().putString(key, value).apply();
    }

    public static String getString(String key) {
        return prefs.getString(key, null);
    }
}
