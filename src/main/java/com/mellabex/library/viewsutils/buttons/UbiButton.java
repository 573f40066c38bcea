/*
 * Base button that applies the shared MellabexLib.APP_FONT typeface at construction; subclasses
 * may replace it afterwards.
 */
package com.mellabex.library.viewsutils.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.mellabex.library.MellabexLib;

public class UbiButton extends Button  {
    public UbiButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setTypeface(MellabexLib.APP_FONT);
    }
}
