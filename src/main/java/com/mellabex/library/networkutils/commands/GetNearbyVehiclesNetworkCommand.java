/*
 * Asks the server for drivers inside the visible map area and returns them to the caller, skipping
 * the request when the map center has barely moved. execute copies three LatLng arguments into
 * fields and starts a background task. The task compares the center with the last request location
 * held by CommonUtils, builds a bounding-box query and parses the JSON reply with Gson.
 * onPostExecute then reports success with the drivers, or failure with null.
 */
package com.mellabex.library.networkutils.commands;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.mellabex.library.model.NearbyDrivers;
import com.mellabex.library.networkutils.NetworkCommandInterface;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

/**
 * This command queries the server for Drivers within an area specifed by the input Angular Bounds
 * */
public class GetNearbyVehiclesNetworkCommand implements NetworkCommandInterface {

	/**
	 * These result codes are passed to the handler. A skipped request and a failed one both arrive
	 * as STATUS_FAILED.
	 */
	public static final int STATUS_SUCCESSFUL =

			0;
	public static final int STATUS_FAILED = -1;

	private Context mContext = null;
	private NetworkCommandResponseInterface mResponseHandler;

	private LatLng mFarLeft = null; //These two LatLng objects represent opposite corners of the angular bounds of current viewing area
	private LatLng mNearRight = null;
	private LatLng mMapCenter = null; // This represents the center of the viewing area

	@Override
	public void execute(Context inContext,
			NetworkCommandResponseInterface withReturnResponseHandler,
			Object... andArgsIfAny) {
		mContext = inContext;
		mResponseHandler = withReturnResponseHandler;

		// With fewer than three arguments no task runs and the handler is never called.
		if(andArgsIfAny != null && andArgsIfAny.length > 2)
		{
			mFarLeft = (LatLng) andArgsIfAny[0];
			mNearRight = (LatLng) andArgsIfAny[1];
			mMapCenter = (LatLng) andArgsIfAny[2];
			AsyncTaskExecutor.execute(new GetNearbyVehicles(), new Void[0]);
		}
	}

	private class GetNearbyVehicles extends AsyncTask<Void, Void, NearbyDrivers>
	{
		private HttpGet connection;

		@Override
		protected NearbyDrivers doInBackground(Void... point) {
			/**
			 * Checking whether map is panned by 50 meters as compared to recent
			 * marker control location. If not, we aren't refreshing the vehicles.
			 * Else
			 * other wise refreshing nearby markers.
			 *
			 * */
			LatLng currentPosition = new LatLng(mMapCenter.latitude,
					mMapCenter.longitude);

			LatLng lastRequestedPosition = CommonUtils
					.getLastDriversRequestLocation();

			double distance = CommonUtils.getDistanceBetweenMeters(currentPosition, lastRequestedPosition);

			// A shift of 50 meters or less returns null, which onPostExecute reports as
			// STATUS_FAILED.
			if(distance <= 50)
			{
				return null;
			}

			// Far-left supplies the high latitude and low longitude, and near-right the low
			// latitude and high longitude. For example, far-left (10.2, 76.1) and near-right
			// (10.0, 76.3) give latHigh=10.2, lngHigh=76.3, latLow=10.0 and lngLow=76.1.
			String url = "https://api.ridehail.example/tracking/liveDrivers/nearbyDrivers?" + 
					"lat=" + mMapCenter.latitude + "&lon=" + mMapCenter.longitude +
					"&latHigh=" + mFarLeft.latitude + "&lngHigh=" + mNearRight.longitude +
					"&latLow=" + mNearRight.latitude + "&lngLow=" + mFarLeft.longitude;

			try {
				MyHttpResponse response = HTTPUtils.doHTTPGetRequest(url);
				// Only a 200 reply with non-empty content is parsed. Anything else, and any
				// network or JSON syntax error, falls through to return null.
				if(response.getStatusCode() == 200 && response.getContent() != null && !response.getContent().equals(""))
				{
					Logger.LOG("NEARBY", response.getContent());
					NearbyDrivers data = (new Gson()).fromJson(response.getContent(), NearbyDrivers.class);
					return data;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}catch(JsonSyntaxException ex)
			{
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(NearbyDrivers result) 
		{
			super.onPostExecute(result);
			if(result != null)
				mResponseHandler.onNetworkCommandCompletedExecution(STATUS_SUCCESSFUL, result);
			else
			{
				mResponseHandler.onNetworkCommandCompletedExecution(STATUS_FAILED, result);
			}
		}
	}

}
