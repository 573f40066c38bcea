/*
 * Runs a card 3-D Secure check inside a WebView. onCreate reads the MD, PaReq, TermUrl, ACS URL,
 * udid, profile and optional transaction id from the launching intent. LoadWebPageTask then posts
 * PaReq, MD and TermUrl to the ACS URL and renders the HTML it gets back. The page answers through
 * the JavaScript bridge, which starts Callback3DTask to post pares and md to a profile or
 * transaction callback endpoint. Both tasks record their outcome in mSuccess, which showMessage
 * passes to setResult when a closing dialog is answered, and a layout listener and the keyboard
 * listener set mKbUsed, which decides the autoApproved flag.
 */
package com.mellabex.library.payment;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.inputmethodservice.KeyboardView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.MyProgressDialog;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Class that shows the 3D Secure website within the app for the customer to
 * enter their details
 * 
 */
@SuppressLint("ParserError")
public class CardSecurityCheck extends UbiActivity implements
		KeyboardView.OnKeyboardActionListener {

	/**
	 * Intent extra keys read in onCreate; MD, PaReq and TermUrl also serve as the form field names
	 * in the ACS post.
	 */
	public static final String TRANSACTION_ID = "transactionId";
	public static final String MD = "MD";
	public static final String PAREQ = "PaReq";
	public static final String TERM_URL = "TermUrl";
	public static final String ACS_URL = "acsurl";
	public static final String PROFILE = "profile";
	public static final String UDID = "udid";

	private String mMd,mPareq,mAcsUrl,mTermUrl,mUdid,mProfileId;
	/**
	 * Query suffix added to the ACS URL before posting, but only when the URL does not already
	 * contain it.
	 */
	private final String ACS_URL_END = "?action=pareq";
	private MyProgressDialog mProgressDialog;
	private WebView mWebView;
	/**
	 * Set as soon as keyboard use is detected and never cleared; it is sent inverted as
	 * autoApproved.
	 */
	private boolean mKbUsed;
	/**
	 * True only when the intent carries TRANSACTION_ID; it selects the transaction endpoint and id
	 * instead of the profile ones, and hides the instructions text instead of also showing it as a
	 * dialog.
	 */
	private boolean mIsTransaction;
	private int mTransactionId;
	/**
	 * Result passed to setResult when a closing dialog is answered; it starts at 0, which equals
	 * RESULT_CANCELED.
	 */
	private int mSuccess;
	/**
	 * Bridge object exposed to page script under the name android in callWebpage.
	 */
	MyJavaScriptInterface mJavaInterface = new MyJavaScriptInterface();

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.p_card_security_check);
		// Each extra is optional and a missing one leaves its field null; a missing or empty ACS
		// URL makes callWebpage show an error dialog that closes the activity.
		if(getIntent().hasExtra(MD)){
			mMd = getIntent().getStringExtra(MD);
		}
		if(getIntent().hasExtra(TRANSACTION_ID)){
			// The presence of the key alone marks a transaction.
			mIsTransaction = true;
			mTransactionId = getIntent().getIntExtra(TRANSACTION_ID,0);
		}
		if(getIntent().hasExtra(PAREQ)){
			mPareq = getIntent().getStringExtra(PAREQ);
		}
		if(getIntent().hasExtra(TERM_URL)){
			mTermUrl = getIntent().getStringExtra(TERM_URL);
		}
		if(getIntent().hasExtra(ACS_URL)){
			mAcsUrl = getIntent().getStringExtra(ACS_URL);
		}
		if(getIntent().hasExtra(UDID)){
			mUdid = getIntent().getStringExtra(UDID);
		}
		if(getIntent().hasExtra(PROFILE)){
			mProfileId = getIntent().getStringExtra(PROFILE);
		}
		// Starts the background ACS post, so the rest of onCreate runs while the request is in
		// flight.
		callWebpage();
		
		UbiTextView instructions = (UbiTextView) findViewById(R.id.instructions);
		instructions.setText(PlaceHolderString.getString(this.getResources(),R.string.p_csc_instructions_format));
		
		// A profile check (no transaction) shows the instructions as a dialog that does not close
		// the activity, in addition to the text view.
		if(!mIsTransaction){
			showMessage(getResources().getString(R.string.p_csc_instructions_title),PlaceHolderString.getString(this.getResources(),R.string.p_csc_instructions_format),false);
		}else{
			instructions.setVisibility(View.GONE);
		}
		
		final View activityRootView = findViewById(R.id.activityRoot);
	    activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

	        @Override
	        public void onGlobalLayout() {
	            Rect r = new Rect();
	            activityRootView.getWindowVisibleDisplayFrame(r);
	            // Height lost to a keyboard: with a 1920 px root and a visible frame from 72 to
	            // 1100, the difference is 1920 − 1028 = 892, which is over 100, so mKbUsed is set.
	            int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
	            
	            if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
	                mKbUsed = true;
	            }
	        }
	     });
	    setActionBarTitle(getString(R.string.security_screen_title));

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		UbiAnalytics.getInstance().trackScreen("Card Security Check");
	}
	@SuppressLint("SetJavaScriptEnabled")
	private void callWebpage(){
		// Only a non-null, non-empty ACS URL goes on to load; otherwise the closing error dialog
		// returns mSuccess, which is still 0 (RESULT_CANCELED).
		if(mAcsUrl!=null && !mAcsUrl.equals("")){
			mWebView = (WebView)findViewById(R.id.webview1);
			mWebView.getSettings().setJavaScriptEnabled(true);
			// Page script reaches MyJavaScriptInterface.myCallback through the global name
			// android.
			mWebView.addJavascriptInterface(mJavaInterface, "android");
		    mWebView.requestFocus(View.FOCUS_DOWN);
			AsyncTaskExecutor.execute(new LoadWebPageTask());
		}else{
			showSageServerError();
		}
	}

	/*
	 * Shows a message dialog; when close is set, the activity finishes after
	 * the dialog is answered
	 */
	private void showMessage(String title,String message,final boolean close) {
		// Both dialog buttons behave the same way: with close set they return mSuccess and finish,
		// and without it the dialog just dismisses and the activity stays open.
		DialogUtils.showMessageDialog(CardSecurityCheck.this,title,message, new DialogResponseHandlerInterface() {
			@Override
			public void onConfirmationSelection(Object arg) {
				if(close){
					setResult(mSuccess);
					finish();
				}
			}
			@Override
			public void onCancellationSelection() {
				if(close){
					setResult(mSuccess);
					finish();
				}
			}
		});		
	}

	private void showMellaBexServerError() {
		showMessage(getResources().getString(R.string.err_mellabex_title),
				getResources().getString(R.string.err_mellabex),true);
	}

	private void showSageServerError() {
		showMessage(getResources().getString(R.string.err_sage_title),
				getResources().getString(R.string.err_sage),true);
	}

	private void showInternetError() {
		showMessage(getResources().getString(R.string.err_no_connection_title),
				getResources().getString(R.string.err_no_connection),true);
	}


	private class LoadWebPageTask extends
			AsyncTask<Void, Integer, MyHttpResponse> {

		@Override
		protected void onPreExecute() {
			// Each task creates a new progress dialog in the shared mProgressDialog field, and its
			// onPostExecute dismisses that dialog.
			mProgressDialog = new MyProgressDialog(CardSecurityCheck.this);
			mProgressDialog
					.showTitle(getResources().getString(R.string.waitWhileProcessing));
			mProgressDialog.showMessage(getResources().getString(
					R.string.pdg_security_load));
		}

		@SuppressWarnings("null")
		@Override
		protected MyHttpResponse doInBackground(Void... search) {
			MyHttpResponse response = null;
			try {
				// Changes the shared mAcsUrl, so the later loadDataWithBaseURL uses the suffixed
				// URL as both the base and the history URL.
				if(!mAcsUrl.contains(ACS_URL_END)){
					mAcsUrl = mAcsUrl + ACS_URL_END;
				}
				String url = mAcsUrl;

				List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();

				nameValuePairs.add(new BasicNameValuePair(PAREQ, mPareq));
				nameValuePairs.add(new BasicNameValuePair(MD, mMd));
				nameValuePairs.add(new BasicNameValuePair(TERM_URL, mTermUrl));

				response = (HTTPUtils.doHTTPPostRequestToSageServer(url,
						nameValuePairs));

				Logger.LOG("UbiC/CardSecurityCheck", "LoadWebPageTask status: "
						+ response.getStatusCode());
				// Only a 200 with content is returned here; any other status falls through to
				// return null, which onPostExecute treats as a server error.
				if (response.getStatusCode() == HttpStatus.SC_OK
						&& response.getContent() != null) {
					return response;
				}
			} catch (IOException e) {
				Logger.LOG("UbiC/CardSecurityCheck",
						"LoadWebPageTask" + e.toString());
				StackTraceElement[] stack = e.getStackTrace();
				String stackStr = "";
				for (int i = 0; i < stack.length; i++) {
					stackStr += stack[i].toString();
				}
				Logger.LOG("DEBUG", "Stack: " + stackStr);
				// Status -1 marks a network failure; onPostExecute maps it to the no-connection
				// dialog.
				return new MyHttpResponse(-1, "");
			} catch (Exception e) {
				// Any other exception is reported and logged, then falls through to return null.
				new SystemReport(CardSecurityCheck.this, e,
						"P.CardSecurityCheck", SystemReport.SEVERE);
				Logger.LOG("UbiC/CardSecurityCheck",
						"LoadWebPageTask" + e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(MyHttpResponse result) {
			// Any exception from dismissing is ignored, so the result handling below always runs.
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {

			}
			// Mapping: null gives a server error, -1 gives no connection, 200 renders the page,
			// and any other status gives a server error; each error path sets RESULT_CANCELED and
			// closes the activity.
			if (result == null) {
				mSuccess = RESULT_CANCELED;
				showSageServerError();
			} else if (result.getStatusCode() == -1) {
				mSuccess = RESULT_CANCELED;
				showInternetError();
			} else if (result.getStatusCode() == HttpStatus.SC_OK) {
				// Renders the fetched HTML with the ACS URL as its base, so relative links and
				// form posts in the page resolve against it.
				mWebView.loadDataWithBaseURL(mAcsUrl, result.getContent(), "text/html", "ISO-8859-1", mAcsUrl);
			} else {
				mSuccess = RESULT_CANCELED;
				showSageServerError();
			}
		}
	}
	public class MyJavaScriptInterface {  
	    @JavascriptInterface
	    public void myCallback(String pares, String md) { 
	        // Bridge calls arrive off the UI thread, so the task is started from the UI thread;
	        // the two values are packed as data[0] = {pares, md}.
	        runOnUiThread(() -> AsyncTaskExecutor.execute(new Callback3DTask(),new String[] [] {{pares, md}}));
	    }  
	}  
	private class Callback3DTask extends
	AsyncTask<String[], Integer, MyHttpResponse> {

		@Override
		protected void onPreExecute() {
			mProgressDialog = new MyProgressDialog(CardSecurityCheck.this);
			mProgressDialog
					.showTitle(getResources().getString(R.string.waitWhileProcessing));
			mProgressDialog.showMessage(getResources().getString(
					R.string.pdg_callback3d));
		}

		@SuppressWarnings("null")
		@Override
		protected MyHttpResponse doInBackground(String[]... data) {
			MyHttpResponse response = null;
			try {
				String url = "https://api.cabservice.example/paymentProfiles/callback3d/";
				JSONObject jObj = new JSONObject();
				// Transactions send paymentTransactionId to the transaction endpoint; profile
				// checks send paymentProfileId to the profile endpoint.
				if(mIsTransaction){
					url = "https://api.cabservice.example/paymentTransactions/callback3d/";
					jObj.put("paymentTransactionId", mTransactionId);
				}else{
					jObj.put("paymentProfileId", mProfileId);
				}
				// Index 1 is md and index 0 is pares, matching the order in which myCallback packs
				// them.
				jObj.put("md", data[0][1]);
				jObj.put("pares", data[0][0]);
				jObj.put("udid", mUdid);
				// autoApproved is true only if no keyboard use was ever detected.
				jObj.put("autoApproved", mKbUsed ? false : true);
				response = (HTTPUtils.doHTTPPostRequestWithTokenLongTimeout(url, jObj.toString()));
				// The response is returned whatever its status, and onPostExecute sorts the
				// outcome.
				return response;
				
			} catch (IOException e) {
				Logger.LOG("UbiC/CardSecurityCheck",
						"Callback3DTask" + e.toString());
				return new MyHttpResponse(-1, "");
			} catch (Exception e) {
				new SystemReport(CardSecurityCheck.this, e,
						"P.CardSecurityCheck", SystemReport.SEVERE);
				Logger.LOG("UbiC/CardSecurityCheck",
						"Callback3DTask" + e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(MyHttpResponse result) {
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {

			}
			// Mapping: null gives a callback error, -1 gives no connection, 200 gives the success
			// dialog with RESULT_OK, 403 shows the server's text field, and anything else gives a
			// callback error; every one of these dialogs closes the activity.
			if (result == null) {
				mSuccess = RESULT_CANCELED;
				showMellaBexServerError();
			} else if (result.getStatusCode() == -1) {
				mSuccess = RESULT_CANCELED;
				showInternetError();
			} else if (result.getStatusCode() == HttpStatus.SC_OK) {
				
				mSuccess = RESULT_OK;
				CardSecurityCheck.this.showMessage(getResources().getString(R.string.p_csc_message_title),getResources().getString(R.string.p_csc_message_success), true);
			} else if(result.getStatusCode() == HttpStatus.SC_FORBIDDEN){
				mSuccess = RESULT_CANCELED;
				try {
					// A 403 body such as {"text": "..."} supplies the message; a missing text key,
					// or a body that fails to parse, falls back to the generic error.
					JSONObject jobj = new JSONObject(result.getContent());
					if(jobj.has("text")){
						String message = jobj.getString("text");
						showMessage(getResources().getString(R.string.p_csc_message_title),message,true);
					}else{
						showMellaBexServerError();
					}
				} catch (Exception e) {
					new SystemReport(CardSecurityCheck.this, e,
							"P.CardSecurityCheck", SystemReport.SEVERE);
					Logger.LOG("UbiC/CardSecurityCheck",
							"Callback3DTask" + e.toString());
					showMellaBexServerError();
				}
			}else {
				showMellaBexServerError();
			}
		}
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		// Any key from the keyboard view counts as keyboard use; the other listener callbacks do
		// nothing.
		mKbUsed = true;
	}

	@Override
	public void onPress(int primaryCode) {
		
	}

	@Override
	public void onRelease(int primaryCode) {
		
	}

	@Override
	public void onText(CharSequence text) {
		
	}

	@Override
	public void swipeDown() {
		
	}

	@Override
	public void swipeLeft() {
		
	}

	@Override
	public void swipeRight() {
		
	}

	@Override
	public void swipeUp() {
		
	}
	 
}
