/*
 * Defines one app-wide action and three extra keys, and wraps registering, unregistering and
 * sending that broadcast. A receiver registered here therefore hears every intent that
 * broadcastOnMusicAction sends. Each intent carries an int id and two strings under those keys.
 */
package com.elsatia.justinbieber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The in-app music broadcast: MusicService and the music screens send and receive it.
 */
public class Consts {

    public static final String MUSIC_ACTION = "com.elsatia.justinbieber.MUSIC_ACTION_RECEIVED";
    public static final String BROADCAST_ID = "broadcast_id";
    public static final String BROADCAST_ACTIONWORK = "broadcast_actionwork";
    public static final String BROADCAST_ACTION = "broadcast_action";

    public static void registerMusicReceiver(Context context, BroadcastReceiver receiver) {
        context.registerReceiver(receiver, new IntentFilter(MUSIC_ACTION));
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    public static void broadcastOnMusicAction(Context context, int id, String actionWork, String action) {
        Intent intent = new Intent(MUSIC_ACTION);
        // Tying the intent to this package keeps the broadcast inside this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra(BROADCAST_ID, id);
        intent.putExtra(BROADCAST_ACTIONWORK, actionWork);
        intent.putExtra(BROADCAST_ACTION, action);
        context.sendBroadcast(intent);
    }
}
