package com.mellabex.library.networkutils.commands.googleSearch;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.booking.search.GoogleSearchResponseInterface;
import com.mellabex.library.model.GoogleSearchResult;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GoogleSearchCommonAsyncTask
 * <p/>
 * Class is used to combine all the common variables/methods for the Google searches, so
 * that just one place is used for maintenance
 */
public class GoogleSearchCommonAsyncTask extends AsyncTask<Boolean, Integer, Integer>
{
	/**
	 * onCancelled aborts only a request stored here. The request helpers below keep their HttpGet
	 * in a local variable.
	 */
	protected HttpGet mConnection = null;
	protected ArrayList<PlaceData> mSearchResults = new ArrayList<PlaceData>();
	protected GoogleSearchResponseInterface mSearchResponseHandler = null;

	/**
	 * This base version returns null, and onPostExecute passes that result on unchanged.
	 */
	@Override
	protected Integer doInBackground(Boolean... params)
	{
        return null;
	}//end doInBackground

	@Override
	protected void onPostExecute(Integer result)
	{
		// mSearchResponseHandler must be set before the task completes, or this throws
		// NullPointerException.
		mSearchResponseHandler.onComplete(result, mSearchResults);
	}//end onPostExecute()

	/**
	 * onCancelled()
	 * <p/>
	 * Description:<br>
	 * 		Notification that this Task was cancelled,
	 * 		abort mConnection so we stop all IO
	 * <p/>
	 * Arguments:<br/>
	 * 		none<br/>
	 * <p/>
	 * Preconditions:<br/>
	 * 		No checks
	 * <p/>
	 * Return:<br/>
	 * 		nothing
	 */
	@Override
	protected void onCancelled()
	{
		// Null when no request has been stored, in which case cancelling aborts nothing.
		if(mConnection != null)
		{
			mConnection.abort();
		}

	}//end onCancelled()

	/**
	 * doGoogleRequestForPlaceId()
	 * <p/>
	 * Description:<br>
	 * 		Executes the actual HTTP request for the Google Place Details
	 * 		of a place
	 * <p/>
	 * Arguments:<br/>
	 * 		placeId ... String representation of the Id of the place to
	 * 			load
	 * <p/>
	 * Preconditions:<br/>
	 * 		no checks<br/>
	 * <p/>
	 * Return:<br/>
	 * 		GoogleSearchResult ... contains the response and content of the
	 * 			HTTP response
	 * @throws JSONException 
	 * @throws IOException 
	 * @throws ClientProtocolException 
	 */
	protected GoogleSearchResult doGoogleRequestForPlaceId(String placeId) throws ClientProtocolException, IOException, JSONException
	{
		// placeId is appended without encoding, so it must already be safe to use in a URL. The
		// language comes from the app's language_code resource.
		String url = "https://maps.googleapis.com/maps/api/place/details/json?placeid=" +
                placeId + "&key=" +
                DynamicApplicationConfiguration.getInstance().getAppInstanceParams().getGoogle_browser_api_key() +
                "&sensor=true&oe=utf8&language=" + MellabexLib.app.getString(R.string.language_code);

		Log.e("doGoogleRequestForPlaceId placeId ", placeId);

		return doGoogleRequest(url);
	}//end doGoogleRequestForPlaceId()

	/**
	 * doGoogleRequestForSearchingPlaces()
	 * <p/>
	 * Description:<br>
	 * 		This is the main method to do the Google Places Search
	 * 		request
	 * <p/>
	 * Arguments:<br/>
	 * 		queryForSearch The query to search for with the Google Places API
	 * <p/>
	 * Preconditions:<br/>
	 * 		no checks<br/>
	 * <p/>
	 * Return:<br/>
	 * 		GoogleSearchResult ... contains the response and content of the
	 * 			HTTP response
	 * @throws JSONException
	 * @throws IOException
	 * @throws ClientProtocolException
	 */
	protected GoogleSearchResult doGoogleRequestForSearchingPlaces(String queryForSearch, double latitude, double longitude, Context _context) throws ClientProtocolException, IOException, JSONException
	{
		// The query is encoded. Results are biased toward latitude,longitude within 50000 metres;
		// for example 52.1 and 4.3 give location=52.1,4.3&radius=50000.
		String url = "https://maps.googleapis.com/maps/api/place/textsearch/json?query=" +
                Uri.encode(queryForSearch) + "&key=" +
                DynamicApplicationConfiguration.getInstance().getAppInstanceParams().getGoogle_browser_api_key() +
                "&location=" +  latitude + "," + longitude + "&radius=50000&sensor=true&oe=utf8&language=" +
                MellabexLib.app.getString(R.string.language_code);

		return doGoogleRequest(url);
	}//end doGoogleRequestForSearchingPlaces()

	/**
	 * Sends a GET request to the Google Places API and reads the whole response before the
	 * client is shut down.
	 */
	private GoogleSearchResult doGoogleRequest(String url) throws ClientProtocolException, IOException
	{
		// Request to Google Places API
		HttpClient client = new DefaultHttpClient();

		HttpGet connect = new HttpGet(url);

		try
		{
			// execute the request
			HttpResponse response = client.execute(connect);

			//Set the response stuff
			return new GoogleSearchResult(response);
		}
		finally
		{
			client.getConnectionManager().shutdown();
		}
	}//end doGoogleRequest()

	/**
	 * isSearchResponseSuccessful()
	 *
	 * Description:<br>
	 * 		Check whether the response we got back was successful, which is not
	 * 		the case for another HTTP status than 200 or when the server answered
	 * 		with an error message and no results
	 *
	 * Arguments:<br/>
	 * 		inResult ... the GoogleSearchResult to check
	 *
	 * Preconditions:<br/>
	 * 		no checks<br/>
	 *
	 * Return:<br/>
	 * 		boolean [true|false], true if successful|false if unsuccessful
	 */
	protected boolean isSearchResponseSuccessful(GoogleSearchResult inResult)
	{
		// Stays false only for a non-200 status or for an empty result list that comes with an
		// error message.
		boolean successful = false;

		// Check the response of the server
		int status = inResult.getStatusCode();

		if(status == 200)
		{
			String content = inResult.getContent();

			if(status == 200)
			{
				// A 200 with no content counts as successful.
				if((content != null) && (!content.equalsIgnoreCase("")))
				{
					try
					{
						// Check the results
						JSONObject resultObj = new JSONObject(content);
						JSONArray resultsArray = resultObj.getJSONArray("results");
						// getString throws JSONException when "error_message" is absent. That case
						// goes to the catch below and is treated as successful.
						String errorMessage = resultObj.getString("error_message");

						// Make sure that there's actually a resuls
						if(!((resultsArray != null) && (resultsArray.length() == 0) && (errorMessage != null) && (errorMessage.length() > 0)))
						{
							//If we reached this code, successful (ie, go on)
							successful = true;
						}
					}
					catch(JSONException e)
					{
						// A body that cannot be parsed is logged but still counts as successful.
						Logger.LOG_E("Search/isSearchResponseSuccessful", e);
						successful = true;
					}//end inner try/catch
				}//end if(Content check)
				else
				{
					successful = true;
				}//end if/else we got no content
			}
			else
			{
				successful = true;
			}//end if/else HTTP status code == 200 (OK)
		}//end if(HTTP status code check)

		return successful;
	}//end isSearchResponseSuccessful()

}//end GoogleSearchCommonAsyncTask()
