/*
 * Transparent button with dark gray text and a right-arrow icon at its end, keeping the app font
 * from UbiButton.
 */
package com.mellabex.library.viewsutils.buttons;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.mellabex.library.R;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;
import com.mellabex.library.viewsutils.IconFontUtils;

public class UbiLoginScreenButton extends UbiButton {
    public UbiLoginScreenButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Renders the right-arrow glyph into a BitmapDrawable, with 30 as the second argument, and
        // attaches it on the right side only.
        BitmapDrawable arrow = DynamicDrawables.getDrawableWith(IconFontUtils.getRightArrowIcon(), 30);
        setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);
        setBackgroundDrawable(DynamicDrawables.getButtonTransparent(getResources()));
        setTextColor(context.getResources().getColor(R.color.darkgray));
    }
}
