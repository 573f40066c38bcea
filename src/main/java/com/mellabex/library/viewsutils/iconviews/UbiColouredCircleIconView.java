/*
 * Action-coloured icon view that also sets a coloured circle drawable from DynamicDrawables as its
 * background, built from this view's resources.
 */
package com.mellabex.library.viewsutils.iconviews;

import android.content.Context;
import android.util.AttributeSet;

import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;

public class UbiColouredCircleIconView extends UbiActionIconView {
	public UbiColouredCircleIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.setBackgroundDrawable(DynamicDrawables.getColouredCircle(getResources()));

	}

}
