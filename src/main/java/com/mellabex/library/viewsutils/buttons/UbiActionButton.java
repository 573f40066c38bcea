/*
 * Styles a button with the action background drawable and action text color at construction, on
 * top of the app font set by UbiButton.
 */
package com.mellabex.library.viewsutils.buttons;

import android.content.Context;
import android.util.AttributeSet;

import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;

public class UbiActionButton extends UbiButton {
    public UbiActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        updateColors();
    }

    /**
     * Reads from DynamicDrawables and DynamicColors on each call rather than caching them, so it
     * can be called again later.
     */
    public void updateColors() {
        setBackgroundDrawable(DynamicDrawables.getButtonAction(getResources()));
        setTextColor(DynamicColors.getActionButtonTextAndIconColor());
    }
}
