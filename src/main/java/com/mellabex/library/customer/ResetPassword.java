/*
 * Lets a user set a new password with a reset code, for the username passed in the launching
 * intent's extras. The submit button checks the fields locally, in order. If all pass,
 * SetPasswordTask shows a progress dialog and runs setPasswordASync on a background thread. That
 * method sends a PUT with the username, code and new password, and turns the response into a title
 * and message pair. onPostExecute shows the pair through showMessage. Any title other than the
 * error title counts as success and leads on to the login screen. Success also stores the username
 * and password on Customer.
 */
package com.mellabex.library.customer;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.customer.login.controller.LoginRegisterV2Activity;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.MyProgressDialog;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;

import java.net.SocketException;
import java.net.UnknownHostException;

import org.json.JSONObject;

public class ResetPassword extends UbiActivity {

    private UbiEditText mPassword1;
    private UbiEditText mPassword2;
    private UbiEditText mResetCode;
    private MyProgressDialog myProgressDialog;
	private String mUsername;
	private UbiActionButton mSubmit;


	/**
	 * Background task that wraps setPasswordASync: dialog first, HTTP work off the main thread,
	 * result dialog last.
	 */
	private class SetPasswordTask extends AsyncTask<Void, Integer, String[]> {

		@Override
		protected void onPreExecute() {
			myProgressDialog = new MyProgressDialog(ResetPassword.this);
			myProgressDialog.showTitle(getResources().getString(
					R.string.waitWhileProcessing));
			myProgressDialog.showMessage(getResources().getString(
					R.string.pdg_set_password));
		}

		@Override
		protected String[] doInBackground(Void... username) {

			// This array is only used if setPasswordASync throws past its own handlers. The error
			// title set here keeps onPostExecute on this screen.
			String[] result = new String[2];
			try {
				result = setPasswordASync();
			} catch (Exception e) {
				new SystemReport(ResetPassword.this, e, "ResetPassword", SystemReport.SEVERE);
				Logger.LOG("ERROR", e.toString());
				result[0] = getString(R.string.cu_rp_error_title);
				result[1] = getString(R.string.cu_rp_retreivePasswordError);
			}

			return result;
		}

		@Override
		protected void onPostExecute(String[] result) {
			try {
				// The dismiss is wrapped so a failure here cannot stop the result dialog from
				// being shown.
				myProgressDialog.dismiss();
			} catch (Exception e) {
				Logger.LOG("ERROR", e.toString());
			}
			try {
				// Success is worked out by comparing titles. A 403 gives the error title plus the
				// server text, so the user stays here. A 200 gives the success title, so the user
				// goes on to login.
				boolean shouldGoToLoginScreen = (result[0].equals(getString(R.string.cu_rp_error_title)) == false);
				showMessage(result[0], result[1], false, shouldGoToLoginScreen);
			} catch (Exception e) {
				Logger.LOG("ERROR", e.toString());
			}

		}
	}

