/*
 * Home-screen button showing the my-location icon glyph, with its text size set to 30, which
 * setTextSize treats as scaled pixels.
 */
package com.mellabex.library.viewsutils.buttons;

import android.content.Context;
import android.util.AttributeSet;

import com.mellabex.library.viewsutils.IconFontUtils;

public class UbiMyLocationHomeButton extends UbiHomeButton {
    public UbiMyLocationHomeButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setText(IconFontUtils.getMyLocationIcon());
        setTextSize(30);
    }
}
