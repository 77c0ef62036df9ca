/*
 * Wraps the private "dtf_local_preferences" file; before init runs, getString returns the default
 * and putString does nothing.
 */
package com.veldavan.face.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 的本地存储
 */
public class LocalPreferencesUtil {

    private static SharedPreferences sPreferences;

    public static void init(Context context) {
        sPreferences = context.getSharedPreferences("dtf_local_preferences", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return sPreferences == null ? defValue : sPreferences.getString(key, defValue);
    }

    public static void putString(String key, String value) {
        if (sPreferences != null) {
            // apply makes the value readable at once and writes it to disk in the background.
            sPreferences.edit().putString(key, value).apply();
        }
    }
}
