/*
 * Text view that gets the app font from UbiTextView, then sets its text colour once from
 * DynamicColors.getBookingDetailsText() during construction.
 */
package com.mellabex.library.viewsutils.textviews;

import android.content.Context;
import android.util.AttributeSet;

import com.mellabex.library.dynamicAppConfigs.DynamicColors;

public class UbiBookingDetailsTextView extends UbiTextView {

    public UbiBookingDetailsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(DynamicColors.getBookingDetailsText());
    }

}
