/*
 * Gets location from Google Play services' fused provider when MyLocation selects it.
 * startListeningWithLocationClient connects a new GoogleApiClient asynchronously; onConnected then
 * builds the request, asks for updates, and seeds updateLastKnownLocation with the provider's last
 * location or the stored coordinates. The first onLocationChanged stores the fix, removes updates
 * and broadcasts LOCATION_INITIALIZATION_COMPLETED. The instance is a lazily created singleton
 * that stopListening discards, and mContext must be set by a start call before the permission
 * checks in the other methods run.
 */
package com.mellabex.library.location;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.utils.Logger;

public class UbiLocationClient extends UbiLocation implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
	
    /**
     * Broadcast action sent after the first fix arrives in onLocationChanged.
     */
    public static final String LOCATION_INITIALIZATION_COMPLETED =
            "com.mellabex.library.location.INIT_COMPLETED";

	/**
	 * Application context, replaced on each start and used for permission checks and the
	 * broadcast.
	 */
	private static Context mContext;
	private static UbiLocationClient mUbiLocationClient = null;
	private LocationRequest mLocationRequest = null;
	private GoogleApiClient mGoogleApiClient = null;
	
  /**
   * Creates the instance on first use, or again after stopListening has cleared it.
   */
  public static UbiLocationClient getInstance() {

    if (mUbiLocationClient == null) {
      mUbiLocationClient = new UbiLocationClient();
    }

    return mUbiLocationClient;

  }
	
	/**
	 * Returns true before the connection completes; success or failure arrives later through
	 * onConnected or onConnectionFailed.
	 */
	public boolean startListeningWithLocationClient(Context context) {
		
		
		mContext = context.getApplicationContext();
		// Any earlier client is disconnected first so that repeated starts or retries don't leave
		// two clients connected.
		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}
		mGoogleApiClient = new GoogleApiClient.Builder(mContext)
		.addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this)
		.addApi(LocationServices.API)
		.build();
		mGoogleApiClient.connect();
		
		return true;
	}
	
	protected void stopListening() {
		stopLocationUpdates();
		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}
		// Dropping the singleton makes the next getInstance build a fresh client.
		mUbiLocationClient = null;
	}
	
	
	/**
	 * Retries at once with a new client, unless Google Play services is missing, disabled, invalid,
	 * out of date or the API is unavailable. There is no delay or attempt limit.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		int code = connectionResult.getErrorCode();
		if (code == ConnectionResult.SERVICE_MISSING
				|| code == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| code == ConnectionResult.SERVICE_DISABLED
				|| code == ConnectionResult.SERVICE_INVALID
				|| code == ConnectionResult.API_UNAVAILABLE) {
			return;
		}
		// Retry the connection
		startListeningWithLocationClient(MellabexLib.app);
	}

	/**
	 * Both intervals come from UbiLocationConstants as 1000 times 0 seconds, which is 0 ms, so
	 * updates are asked for as often as the provider allows at balanced power.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		
		// Set up the location request.
		   mLocationRequest = LocationRequest.create();

		    // Use balanced power accuracy
		    mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

		    // Set the update interval
		    mLocationRequest.setInterval(UbiLocationConstants.UPDATE_INTERVAL);

		    // Set the fastest update interval
		    mLocationRequest.setFastestInterval(UbiLocationConstants.FASTEST_INTERVAL);
		    
		    startLocationUpdates();
		    
		    postStartListening();
		    
	        Location loc = null;


			// Without fine-location permission no seed fix is stored; startLocationUpdates applies
			// the same check.
			if (ContextCompat.checkSelfPermission(mContext,
					Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED) {
				loc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
				// When the provider has no last location, the stored coordinates (possibly the
				// resource defaults) are saved again through updateLastKnownLocation, which also
				// triggers geocoding, sharing and the map update.
				if (loc == null) {
					Location newLoc = new Location("ubiProvider");
					newLoc.setLatitude(MyLocation.getLocationLat());
					newLoc.setLongitude(MyLocation.getLocationLong());
					updateLastKnownLocation(newLoc);
					Log.d("newlog", "onConnected: 1" + MyLocation.getLocationLat());
				} else {
					updateLastKnownLocation(loc);
					Log.d("newlog", "onConnected: 2");
				}
			}
        Logger.LOG("UbiLocationClient", "Connected to google play services");
		
	}

	@Override
	public void onConnectionSuspended(int flag) {}
	
	public void onDisconnected() { stopLocationUpdates(); }
	
	private void stopLocationUpdates() {
		// Removes updates only from a connected client; otherwise it does nothing.
		if( mGoogleApiClient != null )
		if( mGoogleApiClient.isConnected() )
		LocationServices.FusedLocationApi.removeLocationUpdates( mGoogleApiClient, this );
	}
	
	private void startLocationUpdates() {
		// Requests nothing, silently, without permission or a connected client; onConnected calls
		// this only after the client is set.
		if (ContextCompat.checkSelfPermission(mContext,
				Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED)
		if( mGoogleApiClient.isConnected() ) {
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
					mLocationRequest, this);
		}
	}
	
	public boolean isCurrentlyListening() {
		// Stays true after the first fix has removed updates, as long as the client remains
		// connected.
		return (mGoogleApiClient != null && mGoogleApiClient.isConnected());
	}
	

	@Override
	public void onLocationChanged(Location loc) {
		updateLastKnownLocation( loc );
		Log.d("newlog", "onConnected: 3");
		// Updates are removed after one fix, so each connection yields a single update beyond the
		// seed stored in onConnected.
		stopLocationUpdates();
		//Informs that helper has completed initialisation.
		Intent intent = new Intent(LOCATION_INITIALIZATION_COMPLETED);
		// Uses mContext, so a start call must have run first.
		mContext.sendBroadcast(intent);
	}

	/**
	 * Returns null without permission, the provider's last location when the client is connected
	 * and has one, and otherwise a location with an empty provider name built from the stored
	 * coordinates.
	 */
	public Location getLastKnownLocation() {
		Location last = null;
		if (ContextCompat.checkSelfPermission(mContext,
				Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			// No permission: no location available
		} else if(mGoogleApiClient != null && mGoogleApiClient.isConnected() &&
		LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) != null){
			last = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		} else {
			last = new Location("");
			last.setLatitude(MyLocation.getLocationLat());
			last.setLongitude(MyLocation.getLocationLong());
			Log.d("newlog", "initializeNewBooking 20: " + MyLocation.getLocationLat() + "@@" + MyLocation.getLocationLong());

		}
		return last;
	}	
	
}
