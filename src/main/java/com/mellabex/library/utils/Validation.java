/*
 * Runs phone-number verification for the current customer, with every dialog and background task
 * tied to the one activity passed in. DoCheckUserValidatedTask asks the server whether the phone
 * is verified and, if it isn't, offers to start. DoSendValidationCodeTask requests an SMS code and
 * opens the code-entry dialog, and DoVerifyCodeTask submits the typed code. Outcomes reach the
 * user through showMessage, whose OK button either reopens the code dialog or, on a Summary
 * screen, submits the booking. Each retry builds a new task instance, since an AsyncTask can be
 * executed only once.
 */
package com.mellabex.library.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.mellabex.library.R;
import com.mellabex.library.booking.Summary;
import com.mellabex.library.customer.CustomerProfile;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.viewsutils.MyProgressDialog;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.buttons.UbiStandardButton;
import com.mellabex.library.viewsutils.textviews.UbiDialogTextView;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;

public class Validation {

	/**
	 * Request code passed to startActivityForResult when the code dialog's edit button opens
	 * CustomerProfile from another activity, so the launching activity can tell that result apart.
	 */
	public static final int ACTIVITY_EDIT_PROFILE = 61;

	/**
	 * Host for all dialogs, progress indicators and string lookups; the instanceof checks against
	 * Summary and CustomerProfile choose behaviour from it, so it has to be a live activity when
	 * any task finishes.
	 */
	private Activity mActivity;

	public Validation(Activity act) {
		mActivity = act;
	}

