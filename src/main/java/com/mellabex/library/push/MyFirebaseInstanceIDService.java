/*
 * Keeps the server's copy of this device's Firebase push token up to date. When the token
 * refreshes, onTokenRefresh reads it and calls sendRegistrationIdToBackend, which posts it as JSON
 * and retries with a growing delay until a 200 arrives or the attempts run out.
 */
package com.mellabex.library.push;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.MyHttpResponse;

import org.json.JSONObject;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        storeRegistrationId(this, refreshedToken);
        sendRegistrationIdToBackend();
    }

    private void storeRegistrationId(Context context, String regId) {
        getAppVersion();
    }

    /**
     * Reads versionCode through MellabexLib.app and rethrows a failed package lookup as a
     * RuntimeException.
     */
    private static int getAppVersion() {
        try {
            PackageInfo packageInfo = MellabexLib.app.getPackageManager()
                    .getPackageInfo(MellabexLib.app.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Attempts count from 1, so at most 5 posts are made. The waits between them are 2, 4, 6 and 8
     * seconds, 20 seconds in all, and each wait blocks the calling thread.
     */
    private static final int MAX_SEND_ATTEMPTS = 5;
    private static final long RETRY_DELAY_MS = 2000;

    /**
     * Starts the attempt count at 1.
     */
    public static void sendRegistrationIdToBackend() {
        sendRegistrationIdToBackend(1);
    }

    private static void sendRegistrationIdToBackend(int attempt) {
        MyHttpResponse result = null;
        try {
            result = sendNotificationToken();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On a failed post or a non-200 response, this retries after a growing delay while a non-empty
        // token exists. It stops after a 200, when no token is available, or after MAX_SEND_ATTEMPTS.
        if ((result == null || result.getStatusCode() != 200) && attempt < MAX_SEND_ATTEMPTS) {
            if (FirebaseInstanceId.getInstance().getToken() != null && !FirebaseInstanceId.getInstance().getToken().equals("")){
                try {
                    Thread.sleep(RETRY_DELAY_MS * attempt);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and gives up on further retries so the caller
                    // can still see the interruption.
                    Thread.currentThread().interrupt();
                    return;
                }
                sendRegistrationIdToBackend(attempt + 1);
            }
        }
    }

    private static MyHttpResponse sendNotificationToken() throws Exception {
        JSONObject jsonParam = new JSONObject();
        // If getToken() returns null, org.json drops the key, and the body then holds only
        // platform and gcmToken.
        jsonParam.put("notificationToken", FirebaseInstanceId.getInstance().getToken());
        jsonParam.put("platform", "Android");
        jsonParam.put("gcmToken","true");

        MyHttpResponse result = HTTPUtils.doHTTPPostRequestWithToken("https://api.taxi-app.example/pushNotification/updatePushNotificationToken/?",
                jsonParam.toString());

        return result;

    }

}
