/*
 * Supplies the rows of the navigation drawer as plain title strings. Which rows appear depends on
 * feature flags, the app configuration and the login state. A single shared instance holds the
 * rows and the selected position, and getInstance rebuilds the rows when the login state has
 * changed. Rows carry no ids of their own: icons in getView and MenuRows ids in getItemId are both
 * found by matching a row's title against string resources, and selection is looked up the same
 * way by title.
 */
package com.mellabex.library.menu;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.mellabex.library.R;
import com.mellabex.library.businessLogic.BusinessLogic;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.viewsutils.iconviews.IconView;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.util.ArrayList;

public class MenuListAdapter extends BaseAdapter {
    private static MenuListAdapter mThisAdapter = null;
    /**
     * The selected row is held as a list position, not a MenuRows id. Position 1 is the venue
     * booking row when that feature is on, and the new booking row otherwise.
     */
    private int mCurrentlySelected = 1;
    private ArrayList<String> mMenuRows = new ArrayList<String>();
    private Context mContext = null;
    /**
     * Static so that getInstance can compare it with the current login state. initializeRows sets
     * it at the end of every build.
     */
    private static boolean mLastLoginStatus = false;

    /**
     * The context is stored for string lookups; getInstance always passes an application context.
     */
    private MenuListAdapter(Context context) {
        mContext = context;
        initializeRows();
    }

    /**
     * The context is used only when the instance is first built, and later calls keep that first
     * context's application context. Rows are rebuilt when the login state has changed since the last build.
     */
    public static MenuListAdapter getInstance(Context context) {
        if (mThisAdapter == null) {
            mThisAdapter = new MenuListAdapter(context.getApplicationContext());
        } else {
            if (mLastLoginStatus != Customer.isLoggedIn()) {
                mThisAdapter.initializeRows();
                mThisAdapter.notifyDataSetChanged();
            }
        }
        return mThisAdapter;
    }

    /**
     * Rebuilds the list in a fixed order and always puts the profile row first, which
     * loadProfileRow relies on when it reads getItem(0). Rows that are off are left out, so the
     * position of every row after the profile row can shift.
     */
    private void initializeRows() {
        mMenuRows.clear();

        // profile row
        mMenuRows.add(mContext.getString(R.string.mv_login));

        // venue booking
        if (BusinessLogic.isNewVenueBookingEnabled()) {
            mMenuRows.add(mContext.getString(R.string.mv_new_venue_booking));
        }
        // general bookings
        mMenuRows.add(mContext.getString(R.string.mv_newbooking));

        if (Customer.isLoggedIn()) {
            mMenuRows.add(mContext.getString(R.string.mv_bookings));
            if (DynamicApplicationConfiguration.getInstance().getAppConfigParams().isReferralEnabled()) {
                mMenuRows.add(mContext.getString(R.string.mv_cab_credit));
            }
        }

        if (DynamicApplicationConfiguration.getInstance().getAppConfigParams().isCallACompanyEnabled()) {
            mMenuRows.add(mContext.getString(R.string.mv_company));
        }

        if (DynamicApplicationConfiguration.getInstance().getAppConfigParams().isFavouriteCompaniesEnabled()) {
            mMenuRows.add(mContext.getString(R.string.mv_favs));
        }

        if (BusinessLogic.isBookingThroughPhoneDisplayedOnApp()) {
            // The title holds the call-us text plus a newline and the phone number, so it is
            // matched with contains rather than an exact comparison.
            mMenuRows.add(mContext.getString(R.string.call_us) + "\n" + CommonUtils.getCompanyContactPhoneNumber());
        }

        String publisherName = DynamicApplicationConfiguration.getInstance().getPublisherParams().getCompanyName();
        if (publisherName != null && !publisherName.equalsIgnoreCase("")) {
            // With a publisher name present, the title becomes the about text, a space and that
            // name; this is why the about row is also matched with contains.
            mMenuRows.add(mContext.getString(R.string.mv_about) + " " + publisherName);
        } else {
            mMenuRows.add(mContext.getString(R.string.mv_about));
        }

        mLastLoginStatus = Customer.isLoggedIn();
    }

    @Override
    public int getCount() {
        return mMenuRows.size();
    }

    @Override
    public String getItem(int position) {
        return mMenuRows.get(position);
    }

    /**
     * Returns a MenuRows constant worked out from the row title, not the position, or -1 if no
     * title matches.
     */
    @Override
    public long getItemId(int i) {
        String title = getItem(i);
        return getRowIdFromTitle(title);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new view is inflated only when no recycled view is passed in; otherwise the given
            // view is restyled.
            view = inflater.inflate(R.layout.menu_view_row, null, false);
        }

        IconView iconIV = (IconView) view.findViewById(R.id.menuIV);
        UbiTextView titleTV = (UbiTextView) view.findViewById(R.id.menuTV);
        RelativeLayout menuRL = (RelativeLayout) view.findViewById(R.id.menuRL);

        String description = getItem(i);
        titleTV.setText(description);

        // reset to unselected
        menuRL.setBackgroundColor(DynamicColors.getHomeMenuBackgroundUnselected());
        iconIV.setTextColor(DynamicColors.getHomeMenuContentUnSelected());
        titleTV.setTextColor(DynamicColors.getHomeMenuContentUnSelected());
        titleTV.setTypeface(null, Typeface.NORMAL);