	/**
	 * Shows a one-button message, and verifyAgain chooses what the button does next. The success
	 * message and the send-failure message both pass false, so on a Summary screen dismissing
	 * either one leads to submitBooking.
	 */
	private void showMessage(final String title, final String message,
			final boolean verifyAgain) {
		final Dialog dialog = new Dialog(mActivity);
		dialog.setTitle(title);
		dialog.setContentView(R.layout.error_one_button);
		UbiDialogTextView messageTV = (UbiDialogTextView) dialog
				.findViewById(R.id.message);
		messageTV.setText(message);
		ScrollView contentBack = (ScrollView) dialog.findViewById(R.id.mainSV);
		contentBack.setBackgroundColor(DynamicColors
				.getDialogMessageBackgroundColor());
		UbiActionButton yes = (UbiActionButton) dialog.findViewById(R.id.yes);

		yes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// "false" reopens the code dialog without sending a new SMS
				if (verifyAgain)
					AsyncTaskExecutor.execute(
							new DoSendValidationCodeTask(), "false");
				else if (mActivity instanceof Summary)
					((Summary) mActivity).submitBooking();
			}
		});

		// An exception from show, as when the activity's window has gone, is swallowed and the
		// message just doesn't appear.
		try {
			dialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Checks one code, taken as params[0], against the server, with an indeterminate progress
	 * dialog shown from onPreExecute until onPostExecute dismisses it.
	 */
	private class DoVerifyCodeTask extends AsyncTask<String, Void, Boolean> {

		ProgressDialog dialogAsync = null;

		@Override
		protected void onPreExecute() {
			dialogAsync = ProgressDialog.show(mActivity, mActivity
					.getString(R.string.vali_progress_title), mActivity
					.getString(R.string.vali_progress_message), true);

		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// The code is URL-encoded so spaces or symbols typed by the user can't break the
				// query string.
				MyHttpResponse result = HTTPUtils
						.doHTTPGetRequest(
								"https://api.ridebooking.example/verification/verifyAccountShortKey?shortKey="
										+ URLEncoder.encode(params[0], "UTF-8"), null);
				Logger.LOG("result for verify code", "status is "
						+ result.getStatusCode() + " and content is "
						+ result.getContent());
				// Only 200 or 201 count as verified; any other status, or any exception (which is
				// reported first), returns false.
				if (result.getStatusCode() == 200
						|| result.getStatusCode() == 201)
					return true;
			} catch (Exception e) {
				new SystemReport(mActivity, e, "MyBookingList",
						SystemReport.SEVERE);
			}
			return false;
		}

		protected void onPostExecute(final Boolean verified) {
			dialogAsync.dismiss();
			// On failure the error message passes true, so its OK button reopens the code dialog
			// for another try without sending a new SMS.
			if (verified) {
				// The verified flag is set on the shared Customer before the message shows, and a
				// CustomerProfile host is refreshed so its screen reflects the new state.
				Customer.setPhoneNumberVerified(true);
				showMessage(mActivity.getString(R.string.vali_verified),
						mActivity.getString(R.string.vali_verified_message),
						false);
				if(mActivity instanceof CustomerProfile)
					((CustomerProfile)mActivity).refreshVerify();
			} else
				showMessage(mActivity.getString(R.string.error), mActivity
						.getString(R.string.vali_error_verification_message),
						true);
		}
	};

	/**
	 * Requests an SMS code for the current customer, then opens the code-entry dialog. A params[0]
	 * of "false" skips the request and goes straight to the dialog; any other value, such as "",
	 * sends a new SMS.
	 */
	public class DoSendValidationCodeTask extends AsyncTask<String, Void, Boolean> {

		MyProgressDialog mProgressDialog = null;

		@Override
		protected void onPreExecute() {
			mProgressDialog = new MyProgressDialog(mActivity);
			mProgressDialog.showTitle(mActivity.getResources().getString(
					R.string.waitWhileProcessing));
			mProgressDialog.showMessage(mActivity.getResources().getString(
					R.string.pdg_sms));
		}

		@Override
		protected Boolean doInBackground(String... params) {
			if (params[0].equals("false"))
				return true;
			try {
				MyHttpResponse result = HTTPUtils
						.doHTTPGetRequest(
								"https://api.ridebooking.example/verification/sendCustomerShortcodeBySms?customerId="
										+ Customer.getCustomerId(), null);
				// Only status 200 counts as sent. Unknown-host and socket errors return false
				// without a report, while other exceptions are reported first.
				if (result.getStatusCode() == 200)
					return true;
			} catch (UnknownHostException | SocketException e) {
			} catch (Exception e) {
				new SystemReport(mActivity, e, "MyBookingList",
						SystemReport.SEVERE);
			}
			return false;
		}

		protected void onPostExecute(final Boolean sent) {
			mProgressDialog.dismiss();
			// When sending failed, an error message is shown with verifyAgain false, so no retry
			// starts from it.
			if (sent) {
				final Dialog dialog = new Dialog(mActivity);
				dialog.setTitle(R.string.verify_title);
				dialog.setContentView(R.layout.code_verif_popup);
				ScrollView contentBack = (ScrollView) dialog
						.findViewById(R.id.mainSV);
				contentBack.setBackgroundColor(DynamicColors
						.getDialogMessageBackgroundColor());
				final UbiEditText code = (UbiEditText) dialog
						.findViewById(R.id.code);
				final UbiTextView phone = (UbiTextView) dialog
						.findViewById(R.id.number);
				final UbiStandardButton edit = (UbiStandardButton) dialog
						.findViewById(R.id.edit);
				final UbiStandardButton resend = (UbiStandardButton) dialog
						.findViewById(R.id.resend);
				final UbiStandardButton not = (UbiStandardButton) dialog
						.findViewById(R.id.not);
				final UbiActionButton verify = (UbiActionButton) dialog
						.findViewById(R.id.verify);

				phone.setText(Customer.getFormattedPhoneNumber());
				// Edit puts an open CustomerProfile straight into edit mode; from any other
				// activity it launches CustomerProfile with a flag extra and ACTIVITY_EDIT_PROFILE
				// as the request code.
				edit.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (mActivity instanceof CustomerProfile)
							((CustomerProfile) mActivity).switchToEditMode();
						else {
							Intent intent = new Intent(mActivity,CustomerProfile.class);
							intent.putExtra("edit_profile_for_validation",true);
							mActivity.startActivityForResult(intent,
									ACTIVITY_EDIT_PROFILE);
						}
					}
				});
				// On a Summary screen the close-without-verifying button is hidden, leaving only
				// edit, resend and verify.
				if (mActivity instanceof Summary)
					not.setVisibility(View.GONE);
				not.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				resend.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// A fresh task is needed because an AsyncTask instance runs only once; the
						// empty string makes it send a new SMS rather than just reopen the dialog.
						AsyncTaskExecutor.execute(
								new DoSendValidationCodeTask(), "");
					}
				});

				verify.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// A blank or whitespace-only code shows an alert and leaves the code
						// dialog open; otherwise the dialog closes and the trimmed code goes to
						// DoVerifyCodeTask.
						if (code.getText().toString().trim().equals("")) {
							Builder builder = new AlertDialog.Builder(mActivity);
							AlertDialog alert = builder.create();
							alert.setTitle(mActivity.getResources().getString(
									R.string.verify_error));
							alert.setMessage(mActivity.getResources()
									.getString(R.string.verify_enter_code_please));
							alert.setButton(mActivity.getResources()
									.getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialogInterface,
												int i) {
											return;
										}
									});
							try {
								alert.show();
							} catch (Exception ex) {
							}
							;
						} else {
							dialog.dismiss();
							AsyncTaskExecutor.execute(new DoVerifyCodeTask(),
									code.getText().toString().trim());
						}
					}
				});
				// Skipped while the activity is finishing, so no dialog is attached to an activity
				// that is going away.
				if(!mActivity.isFinishing())
					dialog.show();
			} else
				showMessage(mActivity.getString(R.string.error), mActivity
						.getString(R.string.vali_error_sending_code), false);
		}
	};

	/**
	 * Asks the server whether the customer's phone is verified, with no progress indicator, and
	 * offers to start verification only when it is not.
	 */
	public class DoCheckUserValidatedTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				MyHttpResponse result = HTTPUtils
						.doHTTPGetRequest(
								"https://api.ridebooking.example/customers/isCustomerPhoneVerified?customerId="
										+ Customer.getCustomerId(), null);
				// True, meaning not verified, whenever the response body contains the text false
				// anywhere; network errors and other exceptions give false, so no prompt appears.
				return result.getContent().contains("false");
			} catch (UnknownHostException | SocketException e) {
			} catch (Exception e) {
				new SystemReport(mActivity, e, "MyBookingList",
						SystemReport.SEVERE);
			}
			return false;
		}

		protected void onPostExecute(final Boolean notValidated) {
			if (notValidated) {
				final Dialog dialog = new Dialog(mActivity);
				dialog.setTitle(R.string.autv_title);
				dialog.setContentView(R.layout.ask_user_to_validate_popup);
				LinearLayout contentBack = (LinearLayout) dialog
						.findViewById(R.id.mainLL);
				contentBack.setBackgroundColor(DynamicColors
						.getDialogMessageBackgroundColor());
				UbiDialogTextView descTV = (UbiDialogTextView) dialog
						.findViewById(R.id.description);
				descTV.setText(PlaceHolderString.getString(
						mActivity.getResources(),
						R.string.autv_description_format));
				UbiStandardButton no = (UbiStandardButton) dialog
						.findViewById(R.id.no);
				UbiActionButton ok = (UbiActionButton) dialog
						.findViewById(R.id.ok);

				no.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();

					}
				});
				// Agreeing starts DoSendValidationCodeTask with an empty string, which sends an
				// SMS before the code dialog opens.
				ok.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();

						AsyncTaskExecutor.execute(
								new DoSendValidationCodeTask(), "");

					}
				});

				dialog.show();
			}
		};
	};
}
