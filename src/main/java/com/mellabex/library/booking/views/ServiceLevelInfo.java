/*
 * Shows three service levels, each as a name and a description, in an inflated panel, and hands
 * out the panel's OK button so the caller can attach its own handling.
 */
package com.mellabex.library.booking.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.mellabex.library.R;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.util.ArrayList;
import java.util.List;

public class ServiceLevelInfo extends LinearLayout {
	/**
	 * Each entry is read as {name, description}; until a list is set, nothing is written to the
	 * labels.
	 */
	private List<String[]> mServiceLevelsInfo = new ArrayList<String[]>();
	
	public ServiceLevelInfo(Context context) {
		super(context);
		
		LayoutInflater 	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null)
				View.inflate(context, R.layout.b_service_level_info, this);		
	}
	
	public void setServiceLevelsInfo(List<String[]> info){
		// The list is kept by reference, not copied, and written to the labels at once.
		mServiceLevelsInfo = info;
		showInfo();
	}
	
	private void showInfo(){
		UbiTextView name1 = (UbiTextView) findViewById(R.id.name1);
		UbiTextView description1 = (UbiTextView) findViewById(R.id.description1);
		UbiTextView name2 = (UbiTextView) findViewById(R.id.name2);
		UbiTextView description2 = (UbiTextView) findViewById(R.id.description2);
		UbiTextView name3 = (UbiTextView) findViewById(R.id.name3);
		UbiTextView description3 = (UbiTextView) findViewById(R.id.description3);
		// Only a list of exactly three entries is shown; null or any other size leaves the labels
		// as they were. An entry array shorter than two elements throws
		// ArrayIndexOutOfBoundsException.
		if (mServiceLevelsInfo != null && mServiceLevelsInfo.size() == 3){
			name1.setText(mServiceLevelsInfo.get(0)[0]);
			description1.setText(mServiceLevelsInfo.get(0)[1]);
			name2.setText(mServiceLevelsInfo.get(1)[0]);
			description2.setText(mServiceLevelsInfo.get(1)[1]);
			name3.setText(mServiceLevelsInfo.get(2)[0]);
			description3.setText(mServiceLevelsInfo.get(2)[1]);
		}		
	}
	
	public UbiActionButton getDoneButton(){
		return ((UbiActionButton) findViewById(R.id.ok));
	}	
}
