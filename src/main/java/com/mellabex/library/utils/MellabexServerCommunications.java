/*
 * Wraps the app's calls to one REST backend. Each static method builds a URL, sends it through
 * HTTPUtils, and turns the response into either a return value or a stored value. Stored values go
 * to CommonUtils, Cache, Customer setters, BookingData.saveCurrentJourney or MellabexLib.mPrefs,
 * where other code reads them later. The methods that act for a user first check Customer's login
 * state and return a default with no request when it fails. Failures are caught inside each
 * method, logged, and sometimes filed as a SystemReport. The caller then gets false, null, an
 * empty value or a response with status -1 instead of an exception, though a few methods let
 * unchecked exceptions through.
 */
package com.mellabex.library.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.booking.BookingUtils;
import com.mellabex.library.businessLogic.BusinessLogic;
import com.mellabex.library.data.C;
import com.mellabex.library.data.Cache;
import com.mellabex.library.location.MyLocation;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PhoneNumber;
import com.mellabex.library.model.PlaceCategoryData;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.model.Publishers;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state: every member is static, and the only field is the log tag.
 */
public class MellabexServerCommunications {
	
	
	/**
	 * Used as the log tag only by notifyPushMessageAcknowledgedASync; the other methods pass
	 * literal tags.
	 */
	private static final String TAG = MellabexServerCommunications.class.getName();
	/**
	 * 
	 * Downloads the current user's chat contact and saves it.
	 * 
	 */
	public static void fetchAndSaveChatContactDetails(){
		
		/*
		 * Don't download chat details if current user chat has been already downloaded
		 */
		boolean shouldDownload = BusinessLogic.shouldCurrentUserChatContactBeFetchedAgain();
	   
		// When BusinessLogic reports that the stored contact is still current, no request is made
		// and only a log line is written.
		if (shouldDownload) {
			try {
				String url = "https://api.taxiservice.example/messaging/contacts";
				Logger.LOG("URL", url);
				MyHttpResponse result = HTTPUtils.doHTTPGetRequest(url,C.HTTP_HEADER_CONTENT_TYPE_JSON);
				
				if (result != null) {
					Logger.LOG("RESPONSE", "code=" + result.getStatusCode() + ", content " + result.getContent());
					if (result.getStatusCode() == 200) {
						String content = result.getContent();
						JSONObject jsonRoot = new JSONObject(content);
						// org.json's getString throws JSONException when the key is absent, and
						// the catch below logs it, so nothing is saved. An empty value is skipped
						// by the next check and leaves any earlier stored contact in place.
						String currentContact = jsonRoot.getString("currentUserMessagingContact");
						if (currentContact != null && !currentContact.equalsIgnoreCase("")) {
							CommonUtils.saveCurrentUserChatContactJSON(currentContact);
							Logger.LOG("current chat user", currentContact);
						}
					}
				}
			} catch (Exception e) {
				Logger.LOG_E("MellabexServerCommunications/fetchAndSaveChatContactDetails", e);
			}
		}else{
			Logger.LOG("MellabexServerCommunications/fetchAndSaveChatContactDetails", "Chat current contact already downloaded");
		}
		
		
	}
	
	/**
	 * 
	 * Downloads the chat server url and save it
	 * 
	 */
	public static void fetchAndSaveChatPrimaryUrl(){
		try {
			String url = "https://api.taxiservice.example/messaging/settings";
			Logger.LOG("URL", url);
			// This runs on every call with no check for an already stored URL, and it passes no
			// content-type argument, unlike the contact request above.
			MyHttpResponse result = HTTPUtils.doHTTPGetRequest(url);
			
			if (result != null) {
				Logger.LOG("RESPONSE", "code=" + result.getStatusCode() + ", content " + result.getContent());
				if (result.getStatusCode() == 200) {
					String content = result.getContent();
					JSONObject jsonRoot = new JSONObject(content);
					String primaryUrl = jsonRoot.getString("primaryUrl");
					// An empty primaryUrl is not saved, so the previously stored URL stays in
					// effect.
					if (primaryUrl != null && !primaryUrl.equalsIgnoreCase("")) {
						CommonUtils.saveChatPrimaryUrl(primaryUrl);
					}
				}
			}
		} catch (Exception e) {
			Logger.LOG_E("MellabexServerCommunications/fetchAndSaveChatPrimaryUrl", e);
		}
	}
	
