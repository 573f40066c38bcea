/*
 * Sends text messages to a Slack incoming webhook as a JSON "text" payload, each on its own
 * background thread. Before sending, a message is skipped if it matches the previous one ignoring
 * case. createMessage prefixes the text with the package name, app name and version.
 */
package com.mellabex.library.slack;

import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.utils.Logger;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used to make HTTP requests to the Slack server to post messages on it
 */
public class SlackAPI {
	private static final String URL_SLACK = "https://hooks.slack.com/services/YOUR_WORKSPACE_ID/YOUR_CHANNEL_ID/YOUR_WEBHOOK_TOKEN";
	/**
	 * Created lazily on the first getInstance call and then reused.
	 */
	private static SlackAPI mSlackApi = null;
	
	// to prevent same type of message to be transfered to server
	private static String mPreviousMessage = "";
	
	public static SlackAPI getInstance() {
		if (mSlackApi == null) {
			mSlackApi = new SlackAPI();
		}
		
		return mSlackApi;
	}
	
	public void postToBackend(final String message) {
		
		// Compared only with the last message: "A","B","A" posts three times, while "a" then "A"
		// posts once. The field is updated before sending, so a failed post is not retried for the
		// same text.
		if (!message.equalsIgnoreCase(mPreviousMessage)) {
			mPreviousMessage = message;
			
			// thread async
			new Thread() {
				public void run() {
					try {
						Logger.LOG("SLACK", "POSTED param : " + message);
						String response = post(message);
						Logger.LOG("SLACK", "POSTED response : " + response);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}
	
	/**
	 * A new client is built per call, and its connection manager is shut down in finally, even
	 * when execute throws. Returns the response body as a string.
	 */
	private String post(String params) throws IOException, JSONException {
		HttpClient httpclient = new DefaultHttpClient();
		try {
        HttpPost httppost = new HttpPost(URL_SLACK);
        
        StringEntity se = new StringEntity(createMessage(params), "UTF-8");
        se.setContentType("application/json;charset=UTF-8");
        se.setContentEncoding(new BasicHeader("Content-Type", "application/json;charset=UTF-8"));
        
        httppost.setEntity(se);
        HttpResponse resp = httpclient.execute(httppost);
        
        HttpEntity ent = resp.getEntity();
        return EntityUtils.toString(ent);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	private String createMessage(String param) throws JSONException {
		String packageName 		= MellabexLib.app.getPackageName() + ", ";
		String appName			= MellabexLib.app.getString(R.string.app_name) + ", ";
		String versionLabel		= "v" + MellabexLib.app.getString(R.string.version) + ", ";
		String paramText		= " " + param;
		
		// With package "com.example.app", name "App" and version "1.0", text "hi" becomes
		// "*[com.example.app, App, v1.0, Android, DEV]*  hi", with a double space because
		// paramText starts with one.
		String messageStr 		= "*[" + packageName + appName + versionLabel + "Android, DEV]* " + paramText;
		
		JSONObject jsonMessage = new JSONObject();
		jsonMessage.put("text", messageStr);
		
		return jsonMessage.toString();
	}
}
