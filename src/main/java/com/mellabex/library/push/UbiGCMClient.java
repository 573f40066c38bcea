/*
 * Registers the device for GCM push through Google Play services and reports the resulting id to
 * the server. The id is cached with the app version code through CommonUtils, and
 * getRegistrationId treats a cached id saved under another version as absent. As a result
 * registerForPushNotificationsNew registers again after an app update, while reQuestTokenAgain
 * registers every time. Both record through setServerNotifiedOfRegistrationId whether the server
 * accepted the id.
 */
package com.mellabex.library.push;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;

public class UbiGCMClient {
	static final String TAG = "UbiGCMClient";

	// GCM sender id
	private static String SENDER_ID = MellabexLib.app.getString(R.string.gcm_notifications_sender_id);
	
	/**
	 * Does nothing when a valid id for this app version is cached. register is a blocking network
	 * call; on IOException nothing is stored and the notified flag keeps its earlier value.
	 * SENDER_ID is read from resources when the class is initialized, so MellabexLib.app must
	 * already be set by then.
	 */
	public static void registerForPushNotificationsNew(Context context)
	{
		if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS){
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
			String regId = getRegistrationId(context);
			if (regId.equals("")) {
				try {
					if (gcm == null) 
						gcm = GoogleCloudMessaging.getInstance(context);

					regId = gcm.register(SENDER_ID);
					storeRegistrationId(context, regId);
					boolean status = sendRegistrationIdToBackend(context);
					if(status)
						CommonUtils.setServerNotifiedOfRegistrationId(true);
					else
						CommonUtils.setServerNotifiedOfRegistrationId(false);

				} catch (IOException ex) {
					Logger.LOG_E(TAG, ex);
				}
			}	
		}else{
			Logger.LOG(TAG, "No Play services Found!!!");
		}
	}

	/**
	 * Registers anew whatever id is cached, replacing both the id and its stored version with the
	 * fresh registration.
	 */
	public static void reQuestTokenAgain(Context context){
		String regId;
		regId = getRegistrationId(context);
		
		try{
			if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS){
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
				regId = gcm.register(SENDER_ID);
				storeRegistrationId(context, regId);

				boolean status = sendRegistrationIdToBackend(context);
				if(status)
					CommonUtils.setServerNotifiedOfRegistrationId(true);
				else
					CommonUtils.setServerNotifiedOfRegistrationId(false);
			}
		} catch (IOException ex) {
			Logger.LOG_E(TAG, ex);
		}
	}

	/**
	 * Returns "" when nothing is cached or when the cached id belongs to another version, e.g. an
	 * id stored under version 12 and read by version 13, which forces a new registration.
	 */
	private static String getRegistrationId(Context context) {
		String registrationId = CommonUtils.getNotificationRegistrationId();
		if (registrationId.equals("")) {
			Logger.LOG(TAG, "Registration not found.");
			return "";
		}
		int registeredVersion = CommonUtils.getNotificationRegistrationAppVersion();
		int currentVersion = CommonUtils.getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Logger.LOG(TAG, "App version changed. " + registeredVersion + "::" + currentVersion);
			return "";
		}
		return registrationId;
	}

	/**
	 * Saves the id together with the current version code so that getRegistrationId can later
	 * recognise a stale id.
	 */
	private static void storeRegistrationId(Context context, String regId) {
		CommonUtils.setNotificationRegistrationId(regId);
		
		int appVersion = CommonUtils.getAppVersion(context);
		CommonUtils.setNotificationRegistrationAppVersion(appVersion);
	}

	/**
	 * Posts the cached id as form fields and returns true only for HTTP 200; any other status or
	 * any exception gives false. IOExceptions are only logged, while other failures also file a
	 * severe SystemReport.
	 */
	private static boolean sendRegistrationIdToBackend(Context context) {
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("notificationToken", CommonUtils.getNotificationRegistrationId()));
		nameValuePairs.add(new BasicNameValuePair("platform", "Android"));
		nameValuePairs.add(new BasicNameValuePair("notifIsDriver", "no"));
		nameValuePairs.add(new BasicNameValuePair("gcmToken","true"));
		try {
			MyHttpResponse result = HTTPUtils.doHTTPPostRequestWithToken("https://api.taxi-app.example/pushNotification/updateNotificationToken/?",
					nameValuePairs);

			if(result.getStatusCode() == 200) return true;
			else
				Logger.LOG("ERROR", "sendRegistrationIdToBackend status code is " + result.getStatusCode() + " and content is " + result.getContent());

		}catch(ClientProtocolException e){
			new SystemReport(context, e, "C2DMReceiver", SystemReport.SEVERE);
			Logger.LOG("ERROR", e.toString());
		}catch(IllegalStateException e){
			new SystemReport(context, e, "C2DMReceiver", SystemReport.SEVERE);
			Logger.LOG("ERROR", e.toString());
		}catch(IOException e){
			Logger.LOG("ERROR", e.toString());
		}catch(Exception e){
			new SystemReport(context, e, "C2DMReceiver", SystemReport.SEVERE);
			Logger.LOG("ERROR", e.toString());
		}

		return false;
	}
}
