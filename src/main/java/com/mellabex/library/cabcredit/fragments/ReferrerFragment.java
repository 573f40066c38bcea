/*
 * Referral screen that shows a referral information message and lets the customer invite others
 * through the address book, Facebook or Twitter. Views are looked up through the host activity
 * once it exists. The message is taken from CommonUtils, or, when that is empty, fetched in the
 * background and written back on the UI thread. The contacts and Facebook buttons open their
 * screens directly. The Twitter button first downloads an invite message into mTwitterMessage, and
 * only a non-empty result leads to a confirmation dialog that hands that text to TwitterPost.
 * Failed downloads end in one of two error dialogs built by showMessage.
 */
package com.mellabex.library.cabcredit.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ScrollView;

import com.mellabex.library.R;
import com.mellabex.library.UbiFragment;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.trackme.FacebookPost;
import com.mellabex.library.trackme.FriendsPicker;
import com.mellabex.library.trackme.TwitterPost;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.utils.MellabexServerCommunications;
import com.mellabex.library.viewsutils.MyProgressDialog;
import com.mellabex.library.viewsutils.UIUtils;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiDialogTextView;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.io.IOException;

import org.json.JSONObject;

public class ReferrerFragment extends UbiFragment implements View.OnClickListener{

	/**
	 * Shared between GetReferralMsgTask, which sets it from the server reply, and the Twitter
	 * dialog, which displays it and passes it on. It stays empty until a fetch succeeds.
	 */
	private String mTwitterMessage = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.referrer_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The lookups go through the activity. This works because onActivityCreated runs after
		// onCreateView has returned the inflated layout, which is then attached to the activity.
		ImageButton addressBookIB = (ImageButton)getActivity().findViewById(R.id.referrerInviteContactsIB);
		ImageButton facebookIB = (ImageButton)getActivity().findViewById(R.id.referrerInviteFacebookIB);
		ImageButton twitterIB = (ImageButton)getActivity().findViewById(R.id.referrerInviteTwitterIB);

		addressBookIB.setBackgroundDrawable(DynamicDrawables.getButtonAction(getResources()));
		facebookIB.setBackgroundDrawable(DynamicDrawables.getButtonAction(getResources()));
		twitterIB.setBackgroundDrawable(DynamicDrawables.getButtonAction(getResources()));
		
		addressBookIB.setOnClickListener(this);
		facebookIB.setOnClickListener(this);
		twitterIB.setOnClickListener(this);
		
		// 10 dp is converted to pixels for the current screen density, then applied to all four
		// sides of each button.
		int padding = UIUtils.dipToPixels(getResources(), 10);
		addressBookIB.setPadding(padding,padding,padding,padding);
		facebookIB.setPadding(padding,padding,padding,padding);
		twitterIB.setPadding(padding,padding,padding,padding);
		
		// A stored message is shown at once, and only a null or empty one triggers a network
		// fetch.
		String referralInfoMessage = CommonUtils.getReferralInformationMessage();
		if(referralInfoMessage == null || referralInfoMessage.equals("")) {
			// Fetch fresh referral info message.
			AsyncTaskExecutor.execute(new FetchReferralInfoMessage());
		} else {
			setReferralInfoMessage(referralInfoMessage);
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(R.id.referrerInviteContactsIB == id) {
			Intent intent = new Intent(getActivity(),FriendsPicker.class);
            intent.putExtra("pick_sms_email", true);
            intent.putExtra("for_referrals", true);
            startActivity(intent);
		} else if (R.id.referrerInviteFacebookIB == id) {
			Intent intent = new Intent(getActivity(), FacebookPost.class);
			intent.putExtra("for_referrals", true);
			startActivity(intent);
		} else if (R.id.referrerInviteTwitterIB == id) {
			// Fetch Twitter message from our server.
			AsyncTaskExecutor.execute(new GetReferralMsgTask());
		}
	}

