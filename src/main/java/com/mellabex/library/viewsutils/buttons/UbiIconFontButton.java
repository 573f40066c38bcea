/*
 * Button whose text renders as icon glyphs, because it swaps the app font set by UbiButton for the
 * icon-font typeface.
 */
package com.mellabex.library.viewsutils.buttons;

import android.content.Context;
import android.util.AttributeSet;

import com.mellabex.library.viewsutils.IconFontUtils;

public class UbiIconFontButton extends UbiButton {
    public UbiIconFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setTypeface(IconFontUtils.getIconFontTypeface());
    }
}
