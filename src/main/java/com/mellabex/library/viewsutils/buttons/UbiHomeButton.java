/*
 * Base for the home-screen buttons: sets the home-screen background and standard text color, so
 * subclasses only supply an icon glyph as text.
 */
package com.mellabex.library.viewsutils.buttons;

import android.content.Context;
import android.util.AttributeSet;

import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;
import com.mellabex.library.viewsutils.IconFontUtils;

public class UbiHomeButton extends UbiButton {
    public UbiHomeButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Overrides the typeface UbiButton set, so text is drawn as icon glyphs.
        setTypeface(IconFontUtils.getIconFontTypeface());
        setBackgroundDrawable(DynamicDrawables.getButtonHomeScreen(getResources()));
        setTextColor(DynamicColors.getStandardButtonTextAndIconColor());
    }
}