	/**
	 * 
	 * Saves the favourite location
	 * 
	 * @param address the place to save
	 * @param addToServer true to mark it as favourite, false to unmark it
	 * 
	 */
	public static boolean saveFavouitePlace(PlaceData address, boolean addToServer){
		// Stays false unless the request completes with 200 or 201, so callers can treat false as
		// "not saved" whatever the cause.
		boolean result = false;
		
		// With an empty user name or a logged-out customer, the method returns false without
		// building a body or contacting the server.
		if(Customer.getUserName().equals("") ||Customer.isLoggedIn() == false){
			return result;
		}else{
			
			JSONObject jObj = new JSONObject();
			// The Z pattern letter writes a numeric zone offset such as +0000. The single
			// formatted string fills both created and updated, so a new location gets identical
			// timestamps.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ",LocaleUtils.getAppLocale());
			String date = sdf.format(new Date());
			
			try {
				jObj.put("poi", address.getPOI());
				jObj.put("addressDetails", address.getBuildingDetails());
				
				// A null or empty street number is sent as the literal NA rather than being left
				// out; street gets the same treatment below.
				if(address.getStreetNumber() != null && !address.getStreetNumber().equals("")){
					jObj.put("streetNumber", address.getStreetNumber());
				}else{
					jObj.put("streetNumber", "NA");
				}
				
				if(address.getStreet() != null && !address.getStreet().equals("")){
					jObj.put("street", address.getStreet());
				}else{
					jObj.put("street", "NA");
				}
				jObj.put("postcode", address.getPostcode());
				jObj.put("city", address.getCity());
				// Region and state are both filled from the city value, so all three fields carry
				// the same text.
				jObj.put("region", address.getCity());
				jObj.put("state", address.getCity());
				jObj.put("country", address.getCountry());
				jObj.put("shortcut", "");
				jObj.put("category", "");
				// Coordinates go out as strings by concatenation, so a latitude of 51.5 is sent as
				// "51.5", not as a JSON number.
				jObj.put("latitude", ""+address.getLatitude());
				jObj.put("longitude", ""+address.getLongitude());
				jObj.put("isHome", "0");

				jObj.put("isRecent", "");
				jObj.put("predefined", "");
				jObj.put("created", date);
				jObj.put("updated", date);
				
				
				String url = "https://api.taxiservice.example/locations";
	       
			    Logger.LOG("saveFavouitePlace", "URL = " + url);
				Logger.LOG("saveFavouitePlace", "REQUEST JSON = " + jObj.toString());
				
				// An existing location only gets its favourite flag updated
				if(address.getLocationId()!=0){
				 // With a location id of, say, 17, the request goes to .../locations/17. The full
				 // body built above is dropped, so only the isFavourite flag added next is posted.
				 url = "https://api.taxiservice.example/locations" + "/"+address.getLocationId();
				 jObj = new JSONObject();
				}
				
				if(addToServer){
					jObj.put("isFavourite", "1");
				}else{
					jObj.put("isFavourite", "0");
				}
				
				// A null response makes the log call throw; that exception is caught below and
				// leaves result false.
				MyHttpResponse response = HTTPUtils.doHTTPPostRequestWithToken(url, jObj.toString());
				Logger.LOG("saveFavouitePlace", "RESPONSE " + response.getStatusCode() + " Content:" + response.getContent());
				if(response.getStatusCode() == 200 || response.getStatusCode() == 201){
					result = true;
				}
				
			} catch (JSONException e) {
				Logger.LOG_E("saveFavouitePlace", e);
			} catch(Exception e){
				Logger.LOG_E("saveFavouitePlace", e);
			}
			
		}
		
		return result;
		
	}
	/**
	 * 
	 * Saves the home address
	 * 
	 * @param address the place to save as home
	 * 
	 */
	public static boolean saveHomeAddress(PlaceData address){
		boolean result = false;
		
		// Same guard as saveFavouitePlace: no user name or not logged in means false and no
		// request.
		if(Customer.getUserName().equals("") ||Customer.isLoggedIn() == false){
			return result;
		}else{
			
			JSONObject jObj = new JSONObject();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ",LocaleUtils.getAppLocale());
			String date = sdf.format(new Date());
			
			try {
				jObj.put("poi", address.getPOI());
				jObj.put("addressDetails", address.getBuildingDetails());
				
				if(address.getStreetNumber() != null && !address.getStreetNumber().equals("")){
					jObj.put("streetNumber", address.getStreetNumber());
				}else{
					jObj.put("streetNumber", "NA");
				}
				
				if(address.getStreet() != null && !address.getStreet().equals("")){
					jObj.put("street", address.getStreet());
				}else{
					jObj.put("street", "NA");
				}
				jObj.put("postcode", address.getPostcode());
				jObj.put("city", address.getCity());
				jObj.put("region", address.getCity());
				jObj.put("state", address.getCity());
				jObj.put("country", address.getCountry());
				jObj.put("shortcut", "");
				jObj.put("category", "");
				jObj.put("latitude", ""+address.getLatitude());
				jObj.put("longitude", ""+address.getLongitude());
				// Marks the place as home and leaves isFavourite empty. There is no update path by
				// location id here, so every call posts a new location to the collection URL.
				jObj.put("isHome", "1");
				jObj.put("isFavourite", "");
				jObj.put("isRecent", "");
				jObj.put("predefined", "");
				jObj.put("created", date);
				jObj.put("updated", date);
				
				String url = "https://api.taxiservice.example/locations";
	       
			    Logger.LOG("saveHomeAddress", "URL = " + url);
				Logger.LOG("saveHomeAddress", "REQUEST JSON = " + jObj.toString());
				
				MyHttpResponse response = HTTPUtils.doHTTPPostRequestWithToken(url, jObj.toString());
				Logger.LOG("saveHomeAddress", "RESPONSE " + response.getStatusCode() + " Content:" + response.getContent());
				// As with favourites, both 200 and 201 count as saved; any other status or any
				// exception returns false.
				if(response.getStatusCode() == 200 || response.getStatusCode() == 201){
					result = true;
				}
				
			} catch (JSONException e) {
				Logger.LOG_E("saveHomeAddress", e);
			} catch(Exception e){
				Logger.LOG_E("saveHomeAddress", e);
			}
			
		}
		
		return result;
		
	}
	
	/**
	 * 
	 * Asks the server for the push notification token of this device.
	 * Returns false only when not logged in or when the server answers with a status other than 204.
	 * 
	 */
	public static boolean notificationTokenOnServer(){
		
		boolean successful = false;
		
		// This guard uses the first name rather than the user name that the location methods
		// check.
		if(Customer.getFirstName().equals("") || Customer.isLoggedIn() == false){
			return successful;
		}
		
		MyHttpResponse result = null;
		
		// successful is set to true before the request. Any exception caught below therefore
		// leaves it true, and only a completed response with a status other than 204 turns it
		// false.
		successful = true;
		try{
			// The device id from HTTPUtils is placed in the path, e.g. id d1 gives
			// .../devices/byUdid/d1/getPushNotificationToken.
			String url = "https://api.taxiservice.example/devices/byUdid/" + HTTPUtils.getDeviceId() + "/getPushNotificationToken";
			result = HTTPUtils.doHTTPGetRequest(url, null);
			Logger.LOG("UbiC/MellabexServerCommunications", "notificationTokenOnServer(): status code " +result.getStatusCode());
			// A 204 with no body counts as success here; even 200 counts as failure.
			if (result.getStatusCode() != 204) {
				successful = false;
			}
			
		} catch (ClientProtocolException e) {
			new SystemReport(MellabexLib.app, e, "MellabexServerCommunications", SystemReport.WARNING);
			Logger.LOG("UbiC/MellabexServerCommunications", "notificationTokenOnServer(): " + e.toString());			
		} catch (IOException e) {
			Logger.LOG("UbiC/MellabexServerCommunications", "notificationTokenOnServer(): " + e.toString());			
		} catch (Exception e) {
			new SystemReport(MellabexLib.app, e, "MellabexServerCommunications", SystemReport.WARNING);
			Logger.LOG("UbiC/MellabexServerCommunications", "notificationTokenOnServer(): " + e.toString());	
		}
		
		return successful;
	}	
	
