/*
 * Runs a Google text search for places near a reference location on a GoogleSearchCommonAsyncTask
 * and turns each result into a PlaceData in mSearchResults. The constructor only stores the query,
 * location, handler and context. doInBackground returns 0 after a successful parse and -1
 * otherwise.
 */
package com.mellabex.library.networkutils.commands;

import android.content.Context;

import com.mellabex.library.booking.search.GoogleSearchResponseInterface;
import com.mellabex.library.model.GoogleSearchResult;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.networkutils.commands.googleSearch.GoogleSearchCommonAsyncTask;
import com.mellabex.library.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GooglePlacesSearchAsyncTask extends GoogleSearchCommonAsyncTask {

	private String mQueryForSearch = "";
	private PlaceData mReferenceLocation = null;
	private Context mContext;

	public GooglePlacesSearchAsyncTask(String queryToSearch, PlaceData referenceLocation, GoogleSearchResponseInterface responseHandler, Context _context) {
		this.mSearchResponseHandler = responseHandler;
		mQueryForSearch = queryToSearch;
		mReferenceLocation = referenceLocation;
		mContext = _context;
	}

	@Override
	protected Integer doInBackground(Boolean... params) {
		try {
			// A null reference location throws here and is caught, giving -1.
			GoogleSearchResult response = doGoogleRequestForSearchingPlaces(mQueryForSearch, mReferenceLocation.getLatitude(), mReferenceLocation.getLongitude(), mContext);

			if (isSearchResponseSuccessful(response)) {
				int status = response.getStatusCode();
				String content = response.getContent();
				Logger.LOG("DEBUG", "GOOGLE search: " + mQueryForSearch + " , status = " + status + ", response: " + content);

				JSONObject obj = new JSONObject(content);
				JSONArray resultArray = obj.getJSONArray("results");

				// The list is created before the loop, so an empty "results" array still returns 0
				// with an empty list.
				mSearchResults = new ArrayList<PlaceData>();

				for (int i = 0; i < resultArray.length(); i++) {
					PlaceData place = new PlaceData();
					
					// If any item lacks one of these keys, the whole search returns -1, while the
					// items already added stay in mSearchResults.
					String address = ((JSONObject) resultArray.get(i)).getString("formatted_address");
					String name = ((JSONObject) resultArray.get(i)).getString("name");
					String placeId = ((JSONObject) resultArray.get(i)).getString("place_id");
					JSONObject location = ((JSONObject) resultArray.get(i)).getJSONObject("geometry").getJSONObject("location");
					double latitude = location.getDouble("lat");
					double longitude = location.getDouble("lng");
					
					// Name and address are joined with a comma, for example "Cafe,1 High St".
					place.setPOI(name + "," + address);
					place.setLatitude(latitude);
					place.setLongitude(longitude);
					// The search flag and place id are what the details task later uses to fill in
					// the full address.
					place.setGoogleSearchResult(true);
					place.setGooglePlaceId(placeId);

					mSearchResults.add(place);
				}

				return 0;
			}
		}
		catch (IOException e) {
			Logger.LOG("UbiC/Search", "DoGoogleSearchTask" + e.toString());
		}
		catch (Exception e) {
			Logger.LOG("UbiC/Search", "DoGoogleSearchTask" + e.toString());
		}
		return -1;
	}
}
