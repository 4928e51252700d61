package com.elsatia.justinbieber.utils;

import android.util.Log;

/**
 * Logs errors that the app recovers from.
 */
public class Console {

    public static void log(Throwable e) {
        Log.e("Console", String.valueOf(e.getMessage()), e);
    }
}
