package com.mellabex.library.viewsutils.iconviews;

import android.content.Context;
import android.util.AttributeSet;

import com.mellabex.library.dynamicAppConfigs.DynamicColors;

/**
 * 
 * Sets the icon color to the action text / icon color
 *
 */
public class UbiActionIconView extends IconView {

	/**
	 * The colour is set after the superclass constructor, so it replaces any textColor given in
	 * XML.
	 */
	public UbiActionIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.setTextColor(DynamicColors.getActionButtonTextAndIconColor());
		
	} // UbiActionIconView


} // class
