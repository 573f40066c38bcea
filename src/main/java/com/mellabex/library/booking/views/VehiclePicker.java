/*
 * Shows a list of vehicle types filtered by service level, with tabs for levels 1, 2 and 3, and
 * marks the vehicle the user taps as selected. showAvailableVehicles keeps the full list and
 * filters it by the active tab. It hides tabs whose level has no vehicles, moves the active tab
 * off an empty level, and binds the result to the list through an inner adapter. Tab clicks go
 * through setActiveTab, which refilters the last full list. A row tap sets the selected flags on
 * the vehicle objects themselves and asks the hosting Map or Summary activity to hide the picker.
 */
package com.mellabex.library.booking.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.booking.Map;
import com.mellabex.library.booking.Summary;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;
import com.mellabex.library.model.VehicleTypeData;
import com.mellabex.library.utils.LocaleUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.util.ArrayList;
import java.util.List;

public class VehiclePicker extends LinearLayout {
	private Context mContext;
	private ListView mList;
	private boolean mVisible;
	/**
	 * Starts at 0, which matches no tab, so until a tab is set only vehicles with service level 0
	 * would be shown.
	 */
	private int mActiveTab;
	private RelativeLayout mTab1, mTab2, mTab3;
	/**
	 * Full list from the last non-empty showAvailableVehicles call; tab clicks refilter it.
	 */
	private List<VehicleTypeData> mVehicles;
	/**
	 * Vehicles of the active level, in list order; row positions in the ListView index into this
	 * list.
	 */
	private List<VehicleTypeData> mShownVehicles;

	public VehiclePicker(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null)
				View.inflate(context, R.layout.b_vehiclepicker, this);

		// The picker starts gone and only appears through show, which showAvailableVehicles calls
		// after binding a non-empty list.
		hide();

		this.mContext = context;

		mList = (ListView) findViewById(R.id.vehicleTypesList);
		mTab1 = (RelativeLayout) findViewById(R.id.service1);
		mTab2 = (RelativeLayout) findViewById(R.id.service2);
		mTab3 = (RelativeLayout) findViewById(R.id.service3);

		mTab1.setBackgroundDrawable(DynamicDrawables.getTabBackground(getResources()));
		mTab2.setBackgroundDrawable(DynamicDrawables.getTabBackground(getResources()));
		mTab3.setBackgroundDrawable(DynamicDrawables.getTabBackground(getResources()));