        if (description.equalsIgnoreCase(mContext.getString(R.string.mv_login)) || description.equalsIgnoreCase(Customer.getDisplayName())) {
            iconIV.setText(mContext.getString(R.string.icon_font_user_profile));
            loadProfileRow(titleTV);
        } else if (description.equalsIgnoreCase(mContext.getString(R.string.mv_new_venue_booking))) {
            iconIV.setText(mContext.getString(R.string.icon_font_office));
        } else if (description.equalsIgnoreCase(mContext.getString(R.string.mv_newbooking))) {
            iconIV.setText(mContext.getString(R.string.icon_font_zoomin));
        } else if (description.equalsIgnoreCase(mContext.getString(R.string.mv_bookings))) {
            iconIV.setText(mContext.getString(R.string.icon_font_calendar));
        } else if (description.equalsIgnoreCase(mContext.getString(R.string.mv_cab_credit))) {
            iconIV.setText(mContext.getString(R.string.icon_font_men));
        } else if (description.equalsIgnoreCase(mContext.getString(R.string.mv_company))) {
            iconIV.setText(mContext.getString(R.string.icon_font_map));
        } else if (description.equalsIgnoreCase(mContext.getString(R.string.mv_favs))) {
            iconIV.setText(mContext.getString(R.string.icon_font_fav_on));
        } else if (description.contains(mContext.getString(R.string.call_us))) {
            iconIV.setText(mContext.getString(R.string.icon_font_phone));
        } else if (description.contains(mContext.getString(R.string.mv_about))) {
            iconIV.setText(mContext.getString(R.string.icon_font_info));
        }

        // Compares positions, so after a rebuild that removes rows, the highlight can land on a
        // different title.
        if (mCurrentlySelected == i) { // selected coloring
            menuRL.setBackgroundColor(DynamicColors.getHomeMenuBackgroundSelected());
            iconIV.setTextColor(DynamicColors.getHomeMenuContentSelected());
            titleTV.setTextColor(DynamicColors.getHomeMenuContentSelected());
            titleTV.setTypeface(null, Typeface.BOLD);
        }
        return view;
    }

    /**
     * Searches for the title without regard to case. An unknown title leaves the selection
     * unchanged and triggers no redraw. The call-us and about rows must be passed with their full
     * text, suffix included, because this search uses an exact comparison.
     */
    public void setCurrentSelectedRow(String newSelectedRow) {
        int newSelectedPosition = getRowPositionFromTitle(newSelectedRow);
        if (-1 != newSelectedPosition) {
            mCurrentlySelected = newSelectedPosition;
            notifyDataSetChanged();
        }
    }


    private void loadProfileRow(UbiTextView titleTV) {
        if (Customer.isLoggedIn()) {
            titleTV.setText(Customer.getDisplayName());
        } else {
            // Row 0 is always the login title, so logged-out users see that text.
            titleTV.setText(getItem(0));
        }
    }


    public void reset(String setLastClicked) {
        setCurrentSelectedRow(setLastClicked);
    }

    /**
     * Rebuilds every time, unlike getInstance, which rebuilds only when the login state has
     * changed.
     */
    public void refreshRows() {
        initializeRows();
        notifyDataSetChanged();
    }

    // get the list position of the row with the given title, or -1 if there is none
    private int getRowPositionFromTitle(String key) {
        int pos = -1;
        for (int i = 0; i < mMenuRows.size(); i++) {
            if (key.equalsIgnoreCase(mMenuRows.get(i))) {
                return i;
            }
        }
        return pos;
    }

    /**
     * Uses the same order of checks as getView, so the ids returned here match the icons shown on
     * screen.
     */
    private int getRowIdFromTitle(String rowTitle) {
        int result = -1;
        if (rowTitle.equalsIgnoreCase(mContext.getString(R.string.mv_login)) || rowTitle.equalsIgnoreCase(Customer.getDisplayName())) {
            result = MenuRows.PROFILE;
        } else if (rowTitle.equalsIgnoreCase(mContext.getString(R.string.mv_new_venue_booking))) {
            result = MenuRows.NEW_VENUE_BOOKING;
        } else if (rowTitle.equalsIgnoreCase(mContext.getString(R.string.mv_newbooking))) {
            result = MenuRows.NEW_BOOKING;
        } else if (rowTitle.equalsIgnoreCase(mContext.getString(R.string.mv_bookings))) {
            result = MenuRows.BOOKINGS_LIST;
        } else if (rowTitle.equalsIgnoreCase(mContext.getString(R.string.mv_cab_credit))) {
            result = MenuRows.CAB_CREDIT;
        } else if (rowTitle.equalsIgnoreCase(mContext.getString(R.string.mv_company))) {
            result = MenuRows.FIND_COMPANY;
        } else if (rowTitle.equalsIgnoreCase(mContext.getString(R.string.mv_favs))) {
            result = MenuRows.FAVOURITES;
        } else if (rowTitle.contains(mContext.getString(R.string.call_us))) {
            result = MenuRows.CALL_COMPANY;
        } else if (rowTitle.contains(mContext.getString(R.string.mv_about))) {
            result = MenuRows.ABOUT;
        }
        return result;
    }
}
