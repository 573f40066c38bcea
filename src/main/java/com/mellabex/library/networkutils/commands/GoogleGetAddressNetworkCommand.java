package com.mellabex.library.networkutils.commands;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.model.AddressTaskResult;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.networkutils.NetworkCommandInterface;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;

import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 * Reverse geocodes a position in the background and always reports back with result code 0 and a
 * Bundle: the caller's "timestamp", the place found ("google_api_place_data", may be null) and the
 * flags "google_api_has_error" and "google_api_no_address". Each request keeps its own handler, so
 * one instance can serve overlapping requests.
 */
public class GoogleGetAddressNetworkCommand implements NetworkCommandInterface {

  /**
   * Google server API keys, which the address searches add when a keyless request is refused.
   */
  private static final String[] SERVER_KEYS = {"YOUR_GOOGLE_SERVER_KEY_1", "YOUR_GOOGLE_SERVER_KEY_2", "YOUR_GOOGLE_SERVER_KEY_3"};
  private static final Random RANDOM = new Random();

  public static int getNumOfKeys() {
    return SERVER_KEYS.length;
  }

  public static String getRandomServerKey() {
    return SERVER_KEYS[RANDOM.nextInt(SERVER_KEYS.length)];
  }

  /**
   * Google's places at a position: at most one, the first result with a street (streetRequired).
   * Null when Google gave no answer (a status other than 200 or an empty body).
   */
  public static List<PlaceData> reverseGeocode(double latitude, double longitude) throws Exception {
    String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + latitude + "," + longitude + "&sensor=true&language=" + MellabexLib.app.getString(R.string.language_code);
    MyHttpResponse response = HTTPUtils.doHTTPGetRequest(url);
    if (response.getStatusCode() == 200 && response.getContent() != null && !response.getContent().equals("")) {
      return PlaceData.processGoogleAPIResults(new JSONObject(response.getContent()), true);
    }
    Logger.LOG("UbiC/B.Map", "GoogleGetAddressNetworkCommand: status " + response.getStatusCode());
    return null;
  }

  @Override
  public void execute(Context inContext, NetworkCommandResponseInterface withReturnResponseHandler, Object... andArgsIfAny) {
    // Expected arguments, in order: latitude, longitude (Double) and a timestamp (Long) that is
    // handed back unchanged, so the caller can drop answers older than its latest request.
    AsyncTaskExecutor.execute(new GetAddressFromGoogle(withReturnResponseHandler, (Double) andArgsIfAny[0],
        (Double) andArgsIfAny[1], (Long) andArgsIfAny[2]));
  }

  private class GetAddressFromGoogle extends AsyncTask<Void, Integer, AddressTaskResult> {

    private NetworkCommandResponseInterface mResponseHandler;
    private double mLatitude;
    private double mLongitude;
    private long mTimestamp;

    GetAddressFromGoogle(NetworkCommandResponseInterface responseHandler, double latitude, double longitude, long timestamp) {
      mResponseHandler = responseHandler;
      mLatitude = latitude;
      mLongitude = longitude;
      mTimestamp = timestamp;
    }

    @Override
    protected AddressTaskResult doInBackground(Void... point) {
      try {
        List<PlaceData> listPlaces = reverseGeocode(mLatitude, mLongitude);
        if (listPlaces != null) {
          if (listPlaces.size() == 0) {
            return new AddressTaskResult(null, false);
          }
          PlaceData placeD = listPlaces.get(0);
          // Coordinates missing from the result, left at 0, are replaced with the position asked for.
          if (placeD.getLatitude() == 0) {
            placeD.setLatitude(mLatitude);
          }
          if (placeD.getLongitude() == 0) {
            placeD.setLongitude(mLongitude);
          }
          return new AddressTaskResult(placeD, false);
        }
      }
      catch (Exception e) {
        Logger.LOG("UbiC/B.Map", "GoogleGetAddressNetworkCommand: " + e.toString());
      }
      return new AddressTaskResult(null, true);
    }

    @Override
    protected void onPostExecute(AddressTaskResult result) {
      Bundle addressResultBundle = new Bundle();
      addressResultBundle.putLong("timestamp", mTimestamp);
      addressResultBundle.putParcelable("google_api_place_data", result.place);
      addressResultBundle.putBoolean("google_api_has_error", result.getHasError());
      addressResultBundle.putBoolean("google_api_no_address", result.getNoAddressAtCoordinate());
      mResponseHandler.onNetworkCommandCompletedExecution(0, addressResultBundle);
    }
  }
}
