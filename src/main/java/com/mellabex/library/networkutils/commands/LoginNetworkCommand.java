/*
 * Logs a customer in against the booking API on a background task while a progress dialog is
 * shown, and reports the outcome to the caller's handler. execute reads the user name and password
 * from the first two arguments and starts DoLoginTask only when both are non-empty. loginASync
 * stores state on Customer, validates the token and, on a valid reply, logs the customer in and
 * starts follow-up network work. An empty string means success and any other string is a
 * user-facing error, which onPostExecute maps to STATUS_SUCCESSFUL or STATUS_FAILED.
 */
package com.mellabex.library.networkutils.commands;

import android.content.Context;
import android.os.AsyncTask;

import com.mellabex.library.R;
import com.mellabex.library.model.Customer;
import com.mellabex.library.networkutils.NetworkCommandInterface;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.receivers.C2DMReceiver;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.OAuthUtils;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.MyProgressDialog;

import java.io.IOException;
import java.net.UnknownHostException;

import org.json.JSONObject;

public class LoginNetworkCommand implements NetworkCommandInterface {

  public static final int STATUS_SUCCESSFUL = 1;
  public static final int STATUS_FAILED = 0;

  private Context mContext = null;
  private NetworkCommandResponseInterface mResponseHandler = null;
  private String mUserName = "";
  private String mPassword = "";

  @Override
  public void execute(Context inContext, NetworkCommandResponseInterface withReturnResponseHandler, Object... andArgsIfAny) {
    mContext = inContext;
    mResponseHandler = withReturnResponseHandler;
    if (andArgsIfAny != null && andArgsIfAny.length > 0) {
      mUserName = (String) andArgsIfAny[0];
      // A one-element argument array throws ArrayIndexOutOfBoundsException here, on the caller's
      // thread.
      mPassword = (String) andArgsIfAny[1];
      if (mUserName != null && mPassword != null && !mUserName.equalsIgnoreCase("") && !mPassword.equalsIgnoreCase("")) {
        AsyncTaskExecutor.execute(new DoLoginTask(), false);
      }
    }
  }

  /**
   * When afterRegistration is true, the stored credentials are left alone and only the
   * phone-verified flag is cleared; otherwise the credentials from execute are stored before the
   * request. Both social-login flags are cleared either way.
   */
  private String loginASync(boolean afterRegistration) {
    try {
      if (afterRegistration) {
        Customer.setPhoneNumberVerified(false);
      }
      else {
        Customer.setUserName(this.mUserName);
        Customer.setPassword(this.mPassword);
      }

      OAuthUtils.setFacebookLoggedIn(false);
      OAuthUtils.setGoogleLoggedIn(false);

      MyHttpResponse result = HTTPUtils.doHTTPGetRequest("https://api.ridebooking.example/auth/validateUserToken/", null);

      Logger.LOG("result for login", "status is " + result.getStatusCode() + " and content is " + result.getContent());

      if (result.getStatusCode() == 200 && result.getContent() != null && !result.getContent().equals("")) {
        // Extract user id from received JSON
        JSONObject jsonData = new JSONObject(result.getContent());
        // If the reply has no customer id, this block is skipped and control reaches the generic
        // login error at the end, not the invalid-credentials message.
        if (!Customer.getCustomerIdFromMellaBexJSON(jsonData).equals("")) { // we have valid response
         
          // The customer id is the trimmed "text" value up to its first semicolon, so "1234;abc"
          // gives "1234"; with no semicolon, substring(0, -1) throws and the generic catch reports
          // a login error.
          String custId = jsonData.getString("text").trim().substring(0, jsonData.getString("text").trim().indexOf(";"));

          if (afterRegistration) {
            Customer.login(this.mUserName, this.mPassword, custId);
          }
          else {
            Customer.login(this.mUserName, this.mPassword, custId);
          }

          Logger.LOG("result", "" + custId);

          // The push registration id is sent only when one exists and the server has not yet been
          // told of it.
          if (!CommonUtils.getNotificationRegistrationId().equals("") && !CommonUtils.isServerNotifiedOfRegistrationId()) {
            AsyncTaskExecutor.execute(new C2DMReceiver.SendRegIdToServerTask(this.mContext));
          }

          // This download is started with a null handler, so its result is not reported back here.
          DownloadPublicLocationsForSearchNetworkCommand networkCommand = new DownloadPublicLocationsForSearchNetworkCommand();
          networkCommand.execute(this.mContext, null);
          return "";
        }
      }
      else {
        // Any non-200 status or empty body, server errors included, is shown as a bad user name or
        // password.
        return this.mContext.getString(R.string.invalidUsernamePassword);
      }
    }
    catch (UnknownHostException e) {
      return this.mContext.getString(R.string.err_no_connection);
    }
    catch (IOException e) {
      return this.mContext.getString(R.string.err_no_connection);
    }
    catch (Exception e) {
      new SystemReport(this.mContext, e, "LoginRegister", SystemReport.SEVERE);
      return this.mContext.getString(R.string.login_error_message);
    }
    return this.mContext.getString(R.string.login_error_message);
  }

  private class DoLoginTask extends AsyncTask<Boolean, Integer, String> {

    MyProgressDialog myProgressDialog = null;

    @Override
    protected void onPreExecute() {
      myProgressDialog = new MyProgressDialog(mContext);
      myProgressDialog.showTitle(mContext.getResources().getString(R.string.waitWhileProcessing));
      myProgressDialog.showMessage(mContext.getResources().getString(R.string.pdg_login));
    }

    @Override
    protected String doInBackground(Boolean... afterRegistration) {
      String s;
      try {
        s = loginASync(afterRegistration[0]);
        // Customer details are fetched only after a successful login; if that fetch throws, the
        // user sees a login error even though Customer.login has already run.
        if (s.equals("")) {
          Customer.downloadCustomerDetailsFromServer();  
        }
        
      }
      catch (Exception e) {
        new SystemReport(mContext, e, "LoginRegister", SystemReport.SEVERE);
        Logger.LOG("ERROR", e.toString());
        s = mContext.getString(R.string.login_error_message);
      }
      return s;
    }

    @Override
    protected void onPostExecute(String message) {
      try {
        // A failed dismiss is only logged, so the handler is still notified.
        myProgressDialog.dismiss();
      }
      catch (Exception e) {
        Logger.LOG("ERROR", e.toString());
      }
      if (!message.equals("")) {
        mResponseHandler.onNetworkCommandCompletedExecution(LoginNetworkCommand.STATUS_FAILED, message);
      }
      else {
        mResponseHandler.onNetworkCommandCompletedExecution(LoginNetworkCommand.STATUS_SUCCESSFUL, message);
      }

    }
  }
}
