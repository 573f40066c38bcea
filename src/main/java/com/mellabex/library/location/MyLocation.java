/*
 * Chooses a location backend and keeps the last known location and UbiSafe session state in the
 * library's shared preferences. startListening and stopListening route to UbiLocationClient when
 * Google Play services reports SUCCESS, and to UbiLocationManager otherwise; isCurrentlyListening
 * asks the same backend. Each static getter/setter pair reads or writes one preference key, and
 * the getter returns a fallback from UbiLocationConstants, a string resource or a literal when the
 * key is unset. UbiLocation writes these values as fixes arrive and reads them back when sharing,
 * while updateNewGoogleMapBlueDotWithThis forwards a fix, or the stored coordinates, to a map
 * listener registered beforehand.
 */
package com.mellabex.library.location;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.LocationSource;
import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.utils.CurrentLocationUpdaterService;
import com.mellabex.library.utils.Logger;

public class MyLocation {
	
	/**
	 * Map listener fed by updateNewGoogleMapBlueDotWithThis; it stays null, and map updates are
	 * skipped, until registerNewGooglePlayLocationClientListenerAs is called.
	 */
	private LocationSource.OnLocationChangedListener mNewGooglePlayLocationClientListener = null;
	
	/**
	 * Starts location updates on the backend chosen by Play services availability and returns that
	 * backend's own start result.
	 */
	public boolean startListening() {
		
		boolean success = false;
		
		// The new way of listening
		if( GooglePlayServicesUtil.isGooglePlayServicesAvailable(MellabexLib.app) == ConnectionResult.SUCCESS ) {
			Logger.LOG("MyLocation", "Using LocationClient");
			success = UbiLocationClient.getInstance().startListeningWithLocationClient(MellabexLib.app);
		// Or used the old listening method as a fallback.
		} else {
			Logger.LOG("MyLocation", "Using LocationManager");
			success = UbiLocationManager.getInstance().startListeningWithLocationManager(MellabexLib.app);
		}
		
		return success;
		
	}
	
	/**
	 * Availability is checked again here rather than remembered from startListening, so the
	 * backend stopped is the one the current check selects; the geocoding service is stopped in
	 * both cases.
	 */
	public void stopListening() {
		
		if( GooglePlayServicesUtil.isGooglePlayServicesAvailable(MellabexLib.app) == ConnectionResult.SUCCESS ) {
			Logger.LOG("MyLocation", "Stopping LocationClient");
			UbiLocationClient.getInstance().stopListening();
		} else {
			Logger.LOG("MyLocation", "Stopping LocationManager");
			UbiLocationManager.getInstance().stopListening();
		}
		
		// Stops CurrentLocationUpdaterService, which UbiLocation.updateLastKnownLocation starts
		// for each fix.
		MellabexLib.app.stopService( new Intent(MellabexLib.app, CurrentLocationUpdaterService.class) );
		
	}
	
	// -------------------------------------------------
	
	public static double getLocationLat() {
		// Stored as a float; when unset, falls back to the latitude parsed from the
		// default_app_starting_lat resource, or 0 if that string doesn't parse.
		return MellabexLib.getSharedPrefs().getFloat("last_known_loc_lat", getDefaultLocationLatitude());
	}
	
	public static void setLocationLat(double latitude) {
		
		SharedPreferences sp = MellabexLib.getSharedPrefs();
		
		SharedPreferences.Editor editor = sp.edit();
		// The double is narrowed to float because the value is stored with putFloat and read back
		// with getFloat; commit writes synchronously and its boolean result is ignored.
		editor.putFloat("last_known_loc_lat", new Float(latitude) );
		editor.commit();
		
	}
	
	// -------------------------------------------------
	
	public static double getLocationLong() {
		// Same float storage and resource fallback as the latitude, using
		// default_app_starting_long.
		return MellabexLib.getSharedPrefs().getFloat("last_known_loc_long", getDefaultLocationLongitude());
	}
	
	public static void setLocationLong(double longitude) {
		SharedPreferences sp = MellabexLib.getSharedPrefs();
		
		SharedPreferences.Editor editor = sp.edit();
		editor.putFloat("last_known_loc_long", new Float(longitude) );
		editor.commit();
	}
	
    // -------------------------------------------------
	
	public static String getLocationStreet() {
		return MellabexLib.getSharedPrefs().getString("last_known_loc_street", UbiLocationConstants.DEFAULT_STREET);
	}
	
	public static void setLocationStreet(String street) {
		
		SharedPreferences sp = MellabexLib.getSharedPrefs();
		
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("last_known_loc_street", street);
		editor.commit();
		
	}
	
	// -------------------------------------------------	
	
	public static String getLocationStreetNumber() {
		// Unlike street and city there is no default constant here, so an unset street number
		// reads as an empty string.
		return MellabexLib.getSharedPrefs().getString("last_known_loc_street_number", "");
	}
	