	/**
	 * 
	 * Checks the current booking and saves it as the current journey
	 * 
	 */
	public static BookingData checkCurrentBooking(){
		
		BookingData currentBooking = null;
		List<BookingData> bookingsList = new ArrayList<BookingData>();
	     
		try{
			// When logged out, any saved current journey is cleared by saving null, and null is
			// returned.
			if(Customer.getUserName().equals("") || Customer.isLoggedIn() == false){
				BookingData.saveCurrentJourney(currentBooking);
				return currentBooking;
			}

			String url = "https://api.taxiservice.example/bookings/";
			MyHttpResponse result = HTTPUtils.doHTTPGetRequest(url,C.HTTP_HEADER_CONTENT_TYPE_JSON);
	        Logger.LOG("UbiC/MellabexServerCommunications", "checkCurrentBooking(): status code " +result.getStatusCode());
	        // A 201 returns null at once and, unlike every other path through this method, leaves
	        // the saved current journey untouched.
	        if(result.getStatusCode() == 201 ){
	        	return currentBooking;
	        }
	        if(result.getStatusCode() == 200 && result.getContent() != null && !result.getContent().equals("")){
	        	
	        	JSONObject jObj = new JSONObject(result.getContent());
	        	if(jObj.has("booking")){
	        	
	        	// "booking" is either an array of bookings or a single booking object
	        	try{
	        		// getJSONArray throws JSONException when "booking" holds a single object,
	        		// which sends control to the catch that reads it as one object.
	        		JSONArray jArray = jObj.getJSONArray("booking");
	        		// Once set, the flag stays set for the rest of the loop. Later failures are
	        		// then not reported again, no further entries are added, and the list is
	        		// cleared after the loop.
	        		boolean exception = false;
	            	for(int i=0;i<jArray.length();i++){
	            		JSONObject json_data = jArray.getJSONObject(i);
	            		BookingData b = new BookingData();
	            		
	            		try {
	                		b.fromJson(json_data);
	                		
	                		// A customer id of 0 on the booking passes the check; any other id
	                		// must equal the logged-in customer's id parsed as an integer.
	                		if(b.getCustomerId() != 0 && b.getCustomerId() != Integer.parseInt(Customer.getCustomerId())){
	                			//reporting error
	    						exception = true;
	    						new SystemReport(MellabexLib.app, "BookingsList", SystemReport.SEVERE, 
	    								"The booking isn't for the logged in customer", 
	    								"Logged in customer: " + Customer.getFirstName() + " " + Customer.getLastName() 
	    								+ " with id " + Customer.getCustomerId() + ", booking received is booking with id " 
	    								+ b.getId() + " for customer with id " + b.getCustomerId());
	                			
	                			// Moves the index past the end of any array of up to 1000 entries,
	                			// so the loop stops after the foreign booking.
	                			i+=1000; //break rather
	                			
	    					}
	            			
	            		} catch (ParseException e) {
	            			
	    					if (!exception) {
	    						new SystemReport(MellabexLib.app, e, "MellabexServerCommunications", SystemReport.SEVERE);
	    						Logger.LOG("UbiC/MellabexServerCommunications", "checkCurrentBooking(): " + e.toString());
	    					}
	    					exception = true;
	            		} catch (JSONException e) {
	            			
	    					if (!exception) {
	    						new SystemReport(MellabexLib.app, e, "MellabexServerCommunications", SystemReport.SEVERE);
	    						Logger.LOG("UbiC/MellabexServerCommunications", "checkCurrentBooking(): " + e.toString());
	    					}
	    					exception = true;
	    				}
	            		
	            		if(!exception){
	            			
	            			// Only bookings whose status id equals 2 become candidates for the
	            			// current journey; all others are skipped silently.
	            			if(b.getStatusId() == 2){
	            				bookingsList.add(b);
	            			}
	            		}
	            	}
	            	
	            	// One failed or foreign entry empties the whole list, so no partial result is
	            	// kept. For example, three bookings where the second belongs to another
	            	// customer end with the method saving and returning null.
	            	if (exception) {
	    				bookingsList.clear();
	    			}
	        	}catch(Exception e){

        			// This catch receives any exception from the array branch, not only the
        			// array-versus-object mismatch. If "booking" is not an object either,
        			// getJSONObject throws to the outer catches, which save null as the current
        			// journey.
        			JSONObject json_data = jObj.getJSONObject("booking");
            		boolean exception = false;
            		BookingData b = new BookingData();
            		try {
                		b.fromJson(json_data);
                		
                		// Same ownership check as in the array case, but with one booking there is
                		// no loop to stop; the flag alone keeps it out of the list.
                		if (b.getCustomerId() != 0
            					&& b.getCustomerId() != Integer.parseInt(Customer.getCustomerId())) {
        					//reporting error
        					exception = true;
        					new SystemReport(MellabexLib.app, "BookingsList", SystemReport.SEVERE, 
        							"The booking isn't for the logged in customer", 
        							"Logged in customer: " + Customer.getFirstName() + " " + Customer.getLastName() 
        							+ " with id " + Customer.getCustomerId() + ", booking received is booking with id " 
        							+ b.getId() + " for customer with id " + b.getCustomerId());
        				}
            			
            		} catch (ParseException f) {
            			
    					if (!exception) {
    						new SystemReport(MellabexLib.app, f, "MellabexServerCommunications", SystemReport.SEVERE);
    						Logger.LOG("UbiC/MellabexServerCommunications", "checkCurrentBooking(): " + f.toString());
    					}
    					exception = true;
            		} catch (JSONException f) {
            			
    					if (!exception) {
    						new SystemReport(MellabexLib.app, f, "MellabexServerCommunications", SystemReport.SEVERE);
    						Logger.LOG("UbiC/MellabexServerCommunications", "checkCurrentBooking(): " + f.toString());
    					}
    					exception = true;
    				}
            		if (!exception) {
            			if (b.getStatusId() == 2) {
            				bookingsList.add(b);
            			}
            		}
        		
        		}
	        	
	        	// Sorts newest first, because book2 is compared with book1. For example, bookings
	        	// dated 10:00 and 12:00 end up with 12:00 at index 0, and that one becomes the
	        	// current journey. Pairs with a null date compare as equal and keep their relative
	        	// order.
	        	Comparator<BookingData> comp = new Comparator<BookingData>() {
	   		     @Override
	   		     public int compare(BookingData book1, BookingData book2) {
	   		    	 if (book1.getDate() != null && book2.getDate() != null) {
	   		    		 return (book2.getDate().compareTo(book1.getDate()));
	   		    	 } else {
	   		    		 return 0;
	   		    	 }
	   		     }
	   		    };
	   		   // If sorting throws, the list stays in server order, and its first entry is still
	   		   // taken as current.
	   		   try {
				Collections.sort(bookingsList, comp);
			} catch (Exception e) {
				//could not sort bookings list array
			}
	        	}

	        }
	        
	        // Every branch that reaches this point saves its outcome, either the chosen booking or
	        // null, so stored state always matches the return value.
	        if (bookingsList.size() > 0) {
				currentBooking = bookingsList.get(0);
				BookingData.saveCurrentJourney(currentBooking);
				return currentBooking;

			} else {
				BookingData.saveCurrentJourney(null);
				return null;
			}
			
		}catch (ClientProtocolException e) {
			new SystemReport(MellabexLib.app, e, "MellabexServerCommunications", SystemReport.WARNING);
			Logger.LOG("UbiC/MellabexServerCommunications", "checkCurrentBooking(): " + e.toString());			
		} catch (IOException e) {
			Logger.LOG("UbiC/MellabexServerCommunications", "checkCurrentBooking(): " + e.toString());			
		} catch(Exception e){
			new SystemReport(MellabexLib.app, e, "MellabexServerCommunications", SystemReport.WARNING);
			Logger.LOG("UbiC/MellabexServerCommunications", "checkCurrentBooking(): " + e.toString());			
		}
		
		// Reached only through the catches above, where currentBooking is still null, so a failed
		// check clears the saved journey.
		BookingData.saveCurrentJourney(currentBooking);
		return currentBooking;
		
	}
	