	/**
	 * Shows twitter message dialog
	 */
	private void showTwitterMessageDialog() {
		// Choosing cancel does nothing. Confirming opens TwitterPost with the current
		// mTwitterMessage under the "message" key.
		DialogUtils.showTwoButtonDialogWithCustomButtonTitles(getActivity(),
				getResources().getString(R.string.tm_twitter_post_to_twitter),
				mTwitterMessage,
				getString(R.string.cancel),
				getString(R.string.tweet_button_msg),
				new DialogResponseHandlerInterface() {

					@Override
					public void onConfirmationSelection(Object anyData) {
						Intent intent = new Intent(getActivity(), TwitterPost.class);
						intent.putExtra("message", mTwitterMessage);
						startActivity(intent);
					}

					@Override
					public void onCancellationSelection() {

					}
				});
	}

	/**
	 * Displays Message to user in case we don't have a successful response
	 * 
	 * @param title
	 *            - String value of title to show
	 * @param message
	 *            - String value of message description to show
	 */
	private void showMessage(String title, String message) {
		// Builds a one-button dialog by hand so that its message area can use the dynamic dialog
		// background colour. The single button only dismisses it.
		final Dialog dialog = new Dialog(getActivity());
		dialog.setTitle(title);
		dialog.setContentView(R.layout.error_one_button);
		UbiDialogTextView messageTV = (UbiDialogTextView) dialog.findViewById(R.id.message);
		messageTV.setText(message);
		// Set Dialog Background color
		ScrollView contentBack = (ScrollView) dialog.findViewById(R.id.mainSV);
		contentBack.setBackgroundColor(DynamicColors.getDialogMessageBackgroundColor());

		UbiActionButton yes = (UbiActionButton) dialog.findViewById(R.id.yes);

		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Any exception from show() is swallowed, so a dialog that cannot be displayed does not
		// crash the fragment.
		try {
			dialog.show();
		} catch (Exception exception) {
			// DO NOTHING WHEN EXCEPTION IS ENCOUNTERED.
		}
	}

	/**
	 * Shows dialog with message for not being able to connect to mellabex server.
	 */
	private void showInternetErrorDialog() {
		showMessage(getResources().getString(R.string.err_no_connection_title),
				getResources().getString(R.string.b_m_message_general_area_message));
	}
	
	/**
	 * Shows dialog with message telling user to call system admin.
	 */
	private void showMellaBexErrorDialog() {
	    showMessage(getResources().getString(R.string.err_mellabex_title), getResources().getString(R.string.err_mellabex));
    }
	
	/**
	 * Sets refracal info message on referral screen
	 * @param message - Referral info message
	 */
	public void setReferralInfoMessage(String message) {
		// Called on the UI thread from onActivityCreated or from FetchReferralInfoMessage. If the
		// fragment is no longer attached, the activity lookup throws. That exception is logged and
		// sent as a SEVERE system report instead of propagating.
		try {
			UbiTextView messageTV = (UbiTextView) getActivity().findViewById(R.id.referralInfoMessageTV);
			messageTV.setText(""+message);
		} catch (Exception e) {
			Logger.LOG("UbiC/CabCredit", "setReferralInfoMessage: " + e.toString());
			new SystemReport(getActivity(), e, "CabCredit", SystemReport.SEVERE);
		}
	}
	
	/**
	 * Returns refracal info message from server
	 */
	@SuppressLint("DefaultLocale")
    private String getReferralInformationMessage() {
		String message = "";
		// We don't need to fetch referral info message for unauthenticated user 
		if (!Customer.getFirstName().equals("") && Customer.isLoggedIn()) {
    		String url = "https://api.cabservice.example/referralService?type=1";
    		MyHttpResponse response;
    		String referralAmount = "";
    		String referrerAmount = "";
    		try {
    			response = HTTPUtils.doHTTPGetRequest(url, null);
    			if (response != null && response.getStatusCode() == 200) {
    				String resultData = response.getContent();
    				JSONObject jsonObject = new JSONObject(resultData);
    				if (jsonObject.has("referralAmount")){
    					referralAmount = jsonObject.getString("referralAmount");
    				}
    				if (jsonObject.has("referrerAmount")){
    					referrerAmount = jsonObject.getString("referrerAmount");
    				}
    				float referralAmountValue = Float.parseFloat(referralAmount);
    				float referrerAmountValue = Float.parseFloat(referrerAmount);
    				if ((referralAmount != null && !referralAmount.equals("")) && (referralAmountValue != 0) &&
    						(referrerAmount != null && !referralAmount.equals("")) && (referrerAmountValue != 0)) {
    					String currency = Customer.getCustomerCurrency();
    					message = PlaceHolderString.getString(getResources(),
    								R.string.refferal_info_message_format,
    								currency, (int)referralAmountValue,
    								currency, (int)referrerAmountValue);
    				}
    			}				
			} catch (IOException e) {
				Logger.LOG("UbiC/CabCredit", "getRefferalInformationMessage: " + e.toString());
				new SystemReport(getActivity(), e, "CabCredit", SystemReport.SEVERE);
			} catch (Exception e) {
				Logger.LOG("UbiC/CabCredit", "getRefferalInformationMessage: " + e.toString());
				new SystemReport(getActivity(), e, "CabCredit", SystemReport.SEVERE);
			}
		}
		return message;
	}
	
