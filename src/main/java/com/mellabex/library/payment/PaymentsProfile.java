/*
 * Shows the customer's account balance and saved payment cards with a top-up button, hiding either
 * section when the app configuration disables it. When nobody is logged in, onCreate opens
 * LoginRegisterV2Activity and the balance area shows a login link instead of an amount. On resume,
 * while mDoNotReload is false and a customer is logged in, two background tasks run: one fetches
 * saved cards, and the other refreshes customer details and then redraws the balance. The card
 * task sets mDoNotReload when it finishes, so later resumes skip the fetch until onActivityResult
 * clears the flag.
 */
package com.mellabex.library.payment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.customer.login.controller.LoginRegisterV2Activity;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PaymentData;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.MyProgressDialog;
import com.mellabex.library.viewsutils.PaymentProfileAdapter;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiTextView;
import com.mellabex.library.viewsutils.textviews.UbiTitleTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PaymentsProfile extends UbiActivity {
	/**
	 * Intent extra key; only its presence is checked, and it sets mShowQuote.
	 */
	public static final String QUOTE_BUTTON = "quote_button";

	public boolean mShowQuote;
	/**
	 * Set once the card fetch completes so later resumes don't fetch again; cleared by
	 * onActivityResult, by a 401, and by the login link.
	 */
	public boolean mDoNotReload;
	public boolean mForceLoginTab;

	/**
	 * Request code for the login screen; onActivityResult ignores request codes, so any returning
	 * result allows a reload.
	 */
	private static final int ACTIVITY_LOGIN = 1;

	private List<PaymentData> mListProfiles = new ArrayList<PaymentData>();
	private String mCurrency = "GBP";
	private ListView mListView;
	private MyProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setWindowAnimations(0);

		setContentView(R.layout.p_payments_profile);
		setActionBarTitle(getResources().getString(R.string.b_pp_subtitle1));

		if (getIntent().hasExtra(QUOTE_BUTTON)) {
			mShowQuote = true;
		}

		// Only the presence of "login_tab" is checked; it is passed on to the login screen as
		// true.
		if (getIntent().hasExtra("login_tab")) {
			mForceLoginTab = true;
		}

		initUI();

		// initUI runs first so the views exist before showBalance fills them behind the login
		// screen.
		if (!Customer.isLoggedIn()) {
			Intent intent = new Intent(this, LoginRegisterV2Activity.class);
			if (mForceLoginTab) {
				intent.putExtra("login_tab", true);
			}
			startActivityForResult(intent, ACTIVITY_LOGIN);
			showBalance();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Fetching is skipped while logged out; showBalance below still runs on every resume, so
		// the login link or cached balance is kept current.
		if (!mDoNotReload) {
			if (Customer.isLoggedIn()) {
				// Saved cards and customer details are only loaded once logged in.
				AsyncTaskExecutor.execute(new GetPaymentProfilesTask());
				AsyncTaskExecutor.execute(new DownloadCustomerDetailsTask());
			}
		}

		showBalance();

		UbiAnalytics.getInstance().trackScreen("Payments Profile");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returning result, whatever its codes, re-enables the fetch on the following
		// onResume.
		mDoNotReload = false;
	}

	private void initUI() {
		// TOP UP AN ACCOUNT.
		UbiActionButton topup = (UbiActionButton) findViewById(R.id.topup);
		topup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Activity.
				Intent intent = new Intent(PaymentsProfile.this, TopUpAccount.class);
				// Started without a result, so returning from top-up leaves mDoNotReload set and
				// nothing is fetched; only showBalance re-reads the Customer values.
				startActivity(intent);
			}
		});

		// Hide the "balance/account" if the feature is "disabled" in the app configuration.
		LinearLayout accountBalanceLL = (LinearLayout) findViewById(R.id.bodyBalanceLL);
		if (DynamicApplicationConfiguration.getInstance().getAppConfigParams().isAccountPaymentsEnabled()) {
			accountBalanceLL.setVisibility(View.VISIBLE);
		} else {
			accountBalanceLL.setVisibility(View.GONE);
		}

		// Hide the credit card payment profiles if the feature is "disabled" in the app configuration.
		LinearLayout cardsLL = (LinearLayout) findViewById(R.id.bodyCardsLL);
		UbiTitleTextView cardsTitleTV = (UbiTitleTextView) findViewById(R.id.txtTitle2);
		if (DynamicApplicationConfiguration.getInstance().getAppConfigParams().isCreditCardPaymentsEnabled()) {
			cardsLL.setVisibility(View.VISIBLE);
			cardsTitleTV.setVisibility(View.VISIBLE);
		} else {
			cardsLL.setVisibility(View.GONE);
			cardsTitleTV.setVisibility(View.GONE);
		}
	}

	private void showBalance() {
		UbiTextView balance = (UbiTextView) findViewById(R.id.balanceTxt);
		UbiTextView balanceLogin = (UbiTextView) findViewById(R.id.balanceLogin);

		// BALANCE IS NOT UPDATED IN REAL-TIME.
		// These are the values present in the Customer object.
		balance.setText(Customer.getCustomerBalanceFormatted());

		// NOT LOGGED.
		balanceLogin.setVisibility(View.GONE);
		if (!Customer.isLoggedIn()) {
			balanceLogin.setVisibility(View.VISIBLE);
			// Any balance text set just above is cleared while logged out.
			balance.setText("");

			balanceLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PaymentsProfile.this, LoginRegisterV2Activity.class);
					startActivityForResult(intent, ACTIVITY_LOGIN);
					mDoNotReload = false;
				}
			});
		} else {
			// Replaces a login listener left over from an earlier logged-out call with one that
			// does nothing.
			balanceLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { }
			});
		}
	}

	private void showProfiles() {
		if (mListView == null) {
			mListView = (ListView) findViewById(R.id.listCards);
			mListView.setSelector(DynamicDrawables.getListSelectorShape(getResources()));
		}

		// Only show saved cards if logged.
		if (!Customer.isLoggedIn()) {
			// Clearing here empties mListProfiles itself, so after logout the adapter gets an
			// empty list.
			mListProfiles.clear();
		}

		// The adapter gets a new list holding the same PaymentData objects, so later clearing or
		// reassigning mListProfiles doesn't change that list.
		List<PaymentData> tmp = new ArrayList<PaymentData>();

		for (int i = 0; i < mListProfiles.size(); i++) {
			tmp.add(mListProfiles.get(i));
		}

		mListView.setAdapter(new PaymentProfileAdapter(this, tmp, mCurrency));
	}

	private void showAuthenticationServerError() {
		showMessage(getResources().getString(R.string.err_authentication_title),
				getResources().getString(R.string.err_authentication), true);
	}

	private void showMellaBexServerError() {
		showMessage(getResources().getString(R.string.err_mellabex_title), getResources().getString(R.string.err_mellabex));
	}

	private void showInternetError() {
		showMessage(getResources().getString(R.string.err_no_connection_title),
				getResources().getString(R.string.err_no_connection));
	}

	private void showMessage(String title, String message) {
		showMessage(title, message, false);
	}

	/**
	 * Only the authentication error passes true. Confirming then logs out and opens the login
	 * screen with request code 0; the other errors leave the screen as it is.
	 */
	private void showMessage(String title, String message, final boolean toLoginRegister) {
		DialogUtils.showMessageDialog(this, title, message, new DialogResponseHandlerInterface() {
			@Override
			public void onConfirmationSelection(Object obj) {
				if (toLoginRegister) {
					Customer.logout();

					Intent intent = new Intent(PaymentsProfile.this, LoginRegisterV2Activity.class);
					startActivityForResult(intent, 0);
				}
			}

			@Override
			public void onCancellationSelection() { }
		});
	}

	/**
	 * GET SAVED CARDS.
	 */
	private class GetPaymentProfilesTask extends AsyncTask<Void, Integer, Integer> {
		private MyProgressDialog mDialog;
		/**
		 * Starts empty, so on any failure onPostExecute copies an empty list into mListProfiles,
		 * but showProfiles isn't called and the previous rows stay.
		 */
		private List<PaymentData> mResult = new ArrayList<PaymentData>();

		@Override
		protected void onPreExecute() {
			mProgressDialog = mDialog = new MyProgressDialog(PaymentsProfile.this);
			mDialog.showTitle(getResources().getString(R.string.waitWhileLoading));
			mDialog.showMessage(getResources().getString(R.string.pdg_card));
		}

		@Override
		protected Integer doInBackground(Void... search) {
			Integer status;

			try {
				// API CALL.
				MyHttpResponse response = HTTPUtils.doHTTPGetRequest("https://api.company.example/paymentProfiles/", null);

				if (response.getStatusCode() == 200 && response.getContent() != null) {
					JSONObject jsonObj = new JSONObject(response.getContent());

					// List with the credit cards saved by the customer.
					mResult = PaymentData.processPaymentProfilesResults(jsonObj);

					status = 0;
				} else if (response.getStatusCode() == 204) {
					// No content: empty list, i.e. no cards.
					mResult = PaymentData.processPaymentProfilesResults(null);

					status = 0;
				} else {
					Logger.LOG("UbiC/PaymentsProfile", "GetPaymentProfilesTask/code: " + response.getStatusCode());
					// For example, a 403 becomes -1 and a server-error dialog, while a 401 stays
					// 401.
					status = response.getStatusCode() == 401 ? Integer.valueOf(401) : Integer.valueOf(-1); // Our server error.
				}
			} catch (IOException e) {
				Logger.LOG("UbiC/PaymentsProfile", "GetPaymentProfilesTask" + e.toString());
				status = -2; // Comm error.
			} catch (Exception e) {
				new SystemReport(PaymentsProfile.this, e, "P.PaymentsProfile", SystemReport.SEVERE);

				Logger.LOG("UbiC/PaymentsProfile", "GetPaymentProfilesTask" + e.toString());
				status = -3; // General error.
			}
			return status;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Set before the branches so every outcome except 401 blocks the fetch on the next
			// resume.
			mDoNotReload = true;

			try {
				mDialog.dismiss();
			} catch (Exception e) { }

			mListProfiles = mResult;

			if (result == 0) {
				showProfiles();
			} else if (result == 401) {
				// After a 401 the next resume fetches again, for instance once the login screen
				// opened from the dialog returns.
				mDoNotReload = false;

				showAuthenticationServerError();
			} else if (result == -1 || result == -3) {
				showMellaBexServerError();
			} else {
				// Reached for -2 connection failures and any other status.
				showInternetError();
			}
		}
	}

	/**
	 * REFRESH CUSTOMER DETAILS AND BALANCE.
	 */
	private class DownloadCustomerDetailsTask extends AsyncTask<Void, Integer, Integer> {
		@Override
		protected Integer doInBackground(Void... point) {
			Integer status;

			try {
				// The returned status isn't inspected; onPostExecute redraws the balance for any
				// result.
				status = Customer.downloadCustomerDetailsFromServer();
			} catch (Exception e) {
				new SystemReport(PaymentsProfile.this, e, "PaymentsProfile", SystemReport.WARNING);

				Logger.LOG("UbiC/PaymentsProfile", "DownloadCustomerDetailsTask: " + e.toString());
				// Exceptions become 404 and a warning-level report.
				status = 404; // General error.
			}
			return status;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Redraws from the Customer values, which are refreshed only if the download
			// succeeded.
			showBalance();
		}
	}

}
