/*
 * Reverse-geocodes a point by sending the latitude and longitude of the given PlaceData to the
 * geocoding service and reading the first result. If that result has a street, its address fields
 * are copied into the same PlaceData object the caller passed in. onPostExecute always hands back
 * a one-element list holding that object together with the status, whether it was filled in or
 * not. If the task is cancelled, onCancelled aborts the request through mConnection.
 */
package com.mellabex.library.booking.search;

import android.os.AsyncTask;

import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.model.GoogleSearchResult;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleCoordinateSearchAsyncTask extends AsyncTask<Void, Integer, Integer>
{

	//Location of a single google search
	private PlaceData mSearchLocation = null;

	//Connection to google http
	private HttpGet mConnection = null;

	//Receiver of the search response
	private GoogleSearchResponseInterface mResponseHandler = null;

	public GoogleCoordinateSearchAsyncTask( PlaceData searchLocation, GoogleSearchResponseInterface responseHandler )
	{
		mResponseHandler = responseHandler;
		mSearchLocation = searchLocation;
	}

	@Override
	protected Integer doInBackground( Void... point )
	{
		// Stays ERROR unless the first result has a street. That includes the case of a 200
		// response whose first place has no street.
		int status = GoogleSearchResponseInterface.ERROR_STATUS;
		try
		{
			//generate the petition
			String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + mSearchLocation.getLatitude() + "," + mSearchLocation.getLongitude() + "&sensor=true&language=" + MellabexLib.app.getString( R.string.language_code );
			HttpClient client = new DefaultHttpClient();
			mConnection = new HttpGet( url );
			GoogleSearchResult result;
			try
			{
				HttpResponse response = client.execute( mConnection );
				result = new GoogleSearchResult( response );
			}
			finally
			{
				// The client is shut down whether execute succeeds or throws; the parsing below
				// works only from result.
				client.getConnectionManager().shutdown();
			}

			//get the response
			if( result.getStatusCode() == 200 && result.getContent() != null && !result.getContent().equals( "" ) )
			{
				JSONObject json = new JSONObject( result.getContent() );

				List<PlaceData> listPlaces = PlaceData.processGoogleAPIResults( json, true );

				if( listPlaces.size() == 0 )
				{
					// This early return still reaches onPostExecute, which sends back the
					// unchanged search location.
					return GoogleSearchResponseInterface.NO_RESULTS_STATUS;
				}

				PlaceData placeD = listPlaces.get( 0 );

				if( placeD.getStreet()!=null && !placeD.getStreet().equals( "" ) )
				{
					// A coordinate of zero is treated as missing and taken from the search
					// location.
					if( placeD.getLatitude() == 0.f )
					{
						placeD.setLatitude( mSearchLocation.getLatitude() );
					}
					if( placeD.getLongitude() == 0.f )
					{
						placeD.setLongitude( mSearchLocation.getLongitude() );
					}

					// Only the address fields are copied into the caller's object; its own
					// latitude and longitude are left unchanged.
					mSearchLocation.setPOI( placeD.getPOI() );
					mSearchLocation.setPostcode( placeD.getPostcode() );
					mSearchLocation.setStreet( placeD.getStreet() );
					mSearchLocation.setStreetNumber( placeD.getStreetNumber() );
					mSearchLocation.setBuildingDetails( placeD.getBuildingDetails() );

					status = GoogleSearchResponseInterface.SUCCESS_STATUS;
				}
			}
			else
			{
				Logger.LOG( "UbiC/Search", "GetAddressForCoordinatesTask/code: " + result.getStatusCode() );

			}
		}
		catch( JSONException e )
		{
			Logger.LOG( "UbiC/B.Search", "GetAddressForCoordinatesTask/doInBackground: " + e.toString() );
		}
		catch( IOException e )
		{
			Logger.LOG( "UbiC/B.Search", "GetAddressForCoordinatesTask/doInBackground: " + e.toString() );
		}
		catch( Exception e )
		{
			Logger.LOG( "UbiC/B.Search", "GetAddressForCoordinatesTask/doInBackground: " + e.toString() );
		}

		return status;
	}

	/**
	 * Function to abort the connection when the
	 * asynctask is cancelled
	 */
	@Override
	protected void onCancelled()
	{
		// mConnection is null if the task was cancelled before doInBackground built the request.
		if( mConnection != null )
		{
			mConnection.abort();
		}
	}

	/**
	 * Function to return the results
	 */
	@Override
	protected void onPostExecute( Integer result )
	{
		// AsyncTask runs this only when the task was not cancelled, so a cancelled search never
		// calls onComplete.
		ArrayList<PlaceData> searchResults = new ArrayList<PlaceData>();
		searchResults.add( mSearchLocation );

		mResponseHandler.onComplete( result, searchResults );
	}
}