	public static void setLocationStreetNumber(String streetNumber) {
		
		SharedPreferences sp = MellabexLib.getSharedPrefs();
		
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("last_known_loc_street_number", streetNumber);
		editor.commit();
		
	}
    
	// -------------------------------------------------
	
	public static String getLocationCity() {
		return MellabexLib.getSharedPrefs().getString("last_known_loc_city", UbiLocationConstants.DEFAULT_CITY);
	}
	
	public static void setLocationCity(String city) {
		
		SharedPreferences sp = MellabexLib.getSharedPrefs();
		
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("last_known_loc_city", city);
		editor.commit();
		
	}
    
	// -------------------------------------------------
	
	public static String getLocationCountry() {
		return MellabexLib.getSharedPrefs().getString("last_known_loc_country", UbiLocationConstants.DEFAULT_COUNTRY);
	}
	
	public static void setLocationCountry(String country) {
		
		SharedPreferences sp = MellabexLib.getSharedPrefs();
		
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("last_known_loc_country", country);
		editor.commit();
		
	}
    
	// -------------------------------------------------
	
	public static String getLocationCountryFullName() {
		return MellabexLib.getSharedPrefs().getString("last_known_loc_country_full_name", UbiLocationConstants.DEFAULT_COUNTRY_FULL);
	}
	
	public static void setLocationCountryFullName(String fullName) {
		
		SharedPreferences sp = MellabexLib.getSharedPrefs();
		
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("last_known_loc_country_full_name", fullName);
		editor.commit();
		
	}
	
	// -------------------------------------------------
	
	public static String getLocationPostcode() {
		return MellabexLib.getSharedPrefs().getString("last_known_loc_postcode", UbiLocationConstants.DEFAULT_POSTCODE);
	}
	
	public static void setLocationPostcode(String postcode) {
		
		SharedPreferences sp = MellabexLib.getSharedPrefs();
		
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("last_known_loc_postcode", postcode);
		editor.commit();
		
	}
	
	// -------------------------------------------------	
	
	public static String getLocationDisplay() {
		// Empty until setLocationDisplay is called.
		return MellabexLib.getSharedPrefs().getString("last_known_loc_display", "");
	}
	
	public static void setLocationDisplay(String display) {
		
		SharedPreferences sp = MellabexLib.getSharedPrefs();
		
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("last_known_loc_display", display);
		editor.commit();
		
	}
	
	// -------------------------------------------------
	
	public static double getLocationAccuracy() {
		// Falls back to ACCURACY_DEFAULT (1000) when no fix has been stored yet.
		return MellabexLib.getSharedPrefs().getFloat("last_known_loc_accuracy", UbiLocationConstants.ACCURACY_DEFAULT);
	}	
	
	public static void setLocationAccuracy(double accuracy) {
		SharedPreferences sp = MellabexLib.getSharedPrefs();
		
		SharedPreferences.Editor editor = sp.edit();
		editor.putFloat("last_known_loc_accuracy", new Float(accuracy) );
		editor.commit();
	}
	
	// -------------------------------------------------
	
	public static long getLocationUpdated() {
		// Returns UPDATED_DEFAULT (0) until a fix is stored; the share task in UbiLocation
		// subtracts this from the current time to report the location age, so with no stored fix
		// the age equals the full current epoch time.
		return MellabexLib.getSharedPrefs().getLong("last_known_loc_updated", UbiLocationConstants.UPDATED_DEFAULT);
	}
	
	public static void setLocationUpdated(long updated) {
		
		SharedPreferences sp = MellabexLib.getSharedPrefs();
		
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("last_known_loc_updated", updated);
		editor.commit();
		
	}
	
	// -------------------------------------------------
	
	/**
	 * Timestamp in millisecond until UbiSafe is active.
	 */
	public static long getUbiSafeUntil() {
		// Returns 0 when unset, which makes UbiLocation's check now < until false, so no session
		// counts as active.
		return MellabexLib.getSharedPrefs().getLong("ubisafe_until", 0);
	}
	
	/**
	 * Set the timestamp in millisecond until UbiSafe is active.
	 * 
	 * @param millis timestamp in millisecond until UbiSafe is active.
	 */
	public static void setUbiSafeUntil(long millis) {
		SharedPreferences sp = MellabexLib.getSharedPrefs();
		
		SharedPreferences.Editor editor = sp.edit();
    	editor.putLong("ubisafe_until", millis);
		editor.commit();	
	}
	
	public static long getUbiSafeLastShared() {
		// Time of the last share request in epoch millis; 0 means none has been sent, which
		// UbiLocation treats as due at once.
		return MellabexLib.getSharedPrefs().getLong("ubisafe_sent", 0);
	}
	