	/**
	 * 
	 * Checks, at most once a week, whether a newer app version is available on the server
	 * 
	 */
	public static boolean checkAppVersion(Context context){
		
		boolean updateAvailable = false;
		
		// A missing first name or a logged-out customer means no check is made and no timestamp is
		// stored.
		if(Customer.getFirstName().equals("") || Customer.isLoggedIn() == false){
			return updateAvailable;
		}
		
		// 604800000 ms is 7 × 24 × 3600 × 1000, which is one week. A check recorded at time T is
		// repeated only once the clock passes T + 604800000. A missing preference reads as 0, so
		// the first call always checks.
		if(MellabexLib.mPrefs.getLong("version_check_done_date", 0L) + 604800000L < System.currentTimeMillis()){
		
			String url = null;
			MyHttpResponse result = null;
			
			try {
				url = "https://api.taxiservice.example/setting/appParameter/?paramName=app_android_users_version_code";
				result = HTTPUtils.doHTTPGetRequest(url,C.HTTP_HEADER_CONTENT_TYPE_JSON);
				Logger.LOG("UbiC/MellabexServerCommunications", "checkAppVersion(): status code " +result.getStatusCode() + result.getContent());
				
			} catch (IOException e) {
				Logger.LOG("UbiC/MellabexServerCommunication", "checkAppVersion(): " + e.toString());
			} catch (Exception e) {
				new SystemReport(MellabexLib.app, e, "MellabexServerCommunication", SystemReport.WARNING);
				Logger.LOG("UbiC/MellabexServerCommunication", "checkAppVersion(): " + e.toString());
			}
			
			// A failed or empty response returns before the timestamp is written, so the next call
			// tries again instead of waiting a week.
			if(result == null || result.getStatusCode() != 200 || result.getContent() == null || result.getContent().equals("")){
				return updateAvailable;
			}
			
			// Remember when the check was done so it isn't repeated before the interval has passed
			SharedPreferences.Editor editor = MellabexLib.mPrefs.edit();
			editor.putLong("version_check_done_date", System.currentTimeMillis());
			// commit writes synchronously and runs before the body is parsed. A body that is
			// malformed or lacks parameterValue therefore still counts as this week's check.
			editor.commit();
			
			try {
				JSONObject jObj = new JSONObject(result.getContent());
				
				if(jObj.has("parameterValue")){
					// getInt throws JSONException for a value that is not numeric; the catch below
					// reports it and the method returns false.
					int androidPushVersion = jObj.getInt("parameterValue");
					
					int androidCurrentVersion;

					// Reads the versionCode of the running app's own package, so a
					// NameNotFoundException is caught but not expected in normal use.
					PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					androidCurrentVersion = pInfo.versionCode;
					
			     	// Only a strictly higher server value signals an update. With a server value
			     	// of 42 and an installed value of 40 the method returns true; 40 against 40
			     	// returns false.
			     	if(androidPushVersion > androidCurrentVersion){
			     		/*
			     		 * Tell UI there's an update available to show a message
			     		 */
			     		updateAvailable = true;
						
					}
				}
			
			} catch (JSONException e) {
				new SystemReport(MellabexLib.app, e, "MellabexServerCommunication", SystemReport.SEVERE);
				Logger.LOG("UbiC/MellabexServerCommunication", "checkAppVersion(): " + e.toString());
			} catch (PackageManager.NameNotFoundException e) {
				new SystemReport(MellabexLib.app, e, "MellabexServerCommunication", SystemReport.SEVERE);
				Logger.LOG("UbiC/MellabexServerCommunication", "checkAppVersion(): " + e.toString());
			}

		}
		
		return updateAvailable;
	}	

	/**
	 * 
	 * Fetches the referral reward amount and saves it for the customer
	 * 
	 */
	public static void checkReferralReward(){
		
		// When logged out, the stored reward amount is left as it was, not reset.
		if(Customer.getFirstName().equals("") || Customer.isLoggedIn() == false){
			return;
		}
		
		String url = null;
		MyHttpResponse result = null;
		
		try {
			url = "https://api.taxiservice.example/referralService" + "?type=1";
			result = HTTPUtils.doHTTPGetRequest(url,null);
			Logger.LOG("UbiC/MellabexServerCommunications", "checkReferralReward(): status code " +result.getStatusCode() + result.getContent());
			
		} catch (IOException e) {
			Logger.LOG("UbiC/MellabexServerCommunication", "checkAppVersion(): " + e.toString());
		} catch (Exception e) {
			new SystemReport(MellabexLib.app, e, "MellabexServerCommunication", SystemReport.WARNING);
			Logger.LOG("UbiC/MellabexServerCommunication", "checkAppVersion(): " + e.toString());
		}
		
		// Any failed request, non-200 status or empty body resets the stored reward to 0.0, so an
		// old amount never survives a failed refresh.
		if(result == null || result.getStatusCode() != 200 || result.getContent() == null || result.getContent().equals("")){
			Customer.setReferralRewardAmount(0.0);
			return;
		}
		
		try {
			JSONObject jObj = new JSONObject(result.getContent());
			
			if(jObj.has("referralAmount")){
				// getDouble accepts a numeric value or a numeric string, so a referralAmount of 5
				// is stored as 5.0. Anything else throws and is reset to 0.0 by the catch below.
				Customer.setReferralRewardAmount(jObj.getDouble("referralAmount"));
			}else{
				Customer.setReferralRewardAmount(0.0);
			}
		
		} catch (JSONException e) {
			Customer.setReferralRewardAmount(0.0);
			new SystemReport(MellabexLib.app, e, "MellabexServerCommunication", SystemReport.SEVERE);
			Logger.LOG("UbiC/MellabexServerCommunication", "checkAppVersion(): " + e.toString());
		}
		
	}
	
