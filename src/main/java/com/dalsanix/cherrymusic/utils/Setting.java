package com.dalsanix.cherrymusic.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One named settings store, kept as a private SharedPreferences file of that name. Every value is
 * written at once.
 */
public class Setting {
    private final SharedPreferences preferences;

    public Setting(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String get(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public int get(String key, int defValue) {
        // Throws ClassCastException if the key was stored as another type.
        return preferences.getInt(key, defValue);
    }

    public boolean get(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void set(String key, String value) {
        // commit writes to disk before returning and blocks the calling thread.
        preferences.edit().putString(key, value).commit();
    }

    public void set(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public void set(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }
}
