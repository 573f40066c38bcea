/*
 * Receiver whose onReceive has an empty body, so each broadcast it gets is ignored.
 */
package com.mellabex.library.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, final Intent intent) {

    }
}
