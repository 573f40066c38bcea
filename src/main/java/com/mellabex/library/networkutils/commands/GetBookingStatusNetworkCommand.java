/*
 * Fetches one booking's details with an HTTP GET and hands only its status id back to the caller.
 * execute stores the context, handler and booking id in fields, then starts a background task. The
 * task reads those fields when it runs and sends the request off the main thread. On the main
 * thread it parses the JSON into a BookingData and passes the status id to the handler. The
 * handler is called only on a 200 response whose body parses; in every other case nothing is
 * delivered.
 */
package com.mellabex.library.networkutils.commands;

import android.content.Context;
import android.os.AsyncTask;

import com.mellabex.library.data.C;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.networkutils.NetworkCommandInterface;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetBookingStatusNetworkCommand implements NetworkCommandInterface {

	private Context mContext = null;
	private NetworkCommandResponseInterface mResponseHandler;
	private Integer  mBookingId = 0;
	
	@Override
	public void execute(Context inContext,
			NetworkCommandResponseInterface withReturnResponseHandler,
			Object... andArgsIfAny) {
		mContext = inContext;
		mResponseHandler = withReturnResponseHandler;
		
		// A missing argument list, or a null or zero id, means no request is started and the
		// handler is never called.
		if(andArgsIfAny != null && andArgsIfAny.length > 0)
		{
			mBookingId = (Integer) andArgsIfAny[0];

			if(mBookingId != null && mBookingId != 0)
			{
				AsyncTaskExecutor.execute(new GetBookingStatusTask(), new Void[0]);
			}
		}
	}
	
	private class GetBookingStatusTask extends AsyncTask<Void, Integer, MyHttpResponse>
	{

		@Override
		protected MyHttpResponse doInBackground(Void... point) {
			
			MyHttpResponse myResponse = null;
			
			try {
				// The id is read from the field when the task runs and concatenated into the path,
				// so id 42 gives .../bookings/42/details/. On IOException the failure is reported
				// and logged, and null is returned.
				myResponse = HTTPUtils.doHTTPGetRequest("https://api.ridehail.example/bookings/"+mBookingId+"/details/", 
	            		C.HTTP_HEADER_CONTENT_TYPE_JSON, 
	            		false,
	            		true);
			} catch (IOException e) {
				new SystemReport(mContext, e, "GetBookingStatusNetworkCommand/GetBookingStatusTask", SystemReport.WARNING);
				Logger.LOG_E("GetBookingStatusNetworkCommand/GetBookingStatusTask", e);
			} 
			return myResponse;
		}
		
		
		@Override
		protected void onPostExecute(MyHttpResponse response) {
			super.onPostExecute(response);
			if(response != null && response != null)
			{
				// Any other status code, like a null response, ends silently with no callback and
				// no report.
				if(response.getStatusCode() == 200)
				{
					try {
						JSONObject json_data = new JSONObject(response.getContent());
						BookingData bookingData = new BookingData();
						bookingData.fromJson(json_data);
						/**
						 * Taking only status of booking.
						 */
						int currentStatus = bookingData.getStatusId();
						mResponseHandler.onNetworkCommandCompletedExecution(currentStatus);
					} catch (JSONException e) {
						new SystemReport(mContext, e, "GetBookingStatusNetworkCommand/GetBookingStatusTask", SystemReport.WARNING);
						Logger.LOG_E("GetBookingStatusNetworkCommand/GetBookingStatusTask", e);
					} catch (ParseException e) {
						new SystemReport(mContext, e, "GetBookingStatusNetworkCommand/GetBookingStatusTask", SystemReport.WARNING);
						Logger.LOG_E("GetBookingStatusNetworkCommand/GetBookingStatusTask", e);
					}
				}
			}
		}
		
	}
}
