/*
 * Home-screen button labelled with the zoom-out glyph; it keeps the default text size, unlike
 * UbiMyLocationHomeButton, which sets 30.
 */
package com.mellabex.library.viewsutils.buttons;

import android.content.Context;
import android.util.AttributeSet;

import com.mellabex.library.viewsutils.IconFontUtils;

public class UbiZoomOutHomeButton extends UbiHomeButton {
    public UbiZoomOutHomeButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setText(IconFontUtils.getZoomOutIcon());
    }
}
