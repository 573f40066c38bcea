/*
 * Runs one place search off the main thread and hands the outcome to a callback on the main
 * thread. The constructor stores the query, the reference location and the handler. doInBackground
 * sends a GET request with the encoded query and the reference coordinates. It parses the JSON
 * reply into place categories and keeps the places of the first category. Its status code and that
 * list then reach the handler in onPostExecute.
 */
package com.mellabex.library.booking.search;

import android.net.Uri;
import android.os.AsyncTask;

import com.mellabex.library.MellabexLib;
import com.mellabex.library.model.PlaceCategoryData;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class MellabexPlacesSearchAsyncTask extends AsyncTask<Void, Void, Integer> {

	/**
	 * Only read in onCancelled, where a non-null request is aborted.
	 */
	private HttpGet mConnection							= null;
	private PlaceData mReferenceLocation						= null;
	private GoogleSearchResponseInterface mResponseHandler	= null;
	private String mSearchQuery 								= "";
	private boolean mIsPickup								= true;
	/**
	 * Stays null unless doInBackground reaches its success path, so the handler gets null on every
	 * failure code.
	 */
	private ArrayList<PlaceData> mSearchResults					= null;
	
	public MellabexPlacesSearchAsyncTask(String searchQuery, PlaceData referenceLocation, 
			boolean inPickup, GoogleSearchResponseInterface responseHandler){
	
		this.mResponseHandler 	= responseHandler;
		this.mSearchQuery 	= searchQuery;
		this.mReferenceLocation	= referenceLocation;
		this.mIsPickup			= inPickup;
		
	}

	/**
	 * Returns 0 when places were found, -2 when the reply parsed but gave no categories, and -1
	 * for a non-200 status, empty content or any exception.
	 */
	@Override
	protected Integer doInBackground(Void... point) {

		MyHttpResponse response;
		
		try{

			// Only the query is URL-encoded; the latitude and longitude are appended as their
			// plain string form. A null reference location throws here and ends in the generic
			// catch, which returns -1.
			String url = "http://api.dev.placesearch.example/maps/search/?q=" + Uri.encode(mSearchQuery)
					+ "&lat=" + mReferenceLocation.getLatitude() + "&long=" + mReferenceLocation.getLongitude();
			
			Logger.LOG("UBI PLACES URL", url);
			// get data from the server
			response = HTTPUtils.doHTTPGetRequest(url, null);
			
			Logger.LOG("UBI PLACES RESPONSE", "code = " + response.getStatusCode() + "content = " + response.getContent());
			
			// A 200 status with null or empty content is treated like an HTTP failure and gives -1
			// before any JSON parsing.
			if(response.getStatusCode() != 200 || response.getContent() == null 
					|| response.getContent().equals("")){
				
				Logger.LOG(
						"UbiC/Search"
						, "GetAddressForCoordinatesTask/code: " + response.getStatusCode()
				);
				
				return -1;
			
			}else{
				
				JSONObject resultJSONObj = new JSONObject(response.getContent());
				
				//Parse results
				List<PlaceCategoryData> categories = new ArrayList<PlaceCategoryData>();
					// The list returned by the parser replaces the empty one passed in, so a null
					// return is handled by the check below.
					categories =  PlaceCategoryData.processMellaBexLocationsResult(categories, MellabexLib.app, resultJSONObj, false);
					
				if(categories != null && categories.size() > 0){
					
					// Only the first category's places are used, copied into a new list so later
					// changes to the category do not alter the results.
					mSearchResults = new ArrayList<PlaceData>(categories.get(0).getPlaces());
					
				}else{
					
					// The reply was valid JSON but gave no category, so this is kept apart from
					// the -1 network and parse failures.
					return -2;
				}
				
				return 0;				
			}			
			
		} catch(JSONException e) {
			
			Logger.LOG(
					"UbiC/B.Search"
					, "GetAddressForCoordinatesTask/doInBackground: " + e.toString()
			);
			
			return -1;
		} catch(IOException e) {
			
			Logger.LOG(
					"UbiC/B.Search" , "GetAddressForCoordinatesTask/doInBackground: " + e.toString()
			);
			
			return -1;
		}
		catch (Exception e) {
			Logger.LOG(
					"UbiC/B.Search" , "GetAddressForCoordinatesTask/doInBackground: " + e.toString()
			);
			return -1;
		}
	}
	
	@Override
	protected void onCancelled() {
		// The null check is needed because the field starts as null.
		if(mConnection != null){
			mConnection.abort();
		}
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		
		// Runs on the main thread after doInBackground and passes the status code with the
		// results, which are null unless the code is 0.
		mResponseHandler.onComplete(result, mSearchResults);
		
	}
}
