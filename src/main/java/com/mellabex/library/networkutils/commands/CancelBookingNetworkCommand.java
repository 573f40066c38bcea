/*
 * Cancels one booking on the server from a background task, with a progress dialog shown while it
 * runs. execute keeps the BookingData and handler, and doInBackground calls
 * MellabexServerCommunications.cancelBookingFor with the booking id. onPostExecute turns the
 * result into a toast, a callback with STATUS_CANCEL_SUCCESSFUL or STATUS_CANCEL_FAILED, or both.
 */
package com.mellabex.library.networkutils.commands;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.mellabex.library.R;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.model.Booking;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.networkutils.NetworkCommandInterface;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.utils.MellabexServerCommunications;
import com.mellabex.library.viewsutils.MyProgressDialog;

import org.json.JSONObject;

public class CancelBookingNetworkCommand implements NetworkCommandInterface {
	/**
	 * Success is 0 and failure is 1, the reverse of the values used by
	 * AmendUserProfileNetworkCommand, so handlers should compare against these constants.
	 */
	public static final int STATUS_CANCEL_SUCCESSFUL = 0;
	public static final int STATUS_CANCEL_FAILED = 1;

    private Context mContext = null;
    private BookingData mBookingToCancel = null;

	private NetworkCommandResponseInterface mResponseHandler;

	@Override
	public void execute(Context _context, NetworkCommandResponseInterface _returnResponseHandler, Object... _argsIfAny) {
        mContext = _context;
		mResponseHandler = _returnResponseHandler;

		if(_argsIfAny != null && _argsIfAny.length > 0){
			mBookingToCancel = (BookingData)_argsIfAny[0];

			if(mBookingToCancel != null){
				AsyncTaskExecutor.execute(new DoCancelBookingTask());
			}
		}
	}


	/*
    TASK BLOCK STARTS
     */
	private class DoCancelBookingTask extends AsyncTask<Void, Integer, MyHttpResponse> {
		MyProgressDialog dialogAsync = null;

		@Override
		protected void onPreExecute() {
			// Flags the customer's bookings as changed before the request is sent, so the flag is
			// set even if cancellation fails.
			Customer.setChangedBooking(true);

			dialogAsync = new MyProgressDialog(mContext);
			dialogAsync.showTitle(mContext.getResources().getString(R.string.waitWhileProcessing));
			dialogAsync.showMessage(mContext.getResources().getString(R.string.pdg_cancel_booking));
		}

		@Override
		protected MyHttpResponse doInBackground(Void... point) {
			MyHttpResponse response = null;

			try{
				response = MellabexServerCommunications.cancelBookingFor(mBookingToCancel.getId());
				// Cancellation is tracked for analytics only on HTTP 200; any exception makes the
				// result null, which onPostExecute treats as a cancel error.
				if(response != null && response.getStatusCode() == 200){
					UbiAnalytics.getInstance().trackCancellation(new Booking(mBookingToCancel));
				}

			}catch (Exception e1){
                new SystemReport(mContext, e1, "BookingDetails", SystemReport.WARNING);
				Logger.LOG_E("UbiC/BookingDetails", e1);
				response = null;
			}

			return response;
		}

		@Override
		protected void onPostExecute(MyHttpResponse result) {
			// A failure to dismiss the dialog is ignored so the result handling below still runs.
			try{dialogAsync.dismiss();}catch (Exception e){}

			// Null and unexpected codes show the cancel error toast and -1 shows the no-connection
			// toast; each of these cases ends with the failure callback after the chain.
			if (result == null){
                Toast.makeText(mContext, mContext.getResources().getString(R.string.b_bdt_cancel_error), Toast.LENGTH_LONG).show();
			
			}else if (result.getStatusCode() == -1){
				//=================NO CONNECTION

				Toast.makeText(mContext, mContext.getResources().getString(R.string.err_no_connection), Toast.LENGTH_LONG).show();
				
			}else if (result.getStatusCode() == 200){
				//=================SUCCESS
				String responseMessage = null;
				try{
					// The success message comes from an optional text field; if the body is not
					// JSON or lacks that field, null is passed to the handler.
					JSONObject object = new JSONObject(result.getContent());
					
					if(object.has("text")){
						responseMessage = object.getString("text");
					}
				}catch(Exception e3){
					Logger.LOG("UbiC/CancelBookingNetworkCommand", e3.toString());
				}
				
				mResponseHandler.onNetworkCommandCompletedExecution(STATUS_CANCEL_SUCCESSFUL, responseMessage);
				// Returning here keeps the failure callback below from also firing after success.
				return;
			} else {
				//=================UNKNOWN ERROR
				Toast.makeText(mContext, mContext.getResources().getString(R.string.b_bdt_cancel_error), Toast.LENGTH_LONG).show();
			}
			mResponseHandler.onNetworkCommandCompletedExecution(STATUS_CANCEL_FAILED);
			
		}
	}

    /*
    TASK BLOCK ENDS
     */
}
