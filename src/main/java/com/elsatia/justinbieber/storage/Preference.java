/*
 * Wraps the app's default shared preferences to store one flag, whether notifications are enabled,
 * which reads as true until it is set.
 */
package com.elsatia.justinbieber.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preference {

    private static final String PREF_ENABLE_NOTIFICATION_KEY = "pref_enable_notification_key";

    private SharedPreferences prefs;

    private SharedPreferences.Editor editor;

    public Preference(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A single editor is created here and reused for every write.
        editor = prefs.edit();
    }

    public boolean isEnableNotification() {
        return prefs.getBoolean(PREF_ENABLE_NOTIFICATION_KEY, true);
    }

    public void setEnableNotification(boolean enableNotification) {
        editor.putBoolean(PREF_ENABLE_NOTIFICATION_KEY, enableNotification);
        // commit writes to disk synchronously and blocks until the value is stored.
        editor.commit();
    }
}
