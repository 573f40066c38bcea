/*
 * Downloads the customer's details in an AsyncTask and passes the resulting code to an optional
 * handler on the UI thread. Arguments are ignored.
 */
package com.mellabex.library.networkutils.commands;

import android.content.Context;
import android.os.AsyncTask;

import com.mellabex.library.model.Customer;
import com.mellabex.library.networkutils.NetworkCommandInterface;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.SystemReport;

public class DownloadCustomerDetailsNetworkCommand implements NetworkCommandInterface {

	private Context mContext = null;
	private NetworkCommandResponseInterface mResponseHandler = null;
	
	@Override
	public void execute(Context inContext, NetworkCommandResponseInterface withReturnResponseHandler, Object... andArgsIfAny) {
		// The context is used only for the failure report in the background task.
		mContext = inContext;
		mResponseHandler = withReturnResponseHandler;
		AsyncTaskExecutor.execute(new DownloadCustomerDetailsTask());
	}
	
	private class DownloadCustomerDetailsTask extends AsyncTask<Void, Integer, Integer> {
		
		@Override
		protected Integer doInBackground(Void... params) {
			int ret = 0;
			try {
				// The download's own return value is passed through unchanged. Any exception is
				// sent as a warning report and replaced by 404, so the handler sees a thrown
				// failure the same way as a returned 404.
				ret = Customer.downloadCustomerDetailsFromServer();	
			} catch (Exception e) {
				new SystemReport(mContext, e, "LoginRegister", SystemReport.WARNING);
				Logger.LOG("UbiC/LoginRegister", "DownloadCustomerDetailsTask: " + e.toString());
				ret = 404;
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Integer returnCode) {
			super.onPostExecute(returnCode);
			// Runs on the UI thread. The handler is optional and gets the download's
			// return code.
			if (mResponseHandler != null)
				mResponseHandler.onNetworkCommandCompletedExecution(returnCode);
		}
	}
}
