/*
 * Lets a user request a password reset by phone number or email address. onCreate builds a
 * LostPasswordView, which wires the retrieve button back to this activity as its click listener.
 * onClick builds the user name from the view's fields and, if it is not blank, runs
 * RetrievePasswordNetworkCommand with the listener below. On success that listener opens
 * ResetPassword with the user name; otherwise it shows the returned error, or a generic one, as a
 * toast.
 */
package com.mellabex.library.customer.login.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.customer.ResetPassword;
import com.mellabex.library.customer.login.view.LostPasswordView;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.networkutils.commands.RetrievePasswordNetworkCommand;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;

public class LostPasswordActivity extends UbiActivity implements View.OnClickListener {

	private LostPasswordView mView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.cu_lost_password);
		setActionBarTitle(getResources().getString(R.string.retreivePasswordScreenTitle));
		// Must run after setContentView, because the view looks up its widgets and attaches this
		// activity as the button's click listener.
		mView = new LostPasswordView(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		UbiAnalytics.getInstance().trackScreen("Lost Password");
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.cu_lost_passwrd_retrieve_b) {
			String enteredUserName = getEnteredUsername();
			// A blank or whitespace-only user name shows a missing-info dialog and sends no
			// request; the test below is the exact negation, so only one branch runs.
			if(enteredUserName.trim().equals(""))
				DialogUtils.showMessageDialog(this,getString(R.string.login_error_missing_info),PlaceHolderString.getString(getResources(), R.string.login_error_missing_info_message_format));
			if(!enteredUserName.trim().equals("")){
				(new RetrievePasswordNetworkCommand()).execute(this, mOnRetrievePasswordNetworkCommandCompletionListener, enteredUserName);
			}
		} 
	}

	private NetworkCommandResponseInterface mOnRetrievePasswordNetworkCommandCompletionListener = new NetworkCommandResponseInterface() {
		
		@Override
		public void onNetworkCommandCompletedExecution(int commandExecutionStatus,Object... PropertiesResultedInCommandExecution) {
			// Status 1 counts as success; the user name passed on is read again from the fields
			// here, so it reflects their content when the response arrives.
			if(commandExecutionStatus == 1)
			{
				Intent intent = new Intent(LostPasswordActivity.this,ResetPassword.class);
				intent.putExtra("username", getEnteredUsername());
				startActivity(intent);
			}
			else
			{
				// When the command returns no values, neither toast is shown.
				if (PropertiesResultedInCommandExecution != null && PropertiesResultedInCommandExecution.length > 0) {
					String error 	= (String) PropertiesResultedInCommandExecution[0];
					// A null or empty message falls back to the generic retreivePasswordError
					// string.
					if (error != null && !error.equals(""))
						Toast.makeText(LostPasswordActivity.this, error, Toast.LENGTH_LONG).show();
					else
						Toast.makeText(LostPasswordActivity.this, getString(R.string.retreivePasswordError), Toast.LENGTH_LONG).show();
				}
				
			}
		}
	};

	private String getEnteredUsername() {
		// Code and number are joined with no separator.
		String enteredUserName = mView.getEnteredCountryCode() + mView.getEnteredPhoneNumber();
		// The phone field decides the source: a code "+44" with number "123" gives "+44123", but a
		// blank number (spaces only count as blank) makes the email address the user name.
		if(mView.getEnteredPhoneNumber().trim().equals(""))	// if phone number is not provided, 
			enteredUserName = mView.getEnteredEmailAddress(); // then get email address
		return enteredUserName;
	}
}
