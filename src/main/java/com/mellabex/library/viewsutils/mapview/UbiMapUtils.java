/*
 * Helpers for showing a booking's route on a Google map. canDrawRoute gates the work: it passes
 * only when both places exist, are valid and have different addresses. GetDirection is an
 * AsyncTask that shows the progress bar, fetches directions by coordinates on a worker thread and
 * parses distance, duration and the overview polyline. On the UI thread it then draws markers and
 * segments, fits the camera and shows a summary. The distance and duration fields are written in
 * doInBackground and read in onPostExecute, so each instance serves one run.
 */
package com.mellabex.library.viewsutils.mapview;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.utils.GoogleAPIsCommunication;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UbiMapUtils {

	/**
	 * Returns false with no dialog when either place is null or invalid; a dialog is shown only
	 * for two valid places whose full addresses match ignoring case.
	 */
	public static boolean canDrawRoute(Context context,BookingData booking){
		boolean result=false;
		
		PlaceData from = booking.getFrom();
		if (from!=null) {
			PlaceData to = booking.getTo();
			if (to!=null) {
				
				if (from.isValid(context) && to.isValid(context)) {
					
					if (from.getFullAddress().equalsIgnoreCase(to.getFullAddress())) {
						DialogUtils.showMessageDialog(context,
								context.getString(R.string.b_m_place_invalid_title), 
								context.getString(R.string.b_nb_error_address_cant_be_same));
					} else {
						result = true;
					}
				}
			}
		}
		
		return result;
	} // canDrawRoute
	
	/**
	 * GoogleMap.clear removes all markers, polylines and other overlays, not just markers; a null
	 * map is ignored.
	 */
	public static void removeAllMarkersFromMap(GoogleMap mMap) {
		if (mMap != null) {
			mMap.clear();
		}
	}
	
	
	public static class GetDirection extends AsyncTask<String, String, List<LatLng>> {
		/**
		 * Filled from the first leg of the first route in doInBackground; they stay null when the
		 * request or parse fails, which suppresses the summary text.
		 */
		private String totalDistance = null;
		private String totalDuration = null;

		private Context mContext = null;
		private BookingData mBooking = null;
		private GoogleMap mMap = null;
		private TextView mInstructionsTV = null;
		private ProgressBar mProgressBar = null;
		
	    /**
	     * The views and the map are touched only in onPreExecute and onPostExecute, which run on
	     * the UI thread.
	     */
	    public GetDirection(Context context, BookingData booking, GoogleMap map, TextView instructionsTV, ProgressBar progressBar) {
	    	mContext = context;
			mBooking = booking;
			mMap = map;
			mInstructionsTV = instructionsTV;
			mProgressBar = progressBar;
	    }

	    
	    /**
	     * Before starting background thread, show the progress bar and hide the instructions
	     * */
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        
	        mProgressBar.setVisibility(View.VISIBLE);
	        mInstructionsTV.setVisibility(View.INVISIBLE);
	    }

	    /**
	     * Requests the route between the booking's from and to places from the Google Directions API
	     * @return the decoded route points, or null on failure
	     * */
	    @Override
		protected List<LatLng> doInBackground(String... args) {
	        
	    	List<LatLng> polyz = null;
	    	
	    	try {
	    		
	    		PlaceData from = mBooking.getFrom();
	    		PlaceData to = mBooking.getTo();
	    		
	    		String startLocation = from.getFullAddress();
	    		String endLocation = to.getFullAddress();
				
	    		endLocation.replace(" ", "+");
	    		startLocation.replace(" ", "+");
	    		
	    		// The request uses each place's latitude and longitude, not the address strings;
	    		// the language parameter comes from the app's language_code resource.
	    		String url = "http://maps.googleapis.com/maps/api/directions/json?origin=" + from.getLatitude() + "," + from.getLongitude() + 
	    						"&destination=" + to.getLatitude() + "," + to.getLongitude() + "&sensor=false&language=" + MellabexLib.app.getString(R.string.language_code);
  	
	    		
	    		MyHttpResponse response = HTTPUtils.doHTTPGetRequest(url);
	    		
	    		// Any status other than 200, or empty content, is logged and leaves polyz null,
	    		// which onPostExecute reports with the error toast.
	    		if (response.getStatusCode() == 200
	    				&& (response.getContent() != null) && (!response.getContent().equals(""))) {
	    			
	    			String jsonOutput = response.getContent();
	    			
	    			JSONObject jsonObject = new JSONObject(jsonOutput);

					// routesArray contains ALL routes
					JSONArray routesArray = jsonObject.getJSONArray("routes");
					// Grab the first route
					JSONObject route = routesArray.getJSONObject(0);

					// Reaching here means routes had at least one entry; an empty routes array
					// already threw a JSONException at getJSONObject(0), which the catch below
					// turns into a null result.
					JSONArray legs = route.getJSONArray("legs");
					
					// Only the first leg is read, so distance and duration are that leg's text as
					// returned by the API.
					totalDistance = ((JSONObject)legs.get(0)).getJSONObject("distance").getString("text");
					totalDuration = ((JSONObject)legs.get(0)).getJSONObject("duration").getString("text");
					
					// Reformat "X hours Y ..." durations as hh:mm
					if (totalDuration.contains("hours")) {
						try {
							// Example: "2 hours 5 mins" matches with groups 2 and 5 and becomes
							// "02:05 " plus the hours string. "1 hour 5 mins" lacks "hours" and is
							// kept as is; "3 hours" with no minutes fails find, group throws, and
							// the original text is kept after logging.
							Pattern intsOnly = Pattern.compile("(\\d+) hours (\\d+)");
					        Matcher match = intsOnly.matcher(totalDuration);
					        match.find();
					        
					        int hours = Integer.parseInt(match.group(1));
					        int mins = Integer.parseInt(match.group(2));
					        
					        totalDuration = String.format("%02d", hours) + ":" +
					        		String.format("%02d", mins) + " "+mContext.getString(R.string.hours);
					        
						} catch(Exception e) {
							Logger.LOG_E("GetDirection", e);
						}
					}
					
					JSONObject poly = route.getJSONObject("overview_polyline");
					String polyline = poly.getString("points");

					polyz = GoogleAPIsCommunication.decodePoly(polyline);
	    		} else {
	    			Logger.LOG("UbiC/B.Map", "Error retrieving directions from Google API, status: " + response.getStatusCode() + ", content: " + response.getContent());
	    		}
	    	} catch (ClientProtocolException e) {
	    		Logger.LOG("UbiMapUtils", "GetDirection/doInBackground: " + e.toString());
			} catch (IOException e) {
				Logger.LOG("UbiMapUtils", "GetDirection/doInBackground: " + e.toString());
			} catch (JSONException e) {
				Logger.LOG("UbiMapUtils", "GetDirection/doInBackground: " + e.toString());
			}catch (Exception e) {
				Logger.LOG("UbiMapUtils", "GetDirection/doInBackground: " + e.toString());
			}
	    	
	    	return polyz;
	    }


	    /**
	     * After completing the background task, draw the route on the map,
	     * show the route information and hide the progress bar
	     * **/
	    @Override
		protected void onPostExecute(List<LatLng> polyz) {
	        
	    	try {
	    	
		    	if (polyz != null) {

		    		// Markers for the start and end of the route
		    		LatLng locPoint1;
					LatLng locPoint2;

					// Start and end markers need at least two points; with a single point no
					// markers or segments are drawn, but the camera still fits that point.
					if (polyz.size() >= 2) {
						
						locPoint1 = polyz.get(0);
						locPoint2 = polyz.get(polyz.size() - 1);
	
						mMap.addMarker(new MarkerOptions()
						.position(new LatLng(locPoint1.latitude, locPoint1.longitude))
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.pickupmapicon))
						.title(mContext.getString(R.string.rmbl_from)));
						
			    		mMap.addMarker(new MarkerOptions()
						.position(new LatLng(locPoint2.latitude, locPoint2.longitude))
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.dropoffmapicon))
						.title(mContext.getString(R.string.rmbl_to)));
					}
			
		    		// Each consecutive pair becomes its own two-point geodesic polyline, so n
		    		// points give n-1 segments.
		    		for (int i = 0; i < polyz.size() - 1; i++) {
		    			LatLng src = polyz.get(i);
		    			LatLng dest = polyz.get(i + 1);
		    			
		    			Double srcLat = src.latitude;
		    			Double srcLong = src.longitude;
		    			Double destLat = dest.latitude;
		    			Double destLong = dest.longitude;
		    			
		    			mMap.addPolyline(
		    					new PolylineOptions()
		    						.add(new LatLng(srcLat, srcLong), new LatLng(destLat, destLong))
		    						.width(4)
		    						.color(mContext.getResources().getColor(R.color.map_route))
		    						.geodesic(true)
		    					);
		    		}
		    		
		    		// Set the map view so it shows the entire route
		    		LatLng locPoint1_ALT = polyz.get(0);
		    		LatLng locPoint2_ALT = polyz.get(polyz.size() - 1);
		    		
		    		// Bounds come from the first and last points only; for start (51.5, -0.1) and
		    		// end (51.4, -0.2) the south-west corner is (51.4, -0.2) and the north-east is
		    		// (51.5, -0.1).
		    		LatLngBounds latLonBound = new LatLngBounds(new LatLng(Math.min(locPoint1_ALT.latitude, locPoint2_ALT.latitude), Math.min(locPoint1_ALT.longitude, locPoint2_ALT.longitude)), 
		    				new LatLng(Math.max(locPoint1_ALT.latitude, locPoint2_ALT.latitude), Math.max(locPoint1_ALT.longitude, locPoint2_ALT.longitude)));
		    		
		    		// Reset the camera change listener
		    		mMap.setOnCameraChangeListener(null);
		    		
		    		// The listener was cleared just before so this move does not fire it; 200 is
		    		// padding in pixels kept around the bounds.
		    		mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLonBound, 200));
		    		
		    		// Display route information for user
		    		if ((totalDistance != null) && (totalDuration != null)) {
		    		
			    		// The summary appears only when both values were parsed; otherwise the
			    		// instructions stay invisible as set in onPreExecute.
			    		String message = mContext.getString(R.string.b_nb_distance_colon) + totalDistance + 
			    							mContext.getString(R.string.b_nb_esttime_colon) + totalDuration;
						
			    		mInstructionsTV.setText(message);
			    		mInstructionsTV.setVisibility(View.VISIBLE);
		    		}
		    	} else {
		    		// Couldn't get direction
		    		Toast.makeText(mContext, mContext.getString(R.string.err_route), Toast.LENGTH_SHORT).show();
		    	}
	    	} catch (Exception e) {
	    		// Any drawing failure, including get(0) on an empty point list, is logged here so
	    		// the progress bar is still hidden.
	    		Logger.LOG("UbiC/B.Map", "GetDirection/onPostExecute/moveCamera: " + e.toString());
	    	}

	    	// Runs after the try block on every outcome: drawn route, error toast or caught
	    	// failure.
	    	mProgressBar.setVisibility(View.INVISIBLE);
    	} // End onPostExecute

	}; // End GetDirection
	

} // class
