/*
 * Drives the registration screen of an Android activity: it finds the phone, name, email and
 * password fields and the country code spinner in the activity's layout, gives each edit text a
 * leading icon, and reads back and checks what the user typed. The constructor runs initUI once,
 * which wires click and editor events back to the activity, builds every field, and then asks a
 * network command for a default account whose values fill any fields that are still empty. One
 * shared focus listener swaps each field's icon between a normal and a highlighted version,
 * picking the icon by which field it is. Callers read the typed values through the getters and
 * call checkValidation, which returns one of the VALIDATION_REG codes.
 */
package com.mellabex.library.customer.login.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.mellabex.library.R;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.DefaultAccount;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.networkutils.commands.GetDefaultAccountDetailsNetworkCommand;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.viewsutils.IconFontUtils;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.spinners.PhoneCountryCodeSpinnerUtil;
import com.mellabex.library.viewsutils.textviews.UbiDarkerTextView;

/**
 * This class displays the register page UI
 */
public class RegisterView {

	/**
	 * Input fields found in the activity's layout during initUI; the network callback, the icon
	 * helpers and the getters all read them, so each must be set before any of those run.
	 */
	private UbiEditText mMobileNumberET = null;
	private UbiEditText mFirstNameET = null;
	private UbiEditText mLastNameET = null;

	private UbiEditText mEmailET = null;
	private UbiEditText mPasswordET = null;
	private UbiEditText mConfirmPasswordET = null;
	/**
	 * The hosting activity; it is also used as the click and editor listener, so it must implement
	 * View.OnClickListener and TextView.OnEditorActionListener.
	 */
	private Activity mContext = null;
	private Spinner mPhoneCountryCodeSP = null;
	private PhoneCountryCodeSpinnerUtil mSpinnerUtil = null;
	/**
	 * Result codes returned by checkValidation; they are instance fields rather than static, so
	 * callers read them through a RegisterView object.
	 */
	public final int VALIDATION_REG_OK = 0;

	public final int VALIDATION_REG_ERR_MAIL = 1;

	public final int VALIDATION_REG_ERR_PHONE = 2;

	public final int VALIDATION_REG_ERR_PW = 3;

	public final int VALIDATION_REG_ERR_EMPTY_FIELD = 4;

	public final int VALIDATION_REG_ERR_PW_SMALL = 5;

	/**
	 * Constructor will initialize the corresponding parent
	 * 
	 * @param parent
	 */
	public RegisterView(Context parent) {
		// The cast throws ClassCastException if the context is not an Activity, and the activity's
		// content view must already hold these ids, since findViewById returns null for a missing
		// view and initUI would then fail.
		this.mContext = (Activity) parent;
		initUI();
	}

	/***
	 * Initialize the UI for the view
	 */
	private void initUI() {
		UbiActionButton submitBtn = (UbiActionButton) mContext.findViewById(R.id.lr_register_submit_b);
		// Clicks go straight to the activity, which must tell the submit button and the terms
		// label apart by view.
		submitBtn.setOnClickListener((View.OnClickListener) mContext);

		UbiDarkerTextView terms_link_lbl = (UbiDarkerTextView) mContext.findViewById(R.id.lr_register_terms_tv);
		terms_link_lbl.setOnClickListener((View.OnClickListener) mContext);

		// The spinner and its helper are built first and the mobile number field before the other
		// fields, because getNormalIconFor reads mMobileNumberET's text size for every icon;
		// displayDefaultValues runs last because its callback reads all the fields.
		initPhoneCountryCodeSpinner();
		initializeMobileNumberField();
		initializeFirstNameField();
		initializeLastNameField();
		initializeEmailField();
		initializePasswordField();
		initializeConfirmPasswordField();
		displayDefaultValues();
	}