	public static void setUbiSafeLastShared(long lastShared) {
		SharedPreferences sp = MellabexLib.getSharedPrefs();
		
		SharedPreferences.Editor editor = sp.edit();
    	editor.putLong("ubisafe_sent", lastShared);
		editor.commit();	
	}
	
	public static int getUbiSafeBooking() {
		// 0 when unset; the share task adds bookingId to its body only when this is non-zero.
		return MellabexLib.getSharedPrefs().getInt("ubisafe_booking", 0);
	}
	
	/**
	 * Set the booking id for this UbiSafe session. 0 means you are NOT in any session.
	 * 
	 * @param id Booking id.
	 */
	public static void setUbiSafeBooking(int id) {
		SharedPreferences sp = MellabexLib.getSharedPrefs();
		
		SharedPreferences.Editor editor = sp.edit();
    	editor.putInt("ubisafe_booking", id);
		editor.commit();	
	}
	
	public static String getUbiSafeKey() {
		// Sent as randomKey in each share request; UbiLocation resets it to empty on every fix
		// once the session has expired.
		return MellabexLib.getSharedPrefs().getString("ubisafe_key", "");
	}
	
	/**
	 * Set the anonymous key.
	 */
	public static void setUbiSafeKey(String key) {
		SharedPreferences sp = MellabexLib.getSharedPrefs();
		
		SharedPreferences.Editor editor = sp.edit();
    	editor.putString("ubisafe_key", key);
		editor.commit();	
	}
	
	public static int getUbiSafeParam() {
		return MellabexLib.getSharedPrefs().getInt("ubisafe_param", 5);
	}	
	
	public static void setUbiSafeParam(int param) {
		SharedPreferences sp = MellabexLib.getSharedPrefs();
		
		SharedPreferences.Editor editor = sp.edit();
    	editor.putInt("ubisafe_param", param);
		editor.commit();	
	}
	
	public static long getUbiSafeParamLastUpdated() {
		return MellabexLib.getSharedPrefs().getLong("ubisafe_param_updated", 0);
	}
	
	public static void setUbiSafeParamLastUpdated(long updated) {
		SharedPreferences sp = MellabexLib.getSharedPrefs();
		
		SharedPreferences.Editor editor = sp.edit();
    	editor.putLong("ubisafe_param_updated", updated);
		editor.commit();
	}	

	// ======================================
	// Google Maps
	// ======================================
	
	public void updateNewGoogleMapBlueDotWithThis(android.location.Location thisLoc) {
		// Nothing happens unless a listener has been registered.
		if( mNewGooglePlayLocationClientListener != null ) {
			if( thisLoc != null ) {
				mNewGooglePlayLocationClientListener.onLocationChanged(thisLoc);
			} else {
				// A null fix is replaced by one built from the stored coordinates so the map still
				// receives a position; only latitude and longitude are set on it.
				Location latestLoc = new Location("ubiProvider");
				latestLoc.setLatitude(getLocationLat());
				latestLoc.setLongitude(getLocationLong());
				mNewGooglePlayLocationClientListener.onLocationChanged(latestLoc);
			}
		}
	}
	
	// -------------------------------------------------

	public static float getDefaultLocationLatitude() {
		// Zero is the result when the resource string isn't a valid float; the parse error is
		// logged rather than thrown.
		float defaultLat = 0;
		
		try {
			defaultLat =  Float.parseFloat( MellabexLib.app.getResources().getString(R.string.default_app_starting_lat) );
		} catch (NumberFormatException e) {
			Logger.LOG_E("MyLocation/getDefaultLocationLatitude", e);
		}
		
		return defaultLat;
	}
	
	public static float getDefaultLocationLongitude() {
		// Mirrors getDefaultLocationLatitude for the longitude resource, with the same 0 result on
		// a parse failure.
		float defaultLong = 0;
		
		try {
			defaultLong =  Float.parseFloat( MellabexLib.app.getResources().getString(R.string.default_app_starting_long) );
		} catch (NumberFormatException e) {
			Logger.LOG_E("MyLocation/getDefaultLocationLongitude", e);
		}
		
		return defaultLong;
	}
	
	// -------------------------------------------------	
	
	public void registerNewGooglePlayLocationClientListenerAs( LocationSource.OnLocationChangedListener newGooglePlayLocationClientListener ) {
		// Replaces any earlier listener; passing null turns map updates off.
		mNewGooglePlayLocationClientListener = newGooglePlayLocationClientListener;
	}
	
	/**
	 * Reports the state of whichever backend the current Play services check selects.
	 */
	public boolean isCurrentlyListening() {
		
		boolean listening = false;
		
		if( GooglePlayServicesUtil.isGooglePlayServicesAvailable(MellabexLib.app) == ConnectionResult.SUCCESS ) {
			listening = UbiLocationClient.getInstance().isCurrentlyListening();
		} else {
			listening = UbiLocationManager.getInstance().isCurrentlyListening();
		}
		
		return listening;
		
	}
	
	
}