    /**
     * A "username" extra is required. Without it, finish() is called, although initUI still runs
     * for this instance.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //No transition animations
        getWindow().setWindowAnimations(0);


        setContentView(R.layout.cu_reset_password);

        setActionBarTitle(getString(R.string.cu_rp_subtitle));
        // Get passed values
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("username"))
                mUsername = extras.getString("username");
            else
                finish();
        } else
            finish();

        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reported on every resume, not only on first creation.
        UbiAnalytics.getInstance().trackScreen("Reset Password");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The username is stored under the same key the intent extras use.
        outState.putString("username", mUsername);
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        // Up navigation always goes to LoginRegisterV2Activity, whatever screen started this one.
        return new Intent(this, LoginRegisterV2Activity.class);
    }

    private void initUI() {

        mSubmit = (UbiActionButton) findViewById(R.id.submit);
        mPassword1 = (UbiEditText) findViewById(R.id.password1);
        mPassword2 = (UbiEditText) findViewById(R.id.password2);
        mResetCode = (UbiEditText) findViewById(R.id.resetCode);
        // Mask the passwords while keeping the default font
		mPassword1.setTypeface(Typeface.DEFAULT);
		mPassword1.setTransformationMethod(new PasswordTransformationMethod());

		mPassword2.setTypeface(Typeface.DEFAULT);
		mPassword2.setTransformationMethod(new PasswordTransformationMethod());

		mSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitPassword();

			}
		});
	}

	private void submitPassword() {
		// Checks run in order and the first failure shows its message and stops. Passwords are
		// trimmed before comparing, so "abc " matches "abc". Mismatch and too-short errors clear
		// both password fields; missing-field errors keep what was typed.
		if (mResetCode.getText().toString().trim().equals("")) {
			showMessage(getString(R.string.cu_rp_missing_title),
					getString(R.string.cu_rp_missing_message1), false, false);
		} else if (mPassword1.getText().toString().trim().equals("")) {
			showMessage(getString(R.string.cu_rp_missing_title),
					getString(R.string.cu_rp_missing_message2), false, false);

		} else if (mPassword2.getText().toString().trim().equals("")) {
			showMessage(getString(R.string.cu_rp_missing_title),
					getString(R.string.cu_rp_missing_message2), false, false);

		} else if (mPassword1.getText().toString().trim().equals(
				mPassword2.getText().toString().trim()) == false) {
			showMessage(getString(R.string.cu_rp_match_title),
					getString(R.string.cu_rp_match_message), true, false);
		} else if    (CommonUtils.isPasswordLengthAlrightFor(mPassword2.getText().toString().trim()) != true ){
			showMessage(getString(R.string.error),PlaceHolderString.getString(getResources(),R.string.err_password_too_short_format) , true, false);

		} else {
			// The empty Void array matches doInBackground, which ignores its parameters.
			AsyncTaskExecutor.execute(new SetPasswordTask(), new Void[0]);
		}
	}

	/**
	 * The defaults mean any path that does not overwrite them returns an error pair.
	 */
	private String[] setPasswordASync() {
		String[] result = new String[2];
        result[0] = getString(R.string.cu_rp_error_title);
        result[1] = "Unknown Error";


		try {
			JSONObject jObj = new JSONObject();
			jObj.put("username", mUsername);
			jObj.put("resetCode", mResetCode.getText().toString().trim());
			// The trimmed password is sent, which is the same value that was validated and later
			// stored on Customer.
			jObj.put("newPassword", mPassword1.getText().toString().trim());

			String url = "https://api.taxi-service.example/auth/updatePassword/";
			MyHttpResponse myHttpResponse = HTTPUtils.doHTTPPutRequest(url, jObj
					.toString());
			Logger.LOG("status code for reset password", "is " + myHttpResponse.getStatusCode() + ", content: " + myHttpResponse.getContent());
			// Only status 200 counts as success. Every other code falls to the error branches.
			if ( myHttpResponse.getStatusCode() == 200) {
                result[0] = getString(R.string.cu_rp_success_title);
                result[1] =  getString(R.string.cu_rp_success_message1) + " "
                        + mUsername + " "
                        + getString(R.string.cu_rp_success_message2);

                // Copy the username and password to Customer object
                Customer.setUserName(mUsername);
                Customer.setPassword(mPassword1.getText().toString().trim());
			}else {
                if (myHttpResponse.getStatusCode() == 403) {
                    // A 403 body is read as JSON and its "text" field is shown. An empty body, or
                    // one without "text", gives an empty message. A body that is not JSON throws
                    // and ends in the generic Exception handler.
                    String content = myHttpResponse.getContent();

                    String contentShow = "";
                    if (content != null && !content.equals("")) {
                        JSONObject json = new JSONObject(content);
                        if (json.has("text"))
                            contentShow = json.getString("text");
                    }
                    result[0] = getString(R.string.cu_rp_error_title);
                    result[1] = contentShow;
                } else {
                    result[0] = getString(R.string.cu_rp_error_title);
                    result[1] = getString(R.string.cu_rp_retreivePasswordError);
                }
            }


		} catch (UnknownHostException e) {
            // Lookup and socket failures get the no-connection message and are logged without a
            // SystemReport. Other exceptions are reported as SEVERE.
            result[0] = getString(R.string.cu_rp_error_title);
            result[1] = getString(R.string.err_no_connection);
			Logger.LOG("ERROR", e.toString());
		} catch (SocketException e) {
            result[0] = getString(R.string.cu_rp_error_title);
            result[1] = getString(R.string.err_no_connection);
			Logger.LOG("ERROR", e.toString());
		} catch (Exception e) {
			new SystemReport(ResetPassword.this, e, "ResetPassword", SystemReport.SEVERE);
            result[0] = getString(R.string.cu_rp_error_title);
            result[1] = getString(R.string.cu_rp_retreivePasswordError);
			Logger.LOG("ERROR", e.toString());
		}

		return result;
	}

	private void showMessage (String title, String message, final boolean deletePasswords, final boolean goToLoginScreen) {
		try {
			// This can run before any task has created the dialog; the empty catch absorbs that
			// failure.
			myProgressDialog.dismiss();
		} catch (Exception e) {
		}
		try {
			DialogUtils.showMessageDialog(this, title, message,
					new DialogResponseHandlerInterface() {

						@Override
						public void onConfirmationSelection(Object arg) {
							// Runs only when the user confirms, so fields are cleared and
							// navigation happens after the dialog is dismissed.
							if (deletePasswords) {
								mPassword1.setText("");
								mPassword2.setText("");
								mPassword1.requestFocus();
							}
							if (goToLoginScreen) {
								Intent myIntent = new Intent(
										ResetPassword.this, LoginRegisterV2Activity.class);
								// The "sign_in" flag is set and this screen is finished, so Back
								// does not return to the reset form.
								myIntent.putExtra("sign_in", true);
								startActivity(myIntent);
								finish();							}
						}

						@Override
						public void onCancellationSelection() {
						}

					});
		} catch (Exception e) {
			Logger.LOG("UbiC/ResetPassword", "showMessage(): " + e.toString());
		}
	}
}
