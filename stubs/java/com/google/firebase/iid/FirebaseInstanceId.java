// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase instance id), which can't run here.
// The token is made once per install and kept in the app's preferences.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * The token is made locally and returned at once, unlike the real getToken(), which can return
     * null until Firebase has fetched one from its servers.
     */
    public synchronized String getToken() {
        if (token == null) {
            Application app = ActivityThread.currentApplication();
            SharedPreferences prefs = app == null ? null
                    : app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
            token = prefs == null ? null : prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "") + ":APA91b" + UUID.randomUUID().toString().replace("-", "");
                if (prefs != null) {
                    prefs.edit().putString("token", token).commit();
                }
            }
        }
        return token;
    }
}