	/**
	 * Fetches the local time and time zone of the given location from the server
	 */
	public static Calendar getLocationLocalTime(String country, double latitude, double longitude) {

		String url = null;
		MyHttpResponse result = null;
        
		try {
			// Uri.encode escapes the country for the query, e.g. "United Kingdom" becomes
			// "United%20Kingdom"; the coordinates are appended as plain decimal text.
			url = "https://api.taxiservice.example/countryTimezoneService" + "/?country=" + Uri.encode(country) + "&lat=" + latitude + "&lng=" + longitude;
			result = HTTPUtils.doHTTPGetRequest(url,C.HTTP_HEADER_CONTENT_TYPE_JSON);
			Logger.LOG("UbiC/MellabexServerCommunications", "getLocationLocalTime(): status code " +result.getStatusCode() + result.getContent());

		} catch (IOException e) {
			Logger.LOG("UbiC/MellabexServerCommunication", "getLocationLocalTime(): " + e.toString());
		} catch (Exception e) {
			new SystemReport(MellabexLib.app, e, "MellabexServerCommunication", SystemReport.WARNING);
			Logger.LOG("UbiC/MellabexServerCommunication", "getLocationLocalTime(): " + e.toString());
		}

		// Any failed request, non-200 status or empty body skips parsing and returns null.
		if(result != null && result.getStatusCode() == 200 && result.getContent() != null && !result.getContent().equals("")){
			///parse response
			try{
				JSONObject jObj = new JSONObject(result.getContent());
				// The calendar starts at the device's current time. It keeps that time if
				// currentTime is missing or empty, so callers may get local device time shifted
				// only by the zone set below.
				Calendar calendar = Calendar.getInstance(LocaleUtils.getAppLocale());
				if(jObj.has("currentTime")){

					String sDate = jObj.getString("currentTime");
					if(sDate.length() > 0){
						// Parsed in the location's zone when one is given, to minute precision, e.g.
						// "yyyy-MM-dd HH:mm" accepts a value like 13:05 with no seconds.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", LocaleUtils.getAppLocale());
						if(jObj.has("timezone") && jObj.getString("timezone").length() > 0){
							// TimeZone.getTimeZone returns GMT for an unknown id, so an
							// unrecognised zone string parses the time as GMT instead of failing.
							sdf.setTimeZone(TimeZone.getTimeZone(jObj.getString("timezone")));
						}
						Date date = sdf.parse(sDate);
						calendar.setTime(date);

					}
				}
				
				// Setting the zone after setTime keeps the parsed instant but changes how the
				// fields read. For example, "… 13:05" parsed in the location's zone and then shown
				// in that same zone gives HOUR_OF_DAY 13 and MINUTE 5, whatever the device's own
				// zone is.
				if(jObj.has("timezone")){
					String sDate = jObj.getString("timezone");
					if(sDate.length() > 0){
						TimeZone tz = TimeZone.getTimeZone(sDate);
						calendar.setTimeZone(tz);

					}
				}
				
				return calendar;
			}catch(Exception e){
				new SystemReport(MellabexLib.app, e, "MellabexServerCommunication", SystemReport.SEVERE);
				Logger.LOG("UbiC/MellabexServerCommunication", "getLocationLocalTime(): " + e.toString());
			}
		}
		// Reached on a bad response or on any parse failure, the latter also being filed as a
		// SEVERE SystemReport.
		return null;
	}	
	
	/**
	 * Fetches the referral information message from the server and saves it in preference
	 * 
	 */
	public static String getReferralInformationMessage() {
		// Starts empty and is stored as-is by every path past the login check, so a failed fetch
		// clears any earlier stored message.
		String referralInformationMessage = "";
		if (Customer.getFirstName().equals("") || Customer.isLoggedIn() == false) {
			
			return referralInformationMessage;
		}

		String url = "https://api.taxiservice.example/referralService" + "?type=1";

		try {
			MyHttpResponse response = HTTPUtils.doHTTPGetRequest(url, null);
			String referralInfoBy = "";
			String referralInfoTo = "";
			// A non-200 or null response skips parsing, leaving the message empty.
			if (response != null && response.getStatusCode() == 200) {
				JSONObject thisJsonObject = new JSONObject(response.getContent());
				if (thisJsonObject.has("referralAmount")) {
					referralInfoBy = thisJsonObject.getString("referralAmount");
					Logger.LOG("referralAmount", "" + referralInfoBy);
				}

				if (thisJsonObject.has("referrerAmount")) {
					referralInfoTo = thisJsonObject.getString("referrerAmount");
					Logger.LOG("referrerAmount", "" + referralInfoTo);
				}	
				
				// When either key is absent, its string is still empty and parseFloat throws
				// NumberFormatException. The generic catch then handles it and the message stays
				// empty.
				float referralInfoByREferralAmountFloat = Float.parseFloat(referralInfoBy);
				float referralInfoToREferralAmountFloat = Float.parseFloat(referralInfoTo);
				if (referralInfoBy != null && !referralInfoBy.equals("") && referralInfoByREferralAmountFloat != 0
				        && referralInfoTo != null && !referralInfoBy.equals("") && referralInfoToREferralAmountFloat != 0) {

					String currency = Customer.getCustomerCurrency();

					// The amounts are cut to whole numbers by the int cast, so "5.0" and "10.5"
					// become 5 and 10. Each is preceded by the customer's currency in the format
					// arguments.
					referralInformationMessage = PlaceHolderString.getString(MellabexLib.app.getResources(),
							R.string.refferal_info_message_format, currency,
							Integer.valueOf((int) referralInfoByREferralAmountFloat), currency,
							Integer.valueOf((int) referralInfoToREferralAmountFloat));
				}
				Logger.LOG("DEBUG", "getFacebookReferralMsgTask: response code: " + response.getStatusCode()
						+ ", content: " + response.getContent());
			}
		} catch (IOException e) {
			Logger.LOG("UbiC/MellabexServerCommunications", "getRefferalInformationMessage: " + e.toString());
			new SystemReport(MellabexLib.app, e, "MellabexServerCommunications", SystemReport.SEVERE);
		} catch (Exception e) {
			Logger.LOG("UbiC/MellabexServerCommunications", "getRefferalInformationMessage: " + e.toString());
			new SystemReport(MellabexLib.app, e, "MellabexServerCommunications", SystemReport.SEVERE);
		}
		// Both catches above only log and report, so this save runs on every path, including
		// failures, which store an empty string.
		CommonUtils.setReferralInformationMessage(referralInformationMessage);
		return referralInformationMessage;
	}
	
