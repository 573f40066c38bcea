/*
 * Base for the payment buttons: sets the single payment-button background on top of UbiButton's
 * font, leaving text and color to subclasses.
 */
package com.mellabex.library.viewsutils.buttons;

import android.content.Context;
import android.util.AttributeSet;

import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;

public class UbiPaymentButton extends UbiButton {
    public UbiPaymentButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundDrawable(DynamicDrawables.getPaymentButtonSingleBackground(getResources()));
    }
}
