/*
 * Icon-font button styled like UbiActionButton: the icon typeface comes from UbiIconFontButton,
 * and this constructor adds the action background and action text color.
 */
package com.mellabex.library.viewsutils.buttons;

import android.content.Context;
import android.util.AttributeSet;

import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;

public class UbiIconFontActionButton extends UbiIconFontButton {
    public UbiIconFontActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundDrawable(DynamicDrawables.getButtonAction(getResources()));
        setTextColor(DynamicColors.getActionButtonTextAndIconColor());
    }
}
