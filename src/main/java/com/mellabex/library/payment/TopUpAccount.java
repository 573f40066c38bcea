/*
 * Lets a logged-in customer add credit to their account, either by charging a saved card for an
 * amount chosen with plus and minus buttons or by redeeming a voucher code. onCreate reads the
 * launch extras, sets a default amount, switches to a reduced booking layout when a booking amount
 * is passed, and sends logged-out users to the login screen. While logged in, each resume loads
 * the saved cards in the background. Tapping a card asks for its CVV and posts the top-up, while
 * the voucher button posts the code instead. The three background tasks share the activity's
 * amount, card, CVV, voucher and progress-dialog fields. A confirmed success adds the amount to
 * the locally stored balance and returns RESULT_OK with any transaction id.
 */
package com.mellabex.library.payment;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.customer.login.controller.LoginRegisterV2Activity;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PaymentData;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CurrencyUtils;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.MyProgressDialog;
import com.mellabex.library.viewsutils.PaymentProfileAdapter;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.buttons.UbiStandardButton;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TopUpAccount extends UbiActivity {
	/**
	 * Request code for the login screen; onActivityResult matches it to clear mAwaitingLogin.
	 */
	private static final int ACTIVITY_LOGIN = 1;
	/**
	 * True from launching the login screen until its result arrives, so the onResume that follows
	 * onCreate does not finish this screen before the customer can log in.
	 */
	private boolean mAwaitingLogin;
	/**
	 * Progress dialog of the most recently started task; the card and voucher tasks dismiss
	 * whatever this holds when they finish.
	 */
	private MyProgressDialog mProgressDialog;
	/**
	 * Card tapped in the list; TopUpWithCardTask reads its profile id from here.
	 */
	private PaymentData mSelectedCard;
	private ListView mListView;
	/**
	 * Currency code handed to the card list adapter; nothing in this class reassigns it.
	 */
	private String mCurrency = "GBP";
	/**
	 * Cards from the last successful profile load; clicked list positions index straight into it.
	 */
	private List<PaymentData> mListProfiles = new ArrayList<PaymentData>();
	/**
	 * Top-up amount: starts at 10, moves in steps of five, is set from the booking extra, or is
	 * replaced by a voucher's topupAmount; the finishing dialog adds it to the stored balance.
	 */
	private float mAmount;
	/**
	 * CVV typed in the dialog, sent with the card top-up.
	 */
	private String mCVV;
	/**
	 * Trimmed voucher code that the voucher task posts.
	 */
	private String mVoucher = "";
	/**
	 * Intent extra key; its presence turns on booking mode and its double value is the amount the
	 * booking needs.
	 */
	public static final String BOOKING_TOPUP = "booking_topup";
	/**
	 * In booking mode the voucher and stepper controls are hidden, and a successful card top-up
	 * returns at once without a confirmation dialog.
	 */
	public boolean mBookingTopup;
	/**
	 * Set only from a card top-up response and returned in the result intent.
	 */
	private String mTransactionId;
	public boolean mShowQuote;
	/**
	 * When the register_tab extra is present, the same extra is forwarded to the login screen.
	 */
	public boolean mForceRegisterTab;
	
	/* (non-Javadoc)
	* @see android.app.Activity#onCreate(android.os.Bundle)
	*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.p_topup_account);
		
		if (getIntent().hasExtra("quote_button"))
			mShowQuote = true;
		
		if (getIntent().hasExtra("register_tab"))
			mForceRegisterTab = true;
		
		// Must run before the booking branch: initUI resets mAmount to 10, so calling it
		// afterwards would overwrite the booking amount.
		initUI();
		
		if (getIntent().hasExtra(BOOKING_TOPUP)) {
			mBookingTopup = true;
			// getDouble gives 0 when the extra holds no double, and the minimum below then raises
			// that to 1.
			mAmount = (float)(new Float(getIntent().getExtras().getDouble(BOOKING_TOPUP)));
			// Truncates to whole cents, then adds 0.02: 12.345 times 100 is 1234.5, cast to 1234,
			// divided back to 12.34, plus 0.02 gives 12.36.
			mAmount = (float)((int)(mAmount * 100)) * 1.0f / 100.0f + 0.02f;
			// Any booking amount under 1, including zero or a negative value, becomes 1.
			if (mAmount < 1)
				mAmount = 1.0f;
			
			showAmount();
			
			setUIForBookingTopUp();
			
			// The dialog only informs; the login check below still runs straight after it.
			showBookingTopUpPopup();
		}
		
		// The flag is set before launching, so onResume keeps this screen open until the login
		// result returns.
		if (!Customer.isLoggedIn() ) {
			Intent intent = new Intent(this, LoginRegisterV2Activity.class);
			if (mForceRegisterTab)
				intent.putExtra("register_tab", true);
			
			mAwaitingLogin = true;
			startActivityForResult(intent, ACTIVITY_LOGIN);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Profiles are fetched again on every resume while logged in. A customer who is still
		// logged out when this screen resumes after the login screen has returned closes it.
		if (Customer.isLoggedIn()) {
			AsyncTaskExecutor.execute(new GetPaymentProfilesTask());			
		}
		else if (!mAwaitingLogin) {
			finish();
		}
		
		UbiAnalytics.getInstance().trackScreen("Topup Account");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The flag is cleared whatever the result code; onActivityResult runs before onResume, so
		// that resume already sees it cleared.
		if (requestCode == ACTIVITY_LOGIN)
			mAwaitingLogin = false;
	}
	
	private void initUI() {
		UbiStandardButton topupVoucher = (UbiStandardButton)findViewById(R.id.topupVoucher);
		topupVoucher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { topupVoucher(); }
		});
		
		UbiTextView currencyTxt = (UbiTextView)findViewById(R.id.currencyTxt);
		// The label uses the customer's currency, not mCurrency.
		currencyTxt.setText("+ " + Customer.getCustomerCurrency() + " ");
		
		// Default amount; the booking branch in onCreate may override it afterwards.
		mAmount = 10;
		showAmount();
		
		UbiStandardButton amountM = (UbiStandardButton)findViewById(R.id.amountM);
		UbiStandardButton amountP = (UbiStandardButton)findViewById(R.id.amountP);
		amountM.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Minus snaps down to the multiple of 5 below. For example, 10 becomes 5, and
				// 12.36 loses its remainder of 2.36 and becomes 10.
				if (mAmount % 5 == 0)
					mAmount -=5;
				else
					mAmount -= mAmount % 5;
				
				// Floors at 0; topupWithCard then refuses to charge.
				if (mAmount < 0)
					mAmount = 0;
				
				showAmount();
			}
		});
		amountP.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Plus snaps up to the next multiple of 5. For example, 10 becomes 15, and 12.36
				// becomes 12.36 + 5 - 2.36 = 15.
				if (mAmount % 5 == 0)
					mAmount +=5;
				else
					mAmount = mAmount + 5 - mAmount % 5;
				showAmount();
			}
		});
	}
	
	/**
	 * Booking mode hides the title, the voucher section, the stepper buttons and the balance
	 * preview, and relabels the subtitle for card payment, leaving only the fixed amount and the
	 * card list.
	 */
	private void setUIForBookingTopUp() {
		UbiTextView title = (UbiTextView)findViewById(R.id.txtTitle);
		title.setVisibility(View.GONE);
		
		LinearLayout voucherRL = (LinearLayout)findViewById(R.id.bodyLL);
		voucherRL.setVisibility(View.GONE);
		
		UbiTextView subtitle = (UbiTextView)findViewById(R.id.txtTitle2);
		subtitle.setText(getResources().getString(R.string.p_tu_card));
		
		UbiStandardButton amountM = (UbiStandardButton)findViewById(R.id.amountM);
		UbiStandardButton amountP = (UbiStandardButton)findViewById(R.id.amountP);
		amountM.setVisibility(View.GONE);
		amountP.setVisibility(View.GONE);
		
		UbiTextView balanceTxt = (UbiTextView)findViewById(R.id.balanceTxt);
		balanceTxt.setVisibility(View.GONE);
	}
	
	private void showBookingTopUpPopup() {
		showMessage(getResources().getString(R.string.p_tu_booking_topup_title), getResources().getString(R.string.p_tu_booking_topup_message));
	}

	private void showAmount() {
		UbiTextView topupTxt = (UbiTextView)findViewById(R.id.topupTxt);
		// Uses the device locale with up to two fraction digits, so 10 shows as 10 and 12.36 keeps
		// both decimals.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(0);
		topupTxt.setText("" + nf.format(mAmount));
		
		UbiTextView balanceTxt = (UbiTextView)findViewById(R.id.balanceTxt);
		
		// Preview only; the stored balance changes only after a confirmed top-up.
		float balance = Customer.getCustomerBalance() + mAmount;
		balanceTxt.setText(getResources().getString(R.string.p_tu_balance) + " " + CurrencyUtils.getFormattedCurrencyWithSymbol(Double.valueOf(balance), Customer.getCustomerCurrency() ));
	}
	
	private void topupVoucher() {
		UbiEditText voucherTxt = (UbiEditText)findViewById(R.id.voucherTxt);
		// Blank or whitespace-only input shows a prompt and sends nothing.
		if (voucherTxt.getText().toString().trim().equals("")) {
			showMessage(getResources().getString(R.string.p_tu_novoucher_title), getResources().getString(R.string.p_tu_novoucher_message));
		}
		else {
			// Kept in the field because the background task reads it from there.
			mVoucher = voucherTxt.getText().toString().trim();
			
			hideKeyboard();
			
			AsyncTaskExecutor.execute(new TopUpWithVoucherTask());
		}
	}
	
	private void hideKeyboard() {
		UbiEditText voucherTxt = (UbiEditText)findViewById(R.id.voucherTxt);
		InputMethodManager imm = (InputMethodManager) getSystemService(
			      INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(voucherTxt.getWindowToken(), 0);
	}
	
	/**
	 * Looks up the list view once, then on each call gives it a fresh adapter over a copy of
	 * mListProfiles and a new click listener.
	 */
	private void showProfiles() {
		if (mListView == null) {
			mListView = (ListView)findViewById(R.id.listCards);
			mListView.setSelector(DynamicDrawables.getListSelectorShape(this.getResources()));
		}

		// The copy keeps the same order, so a clicked position also indexes mListProfiles.
		List<PaymentData> data = new ArrayList<PaymentData>();
		for (int i = 0; i < mListProfiles.size(); i++) {
			data.add(mListProfiles.get(i));
		}
		mListView.setAdapter(new PaymentProfileAdapter(TopUpAccount.this, data, mCurrency));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				mSelectedCard = mListProfiles.get(arg2);
				topupWithCard();
			}
		});
	}
	
	private void topupWithCard() {
		// Zero can be reached with the minus button; any amount of zero or below is refused before
		// the CVV is asked for.
		if (mAmount <= 0) {
			showMessage(getResources().getString(R.string.p_tu_noamount_title), getResources().getString(R.string.p_tu_noamount_message));
		}
		else {
			hideKeyboard();
			showCVVDialog();
		}

	}
	
	/**
	 * Cancel only closes the prompt and hides the keyboard; confirm stores the trimmed CVV, closes
	 * the prompt, hides the keyboard and starts the card top-up.
	 */
	private void showCVVDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(getResources().getString(R.string.b_pcl_cvv_title));
		dialog.setContentView(R.layout.p_card_cvv_dialog);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
				
		LinearLayout contentBack = (LinearLayout)dialog.findViewById(R.id.mainLL);
		contentBack.setBackgroundColor(DynamicColors.getDialogMessageBackgroundColor());
		
		final UbiEditText cvv = (UbiEditText)dialog.findViewById(R.id.code);
		
		UbiStandardButton no = (UbiStandardButton)dialog.findViewById(R.id.no);
		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				InputMethodManager imm = (InputMethodManager) getSystemService(
					      INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(cvv.getWindowToken(), 0);				
			}
		});
		
		UbiActionButton yes = (UbiActionButton)dialog.findViewById(R.id.ok);
		// The confirm label differs between booking and plain top-ups.
		if (mBookingTopup)
			yes.setText(getResources().getString(R.string.p_tu_booking_topup));
		else
			yes.setText(getResources().getString(R.string.p_tu_voucher_topup));
		
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCVV = cvv.getText().toString().trim();
				
				dialog.dismiss();
				InputMethodManager imm = (InputMethodManager) getSystemService(
					      INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(cvv.getWindowToken(), 0);
				
				AsyncTaskExecutor.execute(new TopUpWithCardTask());				
			}
		});
		
		// An exception from show is swallowed, leaving no CVV prompt on screen.
		try {
			dialog.show();
		}
		catch (Exception e) {}
	}
	
	private void showAuthenticationServerError() {
		showMessage(getResources().getString(R.string.err_authentication_title), getResources().getString(R.string.err_authentication), false, true);
	}

	private void showMellaBexServerError() {
		showMessage(getResources().getString(R.string.err_mellabex_title), getResources().getString(R.string.err_mellabex));
	}

	private void showInternetError() {
		showMessage(getResources().getString(R.string.err_no_connection_title), getResources().getString(R.string.err_no_connection));
	}
	
	private void showMessage(String title, String message) {
		showMessage(title, message, false, false);
	}

	private void showMessage(String title, String message, boolean finish) {
		showMessage(title, message, finish, false);
	}

	/**
	 * Shows a one-button message. Only when finish is true does confirming it add mAmount to the
	 * stored balance, return RESULT_OK (the -1 passed to setResult) with mTransactionId, and close
	 * the screen.
	 */
	private void showMessage(String title, String message, final boolean finish, final boolean toLoginRegister) {
		DialogUtils.showMessageDialog(TopUpAccount.this, title, message, new DialogResponseHandlerInterface() {
			@Override
			public void onConfirmationSelection(Object arg) {
				if (finish) {
					Customer.setCustomerBalance(Customer.getCustomerBalance() + mAmount);
					Intent intent = new Intent();
					intent.putExtra("transactionId", mTransactionId);
					setResult(-1, intent);
					finish();
				}
			}

			@Override
			public void onCancellationSelection() {
				
			}
		});
	}
	
	
	/**
	 * Loads the saved cards. doInBackground returns 0 on success, 401 on an auth failure, -1 on
	 * other HTTP codes, -2 on I/O errors and -3 on any other exception, and onPostExecute maps
	 * each code to the card list or an error message.
	 */
	private class GetPaymentProfilesTask extends AsyncTask<Void, Integer, Integer> {
		private MyProgressDialog mDialog;
		private List<PaymentData> mResult = new ArrayList<PaymentData>();

		@Override
		protected void onPreExecute() {
			// Each task dismisses its own dialog in onPostExecute.
			mProgressDialog = mDialog = new MyProgressDialog(TopUpAccount.this);
			mDialog.showTitle(getResources().getString(R.string.waitWhileLoading));
			mDialog.showMessage(getResources().getString(R.string.pdg_card));
		}
		
		@Override
		protected Integer doInBackground(Void... search) {
			Integer status;
			try {
				MyHttpResponse response = HTTPUtils.doHTTPGetRequest("https://backend.ridebook.example/paymentProfiles/", null);
				// A 200 with no content falls through to the error branch and reports -1.
				if (response.getStatusCode() == 200 && response.getContent() != null) {
					// Get the JSON Object
					JSONObject result = new JSONObject(response.getContent());
					mResult = PaymentData.processPaymentProfilesResults(result);
					status = 0;
				}
				else if (response.getStatusCode() == 204) {
					// 204 No Content counts as success; the list comes from processing null.
					mResult = PaymentData.processPaymentProfilesResults(null);
					status = 0;
				}
				else {
					Logger.LOG("UbiC/TopUpAccount", "GetPaymentProfilesTask/code: " + response.getStatusCode());
					
					if (response.getStatusCode() == 401) {
						status = Integer.valueOf(401);
					}
					else {
						status = Integer.valueOf(-1);
					}
				}
			} catch (IOException e) {
				Logger.LOG("UbiC/TopUpAccount", "GetPaymentProfilesTask" + e.toString());
				status = -2;
			} catch (Exception e) {
				new SystemReport(TopUpAccount.this, e, "P.TopUpAccount", SystemReport.SEVERE);
				Logger.LOG("UbiC/TopUpAccount", "GetPaymentProfilesTask" + e.toString());
				status = -3;
			}
			return status;
		}
		@Override
		protected void onPostExecute(Integer result) {
			try {
				mDialog.dismiss();
			}
			catch (Exception e) {
				Logger.LOG("UbiC/BP.TopUpAccount", "GetPaymentProfilesTask/onPostExecute: " + e.toString());
			}
			
			// Only a successful load replaces the shown list; on an error the previous list stays.
			if (result == 0) {
				mListProfiles = mResult;
				showProfiles();
			} else {
				// -2, from a network failure, reaches the last branch and shows the connection
				// error.
				if (result == 401) 
					showAuthenticationServerError();
				else if (result == -1 || result == -3)
					showMellaBexServerError();
				else
					showInternetError();
			}
		}
	}
	
	/**
	 * Charges the selected card for mAmount. It returns the server response, or a built response
	 * with code -2 on I/O failure and -3 on any other exception, so onPostExecute handles every
	 * outcome by status code.
	 */
	private class TopUpWithCardTask extends AsyncTask<Void, Integer, MyHttpResponse> {
		@Override
		protected void onPreExecute() {
			mProgressDialog = new MyProgressDialog(TopUpAccount.this);
			mProgressDialog.showTitle(getResources().getString(R.string.waitWhileProcessing));
			mProgressDialog.showMessage(getResources().getString(R.string.pdg_top_card));
		}
		@Override
		protected MyHttpResponse doInBackground(Void... search) {
			MyHttpResponse response;
			try {
				// The customer id is read on the background thread when the task runs.
				String url = "https://backend.ridebook.example/customers/" + Customer.getCustomerId() + "/topupCustomerAccount/";
				JSONObject jObj = new JSONObject();
				
				// Always sends two decimals, so 10 becomes "10.00". A fixed locale without
				// grouping keeps the separators the same on every device.
				NumberFormat nf = NumberFormat.getInstance(Locale.US);
				nf.setGroupingUsed(false);
				nf.setMaximumFractionDigits(2);
				nf.setMinimumFractionDigits(2);
				
				// For example, 12.36 is sent as 12.36 and 15 as 15.00.
				jObj.put("amount", nf.format(mAmount));
				jObj.put("paymentProfileId", mSelectedCard.getProfileId());
				jObj.put("cvv", mCVV);
				// Only booking top-ups carry the partialPayment flag.
				if (mBookingTopup) {
					jObj.put("partialPayment", true);
				}

				response = HTTPUtils.doHTTPPostRequestWithToken(url, jObj.toString());
				Logger.LOG("UbiC/TopUpAccount", "TopUpWithCardTask status: " + response.getStatusCode() + response.getContent());				
			} catch (IOException e) {
				Logger.LOG("UbiC/TopUpAccount", "TopUpWithCardTask" + e.toString());
				response = new MyHttpResponse(-2, "");				
			} catch (Exception e) {
				new SystemReport(TopUpAccount.this, e, "P.TopUpAccount", SystemReport.SEVERE);
				Logger.LOG("UbiC/TopUpAccount", "TopUpWithCardTask" + e.toString());
				response = new MyHttpResponse(-3, "");
			}
			return response;
		}
		@Override
		protected void onPostExecute(MyHttpResponse result) {
			try {
				mProgressDialog.dismiss();
			}
			catch (Exception e) {
				Logger.LOG("UbiC/P.TopUpAccount", "TopUpWithCardTask/onPostExecute: " + e.toString());
			}
			
			// A 200 with non-empty text either returns at once in booking mode or shows the text
			// and finishes on confirm. A 200 with no text closes the screen without changing the
			// stored balance or setting a result.
			if (result.getStatusCode() == 200) {
				String content = result.getContent();
				JSONObject obj;
				try {
					String msg = "";
					obj = new JSONObject(content);
					if (obj.has("text")) {
						msg = obj.getString("text");
					}
					if (obj.has("transactionId")) {
						mTransactionId = obj.getString("transactionId");
					}

					if (!msg.equals("")) {
						if (mBookingTopup) {
							// Booking mode skips the dialog and does here what the finishing
							// dialog would do on confirm.
							Customer.setCustomerBalance(Customer.getCustomerBalance() + mAmount);

							Intent intent = new Intent();
							intent.putExtra("transactionId", mTransactionId);
							setResult(-1, intent);
							
							finish();
						}
						else
							showMessage(getResources().getString(R.string.p_tu_voucher_title), msg, true);
					}
					else {
						finish();
					}
				}
				catch (JSONException e) {
					// An unparseable success body closes the screen without a result or a balance
					// change.
					new SystemReport(TopUpAccount.this, e, "P.TopUpAccount", SystemReport.SEVERE);
					finish();
					Logger.LOG("UbiC/P.TopUpAccount", "TopUpWithCardTask/onPostExecute: " + e.toString());
				}
			}
			else if (result.getStatusCode() == 403 || result.getStatusCode() == 422) {
				String content = result.getContent();
				JSONObject obj;
				try {
					String msg = "";
					obj = new JSONObject(content);
					if (obj.has("text")) {
						msg = obj.getString("text");
					}
					if (!msg.equals(""))
						showMessage(getResources().getString(R.string.p_tu_voucher_error_title), msg);
					else
						showMellaBexServerError();
				}
				catch (JSONException e) {
					new SystemReport(TopUpAccount.this, e, "P.TopUpAccount", SystemReport.SEVERE);
					showMellaBexServerError();
					Logger.LOG("UbiC/P.TopUpAccount", "TopUpWithCardTask/onPostExecute: " + e.toString());
				}
			}
			else {
				// -2 comes from an I/O failure in doInBackground; -3 and every other code show the
				// generic server error.
				if (result.getStatusCode() == -2) {
					showInternetError();
				}
				else {
					showMellaBexServerError();
				}
			}
		}
	}
	
	/**
	 * Redeems mVoucher at the same top-up endpoint, with the same status handling as the card task
	 * except that only 403 shows the server's text.
	 */
	private class TopUpWithVoucherTask extends AsyncTask<Void, Integer, MyHttpResponse> {

		@Override
		protected void onPreExecute() {
			mProgressDialog = new MyProgressDialog(TopUpAccount.this);
			mProgressDialog.showTitle(getResources().getString(R.string.waitWhileProcessing));
			mProgressDialog.showMessage(getResources().getString(R.string.pdg_top_voucher));
		}
		@Override
		protected MyHttpResponse doInBackground(Void... search) {
			MyHttpResponse response;
			try {
				String url = "https://backend.ridebook.example/customers/" + Customer.getCustomerId() + "/topupCustomerAccount/";
				JSONObject jObj = new JSONObject();
				// Only the voucher code is sent; the credited amount comes back in the response.
				jObj.put("topupVoucher", mVoucher);
				
				response = HTTPUtils.doHTTPPostRequestWithToken(url, jObj.toString());
				Logger.LOG("UbiC/TopUpAccount", "TopUpWithCardTask status: " + response.getStatusCode() + response.getContent());				
			} catch (IOException e) {
				Logger.LOG("UbiC/TopUpAccount", "TopUpWithVoucherTask" + e.toString());
				response = new MyHttpResponse(-2, "");
			} catch (Exception e) {
				new SystemReport(TopUpAccount.this, e, "P.TopUpAccount", SystemReport.SEVERE);
				Logger.LOG("UbiC/TopUpAccount", "TopUpWithVoucherTask" + e.toString());
				response = new MyHttpResponse(-3, "");
			}
			return response;
		}
		@Override
		protected void onPostExecute(MyHttpResponse result) {
			try {
				mProgressDialog.dismiss();
			}
			catch (Exception e) {}
			
			if (result.getStatusCode() == 200) {
				String content = result.getContent();
				JSONObject obj;
				try {
					String msg = "";
					obj = new JSONObject(content);
					if (obj.has("text")) {
						msg = obj.getString("text");
					}
					if (obj.has("topupAmount")) {
						// Replaces the stepper amount with the voucher's value, so the finishing
						// dialog credits that value to the stored balance; without topupAmount the
						// stepper amount stays.
						mAmount = (float)obj.getDouble("topupAmount");
					}

					// This task never sets mTransactionId, so the result intent carries whatever a
					// card top-up stored there, or null.
					if (!msg.equals(""))
						showMessage(getResources().getString(R.string.p_tu_voucher_title), msg, true);
					else {
						finish();
					}
				}
				catch (JSONException e) {
					new SystemReport(TopUpAccount.this, e, "P.TopUpAccount", SystemReport.SEVERE);
					finish();
					Logger.LOG("UbiC/P.TopUpAccount", "TopUpWithVoucherTask/onPostExecute: " + e.toString());
				}
			}
			else if (result.getStatusCode() == 403) {
				String content = result.getContent();
				JSONObject obj;
				try {
					String msg = "";
					obj = new JSONObject(content);
					if (obj.has("text")) {
						msg = obj.getString("text");
					}
					if (!msg.equals(""))
						showMessage(getResources().getString(R.string.p_tu_voucher_error_title), msg);
					else
						showMellaBexServerError();
				}
				catch (JSONException e) {
					new SystemReport(TopUpAccount.this, e, "P.TopUpAccount", SystemReport.SEVERE);
					showMellaBexServerError();
					Logger.LOG("UbiC/P.TopUpAccount", "TopUpWithVoucherTask/onPostExecute: " + e.toString());
				}
			}
			else {
				if (result.getStatusCode() == -2) {
					showInternetError();
				}
				else {
					showMellaBexServerError();
				}
			}
		}
	}
}
