/*
 * Keeps the private file voicebox_prefs in a static field; init must run before putString or
 * getString, which use the field unchecked. apply updates memory at once and writes to disk in the
 * background.
 */
package com.valratix.voicebox.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Shared preferences of the app, set up once by App.
 */
public class PrefsHelper {
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("voicebox_prefs", Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }
}
