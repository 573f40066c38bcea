/*
 * Icon view preset to the delete glyph string, drawn in the dynamic coloured text colour at text
 * size 36 from its constructor.
 */
package com.mellabex.library.viewsutils.iconviews;

import android.content.Context;
import android.util.AttributeSet;

import com.mellabex.library.R;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;

public class UbiDeleteIconView  extends IconView {

	public UbiDeleteIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.setTextColor(DynamicColors.getColoredTextColor());
		this.setTextSize(36f);
		this.setText(context.getResources().getString(R.string.icon_font_delete));
		
	} // UbiDeleteIconView


} // class
