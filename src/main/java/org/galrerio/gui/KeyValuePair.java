package org.galrerio.gui;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values by key, kept in the app's SharedPreferences so that they outlive a launch.
 */
public class KeyValuePair {

    private static final String PREFERENCES_NAME = "key_value_pair";

    private final SharedPreferences preferences;

    public KeyValuePair(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key was never set.
     */
    public String get(String key) {
        return preferences.getString(key, null);
    }

    public void update(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
