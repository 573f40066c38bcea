/*
 * Asks the coverage endpoint which vehicle categories and fare types serve an origin, and
 * optionally a destination, and passes the result to a response handler. execute stores eight
 * positional arguments and the handler in fields, creates a fresh Coverage and starts
 * GetAvailableVehicleTypeTask. The task's background step builds the query, fills that Coverage
 * from the JSON reply and picks a status. Its UI-thread step saves the origin as the last coverage
 * location and then calls the handler. The task reads the fields when it runs, so calling execute
 * again before it finishes replaces the values and the Coverage it uses.
 */
package com.mellabex.library.networkutils.commands;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.businessLogic.BusinessLogic;
import com.mellabex.library.model.Coverage;
import com.mellabex.library.model.FareType;
import com.mellabex.library.model.VehicleCategory;
import com.mellabex.library.model.VehicleTypeData;
import com.mellabex.library.networkutils.NetworkCommandInterface;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class CoverageNetworkCommand implements NetworkCommandInterface {

	/**
	 * Zero means the server returned at least one vehicle category. The negative values separate
	 * no coverage, a network failure, any other failure, and a result that must not update the
	 * saved coverage location.
	 */
	public static final int STATUS_COVERAGE_OK = 0;
	public static final int STATUS_NOT_COVERED = -1;
	public static final int STATUS_IO_EXCEPTION = -2;
	public static final int STATUS_OTHERWISE = -3;
	public static final int STATUS_IGNORE = -4;
	
	/**
	 * Created anew on each execute call and given to the handler as its second argument, so each
	 * call gets its own object.
	 */
	private Coverage mCurrentCoverage = null;
	private NetworkCommandResponseInterface mResponseHandler;
	private Context mContext = null;
	
	private double mFromLatitude = 0;
	private double mFromLongitude = 0;
	private double mToLatitude = 0;
	private double mToLongitude = 0;
	private int mNoticeTime = 0;
	private String mFareType = "fixed_point_to_point";
	private VehicleTypeData mBookingVehicle = null;
	private boolean mIsForOrigin = true;
	
	@Override
	public void execute(Context inContext, NetworkCommandResponseInterface withReturnResponseHandler, Object... andArgsIfAny) {
		
		mCurrentCoverage = new Coverage();
		
		mContext = inContext;
		mResponseHandler = withReturnResponseHandler;
		
		// Arguments are positional: from latitude, from longitude, to latitude and to longitude
		// (Double), notice time (Integer), fare type (String), the booking vehicle and an origin
		// flag (Boolean). Once any argument is passed, all eight must be present. With null or
		// empty arguments no task starts and the handler is never called.
		if (andArgsIfAny != null && andArgsIfAny.length > 0) {
			mFromLatitude = (Double)andArgsIfAny[0];
			mFromLongitude = (Double)andArgsIfAny[1];
			mToLatitude = (Double)andArgsIfAny[2];
			mToLongitude = (Double)andArgsIfAny[3];
			mNoticeTime = (Integer)andArgsIfAny[4];
			mFareType = (String)andArgsIfAny[5];
			mBookingVehicle = (VehicleTypeData)andArgsIfAny[6];
			mIsForOrigin = (Boolean)andArgsIfAny[7];
			
			// only request coverage when the origin has a known position
			final Double lat1 = new Double(mFromLatitude);
			final Double lat2 = new Double(0.0);
			// When CommonUtils.isNotEqual reports either origin coordinate equal to 0.0, no
			// request is made and the handler is never called.
			if (CommonUtils.isNotEqual(lat2, lat1)) {
				final Double lon1 = new Double(mFromLongitude);
				final Double lon2 = new Double(0.0);
				if (CommonUtils.isNotEqual(lon2, lon1)) {
				  AsyncTaskExecutor.execute(new GetAvailableVehicleTypeTask());
				}
			}
		}
	}
	
	private class GetAvailableVehicleTypeTask extends AsyncTask<Void, Integer, Integer> {

		private HttpGet connection;

		@Override
		protected Integer doInBackground(Void... point) {
			int status = STATUS_COVERAGE_OK;
			MyHttpResponse ret;
			LatLng a = new LatLng(mFromLatitude, mFromLongitude);
			LatLng b = null;
			if (!mIsForOrigin) {
				b = new LatLng(mToLatitude, mToLongitude);
			}
			LatLng lastCoverageLocation = CommonUtils.getLastCoverageRequestLocation();
			try {
				boolean isForPreBooking = BusinessLogic.isPreBookingEnabled();
				boolean isForHailing = BusinessLogic.isHailingEnabled();
				
				// For example, origin 51.5, -0.1 with no destination, pre-booking on and hailing
				// off gives the query "lat=51.5&lng=-0.1&forPreBooking=true&forHailing=false".
				String url = "https://api.taxiservice.example/coverage/forLocation/?lat=" + mFromLatitude + "&lng=" + mFromLongitude;
				// The destination is added only when both of its coordinates are non-zero,
				// whatever mIsForOrigin says.
				if (mToLatitude != 0 && mToLongitude != 0) {
					url = url + "&toLat=" + mToLatitude + "&toLng=" + mToLongitude;
				}
				url = url + "&forPreBooking=" + isForPreBooking;
				url = url + "&forHailing=" + isForHailing;
				// The stored id defaults to -1, so the parameter is sent only for a saved id of
				// zero or more.
				if (MellabexLib.getSharedPrefs().getInt("selected_account_id", -1) >= 0)
					url = url + "&accountId=" + MellabexLib.getSharedPrefs().getInt("selected_account_id", -1);
				
				ret = HTTPUtils.doHTTPGetRequest(url);

				Logger.LOG_H("DEBUG", "vehicles request: " + url);
				Logger.LOG_H("DEBUG", "vehicles: " + ret.getContent());
				
				// Only a 200 reply with a non-empty body is parsed. Every key below is optional,
				// and an absent key leaves the Coverage's own value. A present key of the wrong
				// type falls back to a default: false for the flags, empty booking centre strings,
				// or 20 ETA minutes.
				if (ret.getStatusCode() == 200 && ret.getContent() != null && !ret.getContent().equals("")) {
					JSONObject jObj = new JSONObject(ret.getContent());
					// Check display booking centre
					if (jObj.has("displayBookingCentre")) {
						try {
							boolean displayBookingCentreInfo = jObj.getBoolean("displayBookingCentre");
							mCurrentCoverage.getBookingCentre().setDisplayBookingCentreInfoIfNoCoverage(displayBookingCentreInfo);
						} catch (JSONException ignore) {
							mCurrentCoverage.getBookingCentre().setDisplayBookingCentreInfoIfNoCoverage(false);
						}
					}
					
					// The booking centre arrives as a nested object. getString gives its JSON
					// text, which is parsed again. If either name or phoneNumber is missing, both
					// are reset to empty strings.
					if (jObj.has("bookingCentre")) {
						try {
							String bookingInfoStr = jObj.getString("bookingCentre");
							JSONObject bookingInfoJSON = new JSONObject(bookingInfoStr);
							if (bookingInfoJSON != null) {
								String bcName = bookingInfoJSON.getString("name");
								String bcNumber = bookingInfoJSON.getString("phoneNumber");
								mCurrentCoverage.getBookingCentre().setName(bcName);
								mCurrentCoverage.getBookingCentre().setPhoneNumber(bcNumber);									
							}
							
						} catch (JSONException ignore) {
							mCurrentCoverage.getBookingCentre().setName("");
							mCurrentCoverage.getBookingCentre().setPhoneNumber("");
						}	
					}
					
					if (jObj.has("defaultMinutesForEta")) {
						try {
							int defaultMinutesForEta = jObj.getInt("defaultMinutesForEta");
							mCurrentCoverage.getHailingData().setDefaultMinutesForEta(defaultMinutesForEta);
						} catch (JSONException ignore) {
							mCurrentCoverage.getHailingData().setDefaultMinutesForEta(20);
						}	
					}
					
					if (jObj.has("hailingEnabled")) {
						try {
							boolean hailingEnabled = jObj.getBoolean("hailingEnabled");
							mCurrentCoverage.setHailingEnabled(hailingEnabled);
						} catch (JSONException ignore) {
							mCurrentCoverage.setHailingEnabled(false);
						}							
					}
					if (jObj.has("preBookingEnabled")) {
						try {
							boolean preBookingEnabled = jObj.getBoolean("preBookingEnabled");
							mCurrentCoverage.setPreBookingEnabled(preBookingEnabled);
						} catch (JSONException ignore) {
							mCurrentCoverage.setPreBookingEnabled(false);
						}							
					}
					
					// The list fields are turned back into JSON text and read with Gson. A wrong
					// type is only logged and leaves that list as it was. A Gson parse failure is
					// not a JSONException, so it escapes this catch and ends the request as
					// STATUS_OTHERWISE.
					if (jObj.has("vehicleCategory")) {
						try {
							String vehicleCatJSONStr = jObj.getJSONArray("vehicleCategory").toString();
							ArrayList<VehicleCategory> vehicleCatData = new Gson().fromJson(vehicleCatJSONStr, new TypeToken<ArrayList<VehicleCategory>>(){}.getType());
							mCurrentCoverage.setVehicleCategoriesPreBooking(vehicleCatData);
							
						} catch (JSONException ignore) {
							Logger.LOG_E("CoverageNetworkCommand/vehicleCategory", ignore);
						}							
					}
					
					if (jObj.has("fareType")) {
						try {
							// fare types data
							String fareTypesJSONStr = jObj.getJSONArray("fareType").toString();
							ArrayList<FareType> fareTypeData = new Gson().fromJson(fareTypesJSONStr, new TypeToken<ArrayList<FareType>>(){}.getType());
							mCurrentCoverage.setFareTypesPreBooking(fareTypeData);
						} catch (JSONException ignore) {
							Logger.LOG_E("CoverageNetworkCommand/fareTypes", ignore);
						}
					}
					
					if (jObj.has("vehicleCategoryHailing")) {
						try {
							String vehicleCatJSONStr = jObj.getJSONArray("vehicleCategoryHailing").toString();
							ArrayList<VehicleCategory> vehicleCatData = new Gson().fromJson(vehicleCatJSONStr, new TypeToken<ArrayList<VehicleCategory>>(){}.getType());
							mCurrentCoverage.setVehicleCategoriesHailing(vehicleCatData);
							
						} catch (JSONException ignore) {
							Logger.LOG_E("CoverageNetworkCommand/vehicleCategoryHailing", ignore);
						}	
					}
					
					if (jObj.has("fareTypeHailing")) {
						try {
							// fare types data
							String fareTypesJSONStr = jObj.getJSONArray("fareTypeHailing").toString();
							ArrayList<FareType> fareTypeData = new Gson().fromJson(fareTypesJSONStr, new TypeToken<ArrayList<FareType>>(){}.getType());
							mCurrentCoverage.setFareTypesHailing(fareTypeData);
						} catch (JSONException ignore) {
							Logger.LOG_E("CoverageNetworkCommand/fareTypesHailing", ignore);
						}	
					}
					
					// Coverage depends only on the vehicle categories. A reply that carries fare
					// types but no categories for either mode yields STATUS_NOT_COVERED.
					if (mCurrentCoverage.getVehicleCategoriesHailing().size() == 0 && mCurrentCoverage.getVehicleCategoriesPreBooking().size() == 0) {
						status = STATUS_NOT_COVERED;
					} else {
						status = STATUS_COVERAGE_OK;
					}	
				} else {
					Logger.LOG("UbiC/B.Map", "No vehicles retrieved from server, status: " + ret.getStatusCode() + ", content: " + ret.getContent());
					// A 204 reply means the location is not served. Any other code, or a 200 with
					// an empty body, gives STATUS_OTHERWISE.
					if (ret.getStatusCode() == 204)
						status = STATUS_NOT_COVERED; 
					else
						status = STATUS_OTHERWISE;
				}
			} catch (JSONException e) {
				// Malformed JSON is sent as a severe report. I/O errors are only logged, and other
				// exceptions are reported as warnings.
				Logger.LOG("UbiC/B.Map", "GetAvailableVehicleTypeTask/doInBackground: " + e.toString());
				new SystemReport(mContext, e, "Booking.Map", SystemReport.SEVERE);
				status = STATUS_OTHERWISE;
			} catch (IOException e) {
				Logger.LOG("UbiC/B.Map", "GetAvailableVehicleTypeTask/doInBackground: " + e.toString());
				Logger.LOG_E("DEBUG", e);
				status = STATUS_IO_EXCEPTION;
			} catch (Exception e) {
				Logger.LOG("UbiC/B.Map", "GetAvailableVehicleTypeTask/doInBackground: " + e.toString());
				new SystemReport(mContext, e, "Booking.Map", SystemReport.WARNING);
				status = STATUS_OTHERWISE;
			}
			return status;
		}

		@Override
		protected void onCancelled() {
			if (connection != null) {
				connection.abort();
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			
			// Runs on the UI thread. Every status except STATUS_IGNORE, failures included, saves
			// the origin as the last coverage request location.
			if (result != STATUS_IGNORE) {
				LatLng a = new LatLng(mFromLatitude, mFromLongitude);
				CommonUtils.saveLastCoverageRequestLocation(a);
			}	
			// The handler must be non-null. After a failure, the Coverage it receives may be empty
			// or only partly filled.
			mResponseHandler.onNetworkCommandCompletedExecution(result, mCurrentCoverage);

		}
	}
}
