/*
 * Keeps process-wide, lock-guarded copies of two place lists and a booking list, and fills each
 * place list on first read by parsing JSON kept in preferences through CommonUtils and
 * PlaceCategoryData. Saves store a copy of the given list, and saving public places also sends an
 * app-wide broadcast.
 */
package com.mellabex.library.data;

import android.content.Intent;

import com.mellabex.library.MellabexLib;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.PlaceCategoryData;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Cache {
	public static final String PUBLIC_PLACES_UPDATED_BROADCAST = "com.mellabex.library.broadcast.publicplacesupdated";
	private static List<PlaceCategoryData> mPoiPublicPlaces;
	private static List<PlaceCategoryData> mUserLocationPlaces;
	private static ArrayList<BookingData> mBookingListData;

	public synchronized static List<PlaceCategoryData> getUserLocationPlaces() {

		// Only null counts as missing here, so a cached empty list is returned as is.
		if (mUserLocationPlaces != null) {
			return mUserLocationPlaces;
		}
		List<PlaceCategoryData> userPlaces = null;
		try {
			String savedPoiResponse = CommonUtils.getUserLocationsResponseToPref();
			JSONObject result = new JSONObject(savedPoiResponse);
			userPlaces = PlaceCategoryData.processMellaBexLocationsResult(userPlaces, MellabexLib.app, result, false);
			Cache.saveUserLocationPlaces(userPlaces);
		} catch (JSONException e) {
			Logger.LOG_E("Cache/getUserLocationPlaces", e);
		}

		// This is null when parsing failed or produced null, since the save then stores nothing;
		// the next call reads the preferences again.
		return mUserLocationPlaces;
	}

	public synchronized static void saveUserLocationPlaces(List<PlaceCategoryData> thisPlacesData) {
		if(thisPlacesData!=null) mUserLocationPlaces = new ArrayList<PlaceCategoryData>(thisPlacesData);
	}

	public synchronized static List<PlaceCategoryData> getPublicPlaces() {

		List<PlaceCategoryData> poiPlaces=null;
		// Unlike user places, an empty cache is reloaded too.
		if (mPoiPublicPlaces != null && mPoiPublicPlaces.size()>0) {
			poiPlaces = mPoiPublicPlaces;
		} else {
			// Starting from an empty list means a JSON failure returns an empty list rather than
			// null.
			poiPlaces = new ArrayList<PlaceCategoryData>();
			try {
				String savedPoiResponse = CommonUtils.getPublicPlacesJSON();
				JSONObject result = new JSONObject(savedPoiResponse);
				poiPlaces = PlaceCategoryData.processMellaBexLocationsResult(poiPlaces, MellabexLib.app, result, false);
				Cache.savePublicPlaces(poiPlaces);
			} catch (JSONException e) {
				Logger.LOG_E("Cache/getPublicPlaces", e);
			}
		}

		return poiPlaces;
	}

	public synchronized static void savePublicPlaces(List<PlaceCategoryData> thisPlacesData) {
		// Null or empty input changes nothing and sends no broadcast, so every non-empty load done
		// by getPublicPlaces also broadcasts.
		if (thisPlacesData != null && thisPlacesData.size()>0) {
			mPoiPublicPlaces = new ArrayList<PlaceCategoryData>(thisPlacesData);
			Intent i = new Intent();
			i.setAction(PUBLIC_PLACES_UPDATED_BROADCAST);
			MellabexLib.app.sendBroadcast(i);
		}
	}

	 /**
	  * Returns the stored list itself, which is null until the first non-null save.
	  */
	 public static ArrayList<BookingData> getBookingListCache(){
		 return mBookingListData;
	 }
	
	 public synchronized static void
	 saveBookingListData(ArrayList<BookingData> bookingData) {
	 if(bookingData != null){
	 mBookingListData = new ArrayList<BookingData>(bookingData);
	 }
	 }
}
