/*
 * TextView base whose XML-inflation constructor sets MellabexLib.APP_FONT as the typeface; the
 * coloured subclasses here call it before setting their colour.
 */
package com.mellabex.library.viewsutils.textviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mellabex.library.MellabexLib;

public class UbiTextView extends TextView {

    public UbiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(MellabexLib.APP_FONT);
    }

}
