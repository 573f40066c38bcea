/*
 * Shows the customer's referral code and counts, and offers three rows that open FriendsPicker
 * with or without the pick_sms_email flag, or FacebookPost. onCreate fills the views from values
 * already held by Customer by calling refreshUI with 200, and each onResume starts a background
 * download of customer details whose status is passed to refreshUI. Status 200 redraws the values,
 * 401 shows an authentication dialog that logs the customer out and opens login, and any other
 * status leaves the screen as it is. When referral rewards are disabled the reward texts and logo
 * are hidden.
 */
package com.mellabex.library.customer;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.customer.login.controller.LoginRegisterV2Activity;
import com.mellabex.library.model.Customer;
import com.mellabex.library.trackme.FacebookPost;
import com.mellabex.library.trackme.FriendsPicker;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

public class InviteFriends extends UbiActivity {
		
	/**
	 * Request code for the login/register screen opened after an authentication error.
	 */
	private final int ACTIVITY_LOGIN_REGISTER = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {	 
		super.onCreate(savedInstanceState); 
	    getWindow().setWindowAnimations(0);
		setContentView(R.layout.cu_invite_friends);	
	    initUI(); 
		// Passing 200 makes the first draw use the values Customer already holds, before any
		// download finishes.
		refreshUI(200);
	}	
	protected void onResume(){
		super.onResume();
		// Runs on every resume, so coming back from a picker or from login reloads the counts.
		AsyncTaskExecutor.execute(new UpdateCustomerDetailsTask(), new Void[]{});
		UbiAnalytics.getInstance().trackScreen("Invite Friends");
	}
	private void initUI(){
		final RelativeLayout smsemailRL = (RelativeLayout) findViewById(R.id.smsemailRL);
		smsemailRL.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	Intent intent = new Intent(InviteFriends.this,FriendsPicker.class);
		    	// Only this row sets pick_sms_email; all three rows set for_referrals.
		    	intent.putExtra("pick_sms_email", true);
		    	intent.putExtra("for_referrals", true);
		    	startActivity(intent);
		    }
		});
		smsemailRL.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        // Press feedback: blue on touch down, back to white on up or cancel.
		        if (event.getAction() == MotionEvent.ACTION_DOWN) {
		        	smsemailRL.setBackgroundColor(getResources().getColor(R.color.blue));
		        } else if(event.getAction() == MotionEvent.ACTION_UP|| event.getAction() == MotionEvent.ACTION_CANCEL) {
		        	smsemailRL.setBackgroundColor(getResources().getColor(R.color.white));
		        }
		        // Returning false leaves the event unconsumed, so the click listener still fires.
		        return false; 
		    }
		});
		final RelativeLayout facebookeRL = (RelativeLayout) findViewById(R.id.facebookeRL);
		facebookeRL.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	Intent intent = new Intent(InviteFriends.this,FriendsPicker.class);		    	
		    	intent.putExtra("for_referrals", true);
		    	startActivity(intent);
		    }
		});
		// Same press-colour handling as the first row.
		facebookeRL.setOnTouchListener(new View.OnTouchListener() {		 
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        if (event.getAction() == MotionEvent.ACTION_DOWN) {
		        	facebookeRL.setBackgroundColor(getResources().getColor(R.color.blue));
		        } else if(event.getAction() == MotionEvent.ACTION_UP|| event.getAction() == MotionEvent.ACTION_CANCEL) {
		        	facebookeRL.setBackgroundColor(getResources().getColor(R.color.white));
		        }
		        return false; 
		    }
		});
		final RelativeLayout facebookRL = (RelativeLayout) findViewById(R.id.facebookRL);
		facebookRL.setOnClickListener(new View.OnClickListener() {		 
		    @Override
		    public void onClick(View v) {
		    	Intent intent = new Intent(InviteFriends.this,FacebookPost.class);		    	
		    	intent.putExtra("for_referrals", true);
		    	startActivity(intent);
		    }
		});
		// Same press-colour handling as the other two rows.
		facebookRL.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        if (event.getAction() == MotionEvent.ACTION_DOWN) {
		        	facebookRL.setBackgroundColor(getResources().getColor(R.color.blue));
		        } else if(event.getAction() == MotionEvent.ACTION_UP|| event.getAction() == MotionEvent.ACTION_CANCEL) {
		        	facebookRL.setBackgroundColor(getResources().getColor(R.color.white));
		        }
		        return false; 
		    }
		});
		//if reward is not enabled change the layout accordingly
		if(!Customer.isReferralRewardEnabled()){
			// Hides the subtitle, logo, second subtitle and its container so no reward text is
			// shown.
			UbiTextView subtitle = (UbiTextView) findViewById(R.id.subtitle);
			subtitle.setVisibility(View.GONE);
			ImageView logo = (ImageView) findViewById(R.id.logo);
			logo.setVisibility(View.GONE);
			UbiTextView subtitle2 = (UbiTextView) findViewById(R.id.subtitle2);
			LinearLayout subtitle2LL = (LinearLayout) findViewById(R.id.subtitle2LL);
			subtitle2.setVisibility(View.GONE);
			subtitle2LL.setVisibility(View.GONE);
		}		
	}
	private void refreshUI(int status){
		// Codes follow HTTP values: 200 redraws, 401 asks the user to sign in again, and any other
		// code is ignored.
		if(status == 200){
		UbiTextView code = (UbiTextView) findViewById(R.id.code);
		UbiTextView invites = (UbiTextView) findViewById(R.id.invites);
		UbiTextView joins = (UbiTextView) findViewById(R.id.joins);
		UbiTextView rewards = (UbiTextView) findViewById(R.id.rewards);
		UbiTextView amount = (UbiTextView) findViewById(R.id.amount);
		code.setText(Customer.getReferralCode());
		// Prefixing with an empty string hands setText a String, e.g. 3 becomes "3".
		invites.setText(""+Customer.getReferralInvites());
		joins.setText(""+Customer.getReferralJoins());
		rewards.setText(""+Customer.getReferralRewards());
		amount.setText(""+Customer.getReferralAmount());
		}
		else if(status == 401){
			showAuthenticationErrorDialog();
		}
	}
	private void showAuthenticationErrorDialog(){
		showMessage(
        		getResources().getString(R.string.err_authentication_title),
        		getResources().getString(R.string.err_authentication),true);
	}
	/**
	 * toLoginRegister decides whether confirming logs the customer out and opens login for a
	 * result; cancelling does nothing.
	 */
	private void showMessage(String title, String message, final boolean toLoginRegister){
		DialogUtils.showMessageDialog(this, title, message, new DialogResponseHandlerInterface(){
			@Override
			public void onConfirmationSelection(Object response) {
				if(toLoginRegister){
					// Logout runs before the login screen starts.
					Customer.logout();
					Intent intent = new Intent(InviteFriends.this, LoginRegisterV2Activity.class);
					startActivityForResult(intent, ACTIVITY_LOGIN_REGISTER);
				}
			}
			@Override
			public void onCancellationSelection() {
			}
		});
	}
	private class UpdateCustomerDetailsTask extends
	AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			// The returned status goes to refreshUI in onPostExecute, which runs on the UI thread.
			return Customer.downloadCustomerDetailsFromServer();
		}
		protected void onPostExecute(Integer status) {
			refreshUI(status);
		}
	}	
}
