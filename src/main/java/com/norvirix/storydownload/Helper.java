package com.norvirix.storydownload;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.Toast;

/**
 * Small shared helpers: the app's string preferences and toasts.
 */
public class Helper {

    /**
     * Returns "" for a key that was never set, so callers can compare the result directly.
     */
    public static String getStringPreference(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    // The value comes first and the key second.
    public static void setStringPreference(Context context, String value, String key) {
        // apply() writes to disk in the background, but a later read in the same process already
        // sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
