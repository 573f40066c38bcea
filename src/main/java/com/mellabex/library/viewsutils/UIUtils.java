package com.mellabex.library.viewsutils;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellabex.library.MellabexLib;
import com.mellabex.library.booking.fragments.BookingInfo;
import com.mellabex.library.booking.fragments.BookingInfoV3;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;

/**
 * Small view and screen helpers.
 */
public class UIUtils {

    public static int dipToPixels(Resources res, float dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, res.getDisplayMetrics());
    }

    /**
     * Dashed lines and paths are not drawn by the hardware renderer, so the view is drawn in
     * software.
     */
    public static void disableHardwareAccelerationFor(View view) {
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Widens a text view whose fixed width is too narrow for its text (and padding), so the text
     * is not cut. Returns the same view.
     */
    public static View correctWidth(View view, int width) {
        if (view instanceof TextView && width > 0) {
            TextView textView = (TextView) view;
            int neededWidth = (int) Math.ceil(textView.getPaint().measureText(textView.getText().toString()))
                    + textView.getPaddingLeft() + textView.getPaddingRight();
            if (neededWidth > width) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.width = neededWidth;
                view.setLayoutParams(params);
            }
        }
        return view;
    }

    /**
     * The booking information page: the new one (with the in-ride preferences and live status)
     * when the configuration turns new booking details on, the older one otherwise.
     */
    public static Fragment getBookingInfoFragment(Context context) {
        if (DynamicApplicationConfiguration.getInstance().getAppConfigParams().isNewBookingDetailsEnabled()) {
            return new BookingInfoV3();
        }
        return new BookingInfo();
    }

    public static int getScreenWidth() {
        return MellabexLib.app.getResources().getDisplayMetrics().widthPixels;
    }

    public static void setVisibility(int visibility, View... views) {
        for (View view : views) {
            view.setVisibility(visibility);
        }
    }
}
