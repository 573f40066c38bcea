/*
 * Shows one vehicle as a glyph from the shared icon font. The constructor fixes the typeface,
 * centring, white 42sp text and a transparent background. setVehicle picks the glyph string for a
 * vehicle's common name, and setSelected recolours it from the dynamic colour settings.
 */
package com.mellabex.library.vehicleSelector;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;

public class VehicleIconFontView extends TextView{

	public VehicleIconFontView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(MellabexLib.VEHICLES_ICON_FONT);
		if(MellabexLib.VEHICLES_ICON_FONT == null){
		}
		setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		setTextColor(0xFFFFFFFF);
		setTextSize(42f);
		setBackgroundColor(getResources().getColor(R.color.transparent));
	}

	/**
	 * Names match case-insensitively, and any unrecognised name falls back to the standard car
	 * glyph; small_van and executive_van share the mini van glyph. A null name throws
	 * NullPointerException from equalsIgnoreCase.
	 */
	public void setVehicle(String vehicleCommonName){
		if(vehicleCommonName.equalsIgnoreCase("standard_car"))
			setText(MellabexLib.app.getString(R.string.icon_font_vehicle_standard_car));
		else if(vehicleCommonName.equalsIgnoreCase("estate_car"))
			setText(MellabexLib.app.getString(R.string.icon_font_vehicle_estate_car));
		else if(vehicleCommonName.equalsIgnoreCase("mpv"))
			setText(MellabexLib.app.getString(R.string.icon_font_vehicle_mpv));
		else if(vehicleCommonName.equalsIgnoreCase("small_van"))
			setText(MellabexLib.app.getString(R.string.icon_font_vehicle_mini_van));
		else if(vehicleCommonName.equalsIgnoreCase("executive_car"))
			setText(MellabexLib.app.getString(R.string.icon_font_vehicle_exec_saloon));
		else if(vehicleCommonName.equalsIgnoreCase("luxury_car"))
			setText(MellabexLib.app.getString(R.string.icon_font_vehicle_luxury));
		else if(vehicleCommonName.equalsIgnoreCase("luxury_suv"))
			setText(MellabexLib.app.getString(R.string.icon_font_vehicle_mpv_luxury));
		else if(vehicleCommonName.equalsIgnoreCase("executive_van"))
			setText(MellabexLib.app.getString(R.string.icon_font_vehicle_mini_van));
		else
			setText(MellabexLib.app.getString(R.string.icon_font_vehicle_standard_car));
	}

	/**
	 * Only the text colour changes; super is not called, so the view's own selected state stays as
	 * it was.
	 */
	@Override
	public void setSelected(boolean isSelected) {
		if(isSelected)
			setTextColor(DynamicColors.getVehicleSelectorSelectedVehicleColor());
		else
			setTextColor(DynamicColors.getVehicleSelectorNormalVehicleColor());
	}
}
