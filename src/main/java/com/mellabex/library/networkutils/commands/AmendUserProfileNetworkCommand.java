/*
 * Sends a customer's new first name, last name and phone number to the server as a JSON PUT on a
 * background task, showing a progress dialog meanwhile. execute stores the values in fields, and
 * the task calls editProfileASync off the main thread. onPostExecute then hands the response to
 * the stored handler with STATUS_SUCCESSFUL for HTTP 200 or STATUS_FAILED otherwise.
 */
package com.mellabex.library.networkutils.commands;

import android.content.Context;
import android.os.AsyncTask;

import com.mellabex.library.R;
import com.mellabex.library.model.Customer;
import com.mellabex.library.networkutils.NetworkCommandInterface;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.MyProgressDialog;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class AmendUserProfileNetworkCommand implements NetworkCommandInterface{
	public static final int STATUS_FAILED = 0;
	public static final int STATUS_SUCCESSFUL = 1;
	
	private Context mContext = null;
	private NetworkCommandResponseInterface mResponseHandler = null;
	
	/**
	 * These default to empty strings and are overwritten only when execute receives arguments.
	 */
	private String mFirstName = "";
	private String mLastName = "";
	private String mPhone = "";

	@Override
	public void execute(Context _context, NetworkCommandResponseInterface _returnResponseHandler, Object... _argsIfAny) {
		mContext = _context;
		mResponseHandler = _returnResponseHandler;
		
		if(_argsIfAny != null && _argsIfAny.length > 0){
			mFirstName = (String) _argsIfAny[0];
			mLastName = (String) _argsIfAny[1];
			mPhone = (String) _argsIfAny[2];
			
			// The task starts only when the first and last names are non-empty and the phone is
			// non-null; an empty phone number is allowed. If the check fails, no callback is made.
			if(mFirstName != null && mLastName != null && mPhone != null && mFirstName.equalsIgnoreCase("") == false && mLastName.equalsIgnoreCase("") == false){
				AsyncTaskExecutor.execute(new DoAmendUserProfileTask());
			}
		}
	}
	
	private MyHttpResponse editProfileASync() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException, JSONException {
		//=================ONLY SEND THE UPDATE IF USER LOGGED IN
		if(Customer.getUserName().equals("") == false && Customer.isLoggedIn()){
			JSONObject jObj = new JSONObject();
			jObj.put("customerId",Customer.getCustomerId());
			jObj.put("email", Customer.getUserName());
			jObj.put("firstName", mFirstName);
			jObj.put("lastName", mLastName);
			jObj.put("phoneNumber", mPhone);
			
			String body = jObj.toString();
			
			// The customer id goes into both the URL path and the body, and the email sent is the
			// current user name rather than a value passed to execute.
			MyHttpResponse response = HTTPUtils.doHTTPPutRequest("https://api.taxi-service.example/customers/"+Customer.getCustomerId(), body);
			Logger.LOG("UbiC/LoginRegister", "editProfileASync: "+response.getStatusCode()+" "+response.getContent());
			return response;
		}else{
			return new MyHttpResponse(false, mContext.getResources().getString(R.string.pr_error_profile_change_general));
		}
	}
	
	/*
	TASK BLOCK STARTS
	 */
	
	private class DoAmendUserProfileTask extends AsyncTask<Void, Integer, MyHttpResponse>{
		private MyProgressDialog myProgressDialog = null;
		@Override
		protected void onPreExecute() {
			// Dialog setup errors are only logged and leave the dialog null, which onPostExecute
			// checks before dismissing.
			try{
                myProgressDialog = new MyProgressDialog(mContext);
                myProgressDialog.showTitle(mContext.getResources().getString(R.string.waitWhileProcessing));
                myProgressDialog.showMessage(mContext.getResources().getString(R.string.pdg_edit_profile));
			}catch (Exception e){
				Logger.LOG("UbiC/LoginRegister", " DoAmendUserProfileTask(): "+e.toString());
			}
		}

		@Override
		protected MyHttpResponse doInBackground(Void... _afterRegistration) {
			try{
				MyHttpResponse result = editProfileASync();
				return result;
			} catch (IOException e) {
				Logger.LOG("UbiC/LoginRegister", "DoAmendUserProfileTask(): "+e.toString());
			} catch (Exception e){
                new SystemReport(mContext, e, "LoginRegister", SystemReport.SEVERE);
				Logger.LOG("UbiC/LoginRegister", "DoAmendUserProfileTask(): "+e.toString());
			}

			return new MyHttpResponse(false, mContext.getResources().getString(R.string.pr_error_profile_change_general));
		}

		@Override
		protected void onPostExecute(MyHttpResponse _response) {
			if(myProgressDialog != null){
                myProgressDialog.dismiss();
            }
			
			// Only status 200 counts as success; the response object is passed in both cases so
			// the handler can read its content.
			if(_response != null && _response.getStatusCode() == 200){
				mResponseHandler.onNetworkCommandCompletedExecution(STATUS_SUCCESSFUL, _response);
			}else{
				mResponseHandler.onNetworkCommandCompletedExecution(STATUS_FAILED, _response);
			}
		}
	}

    /*
    TASK BLOCK ENDS
     */
}
