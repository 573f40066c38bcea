/*
 * Shows the station names from the radio_stations string array as a list, marks the current choice
 * in bold, and returns the chosen name to the caller. onCreate reads the incoming station, then
 * wires the dismiss, list and apply handlers. The adapter reads mSelectedRadioStation each time it
 * draws a row, so a row click only has to update that field and refresh the list. Only the apply
 * button sets RESULT_OK; tapping the main container just closes the screen.
 */
package com.mellabex.library.booking.options;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellabex.library.R;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.viewsutils.IconFontUtils;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;

public class BookingOptionRadioStationSelectorActivity extends Activity
{
	/**
	 * Used both to read the preselected station from the starting intent and to return the chosen
	 * one in the result intent.
	 */
	public static final String SELECTED_RADIO_STATION ="selected_radio_station";

	private ListView mRadioStationLV = null;

	/**
	 * Holds the highlighted station name, which getView compares with each row's text without
	 * regard to case.
	 */
	private String mSelectedRadioStation = "";

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.b_bookingoption_radio_selector_activity );

		mSelectedRadioStation = getIntent().getStringExtra( SELECTED_RADIO_STATION );

		// When no station or an empty one is passed in, the first array entry becomes the default.
		// The length check stops an empty array from being indexed, and in that case the value
		// stays null or empty.
		if( ( mSelectedRadioStation == null || mSelectedRadioStation.equalsIgnoreCase( "" ) ) && getResources().getStringArray( R.array.radio_stations ).length > 0 )
		{
			mSelectedRadioStation = getResources().getStringArray( R.array.radio_stations )[0];
		}

		LinearLayout bottomButtonContainer = (LinearLayout)findViewById( R.id.b_bookingoption_radio_selector_bottom_button_container_ll );
		bottomButtonContainer.setBackgroundColor( DynamicColors.getNavigationBarBackgroundColor() );

		RelativeLayout bottomContainer = (RelativeLayout)findViewById( R.id.b_bookingoption_radio_selector_bottom_container_rl );
		// Returning true marks every touch on the bottom panel as consumed, so it is not passed on
		// as unhandled.
		bottomContainer.setOnTouchListener( new View.OnTouchListener()
		{
			@Override
			public boolean onTouch( View v, MotionEvent event )
			{
				return true;
			}
		} );

		RelativeLayout mainContainer = (RelativeLayout)findViewById( R.id.b_bookingoption_radio_selector_main_container_ll );
		// This closes the screen without calling setResult, so the caller gets the default
		// canceled result and any new selection is dropped.
		mainContainer.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				finish();
				overridePendingTransition( R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom );
			}
		} );

		mRadioStationLV = (ListView)findViewById( R.id.b_bookingoption_radio_selector_listview );
		mRadioStationLV.setBackgroundColor( Color.WHITE );
		mRadioStationLV.setAdapter( new RadioOptionAdapter() );
		mRadioStationLV.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id )
			{
				// The position indexes the same array the adapter reads, so rows and stations stay
				// aligned; tapping row 2, for example, selects radio_stations[2].
				mSelectedRadioStation = getResources().getStringArray( R.array.radio_stations )[position];

				RadioOptionAdapter adapter = (RadioOptionAdapter)mRadioStationLV.getAdapter();
				// Redraws the visible rows so the bold style moves from the old choice to the new
				// one.
				adapter.notifyDataSetChanged();
			}
		} );

		UbiActionButton applyB = (UbiActionButton)findViewById( R.id.b_bookingoption_radio_selector_apply_b );
		applyB.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				Intent result = new Intent();
				// If the user never tapped a row, this sends back the incoming station or the
				// first-entry default.
				result.putExtra( SELECTED_RADIO_STATION, mSelectedRadioStation );
				setResult( RESULT_OK, result );

				finish();
				overridePendingTransition( R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom );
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

	/**
	 * Class used as adapter to show the radio stations menu selection
	 */
	private class RadioOptionAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// The resource array is read again on each call, so the row count always matches the
			// array length.
			return getResources().getStringArray( R.array.radio_stations ).length;
		}

		@Override
		public String getItem( int position )
		{
			return getResources().getStringArray( R.array.radio_stations )[position];
		}

		@Override
		public long getItemId( int position )
		{
			return (long)position;
		}

		/**
		 * Rows are reused through convertView, so each call sets both the bold and the normal
		 * style. Otherwise a recycled row could keep the bold style of the station it showed
		 * before. Rows are inflated with no parent, which is why the inflate lint warning is
		 * suppressed.
		 */
		@SuppressLint( "InflateParams" )
		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			View view = convertView;

			if( view == null )
			{
				LayoutInflater inflater = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				view = inflater.inflate( R.layout.single_row, null );
			}

			String radioStation = getItem( position );

			TextView radioStationTV = (TextView)view.findViewById( R.id.text1 );
			radioStationTV.setTypeface( IconFontUtils.getIconFontTypeface() );
			// The text is an icon glyph, a space, then the station name, and the whole TextView
			// uses the icon font typeface.
			radioStationTV.setText( IconFontUtils.getMusicIcon() + " " + radioStation );
			radioStationTV.setTextSize( 12 );
			radioStationTV.setTextColor( Color.BLACK );
			radioStationTV.setPadding( 50, 20, 20, 20 );

			// The match ignores case, so two entries that differ only in case would both be shown
			// in bold.
			if( radioStation.equalsIgnoreCase( mSelectedRadioStation ) )
			{
				radioStationTV.setTypeface( radioStationTV.getTypeface(), Typeface.BOLD );
			}
			else
			{
				radioStationTV.setTypeface( radioStationTV.getTypeface(), Typeface.NORMAL );
			}

			return view;
		}
	}
}
