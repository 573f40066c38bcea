/*
 * Search icon view drawn in the dynamic coloured text colour at size 40; unlike the delete and
 * favourite icons it sets no glyph text itself.
 */
package com.mellabex.library.viewsutils.iconviews;

import android.content.Context;
import android.util.AttributeSet;

import com.mellabex.library.dynamicAppConfigs.DynamicColors;

public class UbiSearchIconView  extends IconView {

	public UbiSearchIconView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.setTextColor(DynamicColors.getColoredTextColor());
		this.setTextSize(40f);
		
	} // UbiSearchIconView


} // class
