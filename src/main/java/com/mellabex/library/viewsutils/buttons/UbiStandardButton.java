/*
 * Button with the standard background drawable and standard text and icon color, read once at
 * construction; unlike UbiActionButton it has no method to reapply them later.
 */
package com.mellabex.library.viewsutils.buttons;

import android.content.Context;
import android.util.AttributeSet;

import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;

public class UbiStandardButton extends UbiButton {
    public UbiStandardButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundDrawable(DynamicDrawables.getButtonStandard(getResources()));
        setTextColor(DynamicColors.getStandardButtonTextAndIconColor());
    }
}