	// display default values if avilable
	private void displayDefaultValues() {
		Log.d("newlog1", "doInBackground: displayDefaultValues ");
		new GetDefaultAccountDetailsNetworkCommand().execute(mContext, new NetworkCommandResponseInterface() {

			@Override
			public void onNetworkCommandCompletedExecution(int responseType, Object... responseObject) {

				// Only the first response object is used, cast to DefaultAccount; responseType is
				// not checked.
				DefaultAccount defaultAccount = (DefaultAccount) responseObject[0];
				Log.d("newlog1", "doInBackground100: displayDefaultValues " + defaultAccount.getPhoneNumber().getNumber());
				// Each field is filled only when it is still empty, so text the user has already
				// typed is never overwritten, and its icon is highlighted because the field now
				// holds a value, as the focus listener would do.
				if (mMobileNumberET.getText().toString().equalsIgnoreCase("")) {
					Log.d("newlog1", "doInBackground2oo: displayDefaultValues " + defaultAccount.getPhoneNumber().getNumber());

					mMobileNumberET.setText(defaultAccount.getPhoneNumber().getNumber());
					highLightIconIn(mMobileNumberET);
				}

				Log.d("newlog1" + mPhoneCountryCodeSP.getSelectedItemPosition(),
						"doInBackground300: displayDefaultValues " + defaultAccount.getPhoneNumber().getCountryCode());

				// Position 0 is treated as no country chosen yet; only then is the default
				// applied, by building a "+" prefixed code and asking the spinner helper for its
				// index.
				if (mPhoneCountryCodeSP.getSelectedItemPosition() == 0) {
					String countryCode = "+" + defaultAccount.getPhoneNumber().getCountryCode();
					if (countryCode != null && !countryCode.equalsIgnoreCase("")) {
						mPhoneCountryCodeSP.setSelection(mSpinnerUtil.getIndexOfCountryCode(countryCode));
					}
				}
				if (mEmailET.getText().toString().equalsIgnoreCase("")) {
					mEmailET.setText(defaultAccount.getEmailAddress());
					highLightIconIn(mEmailET);
				}
				if (mFirstNameET.getText().toString().equalsIgnoreCase("")) {
					mFirstNameET.setText(defaultAccount.getFirstName());
					highLightIconIn(mFirstNameET);
				}
				if (mLastNameET.getText().toString().equalsIgnoreCase("")) {
					mLastNameET.setText(defaultAccount.getLastName());
					highLightIconIn(mLastNameET);
				}

			}
		}, null);

	}

	/**
	 * Initialize the country code spinner UI
	 */
	private void initPhoneCountryCodeSpinner() {
		mPhoneCountryCodeSP = (Spinner) mContext.findViewById(R.id.lr_register_phoneCountryCodeS_sp);
		mSpinnerUtil = new PhoneCountryCodeSpinnerUtil(mContext, mPhoneCountryCodeSP);
	}

	/**
	 * Initialize the field to get mobile number from user
	 */
	private void initializeMobileNumberField() {
		mMobileNumberET = (UbiEditText) mContext.findViewById(R.id.lr_register_phonenumber_et);
		mMobileNumberET.setCompoundDrawablesWithIntrinsicBounds(getNormalIconFor(mMobileNumberET), null, null, null);
		mMobileNumberET.setOnFocusChangeListener(mEditTextFocusChangeListener);
	}

	/**
	 * Initialize the field to get first name from user
	 */
	private void initializeFirstNameField() {
		mFirstNameET = (UbiEditText) mContext.findViewById(R.id.lr_register_firstname_et);
		mFirstNameET.setCompoundDrawablesWithIntrinsicBounds(getNormalIconFor(mFirstNameET), null, null, null);
		mFirstNameET.setOnFocusChangeListener(mEditTextFocusChangeListener);
	}

	/**
	 * Initialize the field to get lastname from user
	 */
	private void initializeLastNameField() {
		mLastNameET = (UbiEditText) mContext.findViewById(R.id.lr_register_lastname_et);
		mLastNameET.setCompoundDrawablesWithIntrinsicBounds(getNormalIconFor(mLastNameET), null, null, null);
		mLastNameET.setOnFocusChangeListener(mEditTextFocusChangeListener);
	}

	/**
	 * Initialize the field to get email from user
	 */
	private void initializeEmailField() {
		mEmailET = (UbiEditText) mContext.findViewById(R.id.lr_register_email_et);
		mEmailET.setCompoundDrawablesWithIntrinsicBounds(getNormalIconFor(mEmailET), null, null, null);
		mEmailET.setOnFocusChangeListener(mEditTextFocusChangeListener);
	}

	/**
	 * Initialize the field to get password from user
	 */
	private void initializePasswordField() {
		mPasswordET = (UbiEditText) mContext.findViewById(R.id.lr_register_password_et);
		mPasswordET.setCompoundDrawablesWithIntrinsicBounds(getNormalIconFor(mPasswordET), null, null, null);
		mPasswordET.setOnFocusChangeListener(mEditTextFocusChangeListener);
		// The password fields keep the default typeface while the transformation method masks the
		// typed characters.
		mPasswordET.setTypeface(Typeface.DEFAULT);
		mPasswordET.setTransformationMethod(new PasswordTransformationMethod());
	}

