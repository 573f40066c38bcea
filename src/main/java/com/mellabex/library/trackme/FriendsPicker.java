/*
 * Lets the user pick recipients and then either starts an email, SMS or Facebook post, or posts
 * referral invites to a server. onCreate turns the intent extras into mode flags. It then starts
 * background tasks that load device contacts or Facebook friends into mFriends and, outside
 * referral mode, fetch the message texts into the mMessage fields. The sorted list can be narrowed
 * by the search box. The Next button asks for confirmation, then sendMessages sorts the selected
 * friends into per-channel lists and picks one path. A launched email, SMS or Facebook screen ends
 * the picker through onActivityResult, while invites end after the server's reply dialog.
 */
package com.mellabex.library.trackme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;
import com.mellabex.library.location.MyLocation;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.FriendData;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.LocaleUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.OAuthUtils;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.MyProgressDialog;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.buttons.UbiButton;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state (the friend lists, message texts, retry counter and progress dialog) lives in
 * fields, because the AsyncTask inner classes read and write it from both the background and UI
 * threads.
 */
public class FriendsPicker extends UbiActivity{
	
	/**
	 * Request codes for startActivityForResult; onActivityResult treats all three the same way.
	 */
	private static final int					SEND_EMAIL					= 0;
	private static final int					SEND_SMS					= 1;
	private static final int					POST_FACEBOOK 				= 2;
	public static final int						FRIEND_PICKER				= 1;
	/**
	 * Intent extra keys; onCreate only checks whether each is present and never reads its value.
	 */
	public static final String					PICK_SMS					= "pick_sms";
	public static final String					PICK_EMAIL					= "pick_email";
	public static final String					PICK_SMS_EMAIL				= "pick_sms_email";
	public static final String					PICK_FACEBOOK				= "pick_facebook";
	public static final String					FOR_REFERRALS				= "for_referrals";

	/**
	 * Total number of message-fetch attempts, counted in mTrials and including the first one.
	 */
	private static final int 					MAX_TRIALS 					= 3;

	private ListView 					  		mListView;
	private UbiEditText 					mFilter;

	private boolean								mSms						= false;
	private boolean								mEmail						= false;
	private boolean								mFacebook					= false;
	private boolean								mForReferrals				= false;

	/**
	 * Full list filled by the contacts task; mFilteredFriends is a subset rebuilt from it on every
	 * filter pass, so selection state lives on the shared FriendData objects.
	 */
	private List<FriendData>					mFriends;
	private List<FriendData>					mFilteredFriends;

	private FriendDataResultsAdapter			mAdapter;

	/**
	 * Shared by the contacts and invite tasks; each onPreExecute replaces it and the matching
	 * onPostExecute dismisses it.
	 */
	private MyProgressDialog					mProgressDialog;

	/**
	 * Set when launching the email or SMS intent throws, so a late activity result does not close
	 * the picker.
	 */
	private boolean								mIntentFailed;
	private int									mTrials;

	/**
	 * An empty string means the server sent no text for that channel; getMessageFromServerTask
	 * copies a non-empty text into the empty ones.
	 */
	private String								mMessageEmail				= "";
	private String								mMessageEmailSubject		= "";
	private String								mMessageSMS					= "";
	private String								mMessageFb					= "";
	
	/**
	 * Each entry is {address, display name}, rebuilt on every sendMessages call; for Facebook the
	 * address is the Facebook email in referral mode and the Facebook id otherwise.
	 */
	private List<String[]>						mEmails;
	private List<String[]>						mPhones;
	private List<String[]>						mFbIds;
	
