/*
 * Geocodes a free-text address by calling the Google geocode JSON endpoint on a background task,
 * then hands the outcome to a response handler as a Bundle. execute stores the context and
 * handler, URI-encodes the first argument and starts the task only when that encoded address is
 * non-empty; otherwise the handler is never called. doInBackground adds the app's language code to
 * the URL, parses the reply with PlaceData.processGoogleAPIResults and keeps the last place.
 * onPostExecute packs the place and its two flags into the Bundle and reports it with code 0.
 */
package com.mellabex.library.networkutils.commands;

import android.content.Context;
import android.net.Uri;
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

import java.io.IOException;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleGetLatLngForAddress implements NetworkCommandInterface {

  private Context mContext = null;
  private NetworkCommandResponseInterface mResponseHandler = null;
  private String mAddress = "";

  @Override
  public void execute(Context inContext, NetworkCommandResponseInterface withReturnResponseHandler, Object... andArgsIfAny) {
    mContext = inContext;
    mResponseHandler = withReturnResponseHandler;
    if (andArgsIfAny != null && andArgsIfAny.length > 0) {
      // Encoding lets the address be concatenated straight into the query string, so "10 Main St"
      // becomes "10%20Main%20St"; a non-String first argument throws ClassCastException here.
      mAddress = Uri.encode((String) andArgsIfAny[0]);
      if (mAddress != null && !mAddress.equalsIgnoreCase("")) {
        AsyncTaskExecutor.execute(new GetAddressDetailsFromGoogle());
      }
    }
  }

  private class GetAddressDetailsFromGoogle extends AsyncTask<Void, Integer, AddressTaskResult> {

    private HttpGet connection = null;

    @Override
    protected AddressTaskResult doInBackground(Void... point) {
      try {
        String url = "https://maps.google.com/maps/api/geocode/json?address=" + mAddress + "&sensor=true&oe=utf8&language=" + MellabexLib.app.getString(R.string.language_code);
        MyHttpResponse response = HTTPUtils.doHTTPGetRequest(url);
        // Only a 200 with a non-empty body is parsed; any other status skips to the final return,
        // which builds the result with true.
        if (response.getStatusCode() == 200 && response.getContent() != null && !response.getContent().equals("")) {
          List<PlaceData> listPlaces = PlaceData.processGoogleAPIResults(new JSONObject(response.getContent()), false);
          // An empty list from a valid reply passes false rather than true, which separates "no
          // match" from the failure paths below.
          if (listPlaces.size() == 0) {
            return new AddressTaskResult(null, false);
          }

          // The last entry is taken, so with three results index 2 is used.
          PlaceData placeD = listPlaces.get(listPlaces.size() - 1);

          return new AddressTaskResult(placeD, false);
        }
      }
      catch (JSONException e) {
        Logger.LOG("UbiC/B.Map", "GoogleAPIGetAddressIntentService: " + e.toString());
        e.printStackTrace();
      }
      catch (IOException e) {
        Logger.LOG("UbiC/B.Map", "GoogleAPIGetAddressIntentService: " + e.toString());
        e.printStackTrace();
        return new AddressTaskResult(null, true);
      }
      catch (Exception e) {
        e.printStackTrace();
        Logger.LOG("UbiC/B.Map", "GoogleAPIGetAddressIntentService: " + e.toString());
      }
      return new AddressTaskResult(null, true);
    }

    @Override
    protected void onPostExecute(AddressTaskResult result) {
      super.onPostExecute(result);
      Bundle addressResultBundle = new Bundle();
      // The place is null on every path except a successful match, so receivers must check it
      // before use.
      addressResultBundle.putParcelable("google_api_place_data", result.place);
      addressResultBundle.putBoolean("google_api_has_error", result.getHasError());
      addressResultBundle.putBoolean("google_api_no_address", result.getNoAddressAtCoordinate());
      // The handler is called on every completed run and must not be null.
      mResponseHandler.onNetworkCommandCompletedExecution(0, addressResultBundle);
    }
  }
}
