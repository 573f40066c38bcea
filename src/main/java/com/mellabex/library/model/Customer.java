/*
 * Keeps the signed-in customer's session and profile in the app's shared preferences, with static
 * getters and setters that each read or commit one key. login and logout open and close the
 * session. downloadCustomerDetailsFromServer refreshes the user's saved locations, fetches the
 * extended profile for the stored customer id and writes the parsed fields back through the same
 * keys, so the getters show the last successful download. Small helpers check email and phone
 * formats, build display strings, pull a customer id from a JSON text field and rebuild the saved
 * home address as a PlaceData.
 */
package com.mellabex.library.model;

import android.content.SharedPreferences.Editor;

import com.mellabex.library.MellabexLib;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.CurrencyUtils;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.OAuthUtils;
import com.mellabex.library.utils.MellabexServerCommunications;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Customer {
	/**
	 * Opens the session and stamps the login time that getTimeLoggedIn returns; all five values go
	 * in one commit, so they are written together.
	 */
	public static void login (String username, String password, String customerId){	
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putBoolean("isLoggedIn", true);
		editor.putLong("timeLoggedIn", System.currentTimeMillis());
		editor.putString("userName", username);
		editor.putString("password", password);
		editor.putString("customerId", customerId);
		editor.commit();
	}
	/**
	 * Closes the session and clears the customer id, the saved home address and the user
	 * locations; userName, password and the profile fields from the last download are left in
	 * place.
	 */
	public static void logout (){
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putBoolean("isLoggedIn", false);
		editor.putString("customerId", "");
		editor.commit();	
		
		CommonUtils.saveHomeAddressJSON("");
		CommonUtils.saveUserLocationsResponseToPref("");
	}
	
    /**
     * Returns the HTTP status of the profile request, or HTTP_NOT_FOUND (404) when the user is not
     * logged in or when an exception is thrown before the status is copied. Fields are saved only
     * on a 200 reply with non-blank content; any other code is returned with nothing stored.
     */
    public static int downloadCustomerDetailsFromServer (){
    	int status = HttpURLConnection.HTTP_NOT_FOUND;
    	
    	try {
    		// also re-download locations and save them
    		MellabexServerCommunications.downloadUserLocationsAndSaveIt(MellabexLib.app);    		
    		
    		// The locations refresh above has already run by the time this check returns 404.
    		if (!isLoggedIn()) return HttpURLConnection.HTTP_NOT_FOUND;

    		// Built from the stored customer id, so login or setCustomerId must have run first.
    		String url = "https://api.taxiservice.example/customers/" + getCustomerId() + "/extendedProfile/";

            MyHttpResponse result = HTTPUtils.doHTTPGetRequest(url, null);
            if (result.getStatusCode() == 200 && result.getContent() != null &&
                    !result.getContent().trim().equals(""))
            {
            	JSONObject jsonData = new JSONObject(result.getContent());
            	Logger.LOG("UbiC/Customer", "downloadCustomerDetailsFromServer(): status code " + result.getStatusCode() + ", details: " + jsonData.toString());
            	
            	// Defaults for when customerAccounts or its fields are missing; both are still
            	// written at the end, so a profile without accounts stores a balance of 0.
            	String currency = "\u00a3";
            	double balance = 0;
            	
            	// Facebook state is reset before parsing, so a profile with no Facebook entry in
            	// userAuths leaves it unlinked with an empty email.
            	OAuthUtils.setFacebookLinked(false);
            	OAuthUtils.setFacebookEmail("");
            	// Fields put on this editor are saved only by the commit at the end, while the
            	// setters called along the way commit on their own; an exception mid-parse keeps
            	// the setters' values and drops this editor's.
            	Editor editor = MellabexLib.getSharedPrefs().edit();
            	if (jsonData.has("serviceLevel")){
            		JSONObject serviceLevel = new JSONObject(jsonData.getString("serviceLevel"));
            		// Without an id, the name is derived from the id already stored, which
            		// defaults to 1.
            		if (serviceLevel.has("id")) setServiceLevelId(serviceLevel.getInt("id"));
            		setServiceLevelName(ServiceLevelData.getServiceLevelNameFromId(getServiceLevelId(), 
            				MellabexLib.app.getApplicationContext()));
            	}
            	if (jsonData.has("homeLocation")){
            		CommonUtils.saveHomeAddressJSON(jsonData.getString("homeLocation"));
            	}
            	if (jsonData.has("userAuths")){
            		String userAuths = jsonData.getString("userAuths");
            		JSONObject userAuth = new JSONObject(userAuths);
            		if (userAuth.has("userAuth")){
             			// userAuth may be a JSON array or a single object: the array parse is
             			// tried first and, if it throws, the same value is read as one object.
             			try{
	            			JSONArray jArray = new JSONArray(userAuth.getString("userAuth"));
	            			for (int i = 0; i < jArray.length(); i++) {
	            				JSONObject json_data = jArray.getJSONObject(i);
	            				boolean isFacebook = false;
	            				if (json_data.has("authProviderName")){
	            					String authProviderName = json_data.getString("authProviderName");
	            					if (authProviderName.equals("Facebook")){
	            						isFacebook = true;
	            						OAuthUtils.setFacebookLinked(true);
	            					}
	            				}
	            				if (json_data.has("userAuthEmail")){
	            					String email = json_data.getString("userAuthEmail");
	            					// The email is kept only for a Facebook entry, which is why
	            					// isFacebook must be set before this check.
	            					if (isFacebook) OAuthUtils.setFacebookEmail(email);
	            				}
	            			}
            			} catch (Exception e){
            				JSONObject json_data = new JSONObject(userAuth.getString("userAuth"));
            				boolean isFacebook = false;
            				if (json_data.has("authProviderName")){
            					String authProviderName = json_data.getString("authProviderName");
            					if (authProviderName.equals("Facebook")){
            						isFacebook = true;
            						OAuthUtils.setFacebookLinked(true);
            					}
            				}
            				if (json_data.has("userAuthEmail")){
            					String email = json_data.getString("userAuthEmail");
            					if (isFacebook) OAuthUtils.setFacebookEmail(email);
            				}
            			}
	            	}
            	}
            	if (jsonData.has("customerAccounts")){
            		String customerAccounts = jsonData.getString("customerAccounts");
            		JSONObject customerAccount = new JSONObject(customerAccounts);
            		if (customerAccount.has("customerAccount")){
            	
	            			// Same array-or-object fallback as userAuth. With several accounts
	            			// each one overwrites balance and currency, so the last account that
	            			// has them wins.
	            			try{ 
            				JSONArray jArray = new JSONArray(customerAccount.getString("customerAccount"));
                			for (int i = 0; i < jArray.length(); i++) {
                				JSONObject json_data = jArray.getJSONObject(i);
                				
	                 			if (json_data.has("balance")){
	                 				balance = json_data.getDouble("balance");
	                			}
	                			if (json_data.has("currency")){
	                 				JSONObject jsonCurrencyData = new JSONObject(json_data.getString("currency"));
	                				if (jsonCurrencyData.has("currencySymbol")){
		                				currency = jsonCurrencyData.getString("currencySymbol");
	                 				}
	                			}
                			}
            			}
	            			catch (Exception e){
	            				JSONObject json_data = new JSONObject(customerAccount.getString("customerAccount"));
                				
	                 			if (json_data.has("balance")){
	                 				balance = json_data.getDouble("balance");
	                			}
	                			if (json_data.has("currency")){
	                 				JSONObject jsonCurrencyData = new JSONObject(json_data.getString("currency"));
	                				if (jsonCurrencyData.has("currencySymbol")){
		                				currency = jsonCurrencyData.getString("currencySymbol");
	                 				}
	                			}
	            			}
            		}
            	}
            	// An absent key means no verification is required.
            	if (jsonData.has("verificationRequiredBeforeBooking")){
	            	setRequiresVerificationBeforeBooking(jsonData.getBoolean("verificationRequiredBeforeBooking"));
	        	} else {
	        		setRequiresVerificationBeforeBooking(false);
	        	}
            	// Referral values are replaced only when referralCode is present, with N/A or 0
            	// for missing subfields; without referralCode the old values stay.
            	if (jsonData.has("referralCode")){
            		JSONObject referralJson = new JSONObject(jsonData.getString("referralCode"));
            		if (referralJson.has("referralCodeValue")){
            			setReferralCode(referralJson.getString("referralCodeValue"));
            		} else {
            			setReferralCode("N/A");
            		}
            		if (referralJson.has("totalInviteCount")){
            			setReferralInvites(referralJson.getInt("totalInviteCount"));
            		} else {
            			setReferralInvites(0);
            		}
            		if (referralJson.has("totalJoinCount")){
            			setReferralJoins(referralJson.getInt("totalJoinCount"));
            		} else {
            			setReferralJoins(0);
            		}
            		if (referralJson.has("totalRewardCount")){
            			setReferralRewards(referralJson.getInt("totalRewardCount"));
            		} else {
            			setReferralRewards(0);
            		}
            		if (referralJson.has("totalRewardAmount")){
            			setReferralAmount(referralJson.getDouble("totalRewardAmount"));
            		} else {
            			setReferralAmount(0);
            		}
            	}
            	
            	// account information
            	if (jsonData.has("account")){
            		JSONObject json_data = jsonData.getJSONObject("account");             			
        			// -1 and an empty name mean no account, whether the account key or its fields
        			// are missing.
        			editor.putInt("account_id", json_data.has("id") ? json_data.getInt("id") : -1);            			
        			editor.putString("account_name", json_data.has("name") ? json_data.getString("name") : "");
        		} else {
        			editor.putInt("account_id", -1);            			
        			editor.putString("account_name", "");
        		}

    			editor.putString("firstName", jsonData.has("firstName") ? jsonData.getString("firstName") : "");            			
    			editor.putString("lastName",  jsonData.has("lastName") ? jsonData.getString("lastName") : "");            			
    			editor.putString("email",  jsonData.has("email") ? jsonData.getString("email") : "");            			
    			editor.putString("phoneNumber",  jsonData.has("phoneNumber") ? jsonData.getString("phoneNumber") : "");            			
    			editor.putString("phoneNumberCountryCode", jsonData.has("phoneNumberCountryCode") ? 
    					jsonData.getString("phoneNumberCountryCode") : "");            			
    			editor.putInt("loyaltyTokens", jsonData.has("loyaltyTokens") ? jsonData.getInt("loyaltyTokens") : 0);
    			// Referral is switched on for every profile parsed this far.
    			setReferralEnabled(true);
        		
            	// Preferences hold no double, so the balance is narrowed to float.
            	editor.putFloat("prepaid", new Float(balance));
            	editor.putString("currency", currency);
            	
            	// Read as a string, so both a JSON boolean true and the text "true" store true;
            	// anything else stores false.
            	if (jsonData.has("verified")) editor.putBoolean("phone_nb_verified", 
            			jsonData.getString("verified").equals("true"));
            	else editor.putBoolean("phone_nb_verified", false);
            	
            	editor.commit();
            } 
            // Reached only without an exception, so a parse failure returns 404 even after a 200
            // reply.
            status = result.getStatusCode();
    	} catch (IOException e1) {
    		
    	} catch (Exception e) {
    		
    		// IOException is dropped without logging; both catches leave status at 404.
    		Logger.LOG("Customer", e.getLocalizedMessage() + "");
    	}
    	return status;
    }

 
	public static boolean isLoggedIn(){
		return MellabexLib.getSharedPrefs().getBoolean("isLoggedIn",false);
	}
	public static String getUserName() {
		return MellabexLib.getSharedPrefs().getString("userName", "");
	}
	public static void setUserName(String userName) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putString("userName", userName);
		editor.commit();	
	}
	public static String getPassword() {
		return MellabexLib.getSharedPrefs().getString("password", "");
	}
	public static void setPassword(String password) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putString("password", password);
		editor.commit();	
	}	
	public static void setCustomerId(String customerId) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putString("customerId", customerId);
		editor.commit();		
	}
	
	public static String getCustomerId() {
		return MellabexLib.getSharedPrefs().getString("customerId", "");
	}
	public static long getTimeLoggedIn() {
		// Without a stored login time, returns 20 000 ms before now, so callers see a login from
		// 20 seconds ago.
		return MellabexLib.getSharedPrefs().getLong("timeLoggedIn", System.currentTimeMillis() - 20000);
	}
	
	public static String getEmail(){
		return MellabexLib.getSharedPrefs().getString("email", "");
	}
	public static String getPhoneNumberCountryCode(){
		return MellabexLib.getSharedPrefs().getString("phoneNumberCountryCode", "");
	}
	public static String getPhoneNumber(){
		return MellabexLib.getSharedPrefs().getString("phoneNumber", "");
	}
	/**
	 * Example: code 44 and number 7700900 give +447700900. A number without a code is returned as
	 * is, and with no number the result is empty even if a code is stored.
	 */
	public static String getFormattedPhoneNumber(){
		if (!getPhoneNumberCountryCode().equals("") && !getPhoneNumber().equals("")){
			return "+" + getPhoneNumberCountryCode() + getPhoneNumber();
		} else if (getPhoneNumberCountryCode().equals("") && !getPhoneNumber().equals("")){
			return getPhoneNumber();
		} else {
			return "";
		}
	}
	
	public static String getFirstName(){
		return MellabexLib.getSharedPrefs().getString("firstName", "");
	}
	public static void setFirstName(String firstName){
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putString("firstName", firstName);
		editor.commit();
	}
	public static String getLastName(){
		return MellabexLib.getSharedPrefs().getString("lastName", "");
	}
	public static void setLastName(String lastName){
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putString("lastName", lastName);
		editor.commit();
	}
	public static int getServiceLevelId(){
		// 1 is the service level assumed before any profile sets one.
		return MellabexLib.getSharedPrefs().getInt("serviceLevelId", 1);
	}
	public static void setServiceLevelId(int serviceLevelId){
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putInt("serviceLevelId", serviceLevelId);
		editor.commit();
	}
	public static String getServiceLevelName(){
		return MellabexLib.getSharedPrefs().getString("serviceLevelName", "Standard");
	}
	public static void setServiceLevelName(String serviceLevelName){
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putString("serviceLevelName", serviceLevelName);
		editor.commit();
	}
	/**
	 * Returns 0 when never set; the setter stores whatever timestamp the caller passes.
	 */
	public static long getValidateUserAsked(){
		return MellabexLib.getSharedPrefs().getLong("validate user asked", 0);
	}
	public static void setValidateUserAsked(long currentTimeMillis){
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putLong("validate user asked", currentTimeMillis);
		editor.commit();
	}
	
	/**
	 * The stored float is widened to double and formatted with the stored currency symbol, which
	 * is empty before the first download.
	 */
	public static String getCustomerBalanceFormatted(){
		Float prepaidFloat = MellabexLib.getSharedPrefs().getFloat("prepaid", 0);
		return CurrencyUtils.getFormattedCurrencyWithSymbol(Double.valueOf(prepaidFloat.floatValue()), getCustomerCurrency());
	}
	public static String getCustomerCurrency(){
		return MellabexLib.getSharedPrefs().getString("currency", "");
	}
	public static float getCustomerBalance(){
		return MellabexLib.getSharedPrefs().getFloat("prepaid", 0);
	}
	public static void setCustomerBalance(float balance){
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putFloat("prepaid", balance);
		editor.commit();
	}
	public static boolean isPhoneNumberVerified(){
		return MellabexLib.getSharedPrefs().getBoolean("phone_nb_verified", false);
	}
	public static void setPhoneNumberVerified(boolean verified){
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putBoolean("phone_nb_verified", verified);
		editor.commit();
	}
	public static boolean requiresVerificationBeforeBooking(){
		return MellabexLib.getSharedPrefs().getBoolean("requires_verification_before_booking", false);
	}
	public static void setRequiresVerificationBeforeBooking(boolean verificationRequired){
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putBoolean("requires_verification_before_booking", verificationRequired);
		editor.commit();
	}
	
	public static boolean checkEmail(String email) {
		 Pattern p = Pattern.compile("[a-zA-Z0-9_.-]+@[a-zA-Z0-9_.-]++[a-zA-Z]*");
		 Matcher m = p.matcher(email);
		 return m.matches();
	}
	
	/**
	 * Spaces, dots and plus signs are stripped, then only digits may remain: "+44 7700.900" passes
	 * and "12-34" fails. An empty string passes because the pattern allows zero digits, and a null
	 * number throws NullPointerException.
	 */
	public static boolean checkPhoneNumber(String nb){
		nb = nb.replace(" ", "");
		nb = nb.replace(".", "");
		nb = nb.replace("+", "");
		Pattern p = Pattern.compile("[0-9]*");
		Matcher m = p.matcher(nb);
		return m.matches();
	}
		
	/**
	 * Takes the text before the first semicolon, so "123;abc" gives "123"; with no text field or
	 * no semicolon the result is empty.
	 */
	public static String getCustomerIdFromMellaBexJSON(JSONObject json) throws JSONException{
		String customerId = "";
		if (json.has("text")){
			String text = json.getString("text").trim();
			if (text != null && !text.equalsIgnoreCase("")){
				int index = text.indexOf(";");
				if (index != -1){
					customerId = text.substring(0, index);
				}
			}
		}
		return customerId;
	}
	
	public static boolean hasChangedBooking() {
		return MellabexLib.getSharedPrefs().getBoolean("booking_changed", false);
	}
	public static void setChangedBooking(boolean changed) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putBoolean("booking_changed", changed);
		editor.commit();
	}
	
	/**
	 * First and last names are joined with one space when both exist, and a last name alone gives
	 * just that name. With neither, the stored userName is returned.
	 */
	public static String getDisplayName(){
		String displayName = "";
		if (!getFirstName().equals("")){
			displayName += getFirstName();
		}
		if (!getLastName().equals("")){
			displayName += (getFirstName().equals("")) ? getLastName() : " " + getLastName();
		}
		if (displayName.equals("")){
			displayName = getUserName();
		}
		return displayName;
	}
	
	/////////////////////    REFERRALS OF THE USER
	public static boolean isReferralEnabled() {
		return MellabexLib.getSharedPrefs().getBoolean("referral_enabled", false);
	}
	public static void setReferralEnabled(boolean enabled) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putBoolean("referral_enabled", enabled);
		editor.commit();
	}
	public static String getReferralCode() {
		return MellabexLib.getSharedPrefs().getString("referral_code", "");
	}
	public static void setReferralCode(String code) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putString("referral_code", code);
		editor.commit();
	}
	public static int getReferralInvites() {
		return MellabexLib.getSharedPrefs().getInt("referral_invites", 0);
	}
	public static void setReferralInvites(int invites) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putInt("referral_invites", invites);
		editor.commit();
	}
	public static int getReferralJoins() {
		return MellabexLib.getSharedPrefs().getInt("referral_joins", 0);
	}
	public static void setReferralJoins(int invites) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putInt("referral_joins", invites);
		editor.commit();
	}
	public static int getReferralRewards() {
		return MellabexLib.getSharedPrefs().getInt("referral_rewards", 0);
	}
	public static void setReferralRewards(int invites) {
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putInt("referral_rewards", invites);
		editor.commit();
	}
	public static float getReferralAmount() {
		return MellabexLib.getSharedPrefs().getFloat("referral_amount", 0);
	}
	/**
	 * Narrowed to float because preferences have no double type.
	 */
	public static void setReferralAmount(double amount) {
		float amountFloat = (float)amount;
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putFloat("referral_amount", amountFloat);
		editor.commit();
	}
	public static float getReferralRewardAmount() {
		return MellabexLib.getSharedPrefs().getFloat("referral_reward_amount", 0);
	}
	/**
	 * The cast truncates toward zero, so 2.9 gives 2.
	 */
	public static int getReferralRewardAmountInt() {
		float rewardAmount = MellabexLib.getSharedPrefs().getFloat("referral_reward_amount", 0);
		return (int)rewardAmount;
	}
	public static void setReferralRewardAmount(double amount) {
		float amountFloat = (float)amount;
		Editor editor = MellabexLib.getSharedPrefs().edit();
		editor.putFloat("referral_reward_amount", amountFloat);
		editor.commit();
	}
	/**
	 * Only a positive stored reward amount enables it; the default 0 means disabled.
	 */
	public static boolean isReferralRewardEnabled() {
		return getReferralRewardAmount() > 0;
	}
	public static int getLoyaltyTokens() {
		return MellabexLib.getSharedPrefs().getInt("loyaltyTokens", 0);
	}
	
	//////////////////////////   HOME ADDRESS
	public static PlaceData parseHomeAddress() {
		String json = CommonUtils.getHomeAddressJSON();
		PlaceData placeData = null;
		if (json != null && !json.equals("")) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				String country = jsonObject.getString("country");
				double lat = jsonObject.getDouble("latitude");
				double lng = jsonObject.getDouble("longitude");
				String streetNb = jsonObject.getString("streetNumber");
				// A street number or street of NA is stored as an empty string.
				if (streetNb != null && !streetNb.equals("") && streetNb.equals("NA")) {
					streetNb = "";
				}
				String street = jsonObject.getString("street");
				if (street != null && !street.equals("") && street.equals("NA")) {
					street = "";
				}
				String city = jsonObject.getString("city");
				String postCode = jsonObject.getString("postcode");
				String addressDetails = "";
				if (jsonObject.has("addressDetails")) {
					addressDetails = jsonObject.getString("addressDetails");
				}
				placeData = new PlaceData();
				placeData.setId(PlaceCategoryData.HOME_ID);
				placeData.setCountry(country);
				placeData.setLatitude(lat);
				placeData.setLongitude(lng);
				placeData.setStreetNumber(streetNb);
				placeData.setStreet(street);
				placeData.setCity(city);
				placeData.setPostcode(postCode);
				placeData.setBuildingDetails(addressDetails);
			} catch (JSONException e) {
				Logger.LOG_E("HomeAddressActivity/makeHomePlaceData", e);
			}
		}
		return placeData;				
	}
    
}
