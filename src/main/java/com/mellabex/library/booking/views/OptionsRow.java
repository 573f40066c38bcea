package com.mellabex.library.booking.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.mellabex.library.R;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.viewsutils.iconviews.IconView;
import com.mellabex.library.viewsutils.textviews.UbiDarkerTextView;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

/**
 * Options row UI (passengers or luggage) with a seek bar.
 * 
 */
public class OptionsRow extends LinearLayout {

	public static final int PASSENGER_TYPE = 0;
	public static final int LUGGAGE_TYPE = 1;
	/**
	 * SeekBar range is 0 to max, so passengers span 1 to 8 once the listener's minimum applies,
	 * and luggage spans 0 to 8.
	 */
	public static final int MAX_PASSENGER = 8;
	public static final int MAX_LUGGAGE = 8;

	private SeekBar mSeekBarSB = null;
	private UbiTextView mSeekBarValueTV = null;
	private IconView mIconIV = null;
	private UbiDarkerTextView mTitleTV = null;

	private int mOptionType = PASSENGER_TYPE;

	public OptionsRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
		    View.inflate(context, R.layout.b_booking_options_row, this);
		    mSeekBarSB = (SeekBar) findViewById(R.id.booking_options_SB);
		    // The listener field is initialized after super() and before this body, so it is
		    // non-null here. Programmatic setProgress calls also reach it.
		    mSeekBarSB.setOnSeekBarChangeListener(seekBarListener);
		    mSeekBarValueTV = (UbiTextView) findViewById(R.id.booking_options_sb_value_TV);
		    mIconIV = (IconView) findViewById(R.id.booking_options_iconIV);
		    mTitleTV = (UbiDarkerTextView) findViewById(R.id.booking_options_title_TV);
		    
		    //Fix the colors.
		    mIconIV.setTextColor(DynamicColors.getStandardButtonTextAndIconColor());
		    mSeekBarValueTV.setTextColor(DynamicColors.getStandardButtonTextAndIconColor());
		}
	}

	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			//Do nothing.
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			//Do nothing.			
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// setProgress(1) re-enters this method with 1, so for a passenger value of 0 the text
			// update runs twice.
			if (progress==0 && mOptionType==PASSENGER_TYPE) { //Ensure that at minimum the passenger option value is 1
				mSeekBarSB.setProgress(1);
			}
			//Also update the current selected value.
			mSeekBarValueTV.setText(""+mSeekBarSB.getProgress());
			
			//Track interaction with analytics.
			String type = "Passengers";
			if (mOptionType!=PASSENGER_TYPE){
				type = "Luggage";
			}
			// Fires only on user changes, not on setOptionRowType, setOptionValue or the minimum correction.
			if (fromUser) {
				UbiAnalytics.getInstance().trackEvent("New Booking", "Passengers and Luggage", type, mSeekBarSB.getProgress());
			}
		}
	};

	/**
	 * Set the initial values of the options.
	 */
	public void setOptionRowType(int type) {
		// Change the type.

		if (type == PASSENGER_TYPE) {
			// Type is set before setProgress, so the listener applies the right minimum and
			// analytics label.
			mOptionType = PASSENGER_TYPE;
			//Set the max.
			mSeekBarSB.setMax(MAX_PASSENGER);
			//Set the 1 as default
			mSeekBarSB.setProgress(1);
			mSeekBarValueTV.setText(""+mSeekBarSB.getProgress());				
			
			//Set the passenger texts.
			mTitleTV.setText(R.string.b_nb_passengers);
			mIconIV.setText(R.string.icon_font_passengers);
		} else {
			mOptionType = LUGGAGE_TYPE;
			//Set the max.
			mSeekBarSB.setMax(MAX_LUGGAGE);
			//Set to 0.
			mSeekBarSB.setProgress(0);
			mSeekBarValueTV.setText(""+mSeekBarSB.getProgress());				
			
			//Set the luggage texts.
			mTitleTV.setText(R.string.b_nb_luggage);
			mIconIV.setText(R.string.icon_font_luggage);
		}
	}

	/**
	 * Set a value to the seekbar and also to its text.
	 */
	public void setOptionValue(int value) {
		// SeekBar clamps the value to 0..max; on a passenger row, 0 becomes 1 through the
		// listener.
		mSeekBarSB.setProgress(value);
		mSeekBarValueTV.setText(""+mSeekBarSB.getProgress());				
	}

	/**
	 * Returns the current set value of passenger, luggage, etc on this optionbar.
	 */
	public int getOptionValue() {
		return mSeekBarSB.getProgress();
	}
	
	/**
	 * Change the maximum value of the seekbar.
	 */
	public void updateMaxValue(int max) {
		// setOptionRowType resets the max, so call this after it for the new max to hold.
		mSeekBarSB.setMax(max);
	}
}
