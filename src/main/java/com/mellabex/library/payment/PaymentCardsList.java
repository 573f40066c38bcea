/*
 * Lets the user pick one of their saved payment cards and returns it, with a CVV, to the calling
 * activity as a RESULT_OK extra keyed by the PaymentData class name. Each onResume runs
 * GetPaymentProfilesTask, whose background GET is turned into a status code; onPostExecute then
 * either fills the list or shows an error dialog. Tapping a row stores the card in mSelectedCard,
 * and showCVVDialog takes its CVV from the local database or asks for one before bookWithCard sets
 * the result and finishes. An authentication error logs the customer out and opens the login
 * screen; the other errors cancel and close.
 */
package com.mellabex.library.payment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.customer.login.controller.LoginRegisterV2Activity;
import com.mellabex.library.data.DBHelper;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PaymentData;
import com.mellabex.library.utils.AsyncTaskExecutor;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PaymentCardsList extends UbiActivity implements TextWatcher {
	/**
	 * Intent extra key for the currency handed to PaymentProfileAdapter; when it is absent,
	 * mCurrency stays "GBP".
	 */
	public static final String QUOTE_CURRENCY = "quoteCurrency";
	/**
	 * Request code checked in onActivityResult; it is also used for the login screen opened after
	 * an authentication error, so that screen's result comes back through the same branch.
	 */
	public static final int NEW_CARD = 0;
	private List<PaymentData> mListProfiles = new ArrayList<PaymentData>();
	private ListView mListView;
	private PaymentData mSelectedCard;
	private String mCurrency = "GBP";
	private MyProgressDialog mProgressDialog;
	/**
	 * CVV text, typed in the dialog or read from the database, that bookWithCard parses into an
	 * int.
	 */
	private String mCVV = "";

	// Activity Lifecycle.

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);

		getWindow().setWindowAnimations(0);

		setContentView(R.layout.p_payment_cards_list);

		if (getIntent().hasExtra(QUOTE_CURRENCY)) {
			mCurrency = getIntent().getStringExtra(QUOTE_CURRENCY);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so coming back to this screen refetches the card list and shows
		// the progress dialog again.
		AsyncTaskExecutor.execute(new GetPaymentProfilesTask());

		UbiAnalytics.getInstance().trackScreen("PaymentCards List");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On RESULT_OK the returned PaymentData is passed unchanged to this activity's caller and
		// the screen closes; any other result code leaves the list open.
		if (requestCode == NEW_CARD) {
			if (resultCode == Activity.RESULT_OK) {
				// Get the result from bundle.
				try {
					PaymentData dataP;
					dataP = data.getParcelableExtra(PaymentData.class.getName());

					Intent intent = new Intent();
					intent.putExtra(PaymentData.class.getName(), dataP);
					setResult(Activity.RESULT_OK, intent);
					finish();
				} catch (Exception e) {
					Logger.LOG("PaymentCardsList", "No Payment Data intent data in onActivityResult");
				}
			}
		}
	}

	// Activity UI.

	private void showProfiles() {
		// The ListView lookup and selector styling happen once; later calls only replace the
		// adapter.
		if (mListView == null) {
			mListView = (ListView) findViewById(R.id.listCards);
			mListView.setSelector(DynamicDrawables.getListSelectorShape(getResources()));
		}

		mListView.setAdapter(new PaymentProfileAdapter(this, mListProfiles, mCurrency));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes mListProfiles, the same list given to the adapter, so the
				// tapped row and the chosen card match.
				mSelectedCard = mListProfiles.get(position);

				showCVVDialog();
			}
		});
	}

	private void showAuthenticationServerError() {
		showMessage(getResources().getString(R.string.err_authentication_title),
				getResources().getString(R.string.err_authentication), false, true);
	}

	private void showMellaBexServerError() {
		showMessage(getResources().getString(R.string.err_mellabex_title), getResources().getString(R.string.err_mellabex),
				true);
	}

	private void showInternetError() {
		showMessage(getResources().getString(R.string.err_no_connection_title),
				getResources().getString(R.string.err_no_connection), true);
	}

	private void showCVVDialog() {
		// Holds a CVV stored earlier for the selected card; when the lookup throws or finds
		// nothing it stays null.
		PaymentData exPd = null;
		boolean showDialog = true;

		try {
			exPd = DBHelper.getInstance(this).getCVV(this, mSelectedCard);

			if (exPd != null) {
				showDialog = false;
			}
		} catch (Exception e) {
			new SystemReport(this, e, "PaymentCardsList", SystemReport.SEVERE);
		}

		// Both tests come down to exPd being null; for example, a database exception leaves it
		// null and still opens the dialog.
		if (showDialog || exPd == null) {
			final Dialog dialog = new Dialog(this);

			dialog.setTitle(getResources().getString(R.string.b_pcl_cvv_title));
			dialog.setContentView(R.layout.p_card_cvv_dialog);
			dialog.getWindow().setLayout(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);

			LinearLayout contentBack = (LinearLayout) dialog.findViewById(R.id.mainLL);
			contentBack.setBackgroundColor(DynamicColors.getDialogMessageBackgroundColor());

			final UbiEditText cvv = (UbiEditText) dialog.findViewById(R.id.code);

			UbiStandardButton no = (UbiStandardButton) dialog.findViewById(R.id.no);
			no.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			UbiActionButton yes = (UbiActionButton) dialog.findViewById(R.id.ok);
			yes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The trimmed entry replaces mCVV before bookWithCard parses it.
					mCVV = cvv.getText().toString().trim();
					dialog.dismiss();

					bookWithCard();
					// Runs after bookWithCard so mSelectedCard already carries the parsed CVV when
					// DBHelper stores it; finish only schedules the close, so this call still
					// runs.
					saveCardCVV();
				}
			});

			// A failure to show the dialog is swallowed, leaving the user on the list with no card
			// returned.
			try {
				dialog.show();
			} catch (Exception e) {

			}
		} else {
			// Concatenating with "" turns the stored CVV into text so bookWithCard can parse it
			// back; a stored 123 becomes "123".
			mCVV = "" + exPd.getCVV();
			bookWithCard();
		}
	}

	private void saveCardCVV() {
		try {
			DBHelper.getInstance(this).addCVV(this, mSelectedCard);
		} catch (Exception e) {
			new SystemReport(this, e, "PaymentCardsList", SystemReport.SEVERE);
		}
	}

	/**
	 * Variant without the login redirect.
	 */
	private void showMessage(String title, String message, boolean finishFail) {
		showMessage(title, message, finishFail, false);
	}

	/**
	 * On confirmation finishFail takes priority: it cancels and closes. Otherwise toLoginRegister
	 * logs out and opens LoginRegisterV2Activity under NEW_CARD. Cancelling the dialog does
	 * nothing.
	 */
	private void showMessage(String title, String message, final boolean finishFail, final boolean toLoginRegister) {
		DialogUtils.showMessageDialog(this, title, message, new DialogResponseHandlerInterface() {
			@Override
			public void onConfirmationSelection(Object obj) {
				if (finishFail) {
					setResult(RESULT_CANCELED);
					finish();
				} else if (toLoginRegister) {
					Customer.logout();

					Intent intent = new Intent(PaymentCardsList.this, LoginRegisterV2Activity.class);
					startActivityForResult(intent, PaymentCardsList.NEW_CARD);
				}
			}

			@Override
			public void onCancellationSelection() { }
		});
	}

	// Helpers.

	private void bookWithCard() {
		try {
			// A blank or non-numeric entry throws and is only logged. The card is then returned
			// without its CVV being set here, so "12a" leaves the card's CVV as it was.
			int cvv = Integer.parseInt(mCVV);
			mSelectedCard.setCVV(cvv);
		} catch (Exception e) {
			Logger.LOG("UbiC/PaymentCardsList", "Couldn't parse the CVV to an integer");
		}

		// The card goes back under the PaymentData class name, the same key onActivityResult
		// reads.
		Intent intent = new Intent();
		intent.putExtra(PaymentData.class.getName(), mSelectedCard);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	// Listeners.

	@Override
	public void afterTextChanged(Editable arg0) {
		// Keeps mCVV in step with any field this watcher is attached to, trimmed like the dialog's
		// entry.
		mCVV = arg0.toString().trim();
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }

	// Utils.

	/**
	 * Intercept ActionBar's back icon pressed event.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = false;

		// The ActionBar home icon cancels the same way back does; other items go to UbiActivity.
		if (item.getItemId() == android.R.id.home) {

			setResult(RESULT_CANCELED);
			finish();

			return true;
		}

		success = super.onOptionsItemSelected(item);

		return success;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The caller receives RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		finish();
	}

	// Chained Logic.

	/**
	 * GET SAVED CARDS.
	 */
	private class GetPaymentProfilesTask extends AsyncTask<Void, Integer, Integer> {
		private MyProgressDialog mDialog;
		/**
		 * Starts empty, and only status 0 copies it into mListProfiles.
		 */
		private List<PaymentData> mLoadedProfiles = new ArrayList<PaymentData>();

		@Override
		protected void onPreExecute() {
			// The dialog is kept both in the task and in the activity field mProgressDialog.
			mProgressDialog = mDialog = new MyProgressDialog(PaymentCardsList.this);
			mDialog.showTitle(getResources().getString(R.string.waitWhileLoading));
			mDialog.showMessage(getResources().getString(R.string.pdg_card));
		}

		@Override
		protected Integer doInBackground(Void... search) {
			Integer status;

			try {
				// API CALL.
				MyHttpResponse response = HTTPUtils.doHTTPGetRequest("https://api.company.example/paymentProfiles/", null);

				// A 200 with null content falls through to the error branch and yields -1.
				if (response.getStatusCode() == 200 && response.getContent() != null) {
					JSONObject jsonObj = new JSONObject(response.getContent());

					// List with the credit cards saved by the customer.
					mLoadedProfiles = PaymentData.processPaymentProfilesResults(jsonObj);

					status = 0;
				} else if (response.getStatusCode() == 204) {
					// No content: empty list, i.e. no cards.
					mLoadedProfiles = PaymentData.processPaymentProfilesResults(null);

					status = 0;
				} else {
					Logger.LOG("UbiC/PaymentCardsList", "GetPaymentProfilesTask/code: " + response.getStatusCode());
					// For example, a 401 stays 401 and shows the authentication error, while a 500
					// becomes -1.
					status = response.getStatusCode() == 401 ? Integer.valueOf(401) : Integer.valueOf(-1); // Our server error.
				}
			} catch (IOException e) {
				Logger.LOG("UbiC/PaymentCardsList", "GetPaymentProfilesTask" + e.toString());
				status = -2; // Comm error.
			} catch (Exception e) {
				new SystemReport(PaymentCardsList.this, e, "B.PaymentCardsList", SystemReport.SEVERE);

				Logger.LOG("UbiC/PaymentCardsList", "GetPaymentProfilesTask" + e.toString());
				status = -3; // General error.
			}
			return status;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// A failed dismiss is ignored so the result is still handled.
			try {
				mDialog.dismiss();
			} catch (Exception e) { }

			// Status 0 swaps in the loaded list and rebuilds the adapter; -2 and any other value
			// fall through to the connection error.
			if (result == 0) {
				mListProfiles = mLoadedProfiles;
				showProfiles();
			} else if (result == 401) {
				showAuthenticationServerError();
			} else if (result == -1 || result == -3) {
				showMellaBexServerError();
			} else {
				showInternetError();
			}
		}
	}

}