	/**
	 * Fetches the application configuration from the server and saves its last updated date when it is newer
	 * 
	 */
	public static DynamicApplicationConfiguration getApplicationConfiguration() {

		String url = "https://api.taxiservice.example/applicationInstanceConfig" + "?";
		MyHttpResponse response;
		try {
			response = HTTPUtils.doHTTPGetRequest(url, null);
			String maximumLogSize = response.getContent();
		    for(int i = 0; i <= maximumLogSize.length() / 1000; i++) {
		        int start = i * 1000;
		        int end = (i+1) * 1000;
		        if (end > maximumLogSize.length()) {
			        end = maximumLogSize.length();
		        }
		    }
			
			Logger.LOG("DEBUG",
					"getApplicationConfiguration: response code: " + response.getStatusCode() + ", content: "
							+ response.getContent());

			Gson gson = new Gson();
			DynamicApplicationConfiguration dynamicApplicationConfiguration = gson.fromJson(response.getContent(),
					DynamicApplicationConfiguration.class);
			if(dynamicApplicationConfiguration!= null){
				// A configuration with no lastUpdatedDate is returned without touching the stored
				// update date.
				if(dynamicApplicationConfiguration.getLastUpdatedDate() == null  || (dynamicApplicationConfiguration.getLastUpdatedDate().equals("") )){

					return dynamicApplicationConfiguration;
				}
	    		
				String currentPreviousDateString = CommonUtils.getApplicationConfigurationUpdatedDate(false);
				// A null or "0" stored value counts as nothing stored yet, so the date is saved
				// without any comparison.
				if(currentPreviousDateString == null || currentPreviousDateString.equals("0")){
					CommonUtils.saveApplicationConfigurationUpdatedDate();
					return dynamicApplicationConfiguration;
				}
				
				Date currenPreviousDate = CommonUtils.getDate(currentPreviousDateString);
				Date currentUpdateDate = CommonUtils.getDate(dynamicApplicationConfiguration.getLastUpdatedDate());
				// Only a strictly later server date triggers a save; an equal or earlier one
				// leaves the stored value as it is.
				if(currentUpdateDate.after(currenPreviousDate)){
					CommonUtils.saveApplicationConfigurationUpdatedDate();
				}
				
				return dynamicApplicationConfiguration;
			}

		} catch (IOException e) {
			Logger.LOG("UbiC/MellabexServerCommunications", "getApplicationConfiguration: " + e.toString());
		} catch (Exception e) {
			Logger.LOG("UbiC/MellabexServerCommunications", "getApplicationConfiguration: " + e.toString());
		}

		// Returned when the request or parsing throws, or when Gson yields no object for the
		// content.
		return null;
	}
	
	//CANCELL BOOKING
	/**
	 * 
	 * Cancell bookings for a particular bookingID
	 * 
	 * @param bookingID id of the booking to cancel
	 * 
	 */
	public static MyHttpResponse cancelBookingFor(int bookingID){

		MyHttpResponse result;
		try{
			// Booking id 123 gives .../bookings/123/cancel/, posted with an empty body and the
			// user's token.
			String url = "https://api.taxiservice.example/bookings" +
					"/" + bookingID + "/" + "cancel/";
			Logger.LOG("UbiC/cancelBookingFor", "URL " + url);
			result = HTTPUtils.doHTTPPostRequestWithToken(url, "");
            
			return result;

		} catch(IOException e){
			Logger.LOG("UbiC/cancelBookingFor", e.toString());
			// Status -1 with empty content marks a network failure. Other exceptions return null
			// instead, so callers must handle both.
			return new MyHttpResponse(-1, "");
		}catch (Exception e) {
			Logger.LOG("UbiC/cancelBookingFor", e.toString());
		}

		return null;

	}
	
	/**
	 * 
	 * Get the bookings for current user and proceed with parsing the resposnse
	 * 
	 * @return the parsed bookings, or null if no user is logged in
	 * 
	 */
	public static ArrayList<BookingData> getjourneyListASync(Context context) throws IOException{

		ArrayList<BookingData> journeyList = new ArrayList<BookingData>();	
		try{
			// Returns null only when no user is logged in; any failure after that returns an empty
			// list, letting callers tell the two apart.
			if(Customer.getUserName().equals("") || Customer.isLoggedIn() == false){
				return null;
			}

			String url = "https://api.taxiservice.example/bookings/?start=0&max=20";

			MyHttpResponse result = HTTPUtils.doHTTPGetRequest(url,C.HTTP_HEADER_CONTENT_TYPE_JSON);
			Logger.LOG("UbiC/BookingsList", "status is " + result.getStatusCode() + result.getContent());

			if(result.getStatusCode() == 200 && result.getContent()!=null && !result.getContent().equals("")){
				// Parsing comes first, so a response that fails to parse is never saved as the
				// stored booking list.
				journeyList = BookingUtils.parseBookingListResponse(context, result.getContent());
				CommonUtils.saveBookingListJSON(result.getContent());
			}else if(result.getStatusCode() == 403){
				Logger.LOG("UbiServerCommunications/getJourneyListASync", context.getResources().getString(R.string.err_authentication));
			}else{
				Logger.LOG("UbiServerCommunications/getJourneyListASync", context.getResources().getString(R.string.mb_error));
			}
		} catch(Exception e){
			Logger.LOG_E("getjourneyListASync",e);
		}	
		return journeyList;
	}
	
	/**
	 * This method will run in async task and will try to download the
	 * list of bookings for the particular customer from the bookings service
	 * If successfully downloaded, then the response is saved
	 */
	public static void downloadAndSaveBookingList() {

		try {
			// When logged out, the method does nothing and keeps any previously stored list.
			if(!Customer.getUserName().equals("")&& Customer.isLoggedIn()){
				
				String url = "https://api.taxiservice.example/bookings/?start=0&max=20";

				MyHttpResponse result = HTTPUtils.doHTTPGetRequest(url,C.HTTP_HEADER_CONTENT_TYPE_JSON);
				
				// Only a 200 with non-empty content is stored as the booking list.
				if (result.getStatusCode() == 200) {
					String response = result.getContent();
					
					if (response != null && !response.equalsIgnoreCase("")) {
						CommonUtils.saveBookingListJSON(response);
					}
				}
			}
			
		} catch (IOException e) {
			// Only IOException is caught; unchecked exceptions from the request or the save reach
			// the caller.
			Logger.LOG("UbiC/DownloadBookingListNetworkCommand", "DownloadBookingList: " + e.toString());
		}
	}

