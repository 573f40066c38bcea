/*
 * Button that first shows the pass-lugg icon on a flat background color, then can be switched to a
 * passengers/luggage count label by updateButtonFor.
 */
package com.mellabex.library.viewsutils.buttons;

import android.content.Context;
import android.util.AttributeSet;

import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.viewsutils.IconFontUtils;

public class UbiPassLuggIconFontActionButton extends UbiButton {
    public UbiPassLuggIconFontActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setText(IconFontUtils.getPassLuggIcon());
        setBackgroundDrawable(null);
        setBackgroundColor(DynamicColors.getPassLuggButtonBackgroundColor());
        setTextColor(DynamicColors.getPassLuggButtonTextColor());
    }

    public void updateButtonFor(BookingData booking) {
        // Defaults used when booking is null: one passenger and no luggage give the label "1/0";
        // otherwise a booking with 2 passengers and 3 large bags gives "2/3".
        int numPassengers = 1;
        int numLuggage = 0;

        if (booking != null) {
            numPassengers = booking.getJourneyPassengers();
            numLuggage = booking.getLargeLuggage();
        }

        String buttonTitle = numPassengers + "/" + numLuggage;

        setText(buttonTitle);
    }
}
