/*
 * Payment button whose two-part HTML label has a large top line from b_su_cash_top and a small
 * bottom line from b_su_cash_bottom, in the action text color.
 */
package com.mellabex.library.viewsutils.buttons;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;

import com.mellabex.library.R;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;

public class UbiCashPaymentButton extends UbiPaymentButton {
    public UbiCashPaymentButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The top string is set first so that getText() in the markup below can read it back.
        setText(getResources().getString(R.string.b_su_cash_top));
        setTextColor(DynamicColors.getActionButtonTextAndIconColor());

        // Joins big-font start, top text, big-font end, line break, small-font start, bottom text
        // and small-font end, then Html.fromHtml turns the joined string into styled text.
        setText(Html.fromHtml(getResources().getString(R.string.b_su_big_font_start) +
                        getText() + getResources().getString(R.string.b_su_big_font_end) +
                        getResources().getString(R.string.b_su_linebreak) +
                        getResources().getString(R.string.b_su_small_font_start) +
                        getResources().getString(R.string.b_su_cash_bottom) +
                        getResources().getString(R.string.b_su_small_font_end)
        ));
    }
}
