/*
 * Wraps one private SharedPreferences file held in a static field, so constructing with any
 * non-null Context sets it for every instance. A null Context keeps the previous file. Writes use
 * apply, which saves to disk asynchronously.
 */
package com.torvito.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {
    private static SharedPreferences prefs;


    public PrefsStore(Context context) {
        if(context != null) {
            prefs = context.getSharedPreferences("torvito_offer_wall", Context.MODE_PRIVATE);
        }
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean value) {
        return prefs.getBoolean(key, value);
    }

    public String getString(String key, String value) {
        return prefs.getString(key, value);
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
