package com.mellabex.library.trackme;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.customer.login.others.FacebookLogin;
import com.mellabex.library.model.FriendData;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.MyProgressDialog;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Activity used to allow the user to post a message to his facebook account
 */
public class FacebookPost extends UbiActivity {

	/* Permissions required to publish to Facebook */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	private List<FriendData> mFriends;

	public static final String FOR_REFERRALS = "for_referrals";

	/* Whether the Facebook posting is for referrals */
	private boolean mForReferrals;

	public static final String MESSAGE = "message";
	/* Message shown in the message interface */
	private String mMessage;
	private MyProgressDialog mProgressDialog;
	private boolean mPendingAuthorization = false;

	private CallbackManager mFBCallbackManager = null;
	private ShareDialog mFBShareDialog = null;
	/* Callback used to process the result of a Facebook login action */
	private FacebookCallback<LoginResult> mFacebookCallBack = new FacebookCallback<LoginResult>() {
		@Override
		public void onSuccess(LoginResult loginResult) {
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onError(FacebookException exception) {
			FacebookLogin.showFacebookErrorDialog(FacebookPost.this);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.tm_facebook_post);
		// The SDK is initialized before the callback manager and share dialog are created from it.
		FacebookSdk.sdkInitialize(getApplicationContext());
		mFBCallbackManager = CallbackManager.Factory.create();
		// Login and share results both go through this one callback manager.
		LoginManager.getInstance().registerCallback(mFBCallbackManager, mFacebookCallBack);
		mFBShareDialog = new ShareDialog(this);
		// Success shows a toast, a cancel does nothing, and an error shows the SDK's own message.
		mFBShareDialog.registerCallback(mFBCallbackManager, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {
				Toast.makeText(FacebookPost.this, getString(R.string.success), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancel() {

			}

			@Override
			public void onError(FacebookException error) {
				Toast.makeText(FacebookPost.this, error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		});

		/* If Facebook posting request is for referrals, then get the referrals message from the server */
		if (getIntent().hasExtra(FOR_REFERRALS)) {
			mForReferrals = true;
			AsyncTaskExecutor.execute(new getFacebookReferralMsgTask(), new Void[]{});
			// Cleared after the task starts. onPostExecute runs later on the UI thread, so the
			// server text replaces this empty value and not the other way round.
			mMessage = "";
		}
		initMessageUI();
	}
	@Override
	protected void onResume() {
		super.onResume();
		UbiAnalytics.getInstance().trackScreen("Facebook Post");
	}

	/**
	 * Hands the result of the SDK's share and login screens to the callback manager, which calls the callbacks
	 * registered in onCreate.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mFBCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Subroutine to Init parameters in the message interface
	 */
	private void initMessageUI() {
		// This runs in onCreate and again when the referral text arrives, so the second call
		// overwrites anything typed in the meantime.
		UbiEditText mfbMessage = (UbiEditText) findViewById(R.id.message);
		mfbMessage.setText(mMessage);
		UbiTextView friendsTV = (UbiTextView) findViewById(R.id.friends);
		// For referrals the friend and tag labels are hidden.
		if (mForReferrals) {
			friendsTV.setVisibility(View.GONE);
			UbiTextView taggedTV = (UbiTextView) findViewById(R.id.tagged);
			taggedTV.setVisibility(View.GONE);
		}
	}

	/*
	 * Posts message to Facebook
	 */
	private void postToFacebook() {
		/* Get the message from the message interface */
		UbiEditText mfbMessage = (UbiEditText) findViewById(R.id.message);
		// The trimmed text is stored back into mMessage and is what gets shared.
		mMessage = mfbMessage.getText().toString().trim();
		// An empty referral message returns without sharing or any feedback. Only the referral
		// path below reaches the share dialog.
		if (mForReferrals && !(mMessage.length() > 0)) {
			return;
		}
		if (mForReferrals) {
			String urlMsgSplit = "";

			/* Extract the link url from message for referrals */
			if (mMessage.contains("http://")) {
				urlMsgSplit = mMessage.substring(mMessage.indexOf("http://"));
			}
			/* The description is the message without the link */
			String description =  mMessage.replace(urlMsgSplit, "");
			// When the share dialog cannot show link content, nothing is posted and the user gets
			// no message.
			if (ShareDialog.canShow(ShareLinkContent.class)) {
				ShareLinkContent linkContent = new ShareLinkContent.Builder()
						.setContentTitle(getString(R.string.app_name)+"")
						.setContentDescription(""+description)
						.setContentUrl(Uri.parse(urlMsgSplit)).build();
				mFBShareDialog.show(linkContent);
			}
		}
	}
	/**
	 * Shows the error message which is made when there is some problem interacting with the servers
	 */
	private void showMellaBexErrorDialog() {
		showMessage(getResources().getString(R.string.lr_oauthserver_error_title), getResources().getString(R.string.lr_oauthserver_error_message));
	}

	/**
	 * Shows the error message which is made when there is no internet connection
	 */
	private void showInternetErrorDialog() {
		showMessage(getResources().getString(R.string.err_no_connection_title), getResources().getString(R.string.err_no_connection));
	}

	/**
	 * Shows the error message if posting to Facebook failed
	 */
	private void showFacebookErrorDialog() {
		showMessage(getResources().getString(R.string.tm_fp_posting_error_title), getResources().getString(R.string.tm_fp_posting_error));
	}
	/**
	 * Shows a dialog with a message and an OK button.
	 */
	private void showMessage(String title, String msg) {
		DialogUtils.showMessageDialog(this, title, msg);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		if (menu.findItem(R.id.action_action) == null) {
			inflater.inflate(R.menu.actionbar_menu, menu);
		}
		MenuItem actionMenu = menu.findItem(R.id.action_action);
		setUpActionButton(actionMenu, R.string.icon_font_send);

		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean actionTaken;
		// The send action posts and consumes the event. Other items go to the superclass.
		if (item.getItemId() == R.id.action_action) {
			postToFacebook();
			actionTaken = true;
		} else {
			actionTaken = super.onOptionsItemSelected(item);
		}
		return actionTaken;
	}

	/**
	 * AsyncTask used to get the facebook referral message from server
	 */
	private class getFacebookReferralMsgTask extends AsyncTask<Void, Integer, MyHttpResponse> {

		@Override
		protected void onPreExecute() {
			try {
				// Any failure here is only logged, and the fetch still runs without a dialog.
				mProgressDialog = new MyProgressDialog(FacebookPost.this);
				mProgressDialog.showTitle(getResources().getString(R.string.waitWhileProcessing));
				mProgressDialog.showMessage(getResources().getString(R.string.pdg_facebook_message));
			} catch (Exception ex) {
				Logger.LOG("UbiC/FacebookPost", "getFacebookReferralMsgTask: " + ex.toString());
			}
		}

		@Override
		protected MyHttpResponse doInBackground(Void... arg0) {
			MyHttpResponse hr = null;
			try {
				hr = HTTPUtils.doHTTPGetRequest("https://api.rideshare.example/referralService/inviteMessage?source=f&type=1", null);
				Logger.LOG("DEBUG", "getFacebookReferralMsgTask: response code: " + hr.getStatusCode() + ", content: " + hr.getContent());
			} catch (IOException ioe) {
				Logger.LOG("UbiC/FacebookPost", "getFacebookReferralMsgTask: " + ioe.toString());
				/* 100 marks a connection problem */
				hr = new MyHttpResponse(100, "");
			} catch (Exception ex) {
				// Any other failure is reported and null is returned. onPostExecute treats null
				// like a failed server call.
				new SystemReport(FacebookPost.this, ex, "FacebookPost", SystemReport.WARNING);
				Logger.LOG("UbiC/FacebookPost", "getFacebookReferralMsgTask: " + ex.toString());
				hr = null;
			}
			return hr;
		}

		@Override
		protected void onPostExecute(MyHttpResponse hr) {
			try {
				// Wrapped because mProgressDialog may never have been created if onPreExecute
				// failed.
				mProgressDialog.dismiss();
			} catch (Exception ex) {
				Logger.LOG("UbiC/FacebookPost", "getFacebookReferralMsgTask: " + ex.toString());
			}
			/* Server call was successful */
			if (hr != null && hr.getStatusCode() == 200) {
				try {
					// A body that is not JSON shows the server error dialog and files a severe
					// report. A body without "messageText" shows the same dialog without a report.
					JSONObject jsonObj = new JSONObject(hr.getContent());
					/* Make sure the message is among the parameters */
					if (jsonObj.has("messageText")) {
						mMessage = jsonObj.getString("messageText");
						/* Set the message into the message interface */
						initMessageUI();
					} else {
						/* Otherwise it could be some unintended error */
						showMellaBexErrorDialog();
					}
				} catch (Exception ex) {
					/* Otherwise it could be some unintended error */
					showMellaBexErrorDialog();
					Logger.LOG("UbiC/FacebookPost", "getFacebookReferralMsgTask: " + ex.toString());
					new SystemReport(FacebookPost.this, ex, "FacebookPost", SystemReport.SEVERE);
				}
			} else if (hr != null && hr.getStatusCode() == 100) {
				showInternetErrorDialog();
			} else {
				/* Server call was not successful */
				showFacebookErrorDialog();
			}
		}
	}
}
