/*
 * Collects a payment card, either scanned with card.io or typed into a form, together with a
 * billing address or a country, and registers it with the payments server before returning the
 * resulting PaymentData to the calling activity. onCreate builds the screen; the scan and manual
 * buttons lead to the card form; submit runs saveCard, which validates the input and starts
 * RegisterPaymentProfileTask. On success that task either finishes at once or starts
 * AuthorisePaymentProfileTask, which may open CardSecurityCheck, and onActivityResult then
 * finishes with that result. The tasks, child activities and callbacks share state through mData
 * and mError. The force-address configuration flag decides between the address screen and a
 * country spinner, whose list loads on a background thread.
 */
package com.mellabex.library.payment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.model.Country;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PaymentAddressData;
import com.mellabex.library.model.PaymentData;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.LocaleUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.utils.Validation;
import com.mellabex.library.viewsutils.MyProgressDialog;
import com.mellabex.library.viewsutils.SimpleSpinnerAdapter;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.buttons.UbiStandardButton;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewPaymentCard extends UbiActivity implements TextWatcher, View.OnClickListener {
	private LinearLayout mCardFormLL;
	private LinearLayout mCardMenuLL;
	private MyProgressDialog mProgressDialog;
	/**
	 * Error text from the server, written in doInBackground of either task and read in its
	 * onPostExecute; each request resets it to an empty string first.
	 */
	private String mError;
	private UbiEditText mFirst;
	private UbiEditText mLast;
	private UbiEditText mCreditCardNo;
	private UbiEditText mExpiryM;
	private UbiEditText mExpiryY;
	private UbiEditText mCVV;
	private Spinner mCountrySpinner;
	/**
	 * Becomes true once PaymentAddress returns an address with RESULT_OK. It controls the submit
	 * button, the tick menu item, and whether the current address is passed back to PaymentAddress
	 * for editing.
	 */
	private boolean mHasAddress = false;
	/**
	 * Sent as currencyId when registering; the "quoteCurrency" intent extra overrides this default
	 * in onCreate.
	 */
	private String mCurrency = "GBP";
	private UbiActionButton mScanCardButton;
	private UbiStandardButton mManualCardButton;
	private UbiActionButton mAddress;
	private RelativeLayout mAddressRL;
	/**
	 * Accumulates the address, profile id, CVV and security-check flag, and is the object handed
	 * back to the caller under the PaymentData extra key.
	 */
	private PaymentData mData;
	/**
	 * The request codes NEW_ADDRESS, SECURITY_CHECK and CARD_SCAN_REQUEST_CODE tell
	 * onActivityResult which child activity is returning.
	 */
	private static final int NEW_ADDRESS = 100;
	private static final int SECURITY_CHECK = 200;
	private static final int CARD_SCAN_REQUEST_CODE = 976;
	/**
	 * Used only to start its send-validation-code task when the user confirms the dialog shown for
	 * server result 1.
	 */
	private final Validation mValidation = new Validation(this);
	/**
	 * Filled by CountryListPopulatorAsyncThread. mCountryNames is built in the same order, so a
	 * spinner position indexes mCountries directly.
	 */
	private ArrayList<Country> mCountries = new ArrayList<Country>();
	private String[] mCountryNames = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.p_new_payment_card);
		if (getIntent().hasExtra("quoteCurrency")) {
			mCurrency = getIntent().getStringExtra("quoteCurrency");
		}
		mData = new PaymentData();

		setActionBarTitle(getResources().getString(R.string.b_npc_subtitle));

		// initUI must run before updateActionButton, because updateActionButton writes to
		// mAddress, which initUI looks up.
		initUI();
		updateActionButton();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning from the address, scan or security screens is tracked
		// again.
		UbiAnalytics.getInstance().trackScreen("New Payment Card");
	}

	/**
	 * Results returned from activity contexts started via startActivityForResult(...)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful address result stores the address, flags it and refreshes the submit
		// button.
		if (requestCode == NEW_ADDRESS && resultCode == RESULT_OK) {
			try {
				// If data is null or lacks the extra, the exception is caught and logged, and
				// mHasAddress keeps its previous value.
				PaymentAddressData address = (PaymentAddressData) data.getParcelableExtra("com.mellabex.library.model.PaymentAddressData");
				mData.setAddress(address);
				mHasAddress = true;
				hideKeyboard();
			} catch (Exception e) {
				Logger.LOG("NewPaymentCard", "No Payment Address Data intent data in onActivityResult");
			}
			updateActionButton();
		} else if (requestCode == NEW_ADDRESS) {
			updateActionButton();
		} else if (requestCode == SECURITY_CHECK) {
			Intent intent = new Intent();
			intent.putExtra("com.mellabex.library.model.PaymentData", mData);
			setResult(resultCode, intent);
			finish();
		} else if (requestCode == CARD_SCAN_REQUEST_CODE) {
			// A cancelled scan returns no scan result, so the form is only filled when one is
			// present.
			if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
				CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
				showCreditCardDetails(scanResult);
			}
		}
	}

	/**
	 * Sets the submit button and address label from the current state. Example: with force-address
	 * on and no address, submit is hidden and the address button shows the "add" prompt; with
	 * force-address off, the final block always makes submit visible.
	 */
	private void updateActionButton() {
		UbiActionButton submit = (UbiActionButton) findViewById(R.id.submit);

		if (mHasAddress) {
			submit.setText(getResources().getString(R.string.b_npc_save));
			submit.setVisibility(View.VISIBLE);
			mAddress.setText(mData.getAddressDisplay());
		} else {
			mAddress.setText(getResources().getString(R.string.b_npc_address_add));
			submit.setVisibility(View.GONE);
		}
		// Without the force-address rule, saving never needs an address, so submit is shown
		// whatever mHasAddress is.
		if (!DynamicApplicationConfiguration.getInstance().getAppConfigParams().isCreditCardPaymentForceAddress()) {
			submit.setText(getResources().getString(R.string.b_npc_save));
			submit.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Uses the CVV field's window token to close the soft keyboard after returning from the
	 * address screen.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mCVV.getWindowToken(), 0);
	}

	/**
	 * Looks up the views, sets the focus order and auto-advance watchers, prefills the names from
	 * Customer, wires the buttons and chooses between the address row and the country spinner.
	 */
	private void initUI() {
		mAddress = (UbiActionButton) findViewById(R.id.address);
		mFirst = (UbiEditText) findViewById(R.id.firstName);
		mLast = (UbiEditText) findViewById(R.id.lastName);
		mCreditCardNo = (UbiEditText) findViewById(R.id.creditCardNumber);
		mExpiryM = (UbiEditText) findViewById(R.id.expiryM);
		mExpiryY = (UbiEditText) findViewById(R.id.expiryY);
		mCVV = (UbiEditText) findViewById(R.id.cvv);
		// Focus order for the Next key: first name, last name, number, expiry month, expiry year,
		// CVV.
		mFirst.setNextFocusDownId(mLast.getId());
		mLast.setNextFocusDownId(mCreditCardNo.getId());
		mCreditCardNo.setNextFocusDownId(mExpiryM.getId());
		mExpiryM.setNextFocusDownId(mExpiryY.getId());
		mExpiryY.setNextFocusDownId(mCVV.getId());
		// Only the number and expiry fields are watched; onTextChanged uses their lengths to move
		// focus on.
		mCreditCardNo.addTextChangedListener(this);
		mExpiryM.addTextChangedListener(this);
		mExpiryY.addTextChangedListener(this);
		mFirst.setText(Customer.getFirstName());
		mLast.setText(Customer.getLastName());
		mCountrySpinner = (Spinner) findViewById(R.id.countrySpinner);

		mAddress.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toAddressScreen();
			}
		});

		mScanCardButton = (UbiActionButton) findViewById(R.id.scanCardB);
		mScanCardButton.setOnClickListener(this);

		mManualCardButton = (UbiStandardButton) findViewById(R.id.manualCardB);
		mManualCardButton.setOnClickListener(this);

		mCardFormLL = (LinearLayout) findViewById(R.id.cardFormLL);
		mCardMenuLL = (LinearLayout) findViewById(R.id.cardMenuLL);

		// The screen starts on the scan-or-manual menu with the card form hidden.
		hideManualEntryForm();

		mAddressRL = (RelativeLayout) findViewById(R.id.addressRL);

		UbiActionButton submit = (UbiActionButton) findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Under force-address, pressing submit without an address opens the address screen
				// instead of saving.
				if (DynamicApplicationConfiguration.getInstance().getAppConfigParams().isCreditCardPaymentForceAddress()) {
					if (mHasAddress) {
						saveCard();
					} else {
						toAddressScreen();
					}
				} else {
					saveCard();
				}
			}
		});

		// Force-address shows the address row and hides the spinner; otherwise the spinner is
		// shown and filled by a background thread so the country fetch stays off the main thread.
		if (DynamicApplicationConfiguration.getInstance().getAppConfigParams().isCreditCardPaymentForceAddress()) {
			mAddressRL.setVisibility(View.VISIBLE);
			mCountrySpinner.setVisibility(View.GONE);
		} else {
			mAddressRL.setVisibility(View.GONE);
			mCountrySpinner.setVisibility(View.VISIBLE);

			new CountryListPopulatorAsyncThread().start();
		}

		UbiTextView instructions = (UbiTextView) findViewById(R.id.instructions);
		// The instructions text is set but left INVISIBLE, so it still takes up its layout space.
		String instructionsTranslated = PlaceHolderString.getString(getResources(), R.string.p_csc_instructions_format);
		instructions.setText(instructionsTranslated);
		instructions.setVisibility(View.INVISIBLE);
	}

	private void toAddressScreen() {
		Intent intent = new Intent(this, PaymentAddress.class);
		// Passing the current address lets PaymentAddress open prefilled for editing; the reply
		// arrives under NEW_ADDRESS.
		if (mHasAddress) {
			intent.putExtra("com.mellabex.library.model.PaymentAddressData", mData.getAddress());
		}
		startActivityForResult(intent, NEW_ADDRESS);
	}

	/**
	 * Validates in this order: missing fields, a card number length other than 16, a CVV length
	 * other than 3 or 4, and an unselected country. Only when all pass does it start
	 * RegisterPaymentProfileTask.
	 */
	private void saveCard() {
		String first = mFirst.getText().toString().trim();
		String last = mLast.getText().toString().trim();
		String number = mCreditCardNo.getText().toString().trim();
		// A one-digit month is padded in the field itself, so the task, which rereads the field,
		// sends it too. Example: month "3", year "27" gives expiry "0327".
		if (mExpiryM.getText().toString().length() == 1) {
			mExpiryM.setText("0" + mExpiryM.getText().toString());
		}
		String expiry = mExpiryM.getText().toString().trim() + mExpiryY.getText().toString().trim();
		String cvv = mCVV.getText().toString().trim();
		boolean forceAddress = DynamicApplicationConfiguration.getInstance().getAppConfigParams().isCreditCardPaymentForceAddress();

		// expiry is the month and year joined, so it is empty only when both fields are empty.
		if (first.equals("") || last.equals("") || number.equals("") || expiry.equals("") || cvv.equals("") || (forceAddress && !mHasAddress)) {
			// The message starts with a general prefix and gets one line for each missing item, so
			// several gaps are reported in one dialog.
			String message = getResources().getString(R.string.b_npc_error_message);

			if (first.equals("")) {
				message += getResources().getString(R.string.b_npc_missing_first);
			}

			if (last.equals("")) {
				message += getResources().getString(R.string.b_npc_missing_last);
			}

			if (number.equals("")) {
				message += getResources().getString(R.string.b_npc_missing_number);
			}

			if (expiry.equals("")) {
				message += getResources().getString(R.string.b_npc_missing_expiry);
			}

			if (cvv.equals("")) {
				message += getResources().getString(R.string.b_npc_missing_cvv);
			}

			if (forceAddress && !mHasAddress) {
				message += getResources().getString(R.string.b_npc_missing_address);
			}

			showMessage(getResources().getString(R.string.b_npc_error_title), message);
		} else if (number.length() != 16) {
			// Any length other than exactly 16 is rejected before the CVV is checked.
			showMessage(getResources().getString(R.string.b_npc_error_title), getResources().getString(R.string.b_npc_error_card_message));
		} else if (cvv.length() != 4 && cvv.length() != 3) { // 3 for Visa and Mastercards, 4 for Amex cards
			showMessage(getResources().getString(R.string.b_npc_error_number_title), getResources().getString(R.string.b_npc_error_cvv_message));
		} else if (mData.getAddress() == null && mCountrySpinner.getSelectedItemPosition() == Spinner.INVALID_POSITION) {
			// The country list is still loading; the user can save again once it has loaded.
			Logger.LOG("NewPaymentCard", "Country list not loaded yet");
		} else {
			// Reached only when every check passed and either an address or a loaded country
			// selection exists.
			Logger.LOG("REGISTER", "Running");
			AsyncTaskExecutor.execute(new RegisterPaymentProfileTask());
		}
	}

	private void showMessage(String title, String message) {
		// Shows a plain dialog; confirming it does nothing more.
		showMessage(title, message, false);
	}

	/**
	 * When verifyNumber is true (only for server result 1), confirming the dialog starts the
	 * validation-code task with one empty string argument. Cancelling does nothing in either case.
	 */
	private void showMessage(String title, String message, final boolean verifyNumber) {
		DialogUtils.showMessageDialog(NewPaymentCard.this, title, message, new DialogResponseHandlerInterface() {
			@Override
			public void onConfirmationSelection(Object dialogContext) {
				if (verifyNumber) {
					AsyncTaskExecutor.execute(mValidation.new DoSendValidationCodeTask(), "");
				}
			}

			@Override
			public void onCancellationSelection() {
			}
		});
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * One watcher serves all three fields, so focus decides which field changed. Example: the 16th
	 * digit moves focus to the month, a two-digit month moves it to the year, and a two-digit year
	 * moves it to the CVV.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (mCreditCardNo.isFocused() && mCreditCardNo.getText().toString().length() == 16) {
			mExpiryM.requestFocus();
		}

		if (mExpiryM.isFocused() && mExpiryM.getText().toString().length() == 2) {
			mExpiryY.requestFocus();
		}

		if (mExpiryY.isFocused() && mExpiryY.getText().toString().length() == 2) {
			mCVV.requestFocus();
		}
	}

	/**
	 * Registers the card. Result codes: 0 success, 1 server code 104 (offers validation), -1
	 * server rejection with mError, -2 IOException, -3 unusable response or any other exception.
	 */
	private class RegisterPaymentProfileTask extends AsyncTask<Void, Integer, Integer> {
		private String firstName;
		private String lastName;
		private String creditCardNo;
		private String expiryMonth;
		private String expiryYear;
		private String cvv;
		private int selectedPosition;

		@Override
		protected void onPreExecute() {
			mProgressDialog = new MyProgressDialog(NewPaymentCard.this);
			mProgressDialog.showTitle(getResources().getString(R.string.waitWhileProcessing));
			mProgressDialog.showMessage(getResources().getString(R.string.pdg_register_card));
			firstName = mFirst.getText().toString().trim();
			lastName = mLast.getText().toString().trim();
			creditCardNo = mCreditCardNo.getText().toString().trim();
			expiryMonth = mExpiryM.getText().toString().trim();
			expiryYear = mExpiryY.getText().toString().trim();
			cvv = mCVV.getText().toString().trim();
			selectedPosition = mCountrySpinner.getSelectedItemPosition();
		}

		protected Integer doInBackground(Void... search) {
			try {
				mError = "";
				String url = "https://api.payments-host.example/paymentProfiles/";
				JSONObject jObj = new JSONObject();
				jObj.put("billingFirstNames", firstName);
				jObj.put("billingSurName", lastName);
				jObj.put("cardNumber", creditCardNo);
				jObj.put("cardExpiry", (expiryMonth + expiryYear));
				jObj.put("customerId", Customer.getCustomerId());
				jObj.put("cvv", cvv);
				jObj.put("currencyId", mCurrency);
				// With an address, its lines and country are sent. Otherwise the spinner's country
				// name, code and id are sent instead.
				if (mData != null && mData.getAddress() != null) {
					jObj.put("billingAddress1", mData.getAddress().getAddress1());
					jObj.put("billingAddress2", mData.getAddress().getAddress2());
					jObj.put("billingCity", mData.getAddress().getCity());
					jObj.put("billingPostcode", mData.getAddress().getPostcode());
					jObj.put("countryFullName", mData.getAddress().getCountry());
				} else {
					// selectedPosition is valid here because saveCard refuses to start the task
					// while no country is selected and no address is set.
					Country selectedCountry = mCountries.get(selectedPosition);
					jObj.put("countryFullName", selectedCountry.getCountry_name());
					jObj.put("countryShortName", selectedCountry.getCountry_code());
					jObj.put("billingCountryId", selectedCountry.getCountry_id());
				}
				jObj.put("cardType", "mastercard");

				// POSTs the JSON body with the stored token and a long timeout; IOException goes
				// to the -2 branch.
				MyHttpResponse response = HTTPUtils.doHTTPPostRequestWithTokenLongTimeout(url, jObj.toString());

				// Success needs status 200 and a body that is neither null nor the literal "null".
				if (response.getStatusCode() == 200 && response.getContent() != null && !response.getContent().equals("null")) {
					JSONObject result = new JSONObject(response.getContent());
					// A 200 reply that processNewPaymentProfilesResult cannot turn into
					// PaymentData yields -3.
					PaymentData data = PaymentData.processNewPaymentProfilesResult(result);
					if (data != null) {
						mData.setProfileId(data.getProfileId());
						try {
							// Integer.parseInt drops leading zeros, so "045" is stored as 45. A
							// parse failure is only logged and registration still counts as
							// success.
							mData.setCVV(Integer.parseInt(cvv));
						} catch (Exception e) {
							Logger.LOG("NewPaymentCard", "Couldn't parse CVV to integer");
						}
						mData.setNeedsSecurityCheck(data.needsSecurityCheck());
						return 0;
					}
					return -3;
				} else if (response.getStatusCode() == 412) {
					try {
						JSONObject result = new JSONObject(response.getContent());
						if (result.has("validationResult")) {
							JSONObject reason = new JSONObject(result.getString("validationResult"));
							if (reason.has("constraintViolationsConverter")) {
								String constraints = reason.getString("constraintViolationsConverter");
								try {
									// when there is only one error, it is returned as an object...
									JSONObject constraint = new JSONObject(constraints);
									if (constraint.has("message")) {
										mError = constraint.getString("message");
									}
								} catch (Exception e) {
									// ...when there are several errors, they are returned as an array
									JSONArray constraintsArray = new JSONArray(constraints);
									for (int i = 0; i < constraintsArray.length(); i++) {
										JSONObject constraint = constraintsArray.getJSONObject(i);
										// Array messages are joined with newlines, e.g. "A" and
										// "B" become "A\nB".
										if (i > 0) {
											mError += "\n";
										}
										mError += constraint.getString("message");
									}
								}
							}
						}
					} catch (Exception e) {
						// A malformed 412 body is reported at INFO level and still ends as -1,
						// with mError possibly empty.
						Logger.LOG("UbiC/NewPaymentCard", "Error parsing status 412 from server " + e.toString());
						new SystemReport(NewPaymentCard.this, e, "B.NewPaymentCard", SystemReport.INFO);
					}
					Logger.LOG("UbiC/NewPaymentCard", "RegisterPaymentProfileTask/code: " + response.getStatusCode() + ", content: " + response.getContent());
				} else if (response.getStatusCode() == 422 || response.getStatusCode() == 500) {
					JSONObject result = new JSONObject(response.getContent());
					// text is shown to the user
					if (result.has("text")) {
						mError = result.getString("text");
					}
					if (result.has("code")) {
						int code = result.getInt("code");
						if (code == 104) {
							return 1;
						}
					}
					Logger.LOG("UbiC/NewPaymentCard", "RegisterPaymentProfileTask/code: " + response.getStatusCode() + ", content: " + response.getContent());
				} else {
					Logger.LOG("UbiC/NewPaymentCard", "RegisterPaymentProfileTask/code: " + response.getStatusCode() + ", content: " + response.getContent());
				}

				// Every handled non-success status that did not return earlier ends here as -1.
				return -1;
			} catch (IOException e) {
				Logger.LOG("UbiC/NewPaymentCard", "RegisterPaymentProfileTask" + e.toString());
				return -2;
			} catch (Exception e) {
				// Any other failure, JSON errors included, is reported as SEVERE and mapped to -3.
				new SystemReport(NewPaymentCard.this, e, "B.NewPaymentCard", SystemReport.SEVERE);
				Logger.LOG("UbiC/NewPaymentCard", "RegisterPaymentProfileTask" + e.toString());
				return -3;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				// Dismiss errors are swallowed so the result is always handled.
				mProgressDialog.dismiss();
			} catch (Exception e) {
			}

			// On success a security check, if the server asked for one, runs before returning;
			// otherwise mData goes back with RESULT_OK.
			if (result == 0) {
				if (mData.needsSecurityCheck()) {
					AsyncTaskExecutor.execute(new AuthorisePaymentProfileTask());
				} else {
					Intent intent = new Intent();
					intent.putExtra("com.mellabex.library.model.PaymentData", mData);
					setResult(RESULT_OK, intent);
					finish();
				}
			} else if (result == -1) {
				// An empty mError is replaced with the generic unknown-error text, which is
				// appended to the standard server-error prefix.
				if (mError.equals("")) {
					mError = getResources().getString(R.string.b_npc_server_error_message_unknown);
				}
				showMessage(getResources().getString(R.string.b_npc_server_error_title), getResources().getString(R.string.b_npc_server_error_message) + mError);
			} else if (result == -2) {
				showInternetError();
			} else if (result == 1) {
				// Result 1 shows the server message with verifyNumber set, so confirming sends a
				// validation code.
				showMessage(getResources().getString(R.string.b_npc_server_error_title), getResources().getString(R.string.b_npc_server_error_message) + mError, true);
			} else {
				// Covers -3 and any unexpected value.
				showMellaBexServerError();
			}
		}
	}

	// Security authorisation
	private class AuthorisePaymentProfileTask extends AsyncTask<Void, Integer, String[]> {
		@Override
		protected void onPreExecute() {
			// Replaces mProgressDialog; the register task's dialog was dismissed before this task
			// started.
			mProgressDialog = new MyProgressDialog(NewPaymentCard.this);
			mProgressDialog.showTitle(getResources().getString(R.string.waitWhileProcessing));
			mProgressDialog.showMessage(getResources().getString(R.string.pdg_authorise_card));
		}

		/**
		 * Results: status 200 with securestatus "OK" gives {"200", md, pareq, termUrl, acsUrl,
		 * udid}. Status 200 with securestatus missing or not "OK" gives {"200", "1"}. Any other
		 * status gives {status, body}, an IOException gives {"1"}, and any other exception gives
		 * null.
		 */
		protected String[] doInBackground(Void... search) {
			try {
				mError = "";
				String url = "https://api.payments-host.example/paymentProfiles/authenticateProfile/";
				JSONObject jObj = new JSONObject();
				// Uses the profile id stored by RegisterPaymentProfileTask, so this task must only
				// run after it succeeded.
				jObj.put("paymentProfileId", mData.getProfileId());

				MyHttpResponse response = HTTPUtils.doHTTPPostRequestWithTokenLongTimeout(url, jObj.toString());

				if (response.getStatusCode() == 200 && response.getContent() != null) {
					JSONObject json = new JSONObject(response.getContent());
					// Keys missing from the reply stay as empty strings rather than null in the
					// result array.
					String pareq = "", md = "", termUrl = "", acsUrl = "", udid = "";
					if (json.has("pareq")) {
						pareq = json.getString("pareq");
					}
					if (json.has("md")) {
						md = json.getString("md");
					}
					if (json.has("termUrl")) {
						termUrl = json.getString("termUrl");
					}
					if (json.has("acsurl")) {
						acsUrl = json.getString("acsurl");
					}
					if (json.has("udid")) {
						udid = json.getString("udid");
					}
					if (json.has("securestatus")) {
						if (json.getString("securestatus").equals("OK")) {
							return new String[] { "200", md, pareq, termUrl, acsUrl, udid };
						} else {
							return new String[] { "200", "1" };
						}
					} else {
						return new String[] { "200", "1" };
					}
				} else {
					// The body is passed on as is and may be null; onPostExecute only parses it
					// for 403.
					return new String[] { response.getStatusCode() + "", response.getContent() };
				}
			} catch (IOException e) {
				Logger.LOG("UbiC/NewPaymentCard", "AuthorisePaymentProfileTask" + e.toString());
				return new String[] { "1" };
			} catch (Exception e) {
				new SystemReport(NewPaymentCard.this, e, "B.NewPaymentCard", SystemReport.SEVERE);
				Logger.LOG("UbiC/NewPaymentCard", "AuthorisePaymentProfileTask" + e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
			}

			// null means an unexpected exception and "1" in the first slot means a network
			// failure; a 200 with "1" in the second slot means no check is needed.
			if (result == null) {
				showMellaBexServerError();
			} else if (result[0].equals("1")) {
				showInternetError();
			} else if (result[0].equals("200")) {
				if (result[1].equals("1")) {
					Intent intent = new Intent();
					intent.putExtra("com.mellabex.library.model.PaymentData", mData);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					// Opens CardSecurityCheck with the server's authentication fields and the
					// profile id; its reply is handled under SECURITY_CHECK.
					Intent intent = new Intent(NewPaymentCard.this, CardSecurityCheck.class);
					intent.putExtra("MD", result[1]);
					intent.putExtra("PaReq", result[2]);
					intent.putExtra("TermUrl", result[3]);
					intent.putExtra("acsurl", result[4]);
					intent.putExtra("udid", result[5]);
					intent.putExtra("profile", "" + mData.getProfileId());
					startActivityForResult(intent, SECURITY_CHECK);
				}
			} else if (result[0].equals("403")) {
				try {
					JSONObject jobj = new JSONObject(result[1]);
					if (jobj.has("text")) {
						String message = jobj.getString("text");
						showMessage(getResources().getString(R.string.b_npc_server_error_title), message);
					} else {
						showMellaBexServerError();
					}
				} catch (Exception e) {
					new SystemReport(NewPaymentCard.this, e, "P.NewPaymentCard", SystemReport.SEVERE);
					Logger.LOG("UbiC/NewPaymentCard", "AuthorisePaymentProfileTask" + e.toString());
					showMellaBexServerError();
				}
			} else {
				showMellaBexServerError();
			}
		}
	}

	private void showMellaBexServerError() {
		showMessage(getResources().getString(R.string.err_mellabex_title), getResources().getString(R.string.err_mellabex));
	}

	private void showInternetError() {
		showMessage(getResources().getString(R.string.err_no_connection_title), getResources().getString(R.string.err_no_connection));
	}

	@Override
	public void onBackPressed() {
		// While the card form is open, back returns to the scan-or-manual menu and clears the card
		// fields, keeping the names. Otherwise the screen is cancelled.
		if (mCardFormLL.getVisibility() == View.VISIBLE) {
			hideManualEntryForm();
			clearAllFieldsInCardForm();
		} else {
			setResult(RESULT_CANCELED);
			finish();
			super.onBackPressed();
		}
	}

	/**
	 * The tick item appears only with an address; it is inflated only when it is not already in
	 * the menu, so repeated calls do not add duplicates.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		if (mHasAddress) {
			if (menu.findItem(R.id.action_action) == null) {
				inflater.inflate(R.menu.actionbar_menu, menu);
			}
			MenuItem actionMenu = menu.findItem(R.id.action_action);
			setUpActionButton(actionMenu, R.string.icon_font_tick);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home cancels the screen; the tick saves only when an address exists.
		boolean handled = true;
		if (item.getItemId() == android.R.id.home) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (item.getItemId() == R.id.action_action) {
			if (mHasAddress) {
				saveCard();
			}
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.scanCardB) {
			startScanningCardUsingCardIO();
		} else if (id == R.id.manualCardB) {
			showManualEntryForm();
		}
	}

	private void startScanningCardUsingCardIO() {
		// card.io is asked to require the expiry but not the CVV or postal code, and uses the
		// app's language; the result returns under CARD_SCAN_REQUEST_CODE.
		Intent scanIntent = new Intent(this, CardIOActivity.class);
		scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
		scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false); // check and the card.io blackbox will prompt for a CVV
		scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false); // check and the card.io blackbox will prompt for a ZIP postal code
		scanIntent.putExtra(CardIOActivity.EXTRA_LANGUAGE_OR_LOCALE, LocaleUtils.getAppLocale().getLanguage());
		startActivityForResult(scanIntent, CARD_SCAN_REQUEST_CODE);
	}

	/**
	 * Focus skips name fields that are already filled. Example: with a first name only, focus goes
	 * to the last name; with both names, it goes to the card number.
	 */
	private void showManualEntryForm() {
		mCardFormLL.setVisibility(View.VISIBLE);
		mCardMenuLL.setVisibility(View.GONE);

		if (!Customer.getFirstName().equals("")) { // there is first name already
			mLast.requestFocus();
		}
		if (!Customer.getFirstName().equals("") && !Customer.getLastName().equals("")) { // there are both names already
			mCreditCardNo.requestFocus();
		}
	}

	private void hideManualEntryForm() {
		mCardFormLL.setVisibility(View.GONE);
		mCardMenuLL.setVisibility(View.VISIBLE);
	}

	/**
	 * Opens the form and fills it from the scan. Spaces are stripped from the formatted number, so
	 * "1234 5678 9012 3456" becomes 16 digits.
	 */
	private void showCreditCardDetails(CreditCard card) {
		mCardFormLL.setVisibility(View.VISIBLE);
		mCardMenuLL.setVisibility(View.GONE);
		String cardNo = card.getFormattedCardNumber().trim();
		if (cardNo != null && cardNo.length() > 0) {
			cardNo = cardNo.replaceAll(" ", ""); // remove all the spaces from the formatted number
		}
		mCreditCardNo.setText(cardNo);
		if (card.isExpiryValid()) {
			// A four-digit year is cut to two digits, e.g. 2027 becomes 27. The month is not
			// padded here; saveCard pads "3" to "03" later.
			int year = card.expiryYear % 100;
			mExpiryM.setText("" + card.expiryMonth);
			mExpiryY.setText("" + year);
		}
		// The CVV is filled only when the scan provided one.
		if (card.cvv != null) {
			mCVV.setText("" + card.cvv);
		}
	}

	private void clearAllFieldsInCardForm() {
		// Only the card fields are cleared; the name fields keep their text.
		mCreditCardNo.setText("");
		mExpiryM.setText("");
		mExpiryY.setText("");
		mCVV.setText("");
	}

	class CountryListPopulatorAsyncThread extends Thread {
		/**
		 * Fetches the countries and builds the adapter and default index off the main thread, then
		 * posts them to the spinner through runOnUiThread, since views may only be changed on the
		 * UI thread.
		 */
		public void run() {
			fetchCountriesList();

			final SimpleSpinnerAdapter adapter = SimpleSpinnerAdapter.createSimpleSpinnerAdapter(NewPaymentCard.this, mCountryNames);
			final int countryIndex = selectIndexOfCustomerCountry();

			runOnUiThread(new Runnable() {
				public void run() {
					mCountrySpinner.setAdapter(adapter);
					mCountrySpinner.setSelection(countryIndex);
				}
			});
		}

		private void fetchCountriesList() {
			// Replaces mCountries and rebuilds mCountryNames in the same order, so a spinner
			// position matches a list index.
			mCountries = CommonUtils.getCountryList();
			mCountryNames = new String[mCountries.size()];
			for (int i = 0; i < mCountries.size(); i++) {
				mCountryNames[i] = mCountries.get(i).getCountry_name();
			}
		}

		/**
		 * The first country in list order whose phone prefix equals the customer's code
		 * wins. With no code or no match, index 0 is used.
		 */
		private int selectIndexOfCustomerCountry() {
			String customerPhoneCountryCode = Customer.getPhoneNumberCountryCode();
			if (customerPhoneCountryCode == null || customerPhoneCountryCode.equals("")) {
				return 0;
			} else {
				for (int i = 0; i < mCountries.size(); i++) {
					// equals is called on the customer's code, so a country with a null phone
					// prefix simply does not match.
					if (customerPhoneCountryCode.equals(mCountries.get(i).getCountryphoneprefix())) {
						return i;
					}
				}
				return 0;
			}
		}
	}
}