		// Each tab click selects that tab and refilters mVehicles; before any vehicles are set,
		// that refilter returns at once on null.
		mTab1.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				setActiveTab(1);
			}
		});
		mTab2.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				setActiveTab(2);
			}
		});
		mTab3.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				setActiveTab(3);
			}
		});
	}

	public int getActiveTab() {
		return mActiveTab;
	}

	public void setActiveTab(int tab) {
		setActiveTab(tab, true);
	}
	/**
	 * Passing false only updates the selection state, without rebuilding the list, so it can be
	 * used before any vehicles are loaded.
	 */
	public void setActiveTab(int tab, boolean showVehicles) {
		mActiveTab = tab;

		// Exactly one tab is marked selected for 1, 2 or 3; any other value leaves the tab
		// selection states unchanged.
		switch (mActiveTab) {
		case 1:
			mTab1.setSelected(true);
			mTab2.setSelected(false);
			mTab3.setSelected(false);
			break;
		case 2:
			mTab1.setSelected(false);
			mTab2.setSelected(true);
			mTab3.setSelected(false);
			break;
		case 3:
			mTab1.setSelected(false);
			mTab2.setSelected(false);
			mTab3.setSelected(true);
			break;
		default:
			break;
		}
		if (showVehicles)
			showAvailableVehicles(mVehicles);
	}

	public void showTabsLabels(List<String[]> services){
		// Only exactly three services are used, and each label is the entry's first element
		// upper-cased in the app locale; any other count leaves the labels unchanged.
		if (services.size() == 3){
			UbiTextView service1 = (UbiTextView) findViewById(R.id.service1Text);
			UbiTextView service2 = (UbiTextView) findViewById(R.id.service2Text);
			UbiTextView service3 = (UbiTextView) findViewById(R.id.service3Text);
			service1.setText(services.get(0)[0].toUpperCase(LocaleUtils.getAppLocale()));
			service2.setText(services.get(1)[0].toUpperCase(LocaleUtils.getAppLocale()));
			service3.setText(services.get(2)[0].toUpperCase(LocaleUtils.getAppLocale()));
		}
	}	

	public void showAvailableVehicles(List<VehicleTypeData> list) {		
		// Null or empty input keeps the previous list, adapter and visibility as they were.
		if (list == null || list.size() == 0)
			return;
		
		this.mVehicles = list;

		mShownVehicles = new ArrayList<VehicleTypeData>();
		// These flags record which levels appear anywhere in the list, independent of the active
		// tab.
		boolean tab1 = false, tab2 = false, tab3 = false;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getServiceLevelId() == mActiveTab)
				mShownVehicles.add(list.get(i));
			
			if (list.get(i).getServiceLevelId() == 1)
				tab1 = true;
			if (list.get(i).getServiceLevelId() == 2)
				tab2 = true;
			if (list.get(i).getServiceLevelId() == 3)
				tab3 = true;
		}

		if (!tab1){
			mTab1.setVisibility(GONE);
			// When the active level has no vehicles, the active tab moves to the next level (1 to
			// 2, 2 to 3, 3 to 1 while level 1 or 2 has any), and the shown rows are rebuilt for it.
			if (mActiveTab == 1){
				// setActiveTab(2) re-enters this method through setActiveTab(tab, true), and that
				// inner call already binds an adapter for level 2. The loop below then refills the
				// same shown list for the new tab before this outer call goes on.
				setActiveTab(2);
				mShownVehicles.clear();
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getServiceLevelId() == mActiveTab)
						mShownVehicles.add(list.get(i));
				}
			}
		}else
			mTab1.setVisibility(VISIBLE);
		
		if (!tab2){
			mTab2.setVisibility(GONE);
			if (mActiveTab == 2){
				setActiveTab(3);
				mShownVehicles.clear();
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getServiceLevelId() == mActiveTab)
						mShownVehicles.add(list.get(i));
				}
			}
		}else
			mTab2.setVisibility(VISIBLE);

		if (!tab3){
			mTab3.setVisibility(GONE);
			// The tab1 || tab2 guard ends the 1→2→3 chain. For example, with vehicles only at
			// level 5 and tab 1 active, the calls step to 2 and then 3 and stop there, leaving an
			// empty list instead of recursing back to 1.
			if (mActiveTab == 3 && (tab1 || tab2)){
				setActiveTab(1);
				mShownVehicles.clear();
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getServiceLevelId() == mActiveTab)
						mShownVehicles.add(list.get(i));
				}
			}
		}else
			mTab3.setVisibility(VISIBLE);
		
		
		// A new adapter is built on each call, over the shown list for the final active tab.
		final VehicleTypePickerAdapter adapter = new VehicleTypePickerAdapter(mContext, mShownVehicles);
		mList.setAdapter(adapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Selection is cleared across every vehicle, not only the visible level, so at
				// most one vehicle ends up selected.
				for (int i = 0; i < mVehicles.size(); i++)
					mVehicles.get(i).setSelected(false);
				// Only the vehicle at the tapped position is set; for example, a tap on row 2
				// selects mShownVehicles.get(2).
				for (int i = 0; i < mShownVehicles.size(); i++)
					if (i == arg2)
						mShownVehicles.get(i).setSelected(true);

				adapter.notifyDataSetChanged();
				// Only a Map or Summary host is told to hide the picker; in any other context the
				// picker stays open.
				if (mContext instanceof Map)
					((Map)mContext).hideVehiclePicker();
				else
				if (mContext instanceof Summary)
					((Summary)mContext).hideVehiclePicker();
			}

		});

		show();
	}

	private class VehicleTypePickerAdapter extends BaseAdapter {
		private List<VehicleTypeData> mItems;
		private Context context;

		public VehicleTypePickerAdapter(Context context, List<VehicleTypeData> items) {
			this.mItems = items;
			this.context = context;
		}

		public int getCount() {
			return mItems.size();
		}

		public Object getItem(int arg0) {
			return mItems.get(arg0);
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			
			try {
				// A recycled row is reused as is, and every field below is rewritten, so no state
				// leaks from the row's previous vehicle.
				if (convertView == null) {
					LayoutInflater vi_ = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					vi = vi_.inflate(R.layout.b_vehicletype_row, null);
				}
				final VehicleTypeData vT = (VehicleTypeData) getItem(position);
				final UbiTextView small = (UbiTextView) vi.findViewById(R.id.smallLug);
				final UbiTextView large = (UbiTextView) vi.findViewById(R.id.largeLug);
				final UbiTextView pass = (UbiTextView) vi.findViewById(R.id.pass);
				final UbiTextView name = (UbiTextView) vi.findViewById(R.id.vehicleName);
				final UbiTextView estimate = (UbiTextView) vi.findViewById(R.id.vehicleTime);
				final ImageView vehicle = (ImageView) vi.findViewById(R.id.vehicleIcon);
				final ImageView tick = (ImageView) vi.findViewById(R.id.tickIcon);
				final ImageView smallI = (ImageView) vi.findViewById(R.id.smallLugIcon);
				final ImageView largeI = (ImageView) vi.findViewById(R.id.largeLugIcon);
				final ImageView passI = (ImageView) vi.findViewById(R.id.passIcon);
				
				int color1 = DynamicColors.getDarkerTextColor();
				int color2 = DynamicColors.getDarkerTextColor();
				// In is118 mode, text is black and the selected row also gets a pressed background
				// colour, while other rows are transparent.
				if (MellabexLib.is118()){
					color1 = getResources().getColor(R.color.black);
					color2 = getResources().getColor(R.color.black);
					if (vT.isSelected())
						vi.setBackgroundColor(getResources().getColor(R.color.button_pressed));
					else
						vi.setBackgroundColor(getResources().getColor(R.color.transparent));
				}				

				if (vT != null) {
					if (vT.isSelected()) {
						smallI.setImageDrawable(getResources().getDrawable(R.drawable.luggage_black));
						largeI.setImageDrawable(getResources().getDrawable(R.drawable.luggage_black));
						passI.setImageDrawable(getResources().getDrawable(R.drawable.man_black));
						tick.setImageDrawable(getResources().getDrawable(R.drawable.tick_black));
						small.setTextColor(color2);
						large.setTextColor(color2);
						pass.setTextColor(color2);
						name.setTextColor(color2);
						estimate.setTextColor(color2);
						// The tick shows the selected row. It is made INVISIBLE rather than GONE
						// on other rows, so row layout stays the same.
						tick.setVisibility(View.VISIBLE);
					} else {
						smallI.setImageDrawable(getResources().getDrawable(R.drawable.luggage_black));
						largeI.setImageDrawable(getResources().getDrawable(R.drawable.luggage_black));
						passI.setImageDrawable(getResources().getDrawable(R.drawable.man_black));
						tick.setImageDrawable(getResources().getDrawable(R.drawable.tick_black));
						small.setTextColor(color1);
						large.setTextColor(color1);
						pass.setTextColor(color1);
						name.setTextColor(color1);
						estimate.setTextColor(color1);
						tick.setVisibility(View.INVISIBLE);
					}

					name.setText(vT.getName());
					pass.setText(Integer.toString(vT.getPassengersCapacity()));
					small.setText(Integer.toString(vT.getSmallLuggageCapacity()));
					large.setText(Integer.toString(vT.getLargeLuggageCapacity()));
					estimate.setText(vT.getNoticeFormatted(context));

					// The vehicle icon is picked by capacity, checked in order. For example, 6
					// passengers gives the MPV icon, 4 passengers with 3 large bags gives estate,
					// and 4 passengers with 2 large bags gives saloon.
					if (vT.getPassengersCapacity() > 4) {
						if (vT.isSelected())
							vehicle .setImageDrawable(getResources().getDrawable(R.drawable.mpv_black));
						else
							vehicle.setImageDrawable(getResources().getDrawable(R.drawable.mpv_black));
					} else
					if (vT.getLargeLuggageCapacity() > 2) {
						if (vT.isSelected())
							vehicle.setImageDrawable(getResources().getDrawable(R.drawable.estate_black));
						else
							vehicle.setImageDrawable(getResources().getDrawable(R.drawable.estate_black));
					} else {
						if (vT.isSelected())
							vehicle.setImageDrawable(getResources().getDrawable(R.drawable.saloon_black));
						else
							vehicle.setImageDrawable(getResources().getDrawable(R.drawable.saloon_black));
					}
				}
			} catch (Exception e) {
				// Any failure while filling the row is logged with its full stack trace, and the
				// row is still returned, possibly only partly filled.
				StackTraceElement[] el = e.getStackTrace();
				String stackTrace = "";
				for (int i = 0; i < el.length; i++){
					stackTrace = stackTrace + el[i].toString() + "\n";
				}				
				Logger.LOG("UbiC/VehiclePicker", "getView: " + stackTrace);
			}

			return vi;
		}
	}

	public ListView getListView() {
		return (this.mList);
	}

	public void show() {
		// mVisible follows only changes made through show and hide, not visibility set directly on
		// the view.
		setVisibility(View.VISIBLE);
		mVisible = true;
		
		// This runs on every show, so the tab strip is hidden again even if something made it
		// visible in between.
		hideServiceLevelsIfDisabled();
	}

	public void hide() {
		setVisibility(View.GONE);
		mVisible = false;
	}

	public boolean isVisible() {
		return mVisible;
	}

	private void hideServiceLevelsIfDisabled() {
		LinearLayout tabs = ((LinearLayout) findViewById(R.id.b_vehiclepicker_tab_ll));
		
		// The service level tabs are always hidden.
		tabs.setVisibility(View.GONE);
	}


}
