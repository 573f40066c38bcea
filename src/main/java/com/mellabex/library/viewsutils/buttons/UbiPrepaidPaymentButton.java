/*
 * Payment button that only changes the text color to the disabled-title color; any label comes
 * from the XML attributes passed to the constructor.
 */
package com.mellabex.library.viewsutils.buttons;

import android.content.Context;
import android.util.AttributeSet;

import com.mellabex.library.dynamicAppConfigs.DynamicColors;

public class UbiPrepaidPaymentButton extends UbiPaymentButton {
    public UbiPrepaidPaymentButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setTextColor(DynamicColors.getDisabledButtonTitleColor());
    }
}
