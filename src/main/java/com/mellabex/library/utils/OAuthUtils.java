/*
 * Persists Facebook and Google login state in the library's SharedPreferences and pulls profile
 * and friend fields out of Facebook JSON objects. Every setter writes one key and calls commit.
 * Getters fall back to "" or false when a key was never stored. The JSON helpers return "" for
 * absent fields instead of throwing, and trim the values they do find, URL-decoding all but the
 * friend-list fields.
 */
package com.mellabex.library.utils;

import android.content.SharedPreferences;
import android.net.Uri;

import com.mellabex.library.MellabexLib;
import com.mellabex.library.model.FriendData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuthUtils {

	//FACEBOOK
	public static String getFacebookAccessToken() {
		SharedPreferences prefs = MellabexLib.getSharedPrefs();
		// Returns "" when no token was ever stored, which callers cannot tell apart from a stored
		// empty token.
		return prefs.getString("facebook_access_token", "");
	}

	public static void setFacebookAccessToken(String access_token) {
		SharedPreferences prefs = MellabexLib.getSharedPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("facebook_access_token", access_token);
		// commit writes synchronously and returns a success boolean, which is ignored here as in
		// every setter below.
		editor.commit();
	}

	public static String getFacebookUserId() {
		SharedPreferences prefs = MellabexLib.getSharedPrefs();
		return prefs.getString("facebook_user_id", "");
	}

	public static void setFacebookUserId(String user_id) {
		SharedPreferences prefs = MellabexLib.getSharedPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("facebook_user_id", user_id);
		editor.commit();
	}

	public static String getFacebookEmail() {
		SharedPreferences prefs = MellabexLib.getSharedPrefs();
		return prefs.getString("facebook_email", "");
	}

	public static void setFacebookEmail(String email) {
		SharedPreferences prefs = MellabexLib.getSharedPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("facebook_email", email);
		editor.commit();
	}

	public static boolean isFacebookLoggedIn() {
		SharedPreferences prefs = MellabexLib.getSharedPrefs();
		// Stays false until setFacebookLoggedIn(true) has been committed.
		return prefs.getBoolean("facebook_logged_in", false);
	}

	public static void setFacebookLoggedIn(boolean facebookLoggedIn) {
		SharedPreferences prefs = MellabexLib.getSharedPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("facebook_logged_in", facebookLoggedIn);
		editor.commit();
	}

	public static boolean isFacebookLinked() {
		SharedPreferences prefs = MellabexLib.getSharedPrefs();
		// Linked state is a separate key from logged-in state, so the two can differ.
		return prefs.getBoolean("facebook_linked", false);
	}

	public static void setFacebookLinked(boolean facebookLinked) {
		SharedPreferences prefs = MellabexLib.getSharedPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("facebook_linked", facebookLinked);
		editor.commit();
	}

	// GOOGLE
	public static String getGoogleAccessToken() {
		SharedPreferences prefs = MellabexLib.getSharedPrefs();
		// Same "" fallback as the Facebook token getter.
		return prefs.getString("google_access_token", "");
	}

	public static void setGoogleAccessToken(String access_token) {
		SharedPreferences prefs = MellabexLib.getSharedPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("google_access_token", access_token);
		editor.commit();
	}

	public static boolean isGoogleLoggedIn() {
		SharedPreferences prefs = MellabexLib.getSharedPrefs();
		// Defaults to false until setGoogleLoggedIn(true) runs.
		return prefs.getBoolean("google_logged_in", false);
	}

	public static void setGoogleLoggedIn(boolean googleLoggedIn) {
		SharedPreferences prefs = MellabexLib.getSharedPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("google_logged_in", googleLoggedIn);
		editor.commit();
	}
	

	// FACEBOOK JSONS
	public static String getEmailFromFacebookJSON(JSONObject userData)
			throws JSONException {
		String email = "";
		if (userData.has("email")) {
			// Trims first, then Uri.decode turns percent escapes such as "%40" into "@".
			email = Uri.decode(userData.getString("email").trim());
		}
		return email;
	}

	public static String getUserIdFromFacebookJSON(JSONObject userData)
			throws JSONException {
		String id = "";
		if (userData.has("id")) {
			// The id is returned as a string even when the JSON holds it as a number.
			id = Uri.decode(userData.getString("id").trim());
		}
		return id;
	}

	public static String getFirstNameFromFacebookJSON(JSONObject userData)
			throws JSONException {
		String first_name = "";
		if (userData.has("first_name")) {
			first_name = Uri.decode(userData.getString("first_name").trim());
		}
		return first_name;
	}

	public static String getLastNameFromFacebookJSON(JSONObject userData)
			throws JSONException {
		String last_name = "";
		if (userData.has("last_name")) {
			last_name = Uri.decode(userData.getString("last_name").trim());
		}
		return last_name;
	}

	public static List<FriendData> getFriendsListFromFacebookJSON(
			JSONObject friendsData,
			boolean hideFriendsWithNoAssociatedFacebookEmail)
			throws JSONException {
		List<FriendData> mFriends = new ArrayList<FriendData>();
		if (friendsData.has("data")) {
			// The array is read out as a string and then re-parsed into a JSONArray.
			String data = friendsData.getString("data").trim();
			JSONArray user_array = new JSONArray(data);
			for (int i = 0; i < user_array.length(); i++) {
				JSONObject json_data = user_array.getJSONObject(i);
				String name = "";
				String username = "";
				String id = "";
				if (json_data.has("name")) {
					// Friend fields are only trimmed, not URL-decoded as in the single-user
					// helpers above.
					name = json_data.getString("name").trim();
				}
				if (json_data.has("username")) {
					username = json_data.getString("username").trim();
				}
				if (json_data.has("id")) {
					id = json_data.getString("id").trim();
				}
				// Entries missing a name or an id are dropped whatever the hide flag says.
				if (!name.equals("") && !id.equals("")) {
					FriendData friend = new FriendData(name, id, "", "");
					if (!username.equals("")) {
						// The address is built from the username alone; friends without a username
						// get no Facebook email set.
						String email = username + "@facebook.com";
						friend.setFacebookEmail(email);
					}
					// With the flag false every entry reaching here is kept; with it true only
					// those with a username are. Example: {"name":"A","id":"1"} is kept when false
					// and dropped when true.
					if (!hideFriendsWithNoAssociatedFacebookEmail
							|| !username.equals("")) {
						mFriends.add(friend);
					}
				}
			}
		}
		// An empty list comes back when "data" is absent or the array has no usable entries.
		return mFriends;
	}

}
