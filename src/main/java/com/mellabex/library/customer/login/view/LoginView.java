/*
 * Drives the phone-number login form of its activity. It wires the submit and lost-password
 * buttons, and the password field's Done action, to the activity. It fills the fields with saved
 * or default account details and builds the user name from the country-code spinner plus the typed
 * number. A shared focus listener swaps each field's leading icon between a normal and a
 * highlighted version, so a field stays highlighted while it has focus or holds text. The helpers
 * depend on field references being set, so initUI runs them in a fixed order.
 */
package com.mellabex.library.customer.login.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.mellabex.library.R;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.DefaultAccount;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.networkutils.commands.GetDefaultAccountDetailsNetworkCommand;
import com.mellabex.library.viewsutils.IconFontUtils;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.buttons.UbiStandardButton;
import com.mellabex.library.viewsutils.spinners.PhoneCountryCodeSpinnerUtil;

public class LoginView {

	private Activity mContext = null;
	private UbiEditText mMobileNumberET = null;
	private UbiEditText mPasswordET = null;
	private Spinner mPhoneCountryCodeSP = null;
	private PhoneCountryCodeSpinnerUtil mSpinnerUtil = null;
	
	/**
	 * Views other than UbiEditText are ignored. When a field loses focus, any text in it (even
	 * spaces) keeps it highlighted, while an empty field returns to the normal icon.
	 */
	private View.OnFocusChangeListener mEditTextFocusChangeListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View view, boolean isFocused) {
			if(view instanceof UbiEditText){
				if(isFocused){
					highLightIconIn((UbiEditText) view);
				}else{
					// check if there is some text in it
					UbiEditText editText = (UbiEditText) view;
					String content = editText.getText().toString();
					if(content.length() > 0)
						 highLightIconIn(editText);
					else
						normalizeIconIn(editText);
				}
			}
		}
	};
	
	public LoginView(Context context) {
		mContext = (Activity) context;
		initUI();

	}
	
	/*******************************************************************************************************************
	 * Initialization methods
	 *******************************************************************************************************************/
	private void initUI() {
		((UbiActionButton) mContext.findViewById(R.id.lr_login_submit_b)).setOnClickListener((View.OnClickListener) mContext);
		((UbiStandardButton) mContext.findViewById(R.id.lr_login_lost_password_b)).setOnClickListener((View.OnClickListener) mContext);
		// The spinner comes first and displayDefaultValues last, because the default-account
		// callback reads both the spinner and the fields. The user name field comes before the
		// password field because icon sizing reads mMobileNumberET.
		initPhoneCountryCodeSpinner();
		initUserNameField();
		initPasswordField();
		displayDefaultValues();
	}
	
	private void displayDefaultValues() {
		// A non-empty saved password fills both fields from Customer; otherwise the default
		// account is fetched and only the gaps are filled.
		if(!Customer.getPassword().equals("")){
			mMobileNumberET	.setText(Customer.getPhoneNumber());
			mPasswordET		.setText(Customer.getPassword());
			highLightIconIn(mMobileNumberET);
			highLightIconIn(mPasswordET);
		}else{
			(new GetDefaultAccountDetailsNetworkCommand()).execute(mContext, new NetworkCommandResponseInterface() {
				
				@Override
				public void onNetworkCommandCompletedExecution(
								int commandExecutionStatus,
								Object... PropertiesResultedInCommandExecution) {
					DefaultAccount defaultAccount = (DefaultAccount) PropertiesResultedInCommandExecution[0];
					// Only an empty number field is overwritten, so text typed before the response
					// arrives is kept.
					if(mMobileNumberET.getText().toString().equalsIgnoreCase("")){
						mMobileNumberET.setText(defaultAccount.getPhoneNumber().getNumber());
						highLightIconIn(mMobileNumberET);
					}
					
					// check if the phone code is selected by default
					if(mPhoneCountryCodeSP.getSelectedItemPosition() == 0){
						String phoneCountryCode = "+" + defaultAccount.getPhoneNumber().getCountryCode();
						if(phoneCountryCode != null && !phoneCountryCode.equalsIgnoreCase(""))
							mPhoneCountryCodeSP.setSelection(mSpinnerUtil.getIndexOfCountryCode(phoneCountryCode));
					}
				}
			},null);
		}
		
	}
	
	private void initPhoneCountryCodeSpinner() {
		mPhoneCountryCodeSP = (Spinner) mContext.findViewById(R.id.lr_login_phoneCountryCodeS_sp);
		mSpinnerUtil = new PhoneCountryCodeSpinnerUtil(mContext, mPhoneCountryCodeSP);
	}	
	
	private void initUserNameField() {
		mMobileNumberET = (UbiEditText) mContext.findViewById(R.id.lr_login_username_et);
		// The field starts with the normal icon, and the focus listener switches it from then on.
		mMobileNumberET.setCompoundDrawablesWithIntrinsicBounds(getNormalIconFor(mMobileNumberET), null, null, null);
		mMobileNumberET.setOnFocusChangeListener(mEditTextFocusChangeListener);
		
	}
	
	private void initPasswordField() {
		mPasswordET = (UbiEditText) mContext.findViewById(R.id.lr_login_password_et);
		mPasswordET.setCompoundDrawablesWithIntrinsicBounds(getNormalIconFor(mPasswordET), null, null, null);
		mPasswordET.setOnFocusChangeListener(mEditTextFocusChangeListener);
		// The Done action on the password field goes to the activity, which must implement
		// TextView.OnEditorActionListener.
		mPasswordET.setOnEditorActionListener((TextView.OnEditorActionListener) mContext);
		mPasswordET.setTypeface(Typeface.DEFAULT);
		mPasswordET.setTransformationMethod(new PasswordTransformationMethod());
	}
	
	private void highLightIconIn(UbiEditText thisEditText) {
		BitmapDrawable buttonDrawable = getHighLightedIconFor(thisEditText);
		if(buttonDrawable != null)
			thisEditText.setCompoundDrawablesWithIntrinsicBounds(buttonDrawable, null, null, null);
	}
	
	private void normalizeIconIn(UbiEditText thisEditText) {
		BitmapDrawable buttonDrawable = getNormalIconFor(thisEditText);
		if(buttonDrawable != null)
			thisEditText.setCompoundDrawablesWithIntrinsicBounds(buttonDrawable, null, null, null);
	}
	
	private BitmapDrawable getNormalIconFor(UbiEditText thisEditText) {
		// Both fields size their icon from the phone field's text size; any other field gets null,
		// which the callers skip.
		int iconSize = (int) mMobileNumberET.getTextSize();
		return	(thisEditText == mMobileNumberET)?	DynamicDrawables.getDrawableWith(IconFontUtils.getPhoneIcon(), iconSize)	:
					(thisEditText == mPasswordET)?		DynamicDrawables.getDrawableWith(IconFontUtils.getPasswordIcon(), iconSize)	: 	null;
	}
	
	private BitmapDrawable getHighLightedIconFor(UbiEditText thisEditText) {
		int iconSize = (int) mMobileNumberET.getTextSize();
		return	(thisEditText == mMobileNumberET)?	DynamicDrawables.getHighLightedDrawableWith(IconFontUtils.getPhoneIcon(), iconSize)		:
					(thisEditText == mPasswordET)?		DynamicDrawables.getHighLightedDrawableWith(IconFontUtils.getPasswordIcon(), iconSize)	:	null;
	}
	
	private void setAllIconsWithDefaultColor() {
		initUserNameField();
		initPasswordField();
	}
	
	public UbiStandardButton getLoginButton() {
		return (UbiStandardButton) mContext.findViewById(R.id.lr_login_lost_password_b);
	}
	
	public String getUserNameEntered() {
		// The selected country code is prefixed with no separator, so "+44" and "7700" give
		// "+447700".
		return mSpinnerUtil.getSelectedSpinnerValue(mPhoneCountryCodeSP.getSelectedItemPosition()) + mMobileNumberET.getText().toString();
	}
	
	public String getPasswordEntered() {
		return mPasswordET.getText().toString();
	}
}
