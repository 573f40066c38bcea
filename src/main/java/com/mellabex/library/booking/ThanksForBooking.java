/*
 * Confirmation screen after a booking that either opens BookingsList or simply finishes, depending
 * on whether the starting intent carried the registering extra. The continue button and a result
 * for request code INVITE_FRIENDS lead to the same navigation, and a referral container is shown
 * only when the app configuration enables referrals.
 */
package com.mellabex.library.booking;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.viewsutils.UIUtils;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;

public class ThanksForBooking extends UbiActivity {
	
	/**
	 * Set when the starting intent has an extra keyed by the b_tfbr_registering string; the
	 * extra's value is never read.
	 */
	private boolean mRegistering;
	
	private final int INVITE_FRIENDS = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setWindowAnimations(0); //to remove the transition animation 

		setContentView(R.layout.b_thanks_for_booking);
		
		if(getIntent().hasExtra(getString(R.string.b_tfbr_registering))){
			mRegistering = true;
		}
		
		initUI();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		UbiAnalytics.getInstance().trackScreen("Thanks for Booking");
	}

	@Override
	protected void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
		// The result code and data are ignored; any return for request 0 navigates exactly like
		// the continue button.
		if(pRequestCode == INVITE_FRIENDS){
			if(!mRegistering){
				Intent intent = new Intent(this, BookingsList.class);
				startActivity(intent);
				finish();
			} else{
				finish();
			}
		}
	}
	
	private void initUI() {
		UbiActionButton continu = (UbiActionButton)findViewById(R.id.continueB); 
		continu.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(!mRegistering){
					Intent intent = new Intent(ThanksForBooking.this, BookingsList.class);
					startActivity(intent);
					finish();
				} else{
					finish();
				}
				
			}
		});
		
		LinearLayout reffererFragmentContainer = (LinearLayout)findViewById(R.id.b_tfb_fragment_container);
		// When referrals are on, hardware acceleration is turned off for the container as it is
		// made visible.
		if (DynamicApplicationConfiguration.getInstance().getAppConfigParams().isReferralEnabled() == false) {
			reffererFragmentContainer.setVisibility(View.GONE);
		} else {
			reffererFragmentContainer.setVisibility(View.VISIBLE);
			UIUtils.disableHardwareAccelerationFor(reffererFragmentContainer);
		}
	}

}