	/**
	 * Initialize the field to get confirm password from user
	 */
	private void initializeConfirmPasswordField() {
		mConfirmPasswordET = (UbiEditText) mContext.findViewById(R.id.lr_register_confirm_password_et);
		mConfirmPasswordET.setCompoundDrawablesWithIntrinsicBounds(getNormalIconFor(mConfirmPasswordET), null, null, null);
		mConfirmPasswordET.setOnFocusChangeListener(mEditTextFocusChangeListener);
		// Pressing the keyboard action on the last field is handled by the activity.
		mConfirmPasswordET.setOnEditorActionListener((TextView.OnEditorActionListener) mContext);
		mConfirmPasswordET.setTypeface(Typeface.DEFAULT);
		mConfirmPasswordET.setTransformationMethod(new PasswordTransformationMethod());
	}

	/**
	 * Highlights a field's icon when it gains focus or keeps a value, and
	 * restores the normal icon otherwise
	 */
	private View.OnFocusChangeListener mEditTextFocusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			// Views other than UbiEditText are ignored. On gaining focus the icon is always
			// highlighted; on losing it, a field with text stays highlighted and an empty one goes
			// back to the normal icon.
			if (view instanceof UbiEditText) {
				if (hasFocus) {
					highLightIconIn((UbiEditText) view);
				} else {
					UbiEditText thisEditText = (UbiEditText) view;
					String value = thisEditText.getText().toString();
					if (value.length() > 0) {
						highLightIconIn(thisEditText);
					} else {
						normalizeIconIn(thisEditText);
					}
				}
			}
		}
	};

	/**
	 * Highlight the icon
	 */
	private void highLightIconIn(UbiEditText thisEditText) {
		// A null icon, returned for any edit text this class does not own, leaves the current
		// drawable unchanged.
		BitmapDrawable highLightedIcon = getHighLightedIconFor(thisEditText);
		if (highLightedIcon != null) {
			thisEditText.setCompoundDrawablesWithIntrinsicBounds(highLightedIcon, null, null, null);
		}
	}

	/**
	 * Normalize the icon to default theme
	 */
	private void normalizeIconIn(UbiEditText thisEditText) {
		BitmapDrawable normalIcon = getNormalIconFor(thisEditText);
		if (normalIcon != null) {
			thisEditText.setCompoundDrawablesWithIntrinsicBounds(normalIcon, null, null, null);
		}
	}

	/**
	 * Set all the icons to default theme
	 */
	private void setAllIconsWithDefaultColor() {
		// Re-running the field initializers looks each view up again, resets its normal icon and
		// re-attaches its listeners, which also clears any highlight.
		initializeMobileNumberField();
		initializeFirstNameField();
		initializeLastNameField();
		initializeEmailField();
		initializePasswordField();
		initializeConfirmPasswordField();
	}

	/**
	 * Get the normal icon for the fields
	 * 
	 * @param thisEditText
	 *            edit text object
	 * @return Returns the icon in bitmap drawable format
	 */
	private BitmapDrawable getNormalIconFor(UbiEditText thisEditText) {
		// All icons share one size taken from the mobile number field's text size, in pixels.
		int selectedIconSize = (int) mMobileNumberET.getTextSize();
		// Fields are matched by identity; first and last name share the user profile icon, both
		// password fields share the password icon, and any other edit text gets null.
		return (thisEditText == mMobileNumberET) ? DynamicDrawables.getDrawableWith(IconFontUtils.getPhoneIcon(), selectedIconSize)
				: (thisEditText == mFirstNameET) ? DynamicDrawables.getDrawableWith(IconFontUtils.getUserProfileIcon(), selectedIconSize)
						: (thisEditText == mLastNameET) ? DynamicDrawables.getDrawableWith(IconFontUtils.getUserProfileIcon(), selectedIconSize)
								: (thisEditText == mEmailET) ? DynamicDrawables.getDrawableWith(IconFontUtils.getEmailIcon(), selectedIconSize)
										: (thisEditText == mPasswordET) ? DynamicDrawables.getDrawableWith(IconFontUtils.getPasswordIcon(), selectedIconSize)
												: (thisEditText == mConfirmPasswordET) ? DynamicDrawables.getDrawableWith(IconFontUtils.getPasswordIcon(), selectedIconSize) : null;
	}

	/**
	 * Get the highlighted icon for the fields
	 * 
	 * @param thisEditText
	 *            edit text object
	 * @return Returns the icon in bitmap drawable format
	 */
	private BitmapDrawable getHighLightedIconFor(UbiEditText thisEditText) {
		int selectedIconSize = (int) mMobileNumberET.getTextSize();
		return (thisEditText == mMobileNumberET) ? DynamicDrawables.getHighLightedDrawableWith(IconFontUtils.getPhoneIcon(), selectedIconSize)
				: (thisEditText == mFirstNameET) ? DynamicDrawables.getHighLightedDrawableWith(IconFontUtils.getUserProfileIcon(), selectedIconSize)
						: (thisEditText == mLastNameET) ? DynamicDrawables.getHighLightedDrawableWith(IconFontUtils.getUserProfileIcon(), selectedIconSize)
								: (thisEditText == mEmailET) ? DynamicDrawables.getHighLightedDrawableWith(IconFontUtils.getEmailIcon(), selectedIconSize)
										: (thisEditText == mPasswordET) ? DynamicDrawables.getHighLightedDrawableWith(IconFontUtils.getPasswordIcon(), selectedIconSize)
												: (thisEditText == mConfirmPasswordET) ? DynamicDrawables.getHighLightedDrawableWith(IconFontUtils.getPasswordIcon(), selectedIconSize) : null;
	}

	/**
	 * Get the register button object
	 */
	public UbiActionButton getRegisterSubmitButton() {
		// The button is looked up again on each call instead of being kept in a field.
		UbiActionButton submitBtn = (UbiActionButton) mContext.findViewById(R.id.lr_register_submit_b);
		return submitBtn;
	}

	/**
	 * Get the user entered mobile number
	 */
	public String getEnteredMobileNumber() {
		// The spinner helper's string for the selected position is put in front of the typed
		// digits; for example a value of "+1" and a field holding "5551234" give "+15551234".
		return mSpinnerUtil.getSelectedSpinnerValue(mPhoneCountryCodeSP.getSelectedItemPosition()) + mMobileNumberET.getText().toString();
	}

	/**
	 * Get the user entered First Name
	 */
	public String getEnteredFirstName() {
		return mFirstNameET.getText().toString();
	}

	/**
	 * Get the user entered Last Name
	 */
	public String getEnteredLastName() {
		return mLastNameET.getText().toString();
	}

	/**
	 * Get the user entered email address
	 */
	public String getEnteredEmail() {
		return mEmailET.getText().toString();
	}

	/**
	 * Get the user entered password
	 */
	public String getEnteredPassword() {
		return mPasswordET.getText().toString();
	}

	/**
	 * Get the user entered confirm password
	 */
	public String getEnteredConfirmPassword() {
		return mConfirmPasswordET.getText().toString();
	}

	/**
	 * find whether the entered values are correct or not
	 * 
	 * @return Returns integer whether the entered values are valid
	 */
	public int checkValidation() {

		String phoneNumber = getEnteredMobileNumber();
		String email = getEnteredEmail();
		String firstName = getEnteredFirstName();
		String lastName = getEnteredLastName();
		String password = getEnteredPassword();
		String cPassword = getEnteredConfirmPassword();

		// Emptiness is tested on the raw mobile field, not on the combined phone string, because
		// the country prefix would keep that string from being empty. The confirm password is not
		// tested here; when it alone is empty, the mismatch check below returns
		// VALIDATION_REG_ERR_PW.
		if ((email == null || email.equals("")) || (firstName == null || firstName.equals("")) || (lastName == null || lastName.equals("")) || mMobileNumberET.getText().toString().equals("")
				|| (password == null || password.equals(""))) {

			return VALIDATION_REG_ERR_EMPTY_FIELD;
		}
		// Checks run in a fixed order and the first failure wins: with a bad phone number and a
		// bad email, only VALIDATION_REG_ERR_PHONE is returned.
		if (!Customer.checkPhoneNumber(phoneNumber.trim())) {
			return VALIDATION_REG_ERR_PHONE;
		}
		if (!Customer.checkEmail(email.trim())) {
			return VALIDATION_REG_ERR_MAIL;
		}

		if (!cPassword.equals(password)) {
			return VALIDATION_REG_ERR_PW;
		}

		// The length is checked on the confirmation, which equals the password once the previous
		// check has passed.
		if (!CommonUtils.isPasswordLengthAlrightFor(cPassword))
			return VALIDATION_REG_ERR_PW_SMALL;

		return VALIDATION_REG_OK;
	}
}
