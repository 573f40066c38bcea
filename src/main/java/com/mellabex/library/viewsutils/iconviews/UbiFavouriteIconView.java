/*
 * Favourite toggle icon whose state lives only in its text: the fav-off glyph means off, and any
 * other text counts as on. It starts off, and toggleFav, setON and setOFF swap between the two
 * glyph strings.
 */
package com.mellabex.library.viewsutils.iconviews;

import android.content.Context;
import android.util.AttributeSet;

import com.mellabex.library.R;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;

public class UbiFavouriteIconView  extends IconView {

	public UbiFavouriteIconView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.setTextColor(DynamicColors.getColoredTextColor());
		this.setTextSize(32f);
		this.setText(context.getResources().getString(R.string.icon_font_fav_off));
	} // UbiFavouriteIconView


	public void toggleFav() {
		
		String iconVal = this.getText().toString();
		
		// The text is compared with the off glyph ignoring case; any other text, including empty
		// text, switches the icon to off.
		if (iconVal.equalsIgnoreCase(getResources().getString(R.string.icon_font_fav_off))) {
			this.setText(getResources().getString(R.string.icon_font_fav_on));
		} else {
			this.setText(getResources().getString(R.string.icon_font_fav_off));
		}
		
	} // toggleFav
	
	
	public void setON() {
		this.setText(getResources().getString(R.string.icon_font_fav_on));
	}

	public void setOFF() {
		this.setText(getResources().getString(R.string.icon_font_fav_off));
	}
	
	public boolean isON() {

		String iconVal = this.getText().toString();
		// Empty or unrelated text also reports on, since only the off glyph yields false.
		return !iconVal.equalsIgnoreCase(getResources().getString(R.string.icon_font_fav_off));
		
	} // isON

} // class
