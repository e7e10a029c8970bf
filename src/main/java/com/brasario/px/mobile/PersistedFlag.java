/*
 * Keeps one boolean in SharedPreferences under a key or, when no preferences are given, in a field
 * that starts at the default.
 */
package com.brasario.px.mobile;

import android.content.SharedPreferences;
import android.os.StrictMode;

public class PersistedFlag {

    private final SharedPreferences preferences;
    private final String key;
    private final boolean defaultValue;
    private boolean currentValue;

    public PersistedFlag(SharedPreferences preferences, String key, boolean defaultValue) {
        this.preferences = preferences;
        this.key = key;
        this.defaultValue = defaultValue;
        this.currentValue = defaultValue;
    }

    public boolean getValue() {
        // Disk reads are allowed under StrictMode only for this read, and the previous policy is
        // restored afterwards.
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskReads();
        boolean v = currentValue;
        if (preferences != null) {
            v = preferences.getBoolean(key, defaultValue);
        }
        StrictMode.setThreadPolicy(threadPolicy);
        return v;
    }

    public void setValue(boolean value) {
        if (preferences != null) {
            // apply updates the preferences in memory at once and writes them to disk in the
            // background.
            preferences.edit().putBoolean(key, value).apply();
        } else {
            currentValue = value;
        }
    }
}
