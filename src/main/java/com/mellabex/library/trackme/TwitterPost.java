package com.mellabex.library.trackme;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.mellabex.library.R;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Activity used to allow the user to post to his twitter account
 */
public class TwitterPost extends Activity {
	private WebView mWebView = null;
	private ProgressBar mProgress = null;

	private Twitter mTwitter = null;
	private RequestToken mRequestToken = null;
	/* Intent extra key of the message posted to Twitter */
	public static final String MESSAGE = "message";
	private String mTwitterMessage = "";
	/* Callback URL Twitter redirects to after authorization */
	private static final String TWITTER_CALLBACK_URL = "oauth://rideshare.example";

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(0);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
		setContentView(R.layout.twitter_authentication);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		/* Get the message to post to Twitter, which could be referrals or normal post */
		mTwitterMessage = getIntent().getStringExtra(MESSAGE);
		// A null message is turned into "". An empty message is never posted and ends in the error
		// dialog.
		if (mTwitterMessage == null || mTwitterMessage.equalsIgnoreCase("")) {
			mTwitterMessage = "";
		}
		/* Initialize the webview used for sequential authentication */
		initializeWebView();
		/* Initialize other UI elements */
		initializeOtherUI();
		/* Login to twitter */
		loginToTwitter();
	}

	/**
	 * Initializes the web view used for authentication and posting to Twitter
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initializeWebView() {
		mWebView = (WebView) findViewById(R.id.twitterWebView);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new TwitterWebViewClient());
		mWebView.getSettings().setSavePassword(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
	}

	/**
	 * Subroutine to initialize other necessary UI elements like the progress bar close button etc
	 */
	private void initializeOtherUI() {
		mProgress = (ProgressBar) findViewById(R.id.twitterAuthProgress);
		ImageButton closeIB = (ImageButton) findViewById(R.id.twitterAuthCancelIB);
		closeIB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * This method loads a URL in the web view
	 * 
	 * @param url
	 *            URL to load
	 */
	private void loadUrlInWebView(final String url) {
		// Called from a background thread, so the WebView is touched only on the UI thread. A null
		// or empty URL shows the error dialog, which closes the screen.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (url != null && !url.equals("")) {
					mWebView.loadUrl(url);
				} else {
					showTwitterErrorDialog();
				}
			}
		});
	}

	/**
	 * Starts the login to the Twitter account of the user. It uses twitter4j library to do the same
	 */
	public void loginToTwitter() {
		// Network calls run off the main thread. WebView access is routed back through
		// runOnUiThread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// isTwitterLoggedInAlready always returns false, so every launch goes through
					// authorization.
					if (!isTwitterLoggedInAlready()) {
						ConfigurationBuilder builder = new ConfigurationBuilder();
						builder.setOAuthConsumerKey(DynamicApplicationConfiguration.getInstance().getAppInstanceParams().getTwitter_consumer_key());
						builder.setOAuthConsumerSecret(DynamicApplicationConfiguration.getInstance().getAppInstanceParams().getTwitter_consumer_secret());
						Configuration configuration = builder.build();
						TwitterFactory factory = new TwitterFactory(configuration);
						mTwitter = factory.getInstance();
						try {
							/* Get a request token and load the authorization page */
							mRequestToken = mTwitter.getOAuthRequestToken(TWITTER_CALLBACK_URL);
							loadUrlInWebView(mRequestToken.getAuthorizationURL());
						} catch (TwitterException te) {
							Logger.LOG("UbiC/TwitterAuthentication", "loginToTwitter: " + te.toString());
							new SystemReport(TwitterPost.this, te, "TwitterAuthentication", SystemReport.WARNING);
						} catch (Exception ex) {
							Logger.LOG("UbiC/TwitterAuthentication", "loginToTwitter: " + ex.toString());
							new SystemReport(TwitterPost.this, ex, "TwitterAuthentication", SystemReport.WARNING);
						}
					} else {
						finish();
					}
				} catch (Exception e) {
					Logger.LOG("UbiC/TwitterAuthentication", "loginToTwitter: " + e.toString());
					new SystemReport(TwitterPost.this, e, "TwitterAuthentication", SystemReport.WARNING);
				}
			}
		});
		thread.start();
	}

	/**
	 * Should do the checks to verify if the user has already been linked to the twitter authentication
	 * 
	 * @return true if yes, otherwise false
	 */
	private boolean isTwitterLoggedInAlready() {
		/* At the moment it is always false */
		return false;
	}

	/**
	 * Processes the callback URL to get the verification token and posts the message to Twitter.
	 * 
	 * @param callbackUrl
	 */
	public void processToken(final String callbackUrl) {
		// Runs on the UI thread from the WebView client, so the progress bar is set here and the
		// network work is done in a thread.
		mProgress.setVisibility(View.VISIBLE);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String verifier = getVerifier(callbackUrl);
					// The access token exchange must finish before updateStatus can post.
					mTwitter.getOAuthAccessToken(mRequestToken, verifier);

					if (!mTwitterMessage.equalsIgnoreCase("")) {
						/* Post the message to Twitter */
						mTwitter.updateStatus(mTwitterMessage);
						showPostedConfirmationDialog();
						// Returning here skips the generic error dialog at the end.
						return;
					}
				} catch (TwitterException te) {
					Logger.LOG("UbiC/TwitterAuthentication", "processToken: " + te.toString());
					new SystemReport(TwitterPost.this, te, "TwitterAuthentication", SystemReport.SEVERE);
					// Only this status and error code pair gets the duplicate dialog. Every other
					// failure falls through to the generic error.
					if (te.getStatusCode() == 403 && te.getErrorCode() == 187) {
						showTwitterDuplicateErrorDialog();
						return;
					}
				} catch (Exception ex) {
					Logger.LOG("UbiC/TwitterAuthentication", "processToken: " + ex.toString());
					new SystemReport(TwitterPost.this, ex, "TwitterAuthentication", SystemReport.SEVERE);
				}
				// Reached on an empty message and on any failure except the duplicate case.
				showTwitterErrorDialog();
			}
		});
		thread.start();
	}

	/**
	 * Used to get the verification token from Twitter callback url
	 * 
	 * @param callbackUrl
	 *            Twitter callback URL
	 * @return verification token
	 */
	private String getVerifier(String callbackUrl) {
		String verifier = "";
		try {
			callbackUrl = callbackUrl.replace("oauth:", "http:");
			URL url = new URL(callbackUrl);
			String query = url.getQuery();
			// A URL with no query, a parameter without "=", or no oauth_verifier ends with ""
			// returned. The first two cases also log an error.
			String array[] = query.split("&");
			for (String parameter : array) {
				String v[] = parameter.split("=");
				if (URLDecoder.decode(v[0]).equals("oauth_verifier")) {
					verifier = URLDecoder.decode(v[1]);
					break;
				}
			}
		} catch (MalformedURLException murle) {
			Logger.LOG("UbiC/TwitterAuthentication", "getVerifier: " + murle.toString());
			new SystemReport(TwitterPost.this, murle, "TwitterAuthentication", SystemReport.SEVERE);
		} catch (Exception ex) {
			Logger.LOG("UbiC/TwitterAuthentication", "getVerifier: " + ex.toString());
			new SystemReport(TwitterPost.this, ex, "TwitterAuthentication", SystemReport.SEVERE);
		}
		return verifier;
	}

	/**
	 * Shows the confirmation message if posting to Twitter was successful
	 */
	private void showPostedConfirmationDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showMessage(getResources().getString(R.string.success), getResources().getString(R.string.tm_twitter_posting_confirm), true);
			}
		});
	}

	/**
	 * Shows the Error Message if posting to Twitter failed
	 */
	private void showTwitterErrorDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showMessage(getResources().getString(R.string.tm_twitter_posting_error_title), getResources().getString(R.string.tm_twitter_posting_error), true);
			}
		});
	}

	/**
	 * Shows the Error Message if posting same message to Twitter
	 */
	private void showTwitterDuplicateErrorDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showMessage(getResources().getString(R.string.tm_twitter_posting_error_title), getResources().getString(R.string.tm_twitter_duplicate_error), true);
			}
		});
	}

	/**
	 * Shows a dialog with a message and an OK button.
	 */
	private void showMessage(String title, String msg, final boolean finish) {
		setTheme(R.style.Theme_AppCompat_Light_DarkActionBar);
		// Every caller passes finish=true, so closing the dialog with either button closes the
		// activity.
		DialogUtils.showMessageDialog(this, title, msg, new DialogResponseHandlerInterface() {

			@Override
			public void onConfirmationSelection(Object obj) {
				if (finish) {
					finish();
				}
			}

			@Override
			public void onCancellationSelection() {
				if (finish) {
					finish();
				}
			}
		});
	}

	/**
	 * Twitter web view client
	 */
	private class TwitterWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String overrideUrl) {
			// The callback URL is handled here and never loaded. Every other URL loads normally.
			if (overrideUrl.startsWith(TWITTER_CALLBACK_URL)) {
				processToken(overrideUrl);
				return true;
			} else if (overrideUrl.startsWith("authorize")) {
				return false;
			}
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failedUrl) {
			super.onReceivedError(view, errorCode, description, failedUrl);
			// Any page load error closes the activity without a dialog.
			finish();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			mProgress.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			mProgress.setVisibility(View.GONE);
		}
	}
}
