package com.mellabex.library.networkutils.commands;

import android.content.Context;
import android.os.AsyncTask;

import com.mellabex.library.R;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.networkutils.NetworkCommandInterface;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.MyProgressDialog;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;

import java.io.IOException;

import org.json.JSONObject;

public class RegisterUserNetworkCommand implements NetworkCommandInterface {
	public static final int STATUS_SUCCESSFUL = 1;
	public static final int STATUS_FAILED = 0;

	private Context mContext = null;
	private NetworkCommandResponseInterface mResponseInterface = null;
	private String mMobileNumber = "";
	private String mFirstName = "";
	private String mLastName = "";
	private String mEmail = "";
	private String mPassword = "";

	@Override
	public void execute(Context inContext, NetworkCommandResponseInterface withReturnResponseHandler, Object... andArgsIfAny) {
		mContext = inContext;
		mResponseInterface = withReturnResponseHandler;
		if (andArgsIfAny != null && andArgsIfAny.length > 0) {
			// Fewer than five arguments throws ArrayIndexOutOfBoundsException here, before any
			// task starts.
			mMobileNumber = (String) andArgsIfAny[0];
			mFirstName = (String) andArgsIfAny[1];
			mLastName = (String) andArgsIfAny[2];
			mEmail = (String) andArgsIfAny[3];
			mPassword = (String) andArgsIfAny[4];

			AsyncTaskExecutor.execute(new DoRegisterTask());
		}
	}

	/**
	 * Returns the HTTP status unchanged; exceptions from JSON building or the POST go to
	 * doInBackground.
	 */
	private int registerASync() throws Exception {
		int result = 0;
		JSONObject jObj;
		jObj = new JSONObject();

    jObj.put("email", mEmail);
    jObj.put("firstName", mFirstName);
    jObj.put("lastName", mLastName);
    jObj.put("phoneNumber", mMobileNumber);
    jObj.put("password", mPassword);
    
    // Logged copy of the request body with the password masked
    String loggableBody = new JSONObject(jObj.toString()).put("password", "***").toString();
    Logger.LOG("registration param", loggableBody);
    Logger.LOG("URL", "https://api.ridebooking.example/customers/");
    Logger.LOG("REQ BODY", loggableBody);
    // The body sent here still contains the real password.
    MyHttpResponse request = HTTPUtils.doHTTPPostRequestLongTimeout("https://api.ridebooking.example/customers/", jObj.toString());
    result = request.getStatusCode();
    
		return result;
	}

	private class DoRegisterTask extends AsyncTask<Void, Integer, Integer> {

		private MyProgressDialog myProgressDialog = null;

		@Override
		protected void onPreExecute() {
			myProgressDialog = new MyProgressDialog(mContext);
			myProgressDialog.showTitle(mContext.getResources().getString(R.string.waitWhileProcessing));
			myProgressDialog.showMessage(mContext.getResources().getString(R.string.pdg_register));
		}

		@Override
		protected Integer doInBackground(Void... afterRegistration) {
			Integer i;
			try {
				i = registerASync();
			}
			catch (IOException e) {
				Logger.LOG("ERROR", e.toString());
				// 500 makes onPostExecute show the no-connection dialog; a real 500 from the
				// server leads to the same dialog.
				i = 500;
			}
			catch (Exception e) {
				new SystemReport(mContext, e, "LoginRegister", SystemReport.SEVERE);
				Logger.LOG("ERROR", e.toString());
				// 404 matches no specific branch, so it gets the generic registration-failed
				// dialog.
				i = 404;
			}
			return i;
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				if (myProgressDialog != null) {
					myProgressDialog.dismiss();
				}

				// Only 201 counts as success; a 200 would show the failure dialog.
				if (result == 201) {
					mResponseInterface.onNetworkCommandCompletedExecution(RegisterUserNetworkCommand.STATUS_SUCCESSFUL);
				}
				else if (result == 403) {
					String message = PlaceHolderString.getString(mContext.getResources(), R.string.errRagistrationDuplicate_format);
					DialogUtils.showMessageDialog(mContext, mContext.getString(R.string.error), message);
				}
				else if (result == 500) {
					DialogUtils.showMessageDialog(mContext, mContext.getString(R.string.err_no_connection_title), mContext.getString(R.string.err_no_connection));
				}
				else {
					DialogUtils.showMessageDialog(mContext, mContext.getString(R.string.error), mContext.getString(R.string.errRagistrationFail));
				}
			}
			catch (Exception e) {
				Logger.LOG("ERROR", e.toString());
			}
		}
	}
}
