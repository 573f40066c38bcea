/*
 * Supplies the booking detail pages for a tabbed pager: the booking info fragment from UIUtils, a
 * DriverInfov2 page and, when the dynamic app config enables share my location, a ubiSafe page.
 */
package com.mellabex.library.booking;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.mellabex.library.booking.fragments.DriverInfov2;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.trackme.fragments.ubiSafe;
import com.mellabex.library.viewsutils.UIUtils;

public class BookingDetailsPagerWithTabsAdapter extends FragmentStatePagerAdapter {

    private Context mContext = null;

    public BookingDetailsPagerWithTabsAdapter(final Context context, final FragmentManager fm) {
        super(fm);
        this.mContext = context;
    }

    @Override
    public Fragment getItem(final int position) {
        Fragment fragment = null;
        // Positions 0 to 2 map to pages and any other position returns null; position 2 is reached
        // only when getCount returns 3.
        switch (position) {
            case 0:
                fragment = UIUtils.getBookingInfoFragment(mContext);
                break;

            case 1:
                fragment = new DriverInfov2();
                break;

            case 2:
                fragment = new ubiSafe();
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        int count = 2; // 3 pages when share my location is enabled, otherwise 2
        // The config is read on every call, so a changed setting changes the page count once the
        // pager asks again, for example after notifyDataSetChanged.
        final DynamicApplicationConfiguration dynamicApplicationConfiguration = DynamicApplicationConfiguration.getInstance();
        final boolean shareMyLocationEnabled = dynamicApplicationConfiguration.getAppConfigParams().isShareMyLocationEnabled();
        if (shareMyLocationEnabled) {
            count = 3;
        }
        return count;
    }

    /**
     * Pages are made again on notifyDataSetChanged, so they show a status the booking info page set locally.
     */
    @Override
    public int getItemPosition(final Object object) {
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        // The title is just the position as text, so page 1 is titled 1.
        return new StringBuilder().append(position).toString();
    }
}