	//DOWNLOAD USER LOCATOPNS AND SAVE THEM
	/**
	 * This method will run in async task and will try to download the
	 * user's saved locations around the current position
	 * If successfully downloaded, then they are cached and the response is saved
	 */
	public static void downloadUserLocationsAndSaveIt(Context context) {

		List<PlaceCategoryData> allPOIs = null;

		// Builds a box one degree each way around the current position. For example, latitude 51.5
		// gives latLow 50.5 and latHigh 52.5, and the server is asked for at most 30 locations in
		// it.
		double latLeft = MyLocation.getLocationLat() - 1.0;
		double latRight = MyLocation.getLocationLat() + 1.0;
		double longBottom = MyLocation.getLocationLong() - 1.0;
		double longTop = MyLocation.getLocationLong() + 1.0;

		try{
			String url = "https://api.taxiservice.example/locations"
					+"?latLow="+latLeft+"&latHigh="+latRight+"&lngLow="+longBottom+"&lngHigh="+longTop+"&max=30";

			MyHttpResponse response = HTTPUtils.doHTTPGetRequest(url,C.HTTP_HEADER_CONTENT_TYPE_JSON);
			Logger.LOG("DEBUG","mellabex user locations: " + url + ", response: " + response.getStatusCode() +"content: " + response.getContent());

			if((response.getStatusCode() == 200) &&(response.getContent()!=null) && (!response.getContent().equals(""))) {
				//here caching is processed
				String responseStr = response.getContent();
				
				Logger.LOG("CONTENT",responseStr);
				
				JSONObject result = new JSONObject(responseStr);

				// Starts from a null list and caches whatever this call returns. The true argument
				// differs from the public-places path, which passes false.
				allPOIs = PlaceCategoryData.processMellaBexLocationsResult(allPOIs,context,result, true);
				
				// The cache is filled before the raw response is stored, so a failure in
				// processing leaves both the cache and the stored JSON unchanged.
				Cache.saveUserLocationPlaces(allPOIs);
				
				CommonUtils.saveUserLocationsResponseToPref(responseStr);
				
			} else{
				// On a non-200 or empty response only the status is logged, and the cache and
				// stored response stay as they were.
				Logger.LOG("UbiC/Search","DoMellabexCategoriesTask/code: " + response.getStatusCode());
			}

		} catch (ClientProtocolException e) {
			Logger.LOG("UbiC/HomeScreen","DownloadPublicLocationsTask: " + e.toString());
		} catch (IOException e) {
			Logger.LOG("UbiC/HomeScreen","DownloadPublicLocationsTask: " + e.toString());
		} catch (JSONException e) {
			Logger.LOG_E("UbiC/HomeScreen/DownloadPublicLocationsTask:", e);
		}
	}
	
	//DOWNLOAD PLACES AND SAVE THEM
	/**
	 * This method will run in async task and will try to download the
	 * list of landmarks for the particular area from the places service
	 * If successfully downloaded, then they are cached and the response is saved
	 */
	public static void downloadPublicPlacesAndSaveIt(Context context, LatLng location) {

		List<PlaceCategoryData> allPOIs = null;

		String url ="";
		try{
			
			LatLng csl = CommonUtils.getLastPoiRequestLocation(); // recently downloaded from this location
			double distanceInMeters = CommonUtils.getDistanceBetweenKM(location,csl); // distance from recently downloaded region
			List<PlaceCategoryData> alreadyStoredPois = Cache.getPublicPlaces();// already stored POIs in Cache

			// The download is skipped while the position is within 10.0 of the last request point,
			// as measured by getDistanceBetweenKM, and the cache already holds places. For
			// example, a distance of 4.2 with a filled cache returns at once, while 12.0 or an
			// empty cache downloads again.
			if(distanceInMeters<= 10.0  // 10 km
					&& alreadyStoredPois.size() > 0) { 
				return;
			}

			//Region defined, for which POIs are required 
			url = "https://api.taxiservice.example/places"+"/"+
					"search"+"/?lat="+location.latitude+"&long="+location.longitude;

			MyHttpResponse response = HTTPUtils.doHTTPGetRequest(url);
			
			// A 204 returns without updating the cache or the last request location, so the next
			// call will try again.
			if(response.getStatusCode() == 204) {
				return;
			}
			
			String responseStr = response.getContent();
			
			Logger.LOG("CONTENT PLACES",responseStr); //this can be big
			
			if(responseStr != null && !responseStr.equalsIgnoreCase("")){
				JSONObject result = new JSONObject(responseStr); // json has arrived now process

				allPOIs = PlaceCategoryData.processMellaBexLocationsResult(allPOIs,context,result, false); //shouldHavePrefix - false

				Cache.savePublicPlaces(allPOIs);
				
				CommonUtils.savePublicPlacesJSON(responseStr);
				
				// The request location is saved last, only after processing and caching succeed,
				// so a failed parse leaves the old location and forces a retry.
				CommonUtils.saveLastPoiRequestLocation(location);
				
			}
			
		} catch (ClientProtocolException e) {
			Logger.LOG("UbiC/HomeScreen","DownloadPublicLocationsTask: " + e.toString());
		} catch (IOException e) {
			Logger.LOG("UbiC/HomeScreen","DownloadPublicLocationsTask: " + e.toString());
		} catch (JSONException e) {
			Logger.LOG_E("UbiC/HomeScreen/DownloadPublicLocationsTask:", e);
		}
		// Logs the URL once the try completes or an exception is caught; the early returns above
		// skip this line.
		Logger.LOG("URL",url);
		
	}
	
	
	
	/**
	 * This method initiates a test for pushnotifications, which results in sending a push notification from server
	 */
	public static MyHttpResponse testPushNotification() {
		try {
			// The device id goes into the path, and the POST is sent without the user token,
			// unlike the other posts in this class.
			String url = "https://api.taxiservice.example/tests/pushNotifications/send" + "/" + "device" + "/" + HTTPUtils.getDeviceId(); 
			MyHttpResponse response = HTTPUtils.doHTTPPostRequest(url, "");
			return response;
			
		} catch (IOException e) {
			Logger.LOG("UbiC/testPushNotification", e.toString());
			// Same convention as cancelBookingFor: -1 for a network failure, null for any other
			// exception.
			return new MyHttpResponse(-1, "");
		} catch (Exception e) {
			Logger.LOG_E("Test Push Notification", e);
		}
		return null;
}
	
	/**
	 * This method will return the list of publishers
	 */
	public static Publishers getPublishers() {
		// The current location goes into the query and the search term q is sent empty.
		String url = "https://api.taxiservice.example/"+"publishers/getListForXApps?"+"lat="+MyLocation.getLocationLat()+"&lng="+MyLocation.getLocationLong()+"&q=";
		try {
			MyHttpResponse response = HTTPUtils.doHTTPGetRequest(url, null);
			Logger.LOG("DEBUG","getPublishers: url: " +url + " response code: " + response.getStatusCode()
					+ ", content: " + response.getContent());
			
			
			Gson gson = new Gson();
			Publishers publishers = gson.fromJson(response.getContent(), Publishers.class);
			
			// If Gson yields null, this call throws; the exception is caught below and the method
			// returns null.
			Logger.LOG("NUM OF PUBLISHERS", ""+publishers.getPublishers().size());
			
			return publishers;
		} catch (IOException e) {
			Logger.LOG("UbiC/MellabexServerCommunications", "getPublishers: " + e.toString());
		} catch (Exception e) {
			Logger.LOG("UbiC/MellabexServerCommunications", "getPublishers: " + e.toString());
		}
		return null;
	}
	
