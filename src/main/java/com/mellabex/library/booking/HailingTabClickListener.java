/*
 * Handles a tap on the "book now" tab. When hailing is unavailable, it only shows a no-drivers
 * snackbar. Otherwise it selects that tab, recolours both tabs, marks the shared booking as an
 * ASAP hailing ride with a pickup two minutes ahead, and then asks the activity to refresh. All of
 * this state lives in fields of the activity it was built with.
 */
package com.mellabex.library.booking;

import android.support.design.widget.Snackbar;
import android.view.View;

import com.mellabex.library.R;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.utils.LocaleUtils;

import java.util.Calendar;

class HailingTabClickListener implements View.OnClickListener {

    private final NewBookingV2 activity;

    HailingTabClickListener(final NewBookingV2 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // if hailing isn't possible, show the 'no drivers' message
        if(!activity.isHailingEnabled()) {
            Snackbar noDriversSnackbar =
                activity
                    .snackbar(activity.getResources().getString(R.string.no_drivers_available_message))
                    .setCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                        }
                    });

            // The action is labelled with an icon string and does nothing itself, so tapping it
            // just dismisses the snackbar.
            noDriversSnackbar.setAction(activity.getResources().getString(R.string.icon_fa_times), snackbarView -> {});
        } else {
            // Hailing!
            activity.mPseudoActionBarBookNowB.setSelected(true);
            activity.mPseudoActionBarBookLaterB.setSelected(false);

            activity.mPseudoActionBarBookNowB.setTextColor(DynamicColors.getBookingTabTextColorSelected());
            activity.mPseudoActionBarBookLaterB.setTextColor(DynamicColors.getBookingTabTextColorNormal());

            // Both flags are set together; a hailing ride is always ASAP here.
            activity.mBooking.setAsap(true);
            activity.mBooking.setIsHailing(true);

            // pickup time is two minutes from now
            Calendar calendarInstance = Calendar.getInstance(LocaleUtils.getAppLocale());
            calendarInstance.add(Calendar.MINUTE, 2);

            activity.mBooking.setDateF(calendarInstance.getTime());
            // These refreshes run only after the booking fields are set, so anything they read
            // from mBooking sees the new hailing state.
            activity.updateUIBasedOnSelectedTab();
            activity.updateVehicleCategoryForSelectedTab();
        }
    }
}
