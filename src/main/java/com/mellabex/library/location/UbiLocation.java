/*
 * Base class for the location backends: each new fix goes to updateLastKnownLocation, which
 * persists it through MyLocation, starts reverse geocoding in CurrentLocationUpdaterService and
 * updates the map dot. While a UbiSafe session is active, the same method limits HTTP POSTs of the
 * stored location to one per 40 seconds, run off the main thread by shareLocationTask. The static
 * helpers check whether the GPS provider is on and can prompt the user once per process to enable
 * it.
 */
package com.mellabex.library.location;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;

import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.model.Customer;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CurrentLocationUpdaterService;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class UbiLocation {
	
	  /**
	   * Minimum gap between share requests in seconds, multiplied by 1000 to compare with
	   * millisecond timestamps.
	   */
	  private static final int SHARE_SECONDS = 40;
	  /**
	   * Static, so the GPS prompt appears at most once per process, whichever context asks for it.
	   */
	  private static boolean GPS_ALERT_ALREADY_SHOWN = false;

	  protected void updateLastKnownLocation(Location loc) {
		  
		    long now = new Date().getTime();
		    
			// ubiSafe?
			if( now < MyLocation.getUbiSafeUntil() ) { // ubisafe is active until this timestamp
				
				// Shares when more than 40000 ms have passed or nothing has been shared yet; for
				// example, last shared at 1,000,000 with now at 1,030,000 gives 1,040,000 <
				// 1,030,000, which is false, so no request is sent.
				if ((MyLocation.getUbiSafeLastShared() + SHARE_SECONDS * 1000 ) < now
						|| MyLocation.getUbiSafeLastShared() == 0  ) {
					
						// The task reads the stored location when it runs in the background, not
						// the loc passed here, and the timestamp is recorded when the task is
						// queued rather than when the request completes.
						AsyncTaskExecutor.execute(new shareLocationTask(), new Void[] {});
						MyLocation.setUbiSafeLastShared(System.currentTimeMillis());
						
				}
				
			// No:
			} else {
				
				// Reset state:
				MyLocation.setUbiSafeBooking(0);
				// Runs on every fix while no session is active, so a later session starts with no
				// booking or key left over.
				MyLocation.setUbiSafeKey("");
				
			}		
		  
			// remember the last received location:
			MyLocation.setLocationLat( loc.getLatitude() );
			MyLocation.setLocationLong( loc.getLongitude() );
			MyLocation.setLocationAccuracy( loc.getAccuracy() );
			// This stored time is what the share task subtracts from now to compute
			// customerLocationAgeInMillis.
			MyLocation.setLocationUpdated( Calendar.getInstance().getTimeInMillis() );
			
			// Start the geocoding by a background service:
			Intent serviceIntent = new Intent(MellabexLib.app, CurrentLocationUpdaterService.class);
			// Coordinates reach the geocoding service as double extras under the keys lat and
			// long.
			serviceIntent.putExtra("lat", loc.getLatitude() );
			serviceIntent.putExtra("long", loc.getLongitude() );
			MellabexLib.app.startService(serviceIntent);
			
			// Show the blue dot on the Google Maps down beneath!
			MellabexLib.getMyLocation().updateNewGoogleMapBlueDotWithThis(loc);
		
	  }
	  
	  /**
	   * Empty hook that UbiLocationClient calls right after requesting updates; subclasses can
	   * override it.
	   */
	  protected void postStartListening() {}
	  
	  /**
	   * The response is only logged. On IOException the result is a MyHttpResponse with status
	   * 404, and on any other exception it is whatever res held at that point, null if the POST
	   * itself failed.
	   */
	  private class shareLocationTask extends AsyncTask<Void, Integer, MyHttpResponse> {

	    @Override
	    protected MyHttpResponse doInBackground(Void... params) {

	      MyHttpResponse res = null;

	      // prepare the request body
	      try {

	        String url = "https://api.sample-host.example/customers/" + Customer.getCustomerId() + "/myLocation";
	        JSONObject json = new JSONObject();
	        	        
	        json.put("customerLocationLatitude", MyLocation.getLocationLat() );
	        json.put("customerLocationLongitude", MyLocation.getLocationLong() );
	        json.put("customerLocationPrecision", MyLocation.getLocationAccuracy() );
	        json.put("randomKey", MyLocation.getUbiSafeKey() );
	        // Age is now minus the stored update time; with a fix stored at 5,000 and now at
	        // 12,000, the value sent is 7,000 ms.
	        json.put("customerLocationAgeInMillis", new Date().getTime() - MyLocation.getLocationUpdated() );

	        // bookingId is left out of the body while no booking is set.
	        if( MyLocation.getUbiSafeBooking() != 0 )
	        json.put("bookingId", MyLocation.getUbiSafeBooking() );

	        res = HTTPUtils.doHTTPPostRequestWithToken(url, json.toString());
	        Logger.LOG("UbiC/MyLocation", "share location: " + res.getStatusCode() );

	      } catch (IOException e) {
	        Logger.LOG("UbiC/MyLocation", "shareLocationTask: " + e.toString() );
			res = new MyHttpResponse(404, "");
	      } catch (Exception e) {
	        Logger.LOG("UbiC/MyLocation", "shareLocationTask: " + e.toString() );
	      }
	      
	      return res;
	    }

	  }  
	  
	/**
	 * Shows a non-cancelable dialog when the GPS provider is off and the dialog hasn't yet been
	 * shown in this process; the positive button opens the system location settings and the
	 * negative one only closes the dialog.
	 */
	public static void checkIfGPSEnabled(final Context context) {
		
		  LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		 if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !GPS_ALERT_ALREADY_SHOWN ) {
		      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		      alertDialogBuilder.setTitle(context.getString(R.string.location_accuracy_tips_title))
		              .setMessage(context.getString(R.string.location_accuracy_tips_message))
		              .setCancelable(false)
		              .setPositiveButton(context.getString(R.string.enable_gps),
		             		new DialogInterface.OnClickListener() {
		             			public void onClick(DialogInterface dialog, int id) {
		             				Intent callGPSSettingIntent = new Intent(
		             				android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		             				context.startActivity(callGPSSettingIntent);
		             			}
		             		});
		      alertDialogBuilder.setNegativeButton(context.getString(R.string.ignore),
		              new DialogInterface.OnClickListener() {
		                  public void onClick(DialogInterface dialog, int id) {
		                      dialog.cancel();
		                  }
		              });
		      AlertDialog alert = alertDialogBuilder.create();
		      alert.show();
		      // Set right after show, so ignoring the dialog still suppresses it for the rest of
		      // the process.
		      GPS_ALERT_ALREADY_SHOWN = true;
		 }
	}
	
    /**
     * Checks only the GPS provider, so a device with only network-based location enabled reports
     * false.
     */
    public static boolean isLocationEnabled(final Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);  
    }
    
	
}
