/*
 * Wires the lost-password screen: it sets the formatted description text, sends retrieve-button
 * clicks to the hosting activity, and reads the country code, phone number and email fields on
 * request. The hosting activity must have inflated the layout first and must implement
 * View.OnClickListener.
 */
package com.mellabex.library.customer.login.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Spinner;

import com.mellabex.library.R;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.spinners.PhoneCountryCodeSpinnerUtil;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

public class LostPasswordView {

	private Activity mContext = null;
	private Spinner mPhoneCountryCodeSP = null;
	private PhoneCountryCodeSpinnerUtil mSpinnerUtil = null;
	
	public LostPasswordView(Context context) {
		mContext = (Activity) context;
		initUI();
	}
	
	private void initUI() {
		((UbiTextView)mContext.findViewById(R.id.lnrLostPasswordRetrievePassScreenDescTV)).setText(PlaceHolderString.getString(mContext.getResources(), R.string.retreivePasswordScreenDescription_format));
		((UbiActionButton)mContext.findViewById(R.id.cu_lost_passwrd_retrieve_b)).setOnClickListener((View.OnClickListener) mContext);
		initPhoneCountryCodeSpinner();
	}
	
	private void initPhoneCountryCodeSpinner() {
		// Initialize the combo box for phone countrycode
		mPhoneCountryCodeSP = (Spinner) mContext.findViewById(R.id.cu_lost_passwd_phoneCountryCodeS_sp);
		mSpinnerUtil = new PhoneCountryCodeSpinnerUtil(mContext, mPhoneCountryCodeSP);
	}
	
	public String getEnteredCountryCode(){
		// Appending "" turns the spinner value into a String, whatever type the util returns.
		return mSpinnerUtil.getSelectedSpinnerValue(mPhoneCountryCodeSP.getSelectedItemPosition()) + "" ;
	}
	
	public String getEnteredPhoneNumber(){
		// The text fields are looked up on each call rather than cached, so callers always get the
		// current text.
		return ((UbiEditText) mContext.findViewById(R.id.cu_lost_passwd_phone_et)).getText().toString();
	}
	
	public String getEnteredEmailAddress() {
		return ((UbiEditText) mContext.findViewById(R.id.cu_lost_passwd_email_et)).getText().toString();
	}
}
