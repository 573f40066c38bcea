/*
 * Backs a vehicle-category picker. add sorts categories by rank into the adapter's own list, which
 * getCount and getItem read instead of ArrayAdapter's storage. getView draws each row with a
 * selected or unselected circle, name colour and icon. The highlighted row is the index given to
 * setSelected, or, until one is given, the first category flagged as the country default (position
 * 0 if none is). getSelectedVehicleCategory applies the same rule to return the chosen category.
 */
package com.mellabex.library.vehicleSelector;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellabex.library.R;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;
import com.mellabex.library.model.VehicleCategory;
import com.mellabex.library.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class VehicleSelectorAdapter extends ArrayAdapter{
	/**
	 * The sorted categories this adapter shows; each non-empty add replaces them all.
	 */
	private ArrayList<VehicleCategory> mOriginalValues;
	/**
	 * -1 means no explicit choice yet, so the default category counts as selected.
	 */
	private int mSelectedIndex = -1;
	private int mDefaultVehiclePosition = 0;
	private Context mContext;
	private Drawable mSelectedCircle;
	private Drawable mUnSelectedCircle;

	public VehicleSelectorAdapter(Context context, int resource,
			ArrayList<VehicleCategory> vehicleCategories) {
		super(context, resource);
		mOriginalValues = new ArrayList<VehicleCategory>();
		mContext = context;
		add(vehicleCategories);
	}

	@Override
	public int getCount() {
		return mOriginalValues.size();
	}

	@Override
	public VehicleCategory getItem(int position) {
		return mOriginalValues.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Null or empty input is ignored and the current list is kept. The caller's list is sorted in
	 * place by ascending rank before it replaces the old contents, e.g. ranks 3, 1, 2 become 1, 2,
	 * 3.
	 */
	public void add(ArrayList<VehicleCategory> vehicles) {
		if(vehicles == null || vehicles.size() == 0)
			return;
		mOriginalValues.clear();
		Collections.sort(vehicles, new Comparator<VehicleCategory>() {
			@Override
			public int compare(VehicleCategory v1, VehicleCategory v2) {
				// order ascending
				return v1.getRank() - v2.getRank();
			}
		});
		mOriginalValues.addAll(vehicles);
		mDefaultVehiclePosition = getDefaultVehicleCategoryPosition();
		notifyDataSetChanged();
	}

	public void setSelected(int position){
		mSelectedIndex = position;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		try{
			LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call, so convertView is never reused; if anything
			// throws, the error is logged and whatever view was reached is returned.
			view = vi.inflate(R.layout.vehicle_selectory_category, null);
			VehicleCategory vehicleCategory = getItem(position);
			mUnSelectedCircle = DynamicDrawables.getVehicleSelectorUnselectedCircleBackground(mContext.getResources());
			mSelectedCircle = DynamicDrawables.getVehicleSelectorSelectedCircleBackground(mContext.getResources());
			ImageView backgroundCircleIV = (ImageView) view.findViewById(R.id.vehicle_selector_category_background_iv);
			VehicleIconFontView vehicleIFV = (VehicleIconFontView) view.findViewById(R.id.vehicle_selector_category_vehicle_ifv);
			TextView vehicleNameTV = (TextView) view.findViewById(R.id.vehicle_selector_category_name_tv);
			int defaultVehiclePosition = getDefaultVehicleCategoryPosition();
			// Example: with no selection and the default flag at position 2, only row 2 is
			// highlighted; after setSelected(0), only row 0 is.
			if((mSelectedIndex < 0 && defaultVehiclePosition == position)
					|| (mSelectedIndex >= 0 && mSelectedIndex == position)){
				backgroundCircleIV.setBackgroundDrawable(mSelectedCircle);
				vehicleNameTV.setTextColor(DynamicColors.getNewBookingVehicleNameSelectedColor());
				vehicleIFV.setSelected(true);
			}else{
				backgroundCircleIV.setBackgroundDrawable(mUnSelectedCircle);
				vehicleNameTV.setTextColor(DynamicColors.getNewBookingVehicleNameNormalColor());
				vehicleIFV.setSelected(false);
			}
			vehicleIFV.setVehicle(vehicleCategory.getCommonName());
			vehicleNameTV.setText(vehicleCategory.getName());
		}catch (Exception e){
			Logger.LOG_E("VehicleSelectorAdapter", e);
		}
		return view;
	}

	/**
	 * Index of the first category flagged as the country default, or 0 when none is flagged or the
	 * list is empty.
	 */
	private int getDefaultVehicleCategoryPosition(){
		for (int i = 0; i < mOriginalValues.size(); i++) {
			VehicleCategory v = mOriginalValues.get(i);
			if(v.isDefaultCategoryForCountry())
				return i;
		}
		return 0;
	}

	/**
	 * An index left over from a longer list, e.g. 4 after the list shrank to 3 items, is reset to
	 * -1 so the default is returned; an empty list gives null.
	 */
	public VehicleCategory getSelectedVehicleCategory() {
		if(mSelectedIndex >= mOriginalValues.size())
			mSelectedIndex = -1;
		return mOriginalValues.size() == 0 ? null : (mSelectedIndex >= 0 ? mOriginalValues
				.get(mSelectedIndex) : mOriginalValues
				.get(getDefaultVehicleCategoryPosition()));
	}
}
