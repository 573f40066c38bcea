/*
 * Shows a full-screen countdown before a booking moves to its next screen, with touch and a button
 * to cancel. onCreate reads the duration, the next-screen key and the booking from the intent,
 * then starts a timer that ticks each second. When the timer finishes, proceedToNextScreen opens
 * the thanks screen with the booking, but only if the key matches NEXT_THANKS_FOR_BOOKING.
 * Cancelling, touching the layout or pausing stops the timer, so the next screen is never opened.
 */
package com.mellabex.library.booking.venuebooking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellabex.library.R;
import com.mellabex.library.booking.BeforeThanksForBookingActivity;
import com.mellabex.library.model.BookingData;

public class CountingDownActivity extends Activity {
	public static final String NEXT_THANKS_FOR_BOOKING = "next_before_thanks_for_booking_screen";
	private CountDownTimer mCountDownTimer  = null;
	/**
	 * Milliseconds left on the display. It starts at the intent value, 5000 by default, and each
	 * tick lowers it.
	 */
	private int mHowMuchToCount = 0;
	private String mNextScreen = "";
	private BookingData mBooking = null;
	
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.counting_down);
		 getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); 
		 
		 //Set title
		 setTitle(getString(R.string.b_su_submitting_title));
		 
		 //Calculate how much time we have to count
		 mHowMuchToCount = getIntent().getIntExtra("counting_down_how_much_milli", 5000);
		 
		 //Get the next screen to open
		 mNextScreen 	= getIntent().getStringExtra("to_next_screen");
		 
		 //Get the booking data
		 mBooking 	= (BookingData)getIntent().getParcelableExtra("com.mellabex.library.model.BookingData");
		 
		 // The timer's own millisUntilFinished is not used. The shown number comes from the field,
		 // which each tick lowers by 1000.
		 mCountDownTimer = new CountDownTimer(mHowMuchToCount, 1000){
			
			@Override
			public void onTick(long millisUntilFinished) {
				
				// Shows the seconds left before the decrement. From 5000 the first tick shows 5,
				// then the next shows 4, and so on. Integer division drops any remainder, so 2500
				// shows 2.
				int seconds = mHowMuchToCount / 1000;
				
				((TextView)findViewById(R.id.counting_down_count_tv)).setText(seconds+"");
				
				mHowMuchToCount = mHowMuchToCount - 1000;
				
			}
			
			@Override
			public void onFinish() {
				// Shows whatever the ticks have left in the field, divided by 1000, before moving
				// on.
				int seconds = mHowMuchToCount / 1000;
				
				((TextView)findViewById(R.id.counting_down_count_tv)).setText(seconds+"");
				
				proceedToNextScreen();
			}
		}.start();
		 
		((RelativeLayout)findViewById(R.id.counting_down_main_rl)).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Any touch on the main layout cancels the countdown and closes the screen without
				// opening the next one.
				mCountDownTimer.cancel();
				CountingDownActivity.this.finish();
				// Returning false means the touch is not marked as used by this listener.
				return false;
			}
		});
		
		((Button)findViewById(R.id.counting_down_cancel_b)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				mCountDownTimer.cancel();
				CountingDownActivity.this.finish();				
			}
		});
	 }
	 
	 @Override
	 protected void onPause() {
		 
		 super.onPause();
		 
		 // Leaving the screen stops the countdown for good, because nothing in this class starts
		 // the timer again.
		 mCountDownTimer.cancel();
	 }
	 
	 private void proceedToNextScreen(){
		
		 // Any other key does nothing and this screen stays open once the count ends.
		 if(mNextScreen.equals(NEXT_THANKS_FOR_BOOKING)){
			 
			 Intent intent = new Intent(CountingDownActivity.this, BeforeThanksForBookingActivity.class);
            intent.putExtra("com.mellabex.library.model.BookingData", mBooking);
            startActivity(intent);
            finish();
		 }
	 }
}
