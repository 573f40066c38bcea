/*
 * Fills in street-level address fields of an existing PlaceData by looking up its Google place id
 * on a GoogleSearchCommonAsyncTask. The constructor stores the place and puts the handler in the
 * inherited field. doInBackground changes that same PlaceData object in place and publishes it as
 * the only entry of mSearchResults. It returns 0 on success and -1 when the response is not
 * successful or any exception occurs; the base class decides how the code and results reach the
 * handler.
 */
package com.mellabex.library.networkutils.commands;

import com.mellabex.library.booking.search.GoogleSearchResponseInterface;
import com.mellabex.library.model.GoogleSearchResult;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.networkutils.commands.googleSearch.GoogleSearchCommonAsyncTask;
import com.mellabex.library.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GooglePlaceDetailsSearchAsyncTask extends GoogleSearchCommonAsyncTask {

	private PlaceData mPlaceToSearchDetailsFor = null;

	public GooglePlaceDetailsSearchAsyncTask(PlaceData place, GoogleSearchResponseInterface responseHandler) {
		this.mSearchResponseHandler = responseHandler;
		mPlaceToSearchDetailsFor = place;
	}

	@Override
	protected Integer doInBackground(Boolean... params) {
		try {
			GoogleSearchResult response = doGoogleRequestForPlaceId(mPlaceToSearchDetailsFor.getGooglePlaceId());
			if (isSearchResponseSuccessful(response)) {
				int status = response.getStatusCode();
				String content = response.getContent();
				Logger.LOG("DEBUG", "GooglePlaceDetailsSearchAsyncTask search: status = " + status + ", response: " + content);

				JSONObject obj = new JSONObject(content);
				JSONObject resultObj = obj.getJSONObject("result");
				JSONArray resultArray = resultObj.getJSONArray("address_components");

				for (int i = 0; i < resultArray.length(); i++) {

					// Only the first entry of each component's "types" array is compared, so a
					// component whose first type is "locality" is ignored and the city comes only
					// from "postal_town".
					String addressComponentType = "" + ((JSONObject) resultArray.get(i)).getJSONArray("types").get(0);
					String addressComponentValue = "" + ((JSONObject) resultArray.get(i)).getString("long_name");

					if (addressComponentType.equalsIgnoreCase("street_number")) {
						mPlaceToSearchDetailsFor.setStreetNumber("" + addressComponentValue);
					}
					else if (addressComponentType.equalsIgnoreCase("route")) {
						mPlaceToSearchDetailsFor.setStreet("" + addressComponentValue);
					}
					else if (addressComponentType.equalsIgnoreCase("postal_town")) {
						mPlaceToSearchDetailsFor.setCity("" + addressComponentValue);
					}
					else if (addressComponentType.equalsIgnoreCase("country")) {
						mPlaceToSearchDetailsFor.setCountry("" + addressComponentValue);
					}
					else if (addressComponentType.equalsIgnoreCase("postal_code")) {
						mPlaceToSearchDetailsFor.setPostcode("" + addressComponentValue);
					}
				}

				// Clearing the flag marks the place as resolved rather than a raw search hit, and
				// its POI is set to its name, dropping any address suffix.
				mPlaceToSearchDetailsFor.setGoogleSearchResult(false);
				mPlaceToSearchDetailsFor.setPOI(mPlaceToSearchDetailsFor.getName());

				// A new list means the results always hold exactly this one place after a
				// successful lookup.
				mSearchResults = new ArrayList<PlaceData>();
				mSearchResults.add(mPlaceToSearchDetailsFor);

				return 0;
			}
		}
		catch (IOException e) {
			Logger.LOG("UbiC/Search", "GooglePlaceDetailsSearchAsyncTask" + e.toString());
		}
		catch (Exception e) {
			Logger.LOG("UbiC/Search", "GooglePlaceDetailsSearchAsyncTask" + e.toString());
		}
		return -1;
	}
}
