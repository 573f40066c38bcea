/*
 * Collects sign-up details, registers the user, then logs in with the same credentials.
 * RegisterView validates the form and returns a numeric result, which registerButtonClickAction
 * maps either to an error dialog or, on 0, to RegisterUserNetworkCommand. The register response
 * stores the email and password on Customer and chains LoginNetworkCommand. The login response
 * shows an error dialog or finishes with RESULT_OK, first opening CustomerSummary when the
 * starting intent asked for sign-in. The email and password fields carry the credentials between
 * the two requests.
 */
package com.mellabex.library.customer.login.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.customer.CustomerSummary;
import com.mellabex.library.customer.login.view.RegisterView;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.networkutils.commands.LoginNetworkCommand;
import com.mellabex.library.networkutils.commands.RegisterUserNetworkCommand;
import com.mellabex.library.otheractivities.Terms;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;

public class RegisterActivity extends UbiActivity implements View.OnClickListener,TextView.OnEditorActionListener {

	private RegisterView mView = null;
	/**
	 * Set from the SIGN_IN intent extra; when true, a successful login also opens CustomerSummary
	 * before this screen finishes.
	 */
	private boolean mSigningIn = false;
	public static final String SIGN_IN = "sign_in";
	private boolean mIsMenuDisabled = true;
	/**
	 * Captured just before the register request, so both later callbacks reuse exactly what was
	 * sent even if the fields are edited meanwhile.
	 */
	private String mRegisteredEmail;
	private String mRegisteredPass;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.cu_register);
		setActionBarTitle(getString(R.string.sign_up));
		
		/*
		 * Dynamic values
		 */
		ScrollView slOuter = (ScrollView) findViewById(R.id.sv_outer);
		slOuter.setBackgroundColor(DynamicColors.getScreenBackgroundColor());
		
		// Created after setContentView because RegisterView looks up the layout's widgets; it must
		// exist before any click reaches registerButtonClickAction.
		mView = new RegisterView(this);
		
		Bundle extras = getIntent().getExtras();
		// Without the extra, mSigningIn stays false and the screen just finishes after login.
		if(extras != null && extras.containsKey(SIGN_IN))
			mSigningIn = extras.getBoolean(SIGN_IN);
		
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		UbiAnalytics.getInstance().trackScreen("Register");
	}
	
	
	@Override
	public void onClick(View v) {		
		int id = v.getId();
		if (id == R.id.lr_register_submit_b) {
			registerButtonClickAction();
		}else if (id == R.id.lr_register_terms_tv){
			displayTermsScreen();
		}
	}
	
	private void registerButtonClickAction(){
		//Hide keyboard
		try{
			CommonUtils.hideKeyboard(RegisterActivity.this, mView.getRegisterSubmitButton().getWindowToken());
			// Codes: 0 valid, 1 bad email, 2 bad phone, 3 passwords differ, 4 a field is empty, 5
			// password too short; any other value does nothing.
			int validationResult = mView.checkValidation();
    		if (validationResult == 4) {
    			DialogUtils.showMessageDialog(RegisterActivity.this, getString(R.string.error), getString(R.string.errAllFieldsReq));
    		}else if (validationResult == 1){
    			DialogUtils.showMessageDialog(RegisterActivity.this, getString(R.string.error), getString(R.string.errInvalidEmail));
    		}else if (validationResult == 2){
    			DialogUtils.showMessageDialog(RegisterActivity.this, getString(R.string.error), getString(R.string.errInvalidPhone));
    		}else if(validationResult == 3){
    			DialogUtils.showMessageDialog(RegisterActivity.this, getString(R.string.error), getString(R.string.errPassNotMatch));
    		}else if(validationResult == 5){
    			DialogUtils.showMessageDialog(RegisterActivity.this, getString(R.string.error), PlaceHolderString.getString(getResources(), R.string.err_password_too_short_format));
    		}else if (validationResult == 0){
    			mRegisteredEmail = mView.getEnteredEmail();
    			mRegisteredPass = mView.getEnteredPassword();
    			(new RegisterUserNetworkCommand()).execute(RegisterActivity.this, mRegisterCommandResponseHandler, mView.getEnteredMobileNumber(), mView.getEnteredFirstName(), mView.getEnteredLastName(), mRegisteredEmail, mRegisteredPass);
    		}
		}catch (Exception e) {
			// An exception from hiding the keyboard, validating or starting the request is
			// reported as severe, and the user sees a could-not-send dialog.
			new SystemReport(RegisterActivity.this, e, "LoginRegister", SystemReport.SEVERE);

    		// Could not send data to server error
    		DialogUtils.showMessageDialog(RegisterActivity.this, getString(R.string.information), getString(R.string.login_error_sending_data_to_server));
    	}
		
	}

	private NetworkCommandResponseInterface mRegisterCommandResponseHandler = new NetworkCommandResponseInterface() {
		
		@Override
		public void onNetworkCommandCompletedExecution(int commandExecutionStatus,Object... PropertiesResultedInCommandExecution) {
			// Only status 1 continues the flow; other statuses are not handled in this callback.
			if(commandExecutionStatus == 1){
				// The credentials are stored on Customer before the login request starts.
				Customer.setUserName(mRegisteredEmail);
				Customer.setPassword(mRegisteredPass);
				
				UbiAnalytics.getInstance().trackUserRegistration();
				(new LoginNetworkCommand()).execute(RegisterActivity.this, mLoginCommandResponseHandler, mRegisteredEmail, mRegisteredPass);
			}
		}
	};
	
	private NetworkCommandResponseInterface mLoginCommandResponseHandler = new NetworkCommandResponseInterface() {
		@Override
		public void onNetworkCommandCompletedExecution(int commandExecutionStatus,Object... PropertiesResultedInCommandExecution) {
			if(commandExecutionStatus == 0){
				String errorMessage = (String) PropertiesResultedInCommandExecution[0];
				// The no-connection message is matched by string equality so that it gets its own
				// dialog title; any other text uses the generic error title.
				if(errorMessage.equals( getResources().getString(R.string.err_no_connection))){
					DialogUtils.showMessageDialog(RegisterActivity.this, getResources().getString(R.string.err_no_connection_title), errorMessage);	
				}else{
					DialogUtils.showMessageDialog(RegisterActivity.this, getResources().getString(R.string.error), errorMessage);
				}
			}else if (commandExecutionStatus == 1){
				UbiAnalytics.getInstance().trackUserLogin();
				// Both branches set RESULT_OK and finish, so the caller sees a successful result
				// either way.
				if(mSigningIn){
					Intent intent = new Intent(RegisterActivity.this, CustomerSummary.class);
					intent.putExtra("menu_on", true);
					startActivity(intent);
					setResult(RESULT_OK);
					finish();
				}else{
					setResult(RESULT_OK);
					finish();
				}
			} 
		};
	};


	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// The keyboard Done action submits just like the register button; returning false leaves
		// the event to the default handling as well.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			registerButtonClickAction();
		}
		return false;
	}
	
	private void displayTermsScreen(){
		Intent terms = new Intent(this, Terms.class);
		startActivity(terms);
	}
	
}
