/*
 * Supplies a one-page pager that holds only the booking info fragment from UIUtils, with an empty
 * page title.
 */
package com.mellabex.library.booking;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

import com.mellabex.library.viewsutils.UIUtils;

public class BookingDetailsPagerWithoutTabsAdapter extends FragmentStatePagerAdapter {

    private Context mContext = null;

    public BookingDetailsPagerWithoutTabsAdapter(final Context context, final FragmentManager fm) {
        super(fm);
        this.mContext = context;
    }

    @Override
    public Fragment getItem(final int position) {
        Fragment fragment = null;
        // The position is ignored, since getCount always returns 1.
        fragment = UIUtils.getBookingInfoFragment(mContext);
        return fragment;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public int getItemPosition(final Object object) {
        // POSITION_NONE makes the pager drop and rebuild the page on each notifyDataSetChanged.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        return "";
    }
}
