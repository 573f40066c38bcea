package com.mellabex.library.booking.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.mellabex.library.R;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

/**
 * Simple toggle button with text at the top and bottom.
 * 
 */
public class CustomToggleButton extends LinearLayout {

	/**
	 * Backgrounds for the checked and unchecked states. Both stay null until setDrawables, so
	 * setChecked called earlier applies a null background.
	 */
	private Drawable mOn = null;
	private Drawable mOff = null;
	
	//Is the button checked?
	private boolean mChecked = false;
	
	public CustomToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
		    // Inflates with this view as the root, so findViewById below can find toggleTop and
		    // toggleBottom.
		    View.inflate(context, R.layout.b_customtogglebutton, this);
		}	
		
	}
	
	/**
	 * Set the on and off drawables for this toggle button.
	 */
	public void setDrawables(Drawable on, Drawable off) {
		// Only stores the drawables; the background changes on the next setChecked call.
		mOn = on;
		mOff = off;
	}
	
	public void setTextTop(CharSequence charSeq) {
		UbiTextView upUTV = (UbiTextView) findViewById(R.id.toggleTop);
		upUTV.setText(charSeq);
	}
	
	public void setTextBottom(CharSequence charSeq) {
		UbiTextView downUTV = (UbiTextView) findViewById(R.id.toggleBottom);
		downUTV.setText(charSeq);
	}
	
	/**
	 * Set the checking/unchecking of the button.
	 */
	public void setChecked(boolean set) {
		//Set the fact that the button is checked or not.
		mChecked = set;
		
		//Get the texts to modify their text color.
		UbiTextView upUTV = (UbiTextView) findViewById(R.id.toggleTop);
		UbiTextView downUTV = (UbiTextView) findViewById(R.id.toggleBottom);
		// Both texts get the same gray in either state, so only the background shows checked
		// versus unchecked.
		int lineColor = getResources().getColor(R.color.mediumgray);
		
		//Set the colors.
		upUTV.setTextColor(lineColor);
		downUTV.setTextColor(lineColor);
			
		//Set the background images.
		if (set) {
			this.setBackgroundDrawable(mOn);
		} else {
			this.setBackgroundDrawable(mOff);
		}
	}
	
	/**
	 * Is this button checked?
	 */
	public boolean isChecked() {
		return mChecked;
	}
}
