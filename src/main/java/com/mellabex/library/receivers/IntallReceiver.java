/*
 * Reacts to its broadcast by initializing the library with the receiving context, fetching the
 * analytics singleton, and then starting InitializationIntentService. Initialization happens
 * first, so the service starts only after MellabexLib.initialize has returned.
 */
package com.mellabex.library.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mellabex.library.MellabexLib;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.services.InitializationIntentService;

public class IntallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MellabexLib.initialize(context);
        UbiAnalytics.getInstance();
        Intent initialisationIntent = new Intent(context, InitializationIntentService.class);
        context.startService(initialisationIntent);
    }

}
