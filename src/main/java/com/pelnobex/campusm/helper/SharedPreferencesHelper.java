package com.pelnobex.campusm.helper;

import android.content.Context;
import android.preference.PreferenceManager;

/** One-time prompt flags in the default preferences: a flag never saved reads as true. */
public class SharedPreferencesHelper {
    public static boolean getBoolean(Context context, String key) {
        // A key never saved reads as true, so saving false is what marks the prompt as done.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, true);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        // apply writes to disk in the background, but the in-memory value changes at once, so a
        // read straight after sees it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
