package com.mellabex.library.utils;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.mellabex.library.location.MyLocation;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.networkutils.commands.GoogleGetAddressNetworkCommand;

import java.util.List;

/**
 * Reverse geocodes each location fix ("lat" and "long" extras, from UbiLocation) and stores the
 * address as the last known location's street, city, country, postcode and display text.
 */
public class CurrentLocationUpdaterService extends IntentService {

	public CurrentLocationUpdaterService() {
		super("CurrentLocationUpdaterService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		double lat = intent.getDoubleExtra("lat", MyLocation.getLocationLat());
		double lng = intent.getDoubleExtra("long", MyLocation.getLocationLong());
		try {
			// Only the first result with a street is used; without one the stored address stays.
			List<PlaceData> places = GoogleGetAddressNetworkCommand.reverseGeocode(lat, lng);
			PlaceData place = null;
			if (places != null) {
				for (PlaceData candidate : places) {
					if (!TextUtils.isEmpty(candidate.getStreet())) {
						place = candidate;
						break;
					}
				}
			}
			if (place != null) {
				MyLocation.setLocationStreet(place.getStreet());
				MyLocation.setLocationStreetNumber(place.getStreetNumber());
				MyLocation.setLocationCity(place.getCity());
				MyLocation.setLocationCountry(place.getCountry());
				MyLocation.setLocationCountryFullName(place.getCountryFullName());
				MyLocation.setLocationPostcode(place.getPostcode());
				MyLocation.setLocationDisplay(place.getAddressStreetCityPostcode());
			}
		} catch (Exception e) {
			Logger.LOG("UbiC/CurrentLocationUpdaterService", "onHandleIntent: " + e.toString());
		}
	}
}
