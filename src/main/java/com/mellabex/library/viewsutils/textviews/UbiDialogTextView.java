/*
 * Text view that gets the app font from UbiTextView, then sets its text colour once from
 * DynamicColors.getDialogMessageTextColor() during construction.
 */
package com.mellabex.library.viewsutils.textviews;

import android.content.Context;
import android.util.AttributeSet;

import com.mellabex.library.dynamicAppConfigs.DynamicColors;

public class UbiDialogTextView extends UbiTextView{

    public UbiDialogTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(DynamicColors.getDialogMessageTextColor());
    }

}
