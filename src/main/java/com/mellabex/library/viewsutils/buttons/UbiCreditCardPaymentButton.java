/*
 * Payment button with a large top line from b_su_card_top and a small bottom line from
 * b_su_card_bottom, colored with the disabled-title color rather than the action color.
 */
package com.mellabex.library.viewsutils.buttons;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;

import com.mellabex.library.R;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;

public class UbiCreditCardPaymentButton extends UbiPaymentButton {
    public UbiCreditCardPaymentButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // getText() in the next statement reads this value back, so it must be set before the
        // markup is built.
        setText(getResources().getString(R.string.b_su_card_top));
        setTextColor(DynamicColors.getDisabledButtonTitleColor());

        // Wraps the top text in big-font markers, adds the line break, then the bottom text in
        // small-font markers, and parses the result with Html.fromHtml.
        setText(Html.fromHtml(getResources().getString(R.string.b_su_big_font_start) +
                        getText() + getResources().getString(R.string.b_su_big_font_end) +
                        getResources().getString(R.string.b_su_linebreak) +
                        getResources().getString(R.string.b_su_small_font_start) +
                        getResources().getString(R.string.b_su_card_bottom) +
                        getResources().getString(R.string.b_su_small_font_end)
        ));
    }
}