	private class FetchReferralInfoMessage extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... params) {
			// Runs off the UI thread. onPostExecute then passes the returned text to
			// setReferralInfoMessage on the UI thread.
			return MellabexServerCommunications.getReferralInformationMessage();
		}
		
		@Override
		protected void onPostExecute(String message) {
			setReferralInfoMessage(message);
		}
		
	}
	
	private class GetReferralMsgTask extends AsyncTask<Void, Integer, MyHttpResponse> {

		/**
		 * Created in onPreExecute, where creation errors are only logged.
		 */
		MyProgressDialog mProgressDialog = null;
		
		@Override
		protected void onPreExecute() {
			try {
				mProgressDialog = new MyProgressDialog(getActivity());
				mProgressDialog.showTitle(getResources().getString(R.string.waitWhileProcessing));
				mProgressDialog.showMessage(getResources().getString(R.string.tm_twitter_connecting_msg));
			} catch (Exception e) {
				Logger.LOG("UbiC/CabCredit", "GetReferralMsgTask: " + e.toString());
			}
		}

		@Override
		protected MyHttpResponse doInBackground(Void... point) {
			MyHttpResponse response = null;

			try {
				String myURL = "https://api.cabservice.example/referralService/inviteMessage?source=t&type=1";
				response = HTTPUtils.doHTTPGetRequest(myURL, null);
			} catch (IOException e) {
				Logger.LOG("UbiC/CabCredit", "getReferralMsgTask: " + e.toString());
				// A connection failure becomes status 100 with empty content. Any other exception
				// is reported as a WARNING and leaves the response null. Both cases reach the
				// connection error dialog in onPostExecute.
				response = new MyHttpResponse(100, "");
			} catch (Exception ex) {
				new SystemReport(getActivity(), ex, "CabCredit",
						SystemReport.WARNING);
				Logger.LOG("UbiC/CabCredit", "getReferralMsgTask: "
						+ ex.toString());
			}
			return response;
		}

		@Override
		protected void onPostExecute(MyHttpResponse result) {
			
			// The progress dialog is dismissed before the isAdded check, so it closes even if the
			// fragment has left its activity. Everything after the check needs resources and a
			// host activity, so it is skipped in that case.
			mProgressDialog.dismiss();
			if (!isAdded())
				return;
			
			// Only a 200 reply is parsed. A missing or empty messageText, or content that is not
			// valid JSON, shows the general server error, and JSON errors are also logged and
			// reported.
			if (result != null && result.getStatusCode() == 200) {
				try {
					JSONObject jObject = new JSONObject(result.getContent());
					if (jObject.has("messageText")) {
						mTwitterMessage = jObject.getString("messageText");
						if (mTwitterMessage != null
								&& !mTwitterMessage.equalsIgnoreCase("")) {
							showTwitterMessageDialog();
						} else
							showMellaBexErrorDialog();
					} else
						showMellaBexErrorDialog();

				} catch(Exception e) {
				    showMellaBexErrorDialog();
					Logger.LOG("UbiC/TwitterAuthentication",
							"getReferralMsgTask: " + e.toString());
					new SystemReport(getActivity(), e,
							"TwitterAuthentication", SystemReport.SEVERE);
				}
			} else if (result != null && result.getStatusCode() == 100) {
				// Status 100, a null result and every other non-200 code all end in the same
				// no-connection dialog.
				showInternetErrorDialog();
			} else {
				showInternetErrorDialog();
			}
		}

	}

}