	/**
	 * Built on the UI thread in sendMessages and read on the background thread by
	 * inviteFriendsTask, so it must be complete before that task starts.
	 */
	private JSONObject 							mFriendsInvitesJSON;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// Animation resource 0 turns off this window's enter and exit animations.
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.tm_friendspicker);

		// Only one mode is taken: PICK_SMS wins over PICK_EMAIL, which wins over PICK_SMS_EMAIL,
		// then PICK_FACEBOOK. With none of them, no contacts are loaded.
		if (getIntent().hasExtra(PICK_SMS)){	// just phone numbers
			mSms = true;
		}else if (getIntent().hasExtra(PICK_EMAIL)){	// just emails
			mEmail = true;
		}else if (getIntent().hasExtra(PICK_SMS_EMAIL)){	// emails & phone numbers
			mSms = true;
			mEmail = true;
		}else if (getIntent().hasExtra(PICK_FACEBOOK)){	// Facebook friends
			mFacebook = true;
			FacebookSdk.sdkInitialize(getApplicationContext());
		}
		// The referral flag is independent of the pick mode, so it combines with any of them.
		if(getIntent().hasExtra(FOR_REFERRALS)){
			mForReferrals = true;
		}

		setUpUI();

		// Must run before the contacts task starts, because that task appends to mFriends from the
		// background thread.
		setUpData();

		// Device contacts are read only for SMS or email, Facebook friends only for Facebook.
		// Referral invites are posted to the server, so they do not need the message texts.
		if(mSms || mEmail || mFacebook)
			AsyncTaskExecutor.execute(new getDeviceContactsListTask(), new Void[0]);
		if(!mForReferrals)
			AsyncTaskExecutor.execute(new getMessageFromServerTask(), new Void[0]);
	}
	
	@Override
	protected void onResume(){
		super.onResume();

		// Runs on every resume, so returning from a launched email or SMS app records the screen
		// again.
		UbiAnalytics.getInstance().trackScreen("Friends Picker");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked, so coming back from the email chooser, SMS app or Facebook
		// post screen in any way ends the picker with RESULT_OK.
		if ((requestCode == SEND_EMAIL || requestCode == SEND_SMS || requestCode == POST_FACEBOOK) && !mIntentFailed){
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	private void setUpUI() {
		UbiActionButton next = (UbiActionButton) findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Checks mFriends rather than the filtered list, so selections hidden by the
				// current filter still count.
				if(isAnyFriendsSelected()){
					showConfirmationDialog();
				}else{
					showMessage(getResources().getString(R.string.tm_fp_empty_title),getResources().getString(R.string.tm_fp_empty_invite));
				}
			}
		});
		if(mForReferrals){
			next.setText(getResources().getString(R.string.tm_fp_next_referrals));
		}

		mFilter = (UbiEditText) findViewById(R.id.search);
		mFilter.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
				try{
					// Filters on the keyboard's Search or Done action, or on an Enter key press.
					if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
							((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))){

						hideKeyboard();

						filterResults();
					}
				} catch(Exception e){
					new SystemReport(FriendsPicker.this, e, "UbiC/FriendsPicker", SystemReport.INFO);
					Logger.LOG("UbiC/FriendsPicker", "filter.setOnEditorActionListener(): " + e.toString());
				}

				return (false); // pass on to other listeners.
			}
		});
		mFilter.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){}   // don't need those for the target user input to work
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}

			@Override
			public void afterTextChanged(Editable s) {
				// Empty text only swaps the reset buttons and leaves the list as it is; any other
				// text refilters on every keystroke.
				if (mFilter.getText().toString().length() == 0){
					// The disabled placeholder view is made visible while there is nothing to
					// clear; showCancelButton hides it again.
					disableCancelButton();
				}else{
					showCancelButton();  
					filterResults();
				}
			}
		});

		mListView = (ListView) findViewById(R.id.friendsList);
		mListView.setSelector(DynamicDrawables.getListSelectorShape(getResources()));
		
		UbiButton reset = (UbiButton) findViewById(R.id.reset);
		reset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideKeyboard();
				// Clearing the text through showResetList also fires afterTextChanged with empty
				// text, which brings the placeholder back.
				showResetList();
			}
		});
	}
	
	private void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mFilter.getWindowToken(), 0);
	}

	private void disableCancelButton(){
		UbiButton resetDisable = (UbiButton) findViewById(R.id.resetDisable);
		resetDisable.setVisibility(View.VISIBLE);
	}

	private void showCancelButton(){
		UbiButton resetDisable = (UbiButton) findViewById(R.id.resetDisable);
		resetDisable.setVisibility(View.INVISIBLE);
	}

	/**
	 * Case-insensitive substring match on the name, using the app locale; for example, the input "
	 * ann " is trimmed to "ann" and matches "Joanna".
	 */
	private void filterResults(){
		// Cleared first so that each pass starts again from the full mFriends list instead of
		// narrowing the last result.
		mFilteredFriends.clear();
		String filter = mFilter.getText().toString().trim();

		// Input made only of spaces trims to empty, and the setText("") inside showResetList
		// re-enters afterTextChanged with empty text, so this does not recurse.
		if (filter.equals("")){
			showResetList();
		}else{
			for (int i = 0; i < mFriends.size(); i++){
				if (mFriends.get(i).getName().toLowerCase(LocaleUtils.getAppLocale()).contains(filter.toLowerCase(LocaleUtils.getAppLocale()))){
					mFilteredFriends.add(mFriends.get(i));
				}
			}
			showFilteredList();
		}
	}

	private void setUpData() {
		mFriends = new ArrayList<FriendData>();
		mFilteredFriends = new ArrayList<FriendData>();
	}

	/**
	 * Runs on the background thread and only appends to mFriends. In SMS and email mode a contact
	 * can appear once for each phone number and once for each email address.
	 */
	private void getDeviceContactsListASync() throws JSONException {

		if (mSms){
			// Get all the phone numbers
			Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
			// One cursor row per phone number, so a contact with two numbers yields two entries.
			Cursor cursor = getContentResolver().query(
					uri, 
					new String[]{ ContactsContract.CommonDataKinds.Phone.NUMBER, 
	                       ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, 
	                       ContactsContract.CommonDataKinds.Phone._ID}, 
					null,
					null, 
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + "  COLLATE LOCALIZED ASC");

			try{
			// On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
			// body never runs.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()){
				String contactNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
				String contactName = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
				// Rows with no name, or whose name is just the number, are skipped.
				if(contactName != null && !contactName.equals(contactNumber)){
					FriendData friend = new FriendData(contactName, "", "", contactNumber);
					mFriends.add(friend);

				}
				cursor.moveToNext();
			}
			} finally {
			cursor.close();
			}
		}

		if (mEmail){
			Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
			Cursor cursor = getContentResolver().query(
					uri, 
					new String[]{ ContactsContract.CommonDataKinds.Email.DATA, 
	                       ContactsContract.Contacts.DISPLAY_NAME }, 
					null,
					null, 
					ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

			try{
			cursor.moveToFirst();
			while (!cursor.isAfterLast()){
				String email = cursor.getString(cursor.getColumnIndex(Email.DATA));
				String contactName = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
				if(contactName != null && email != null){
					
					// The limit of -1 keeps empty pieces, so any ASCII letter makes the array
					// longer than 1: "Al" gives three pieces and is kept, while "123", or a name
					// made only of non-ASCII letters, gives one piece and is dropped.
					String[] parseNames = contactName.split("[a-zA-Z]",-1);
					if(parseNames.length > 1){			// name contains at least one letter
						FriendData friend = new FriendData(contactName,"",email,"");
						mFriends.add(friend);
					}
				}
				cursor.moveToNext();
			}
			} finally {
			cursor.close();
			}
		}

		if (mFacebook){
			// The blocking executeAndWait is acceptable here only because this method runs inside
			// doInBackground.
			GraphResponse response = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/friends").executeAndWait();
			// OAuthUtils turns the Graph response into FriendData objects, and the referral flag
			// is passed through to it.
			mFriends.addAll(OAuthUtils.getFriendsListFromFacebookJSON(response.getJSONObject(), mForReferrals));
		}
	}

	/**
	 * Returns the HTTP status code and fills the message fields only on 200. IO failures propagate
	 * so that the task can map them to -2.
	 */
	private int getMessageFromServerASync() throws ClientProtocolException, IOException, JSONException{
		int statusCode = -1;
		
		String bookindId = "";
		// The booking parameter is appended only when a booking number is set (non-zero).
		if (MyLocation.getUbiSafeBooking() != 0)
			bookindId = "&bookingId=" + MyLocation.getUbiSafeBooking();
		
		String url = "https://api.rideservice.example/messages/factory/shareMyLocation?key=" + MyLocation.getUbiSafeKey() + "&customerId=" + Customer.getCustomerId() + bookindId;
		MyHttpResponse response = HTTPUtils.doHTTPGetRequest(url, null);
		statusCode = response.getStatusCode();
		if (statusCode == 200){
			JSONObject jsonObjectResp = new JSONObject(response.getContent());
			if (jsonObjectResp.has("messages")){
				// getString returns the JSON text of the "messages" value, which is then parsed
				// back into an array.
				JSONArray jsonArrayMessages = new JSONArray(jsonObjectResp.getString("messages"));
				for(int i = 0; i < jsonArrayMessages.length(); i++){
					JSONObject json_data = jsonArrayMessages.getJSONObject(i);
					String subject = "";
					String message = "";
					boolean isFb = false;
					boolean isEmail = false;
					boolean isSMS = false;
					if (json_data.has("messageSubject")){
						subject = json_data.getString("messageSubject");
					}
					if (json_data.has("messageText")){
						message = json_data.getString("messageText");
					}
					if (json_data.has("messageProtocol")){
						String protocol = json_data.getString("messageProtocol");

						if (protocol.equals("email"))
							isEmail = true;
						else if (protocol.equals("sms"))
							isSMS = true;
						else if (protocol.equals("facebook"))
							isFb = true;
					}
					
					// The protocol flags are exclusive, and only the email entry sets a subject. A
					// later entry for the same protocol overwrites an earlier one, and entries
					// with a missing or unknown protocol are ignored.
					if (isFb){
						mMessageFb = message;
					}else if (isEmail){
						mMessageEmailSubject = subject;
						mMessageEmail = message;
					}else if (isSMS){
						mMessageSMS = message;
					}					
				}// for
			}
		} // if 200
		
		return statusCode;
	}

	/**
	 * Called from onPostExecute, which is already on the UI thread. Sorting mutates mFriends in
	 * place, so later filtered and reset lists keep the alphabetical order.
	 */
	private void showList() {
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				Collections.sort(mFriends, new CompareName());
				mAdapter = new FriendDataResultsAdapter(FriendsPicker.this, mFriends);
				mListView.setAdapter(mAdapter);
			}
		});
	}
	

	/**
	 * A fresh adapter over the full list; the setText("") call also triggers afterTextChanged.
	 */
	private void showResetList() {
		mFilter.setText("");
		mAdapter = new FriendDataResultsAdapter(FriendsPicker.this, mFriends);
		mListView.setAdapter(mAdapter);
	}

	private void showFilteredList() {
		mAdapter = new FriendDataResultsAdapter(FriendsPicker.this, mFilteredFriends);
		mListView.setAdapter(mAdapter);
	}

	private void showFacebookErrorDialog() {
		showMessage(getResources().getString(R.string.tm_facebook_error_title), 
				getResources().getString(R.string.tm_facebook_error));
	}

	private void showInternetErrorDialog() {
		showMessage(getResources().getString(R.string.err_no_connection_title), 
				getResources().getString(R.string.err_no_connection), true);
	}

	/**
	 * This variant always finishes the activity once the dialog is confirmed.
	 */
	private void showMellaBexErrorDialog() {
		showMessage(getResources().getString(R.string.err_mellabex_title), 
				getResources().getString(R.string.err_mellabex), true);
	}
	
	private void showMellaBexErrorDialog(boolean finish) {
		showMessage(getResources().getString(R.string.err_mellabex_title), 
				getResources().getString(R.string.err_mellabex), finish);
	}

	private void showMessage(String title, String message) {
		showMessage(title, message, false);
	}

	/**
	 * The finish flag is captured by the handler, so the activity closes only when the user
	 * confirms a dialog opened with finish set to true.
	 */
	private void showMessage(String title, String message, final boolean finish) {
		DialogUtils.showMessageDialog(this,
				title,
				message,
				new DialogResponseHandlerInterface(){
					@Override
					public void onConfirmationSelection(Object arg) {
						if (finish)
							finish();
					}

					@Override
					public void onCancellationSelection() {}
				});
	}
	
	/**
	 * Walks mFriends rather than the filtered list, so everything selected under any filter is
	 * included. One friend can land in several channel lists if more than one of its user flags is
	 * set.
	 */
	private void sendMessages(){
		
		mIntentFailed = false;
		mEmails = new ArrayList<String[]> ();
		mPhones = new ArrayList<String[]>(); 
		mFbIds = new ArrayList<String[]> ();
				
		for (int i = 0; i < mFriends.size(); i++){
			if (mFriends.get(i).isSelected()){
				if (mFriends.get(i).isEmailUser()){
					mEmails.add(new String[] {mFriends.get(i).getEmail(), mFriends.get(i).getName()});
				}
				if (mFriends.get(i).isPhoneUser()){
					mPhones.add(new String[] {mFriends.get(i).getPhone(), mFriends.get(i).getName()});
				}
				if (mFriends.get(i).isFacebookUser()){
					if(mForReferrals)
						mFbIds.add(new String[] {mFriends.get(i).getFacebookEmail(), mFriends.get(i).getName()});
					else
						mFbIds.add(new String[] {mFriends.get(i).getFacebookId(), mFriends.get(i).getName()});
				}
			}
		} // for
		
		boolean emails = mEmails.size()>0 ? true: false;
		boolean phones = mPhones.size()>0? true: false;
		boolean fb = mFbIds.size()>0? true: false;
		
		// In referral mode, Facebook entries are sent only when no email or phone entry is
		// selected; otherwise only emails and phones are invited.
		if(mForReferrals){
			if (!emails && !phones){
				if(fb){
					// Call to the API
					mFriendsInvitesJSON = new JSONObject();

					JSONObject friendsCollection[] = new JSONObject[mFbIds.size()];
					// Construction of every friend JSON
					for(int i=0; i<mFbIds.size() ; i++){
						
						JSONObject newFriend = new JSONObject();
						// Splits the name on single spaces: the first token becomes the first name
						// and the rest are joined with one space. For example, "Mary Ann Lee"
						// becomes first "Mary" and last "Ann Lee", and a one-word name leaves
						// lastName empty.
						String[] names = mFbIds.get(i)[1].split(" ");
						String firstName = "";
						String lastName = "";
						
						if(names.length == 1){
							firstName = names[0];
						}else{
							firstName = names[0];
							for(int j=1;j<names.length ; j++){
								if(j>1){
									lastName+=" ";
								}
								lastName+=names[j];
							}
						}
						try {
							// A name that is just the address is not sent as a first name.
							if(firstName.equals(mFbIds.get(i)[0]))
								firstName="";
							newFriend.put("firstName", firstName);
							newFriend.put("lastName", lastName);
							newFriend.put("facebookEmail",mFbIds.get(i)[0]);
							newFriend.put("referralType",1);
						} catch (Exception e) {
							new SystemReport(this, e, "FriendsPicker", SystemReport.SEVERE);
							Logger.LOG("UbiC/FriendsPicker", "Error creating JSON for email friends " + e.toString());
						}
						
						friendsCollection[i] = newFriend;
					}
					
					JSONArray jsonArray = new JSONArray();
					for(int i=0 ; i<friendsCollection.length;i++){
						jsonArray.put(friendsCollection[i]);
					}
					
					try {
						// The referrer's Facebook email is added at the top level only for
						// Facebook invites.
						mFriendsInvitesJSON.put("facebookReferrerEmail", OAuthUtils.getFacebookEmail());
						mFriendsInvitesJSON.put("referralInvite", jsonArray);
					} catch (Exception e) {
						new SystemReport(this, e, "FriendsPicker", SystemReport.SEVERE);
						Logger.LOG("UbiC/FriendsPicker", "Error set JSONArray for friends " + e.toString());
					}
					
					AsyncTaskExecutor.execute(new inviteFriendsTask(), new Void[0]);					
					
				}else{
					// Reached when friends are selected but none of them is an email, phone or
					// Facebook user.
					showMessage(getResources().getString(R.string.tm_fp_empty_title),getResources().getString(R.string.tm_fp_empty_invite));
				}
				
			}else{
				// Call to the API
				mFriendsInvitesJSON = new JSONObject();
				
				// Sized for both lists; k keeps counting across both loops, so phone entries
				// follow the email entries in the array.
				JSONObject friendsCollection[] = new JSONObject[mEmails.size() + mPhones.size()];
				int k =0;
				// Construction of every friend JSON using the emails list
				for(int i=0; i<mEmails.size();i++,k++){
					JSONObject newFriend = new JSONObject();
					String[] names = mEmails.get(i)[1].split(" ");
					String firstName = "";
					String lastName = "";
					
					if(names.length == 1){
						firstName = names[0];
					}else{
						firstName = names[0];
						for(int j=1;j<names.length ; j++){
							if(j>1){
								lastName+=" ";
							}
							lastName+=names[j];
						}
					}
					
					try {
						// Same name-equals-address rule as for Facebook; the phone loop below does
						// not apply it.
						if(firstName.equals(mEmails.get(i)[0]))
							firstName="";
						newFriend.put("firstName", firstName);
						newFriend.put("lastName", lastName);
						newFriend.put("email",mEmails.get(i)[0]);
						newFriend.put("referralType",1);
					} catch (Exception e) {
						new SystemReport(this, e, "FriendsPicker", SystemReport.SEVERE);
						Logger.LOG("UbiC/FriendsPicker", "Error creating JSON for email friends " + e.toString());
					}
					
					
					friendsCollection[k] = newFriend;
				}
				for(int i=0; i<mPhones.size();i++,k++){
					JSONObject newFriend = new JSONObject();
					String[] names = mPhones.get(i)[1].split(" ");
					String firstName = "";
					String lastName = "";
					
					if(names.length == 1){
						firstName = names[0];
					}else{
						firstName = names[0];
						for(int j=1;j<names.length ; j++){
							if(j>1){
								lastName+=" ";
							}
							lastName+=names[j];
						}
					}
					
					try {
						newFriend.put("firstName", firstName);
						newFriend.put("lastName", lastName);
						newFriend.put("phone",mPhones.get(i)[0]);
						newFriend.put("referralType",1);
					} catch (Exception e) {
						new SystemReport(this, e, "FriendsPicker", SystemReport.SEVERE);
						Logger.LOG("UbiC/FriendsPicker", "Error creating JSON for phone friends " + e.toString());
					}
					
					
					friendsCollection[k] = newFriend;
				}
				
				JSONArray jsonArray = new JSONArray();
				for(int i=0 ; i<friendsCollection.length;i++){
					jsonArray.put(friendsCollection[i]);
				}
				
				try {
					mFriendsInvitesJSON.put("referralInvite", jsonArray);
				} catch (Exception e) {
					new SystemReport(this, e, "FriendsPicker", SystemReport.SEVERE);
					Logger.LOG("UbiC/FriendsPicker", "Error set JSONArray for friends " + e.toString());
				}
				
				AsyncTaskExecutor.execute(new inviteFriendsTask(), new Void[0]);
			}
		}else{
			// Only one channel is launched, tried in the order email, phone, Facebook; selecting
			// one email contact and one phone contact opens only the email app.
			if (emails)
				sendEmails();
			else if (phones)
				sendSMSs();
			else if (fb) {
					Intent intent = new Intent(this, FacebookPost.class);
					intent.putExtra("message", mMessageFb);
					// Passes the full friend list, not only the selected ones, and the cast holds
					// because setUpData creates mFriends as an ArrayList.
					ArrayList<FriendData> friends = (ArrayList<FriendData>) mFriends;
					intent.putParcelableArrayListExtra("com.mellabex.library.model.FriendData", friends);
					startActivityForResult(intent, POST_FACEBOOK);
			}else{
				showMessage(getResources().getString(R.string.tm_fp_empty_title),getResources().getString(R.string.tm_fp_empty));
			}
		}
	}

	/**
	 * All addresses go in one EXTRA_EMAIL array; the message/rfc822 type narrows the chooser to
	 * email apps.
	 */
	private void sendEmails(){
		try{
			String[] mailto = new String[mEmails.size()];
					
			for (int i = 0; i < mEmails.size(); i++){
				mailto[i] = mEmails.get(i)[0];
			}

			Intent sendEmail = new Intent(android.content.Intent.ACTION_SEND);
			sendEmail.putExtra(android.content.Intent.EXTRA_EMAIL, mailto);
			sendEmail.putExtra(android.content.Intent.EXTRA_SUBJECT, mMessageEmailSubject);
			sendEmail.putExtra(android.content.Intent.EXTRA_TEXT, mMessageEmail);
			sendEmail.setType("message/rfc822");

			startActivityForResult(Intent.createChooser(sendEmail, "Send Mail"), SEND_EMAIL);   
		} catch(Exception e){
			// Marks the failure before the dialog so that onActivityResult will not close the
			// picker.
			mIntentFailed = true;
			new SystemReport(this, e, "FriendsPicker", SystemReport.WARNING);
			Logger.LOG("UbiC/FriendsPicker", "sendEmails(): " + e.toString());
			showMessage(getResources().getString(R.string.b_su_emailing_error_title),
					getResources().getString(R.string.b_su_emailing_error_message));
		}
	}
	
	private void sendSMSs(){
		try{
			// Numbers are joined with "; ", except on two specific device models matched by
			// manufacturer and model strings, which get ", " instead.
			String separator = "; ";

			if (Build.MANUFACTURER.toLowerCase(LocaleUtils.getAppLocale()).contains("samsung")){
				if (Build.MODEL.toLowerCase(LocaleUtils.getAppLocale()).contains("GT-I9000".toLowerCase(LocaleUtils.getAppLocale())) ||
					Build.MODEL.toLowerCase(LocaleUtils.getAppLocale()).contains("GT-I9100".toLowerCase(LocaleUtils.getAppLocale())))
					separator = ", ";
			}
			
			// Built with no trailing separator; for example, the numbers 111 and 222 give
			// "sms:111; 222".
			String mailto = "";
			
			for (int i = 0; i < mPhones.size(); i++){
				if (i == mPhones.size() - 1){
					mailto += mPhones.get(i)[0];
				}else{
					mailto += mPhones.get(i)[0] + separator;
				}
			}
			Intent sendSMS = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + mailto));
			// "sms_body" is the extra that SMS apps commonly read for the prefilled text.
			sendSMS.putExtra("sms_body", mMessageSMS);
			
			startActivityForResult(sendSMS, SEND_SMS);
		} catch(Exception e){
			mIntentFailed = true;
			new SystemReport(this, e, "FriendsPicker", SystemReport.WARNING);
			Logger.LOG("UbiC/FriendsPicker", "sendSMSs(): " + e.toString());
			showMessage(getResources().getString(R.string.tm_fp_sms_error_title),
					getResources().getString(R.string.tm_fp_sms_error));
		}
	}
	
	/**
	 * Confirming runs sendMessages; cancelling leaves the selection untouched.
	 */
	private void showConfirmationDialog(){

		DialogUtils.showTwoButtonDialog(this, getString(R.string.tm_fp_next), getString(R.string.tm_fp_confirmation_dialog_message), new DialogResponseHandlerInterface()
		{

			@Override
			public void onConfirmationSelection(Object arg)
			{	 

				sendMessages();

				}

			@Override
			public void onCancellationSelection()
			{
				
				
			}
		});


	}
	
	/**
	 * Returns true at the first selected friend, and false for a null or empty list.
	 */
	private boolean isAnyFriendsSelected(){
		
		if(mFriends!=null){
			for(FriendData f : mFriends){
				if(f.isSelected()){
					return true;
				}
			}
			return  false;
		}
		else{
			return  false;
		}
		
		
	}

	/**
	 * Case-insensitive name order in the app locale, used by showList.
	 */
	private final class CompareName implements Comparator<FriendData>{

		@Override
		public int compare(FriendData lhs, FriendData rhs){
			return lhs.getName().toLowerCase(LocaleUtils.getAppLocale()).compareTo(rhs.getName().toLowerCase(LocaleUtils.getAppLocale()));
		}
	}

	/**
	 * Shows a progress dialog, loads the friends off the UI thread, then dismisses the dialog and
	 * shows the list. A load error is only logged, and whatever was loaded before it is still
	 * shown.
	 */
	private class getDeviceContactsListTask extends AsyncTask<Void, Integer, Void>{

		@Override
		protected void onPreExecute(){
			try{
				mProgressDialog = new MyProgressDialog(FriendsPicker.this);
				mProgressDialog.showTitle(getResources().getString(R.string.waitWhileLoading));
				mProgressDialog.showMessage(getResources().getString(R.string.pdg_contacts));
			} catch (Exception e){
				Logger.LOG("UbiC/FriendsPicker", "getDeviceContactsListTask: " + e.toString());
			}
		}

		@Override
		protected Void doInBackground(Void... param){
			try{
				getDeviceContactsListASync();
			} catch (Exception e){
				Logger.LOG("UbiC/FriendsPicker", "getDeviceContactsListTask: " + e.toString());
			}
			return (null);
		}

		@Override
		protected void onPostExecute(Void result){
			try {
				// Guarded because onPreExecute may have failed to create the dialog.
				mProgressDialog.dismiss();
			} catch(Exception e){
				Logger.LOG("UbiC/FriendsPicker", "getDeviceContactsListTask: " + e.toString());
			}
			showList();
		}
	}

	/**
	 * Fetches the message texts, retrying while all three are empty. A network error shows a
	 * dialog that finishes the activity and does not retry.
	 */
	private class getMessageFromServerTask extends AsyncTask<Void, Integer, Integer> {
		@Override
		protected Integer doInBackground(Void... param){
			int statusCode = -1;
			try{
				// Counts every attempt, including retries started from onPostExecute.
				mTrials++;
				statusCode = getMessageFromServerASync();
			} catch (IOException ioe){
				Logger.LOG("UbiC/FriendsPicker", "getMessageFromServerTask: " + ioe.toString());
				// -2 marks an IO failure; any other exception keeps -1 and falls through to the
				// empty-message check below.
				statusCode = -2;
			} catch (Exception e){
				new SystemReport(FriendsPicker.this, e, "UbiC/FriendsPicker", SystemReport.INFO);
				Logger.LOG("UbiC/FriendsPicker", "getMessageFromServerTask: " + e.toString());
			}
			return statusCode;
		}

		@Override
		protected void onPostExecute(Integer result){
			if (result == -2){
				showInternetErrorDialog();
			}else if (mMessageEmail.equals("") && mMessageSMS.equals("") && mMessageFb.equals("")){
				// For example, attempt 1 leaves mTrials at 1, which is below 3, so it retries;
				// after attempt 3 the error dialog appears and finishes the activity.
				if (mTrials < MAX_TRIALS){
					AsyncTaskExecutor.execute(new getMessageFromServerTask(), new Void[0]);
				}else{
					showMellaBexErrorDialog();
				}
			}else{
				// Fills empty texts from the others in a fixed order: email from SMS, else
				// Facebook; then SMS from email, which may have just been filled; then Facebook
				// from email. With only a Facebook text, all three end up equal. The email subject
				// is never filled in this way.
				mTrials = 0;
				if (mMessageEmail.equals("")){
					if (!mMessageSMS.equals(""))
						mMessageEmail = mMessageSMS;
					else
						mMessageEmail = mMessageFb;
				}
				if (mMessageSMS.equals("")){
					if (!mMessageEmail.equals(""))
						mMessageSMS = mMessageEmail;
					else
						mMessageSMS = mMessageFb;
				}
				if (mMessageFb.equals("")){
					if (!mMessageEmail.equals(""))
						mMessageFb = mMessageEmail;
					else
						mMessageFb = mMessageSMS;
				}
			}
		}
	}
	
	/**
	 * Posts mFriendsInvitesJSON with the user token, then reports the outcome in a dialog.
	 */
	private class inviteFriendsTask extends AsyncTask<Void, Integer, MyHttpResponse>{

		@Override
		protected void onPreExecute(){
			try{
				mProgressDialog = new MyProgressDialog(FriendsPicker.this);
				mProgressDialog.showTitle(getResources().getString(R.string.waitWhileProcessing));
				mProgressDialog.showMessage(getResources().getString(R.string.tm_fp_invite_friends));
			} catch(Exception e){
				Logger.LOG("UbiC/FriendsPicker", "inviteFriends: " + e.toString());
			}
		}

		@Override
		protected MyHttpResponse doInBackground(Void... params){
			MyHttpResponse response = null;
			try{
				response = HTTPUtils.doHTTPPostRequestWithToken("https://api.rideservice.example/referralService/inviteFriends/", mFriendsInvitesJSON.toString());

				Logger.LOG("DEBUG", "Invite Friends: response code: " + response.getStatusCode() + ", content: " + response.getContent());
			} catch(IOException ioe){
				Logger.LOG("UbiC/FriendsPicker", "inviteFriends: " + ioe.toString());
				// Status 100 is used here to mark a connection failure, which onPostExecute maps
				// to the no-connection dialog.
				response = new MyHttpResponse(100, "");
			} catch(Exception e){
				// Other exceptions leave response null, which onPostExecute reports with the
				// generic error and keeps the activity open.
				new SystemReport(FriendsPicker.this, e, "FriendsPicker", SystemReport.WARNING);
				Logger.LOG("UbiC/FriendsPicker", "inviteFriends: " + e.toString());
			}
			return response;
		}

		@Override
		protected void onPostExecute(MyHttpResponse result){
			try{
				mProgressDialog.dismiss();
			} catch(Exception e){
				Logger.LOG("UbiC/FriendsPicker", "inviteFriends: " + e.toString());
			}
			if (result == null){
				showMellaBexErrorDialog(false);
			}else if (result.getStatusCode() != 200){
				if (result.getStatusCode() == 100)
					showInternetErrorDialog();
				else
					showMellaBexErrorDialog(false);
			}else{

				String text = "";
				try{
					// The server's "text" field is optional; a parse error leaves text empty, and
					// the bundled fallback string is used instead.
					JSONObject jsonobj = new JSONObject(result.getContent());
					if(jsonobj.has("text")){
						text = jsonobj.getString("text");
					}
					

					} catch (Exception e){
						Logger.LOG("UbiC/FriendsPicker", "inviteFriends: " + e.toString());
					}
				if(text.equals(""))
					text = getResources().getString(R.string.tm_fp_invite_backup);
				
				// Confirming this dialog finishes the activity, which ends the referral flow.
				showMessage(getResources().getString(R.string.tm_fp_invite_title),
						text, true);
			}
		}
	}
}