	/**
	 * Asks the server to send the API key of the given publisher; returns true on success
	 */
	public static boolean getPublisherApiKey(String publisherId) {
		
		// A null publisherId makes String.replace throw NullPointerException here, before the try,
		// so it reaches the caller.
		String SERVER_PUBLISHER_API_KEY = "publishers/{id}/sendApiKeyToXApp".replace("{id}", publisherId);
		String url = "https://api.taxiservice.example/" + SERVER_PUBLISHER_API_KEY;
		try {
			MyHttpResponse response = HTTPUtils.doHTTPGetRequest(url, null);
			Logger.LOG("DEBUG","getPublisherApiKey: url: " +url + " response code: " + response.getStatusCode()
					+ ", content: " + response.getContent());
			
			// Only 200 counts as success; any other status or an exception returns false.
			if(response.getStatusCode() == 200 ) {
				return true;
			} 
			
		} catch (IOException e) {
			Logger.LOG("UbiC/MellabexServerCommunications", "getPublishers: " + e.toString());
		} catch (Exception e) {
			Logger.LOG("UbiC/MellabexServerCommunications", "getPublishers: " + e.toString());
		}
		
		return false;
	}
	
	public static boolean notifyPushMessageAcknowledgedASync(Context context, String messageRef){
		
		
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("messageId", messageRef));
		
		try {
			Logger.LOG(TAG, "acknowledging notification " + messageRef);
			
			// A messageRef of m1 gives .../messages/m1/acknowledge/, posted with an empty body and
			// the user's token.
			String url = "https://api.taxiservice.example/messages" + "/" + 
					messageRef + "/" + "acknowledge/";

			MyHttpResponse result;
			result = HTTPUtils.doHTTPPostRequestWithToken(url, "");

			if (result.getStatusCode() == 200) {
				Logger.LOG(TAG, "acknowledged notification " + messageRef);
				return true;
			} else {
				Logger.LOG("ERROR", "notifyMessageAcknowledged status code is " + result.getStatusCode() + " and content is " + result.getContent());
			}
		} catch (ClientProtocolException e) {
			// Reports are filed against the given context under the label C2DMReceiver.
			// IOException alone is only logged, with no report.
			new SystemReport(context, e, "C2DMReceiver", SystemReport.SEVERE);
			Logger.LOG("ERROR", e.toString());
		} catch (IllegalStateException e) {
			new SystemReport(context, e, "C2DMReceiver", SystemReport.SEVERE);
			Logger.LOG("ERROR", e.toString());
		} catch (IOException e) {
			Logger.LOG("ERROR", e.toString());
		} catch (Exception e) {
			new SystemReport(context, e, "C2DMReceiver", SystemReport.SEVERE);
			Logger.LOG("ERROR", e.toString());
		}
		return false;
	}
	
	/**
	 * This method will remove the countrycode of the phonenumber for a particular country. It will call Phone service method 
	 */
	public static PhoneNumber removeCountryCodeFromPhoneNumber(String phoneNumber) {
		
		// Defaults to the number exactly as passed in, with no country prefix, and this is what
		// the caller gets on any failure.
		PhoneNumber phoneNumberDetails = new PhoneNumber();
		phoneNumberDetails.setNumber(phoneNumber);
		// The country prefix parameter is sent empty. The number is escaped, so "555 123" becomes
		// "555%20123".
		String url = "https://api.taxiservice.example/utils/verifyPhoneNumber"+"?countryPrefix="+"&localNumber="+Uri.encode(phoneNumber);
		try {
			MyHttpResponse response = HTTPUtils.doHTTPGetRequest(url, null);
			Logger.LOG("DEBUG","verifyPhoneNumber: url: " +url + " response code: " + response.getStatusCode()
					+ ", content: " + response.getContent());
			
			if(response.getStatusCode() == 200) {
				JSONObject responseJSON = new JSONObject(response.getContent());
				String localPhoneNumber = responseJSON.getString("localNumber");
				String countryPrefix = responseJSON.getString("countryPrefix");
				
				// Replaced only after both keys are read; if either is missing, getString throws
				// and the default with the original number is returned.
				phoneNumberDetails = new PhoneNumber(countryPrefix,localPhoneNumber);
			} 
			
		} catch (IOException e) {
			Logger.LOG("UbiC/MellabexServerCommunications", "getPublishers: " + e.toString());
		} catch (Exception e) {
			Logger.LOG("UbiC/MellabexServerCommunications", "getPublishers: " + e.toString());
		}
		return phoneNumberDetails;
	}

  public static MyHttpResponse sendBookingOptionToServer(String bookingId, String jsonBody) {
    // Booking id 77 gives .../bookings/77/options, with the caller's JSON body posted as-is.
    String url = "https://api.taxiservice.example/bookings" + "/" + bookingId +
        "/options";
    MyHttpResponse option = null;
    try {
      option = HTTPUtils.doHTTPPostRequestWithToken(url, jsonBody);
    } catch (IOException e) {
      Logger.LOG_E("MellabexServerCommunications/sendBookingOptionToServer", e);
    }

    // Null when the post throws IOException; other exceptions are not caught and reach the caller.
    return option;
  }

  public static BookingData getBookingDetails(String bookingId) {
    String url = "https://api.taxiservice.example/bookings" + "/" + bookingId +
        "/details/";
    BookingData booking = null;

    try {
      MyHttpResponse result = HTTPUtils.doHTTPGetRequest(url, C.HTTP_HEADER_CONTENT_TYPE_JSON);
      Logger.LOG("UbiC/getBookingDetails", "url : " + url);
      Logger.LOG("UbiC/getBookingDetails", "status is " + result.getStatusCode() + " and content is " + result.getContent());
      // A non-200 status or empty content returns null without parsing.
      if (result != null && result.getStatusCode() == 200 && !result.getContent().equalsIgnoreCase("")) {
        // The object is created before parsing, so if the JSON or fromJson throws, the caught
        // exception still leaves a non-null, possibly partly filled booking to be returned.
        booking = new BookingData();
        JSONObject object = new JSONObject(result.getContent());
        booking.fromJson(object);
      }
    } catch (Exception e) {
      Logger.LOG_E("MellabexServerCommunications/getBookingDetails", e);
    }

    return booking;
  }
}
