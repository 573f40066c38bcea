/*
 * Home-screen button whose label is the zoom-in icon glyph, drawn with the icon font and styling
 * set by UbiHomeButton.
 */
package com.mellabex.library.viewsutils.buttons;

import android.content.Context;
import android.util.AttributeSet;

import com.mellabex.library.viewsutils.IconFontUtils;

public class UbiZoomInHomeButton extends UbiHomeButton {
    public UbiZoomInHomeButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setText(IconFontUtils.getZoomInIcon());
    }
}
