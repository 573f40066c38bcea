// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (Firebase instance id), which can't run here.
// Started with the com.google.firebase.INSTANCE_ID_EVENT action, it runs onTokenRefresh() off the main thread.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent != null && "com.google.firebase.INSTANCE_ID_EVENT".equals(intent.getAction())) {
            new Thread(() -> {
                onTokenRefresh();
                stopSelf(startId);
            }).start();
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
