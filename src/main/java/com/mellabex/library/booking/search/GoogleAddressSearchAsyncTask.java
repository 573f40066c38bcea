/*
 * Runs a geocoding query for a free-text address on a background thread. It reduces the outcome to
 * the interface's SUCCESS, NO_RESULTS or ERROR status and stores the places in the inherited
 * mSearchResults. The first request goes without a key. While the inherited
 * isSearchResponseSuccessful rejects the response, the request is retried with a server key, up to
 * getNumOfKeys() more times. The response handler is stored in an inherited field by the
 * constructor.
 */
package com.mellabex.library.booking.search;

import android.net.Uri;

import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.model.GoogleSearchResult;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.networkutils.commands.GoogleGetAddressNetworkCommand;
import com.mellabex.library.networkutils.commands.googleSearch.GoogleSearchCommonAsyncTask;
import com.mellabex.library.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAddressSearchAsyncTask extends GoogleSearchCommonAsyncTask
{
	private String mQueryForSearch = "";
	private PlaceData mReferenceLocation = null;

	public GoogleAddressSearchAsyncTask( String queryToSearch, PlaceData referenceLocation, GoogleSearchResponseInterface responseHandler )
	{
		// The handler goes into a field declared in GoogleSearchCommonAsyncTask rather than in
		// this class.
		mSearchResponseHandler = responseHandler;

		mQueryForSearch = queryToSearch;
		mReferenceLocation = referenceLocation;
	}

	@Override
	protected Integer doInBackground( Boolean... search )
	{
		// Starting at ERROR means any exception path returns the error status.
		int status = GoogleSearchResponseInterface.ERROR_STATUS;
		try
		{
			GoogleSearchResult response = doGoogleRequestForSearchingAddress( mQueryForSearch );
			// For now status holds the HTTP code; each branch below replaces it with one of the
			// three interface constants.
			status = response.getStatusCode();
			String content = response.getContent();

			Logger.LOG( "DEBUG", "GOOGLE search: " + mQueryForSearch + " , status = " + status + ", response: " + content );

			if( status == 200 && content != null && !content.equals( "" ) )
			{
				JSONObject jsonResult = new JSONObject( content );

				List<PlaceData> listPlaces = PlaceData.processGoogleAPIResults( jsonResult, false );

				if( listPlaces.size() > 0 )
				{
					// Copies the parsed places into a new ArrayList for the inherited results
					// field.
					mSearchResults = new ArrayList<PlaceData>( listPlaces );
					status = GoogleSearchResponseInterface.SUCCESS_STATUS;
				}
				else
				{
					status = GoogleSearchResponseInterface.NO_RESULTS_STATUS;
				}
			}
			else
			{
				Logger.LOG( "UbiC/Search", "DoGoogleSearchTask/code: " + status );
				status = GoogleSearchResponseInterface.ERROR_STATUS;
			}
		}
		catch( IOException e )
		{
			status = GoogleSearchResponseInterface.ERROR_STATUS;
			Logger.LOG( "UbiC/Search", "DoGoogleSearchTask" + e.toString() );
		}
		catch( Exception e )
		{
			status = GoogleSearchResponseInterface.ERROR_STATUS;
			Logger.LOG( "UbiC/Search", "DoGoogleSearchTask" + e.toString() );
		}

		return status;
	}

	/**
	 * Function to create the http connection and resolve the commands for google
	 */
	private GoogleSearchResult doGoogleRequestForSearchingAddress( String queryForSearch ) throws ClientProtocolException, IOException, JSONException
	{
		// A new client is made for each search, and the finally block shuts it down even if
		// execute throws.
		HttpClient client = new DefaultHttpClient();
		HttpGet connect = doFreeGoogleRequestForSearchingAddress( queryForSearch );

		try
		{
			HttpResponse response = client.execute( connect );
			GoogleSearchResult result = new GoogleSearchResult( response );

			//try with api key if the free fails and while keys remain
			int apiKeysCount = 0;
			// With getNumOfKeys() at 3, at most four requests are made: the free one plus three
			// keyed ones. At 0, only the free request is sent. The loop stops early once a
			// response passes isSearchResponseSuccessful.
			while( apiKeysCount < GoogleGetAddressNetworkCommand.getNumOfKeys() && !isSearchResponseSuccessful( result ) )
			{
				connect = doGoogleRequestForSearchingAddressUsingApiKey( queryForSearch );
				response = client.execute( connect );
				result = new GoogleSearchResult( response );
				apiKeysCount++;
			}

			return result;
		}
		finally
		{
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Function to generate the petition to google using the api key
	 */
	private HttpGet doGoogleRequestForSearchingAddressUsingApiKey( String queryForSearch )
	{
		// Same request as the free one, but with a key from getRandomServerKey added. The query is
		// URI-encoded and the language comes from a string resource.
		String url = "https://maps.googleapis.com/maps/api/geocode/json?address=" + Uri.encode( queryForSearch ) + "&sensor=true&oe=utf8&language=" + MellabexLib.app.getString( R.string.language_code ) + "&key=" + GoogleGetAddressNetworkCommand.getRandomServerKey();
		return new HttpGet( url );
	}

	/**
	 * Function to generate the petition to google without using the api key(free)
	 */
	private HttpGet doFreeGoogleRequestForSearchingAddress( String queryForSearch )
	{
		String url = "https://maps.googleapis.com/maps/api/geocode/json?address=" + Uri.encode( queryForSearch ) + "&sensor=true&oe=utf8&language=" + MellabexLib.app.getString( R.string.language_code );
		return new HttpGet( url );
	}
}
