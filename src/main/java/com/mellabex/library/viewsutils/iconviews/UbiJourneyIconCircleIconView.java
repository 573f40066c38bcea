/*
 * Plain text view rather than an IconView, so no icon font is set; it shows its text on a journey
 * icon circle background from DynamicDrawables in the dynamic icon text colour.
 */
package com.mellabex.library.viewsutils.iconviews;

import android.content.Context;
import android.util.AttributeSet;

import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

public class UbiJourneyIconCircleIconView extends UbiTextView {

	public UbiJourneyIconCircleIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.setBackgroundDrawable(DynamicDrawables.getJourneyIconCircle(context.getResources()));
		this.setTextColor(DynamicColors.getIconTextColor());
		
	} // UbiJourneyIconCircleIconView


} // class
