package com.mellabex.library.push;

import android.content.Intent;

import com.mellabex.library.push.receivers.GcmBroadcastReceiver;
import com.mellabex.library.utils.HTTPUtils;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** The device's GCM service, as Google Play services does it: messages the server queued go to the app's receiver. */
public final class GcmStandIn {

    private GcmStandIn() {
    }

    /** Delivers every message the server queued for this device; returns them. */
    public static List<Map<String, String>> deliverQueued() {
        List<Map<String, String>> messages = StubServer.takePushMessages(HTTPUtils.getDeviceId());
        for (Map<String, String> m : messages) {
            deliver(m);
        }
        return messages;
    }

    /** Sends one message's extras to GcmBroadcastReceiver in the RECEIVE broadcast. */
    public static void deliver(Map<String, String> extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setClass(RuntimeEnvironment.getApplication(), GcmBroadcastReceiver.class);
        for (Map.Entry<String, String> e : extras.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
