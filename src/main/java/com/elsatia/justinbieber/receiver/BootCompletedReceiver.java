/*
 * Accepts a broadcast delivered to the app and takes no action with it.
 */
package com.elsatia.justinbieber.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
