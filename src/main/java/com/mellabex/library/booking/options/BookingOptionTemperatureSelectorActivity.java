/*
 * Lets the user pick a whole-degree temperature from MIN_TEMP to MAX_TEMP with a seek bar and
 * returns it as a string extra under SELECTED_TEMPERATURE. The incoming value, or MIN_TEMP if
 * there is none, is shown in the label and turned into a seek bar offset. Each progress change
 * rewrites mSelectedTemperatureOption and the label. The apply button returns that string with
 * RESULT_OK, while tapping the main container closes the screen without setting a result.
 */
package com.mellabex.library.booking.options;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mellabex.library.R;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;

public class BookingOptionTemperatureSelectorActivity extends Activity
{
	public static final String SELECTED_TEMPERATURE ="selected_temperature";

	/**
	 * The bounds are in °C; the seek bar maximum of 6 set in onCreate equals MAX_TEMP minus
	 * MIN_TEMP.
	 */
	public static final int MIN_TEMP =18;
	public static final int MAX_TEMP =24;
	private SeekBar mTemperatureSeekBar = null;
	private TextView mCurrentTemperature = null;

	/**
	 * Kept as a string because the value arrives and is returned as a string extra.
	 */
	private String mSelectedTemperatureOption = "";

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.b_bookingoption_temperature_selector_activity );

		mSelectedTemperatureOption = getIntent().getStringExtra( SELECTED_TEMPERATURE );

		// A missing or empty value defaults to "18".
		if( mSelectedTemperatureOption == null || mSelectedTemperatureOption.equalsIgnoreCase( "" ) )
		{
			mSelectedTemperatureOption = MIN_TEMP+"";
		}

		LinearLayout bottomButtonContainer = (LinearLayout)findViewById( R.id.b_bookingoption_temp_selector_bottom_button_container_ll );
		bottomButtonContainer.setBackgroundColor( DynamicColors.getNavigationBarBackgroundColor() );

		RelativeLayout bottomContainer = (RelativeLayout)findViewById( R.id.b_bookingoption_temp_selector_bottom_container_rl );
		bottomContainer.setBackgroundColor( DynamicColors.getNavigationBarBackgroundColor() );
		bottomContainer.setOnTouchListener( new View.OnTouchListener()
		{
			@Override
			public boolean onTouch( View v, MotionEvent event )
			{
				return true;
			}
		} );

		RelativeLayout mainContainer = (RelativeLayout)findViewById( R.id.b_bookingoption_temp_selector_main_container_ll );
		mainContainer.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				finish();
				overridePendingTransition( R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom );
			}
		} );

		UbiActionButton applyB = (UbiActionButton)findViewById( R.id.b_bookingoption_temp_selector_apply_b );
		applyB.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				Intent result = new Intent();
				result.putExtra( SELECTED_TEMPERATURE, mSelectedTemperatureOption );
				setResult( RESULT_OK, result );

				finish();
				overridePendingTransition( R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom );
			}
		} );

		// Parsed as a double and then truncated, so "21.7" becomes 21.
		int currentTemperature = (int)Double.parseDouble( mSelectedTemperatureOption );
		mTemperatureSeekBar = (SeekBar)findViewById( R.id.b_bookingoption_temp_selector_sb );
		mTemperatureSeekBar.getThumb().setColorFilter( DynamicColors.getActionButtonBackgroundUnSelectedColor(), PorterDuff.Mode.SRC_IN );
		mTemperatureSeekBar.getProgressDrawable().setColorFilter( Color.WHITE, PorterDuff.Mode.SRC_IN );
		// Six steps give progress values 0 to 6, which map to 18 to 24 °C.
		mTemperatureSeekBar.setMax( 6 );

		mCurrentTemperature = (TextView)findViewById( R.id.b_bookingoption_temp_selector_current_tv );
		mCurrentTemperature.setText( currentTemperature + "°C" );

		// Turns the temperature into a seek bar offset, so 21 °C becomes progress 3. SeekBar
		// clamps values outside 0 to max.
		currentTemperature = currentTemperature - MIN_TEMP;
		mTemperatureSeekBar.setProgress( currentTemperature );
		// The listener is set after the first setProgress, so placing the bar at the start does
		// not overwrite the incoming string. For example, "21.5" stays "21.5" until the user moves
		// the bar.
		mTemperatureSeekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch( SeekBar seekBar )
					{
					}

					@Override
					public void onStartTrackingTouch( SeekBar seekBar )
					{
					}

					@Override
					public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
					{
						// Rebuilds the value from the offset, so progress 3 becomes "21".
						mSelectedTemperatureOption = "" + (progress + MIN_TEMP);
						mCurrentTemperature.setText( mSelectedTemperatureOption +"°C" );
					}
				} );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Applies the same slide animation each time the screen comes to the front.
		overridePendingTransition( R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom );
	}
}
