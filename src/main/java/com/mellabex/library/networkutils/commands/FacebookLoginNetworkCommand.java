/*
 * Posts the user's first name, last name and phone number as JSON to the login endpoint in an
 * AsyncTask, then maps the reply to a status for the handler. execute reads the three strings and
 * starts the task only when the first name is non-empty. The background step builds and sends the
 * body. The UI-thread step chooses the status from the HTTP code, or shows a no-connection dialog
 * when there is no reply.
 */
package com.mellabex.library.networkutils.commands;

import android.content.Context;
import android.os.AsyncTask;

import com.mellabex.library.R;
import com.mellabex.library.networkutils.NetworkCommandInterface;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;

import java.io.IOException;

import org.json.JSONObject;

public class FacebookLoginNetworkCommand implements NetworkCommandInterface {

	/**
	 * Each status is sent with the full response: 200 gives STATUS_SUCCESSFUL, 201 gives
	 * STATUS_DOUBLE_SUCCESSFUL, and any other code gives STATUS_FAILED.
	 */
	public static final int STATUS_FAILED = 0;
	public static final int STATUS_SUCCESSFUL = 1;
	public static final int STATUS_DOUBLE_SUCCESSFUL = 2;
	
	private Context mContext = null;
	private NetworkCommandResponseInterface mResponseHandler;

	private String mFirstName = "";
	private String mLastName = "";
	private String mPhone = "";
	
	@Override
	public void execute(Context inContext, NetworkCommandResponseInterface withReturnResponseHandler, Object... andArgsIfAny) {
		mContext = inContext;
		mResponseHandler = withReturnResponseHandler;
		// Three positional strings are expected. With no arguments, or a null or empty first name,
		// nothing is sent and the handler is never called.
		if (andArgsIfAny != null && andArgsIfAny.length > 0) {
			mFirstName = (String)andArgsIfAny[0];
			mLastName = (String)andArgsIfAny[1];
			mPhone = (String)andArgsIfAny[2];
			if (mFirstName != null && !mFirstName.equalsIgnoreCase("")) {
				AsyncTaskExecutor.execute(new DoLoginWithFacebookTask());
			}
		}
	}

	/**
	 * Blocks the calling thread, so it is called only from doInBackground. A null last name or
	 * phone leaves that key out of the body, because org.json's put removes a key whose value is
	 * null.
	 */
	private MyHttpResponse loginWithFacebookASync() throws Exception {
		JSONObject jObj = new JSONObject();
		jObj.put("firstName", mFirstName);
		jObj.put("lastName", mLastName);
		jObj.put("phoneNumber", mPhone);
		MyHttpResponse result = HTTPUtils.doHTTPPostRequestWithTokenLongTimeout("https://api.taxiservice.example/userauth/login", jObj.toString());		
		return result;
	}
	
	/**
	 * Sends the login details in the background and reports the
	 * server's answer to the response handler.
	 */
	private class DoLoginWithFacebookTask extends AsyncTask<Void, Integer, MyHttpResponse> {
		
		@Override
		protected MyHttpResponse doInBackground(Void... params) {
			// Both catches return null. Only failures other than I/O are sent as severe reports.
			MyHttpResponse returnValue = null;
			try {
				returnValue = loginWithFacebookASync();
			} catch (IOException e) {
				Logger.LOG("UbiC/LoginRegister", "DoLoginWithFacebookTask(): " + e.toString());
			} catch (Exception e) {
				new SystemReport(mContext, e, "LoginRegister", SystemReport.SEVERE);
				Logger.LOG("UbiC/LoginRegister", "DoLoginWithFacebookTask2(): " + e.toString());
			}
			return returnValue;
		}

		@Override
		protected void onPostExecute(MyHttpResponse response) {	
			// A null response shows the no-connection dialog and never calls the handler.
			if (response == null) {
				DialogUtils.showMessageDialog(mContext, mContext.getResources().getString(R.string.err_no_connection_title), mContext.getResources().getString(R.string.err_no_connection));
			} else if (response.getStatusCode() == 200) {
				mResponseHandler.onNetworkCommandCompletedExecution(STATUS_SUCCESSFUL, response);
			} else if (response.getStatusCode() == 201) {
				mResponseHandler.onNetworkCommandCompletedExecution(STATUS_DOUBLE_SUCCESSFUL, response);
			} else {
				mResponseHandler.onNetworkCommandCompletedExecution(STATUS_FAILED, response);
			}
		}
	}	
}
