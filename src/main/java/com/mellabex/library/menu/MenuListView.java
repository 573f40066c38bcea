/*
 * Presents the navigation drawer as a 240dp list at the start edge, backed by the shared
 * MenuListAdapter. A tap marks the row as selected and turns its MenuRows id into an Intent for
 * the matching screen. It then logs an analytics event with the current action bar title, starts
 * that Intent with SINGLE_TOP, and closes the drawer. The About row also counts taps in a row to
 * reach the preferences screen. Static helpers let other screens set the highlighted row or
 * navigate home or to the bookings list through the same shared adapter.
 */
package com.mellabex.library.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.async.AddressBookCheckerAsyncTask;
import com.mellabex.library.booking.BookingsList;
import com.mellabex.library.booking.NewBookingV2;
import com.mellabex.library.booking.venuebooking.VenueNewBookingActivity;
import com.mellabex.library.businessLogic.BusinessLogic;
import com.mellabex.library.cabcredit.CabCredit;
import com.mellabex.library.company.CompanyListv2;
import com.mellabex.library.customer.CustomerSummary;
import com.mellabex.library.customer.login.controller.LoginRegisterV2Activity;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.model.Customer;
import com.mellabex.library.otheractivities.About;
import com.mellabex.library.otheractivities.Favourites;
import com.mellabex.library.staticAppConfigs.AppPreferenceActivity;
import com.mellabex.library.viewsutils.UIUtils;

public class MenuListView extends ListView implements AdapterView.OnItemClickListener {
    /**
     * Number of extra About taps, after the first, that are needed to open the preferences screen.
     */
    private static final int NUM_TIMES_FOR_PREF = 4;
    private DrawerLayout mDrawerLayout = null;
    /**
     * -1 means the count is reset; the first About tap raises it to 0.
     */
    private int mCurrentTapCount = -1;

    public MenuListView(Context context, DrawerLayout drawerLayout) {
        super(context);
        mDrawerLayout = drawerLayout;
        setBackgroundColor(DynamicColors.getHomeMenuBackgroundUnselected());
        setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        setDividerHeight(1);
        // The drawer width is 240dp converted to pixels for the current screen density.
        DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(UIUtils.dipToPixels(getResources(), 240.0F), LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.START;
        setLayoutParams(params);

        MenuListAdapter adap = MenuListAdapter.getInstance(context);
        setAdapter(adap);
        setOnItemClickListener(this);
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int optionSelected, long menuId) {
        String selectedColumnName = "";
        Intent intent = null;
        MenuListAdapter menuList = (MenuListAdapter) this.getAdapter();
        // The selection is set by title before the switch, so the highlight moves even for rows
        // that start no activity.
        menuList.setCurrentSelectedRow(menuList.getItem(optionSelected));
        // A title that matches no row gives -1, which no case handles. Nothing is started in that
        // case, but the analytics event is still sent with an empty column name, and the drawer is
        // closed.
        int id = (int) menuList.getItemId(optionSelected);

        // reset tap count (for opening the app preferences) except for in the about row
        if (MenuRows.ABOUT != id) {
            resetTapCount();
        }

        switch (id) {
            case MenuRows.CAB_CREDIT:
                intent = new Intent(getContext(), CabCredit.class);
                intent.putExtra("menu_on", true);
                selectedColumnName = "Cab Credit";
                break;

            case MenuRows.FIND_COMPANY:
                intent = new Intent(getContext(), CompanyListv2.class);
                intent.putExtra("menu_on", true);
                selectedColumnName = "Find Company";
                break;

            case MenuRows.CALL_COMPANY:
                // No Intent is built for this row, so the code after the switch only logs the
                // event and closes the drawer.
                new AddressBookCheckerAsyncTask(getContext()).execute();
                selectedColumnName = "Call Us";
                break;

            case MenuRows.NEW_BOOKING:
                intent = new Intent(getContext(), NewBookingV2.class);
                intent.putExtra("menu_on", true);
                intent.putExtra("isStart", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                selectedColumnName = "New Booking";
                break;

            case MenuRows.NEW_VENUE_BOOKING:
                intent = new Intent(getContext(), VenueNewBookingActivity.class);
                intent.putExtra("menu_on", true);
                intent.putExtra("isStart", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                selectedColumnName = "New Venue Booking";
                break;

            case MenuRows.PROFILE:
                if (Customer.isLoggedIn()) {
                    intent = new Intent(getContext(), CustomerSummary.class);
                    intent.putExtra("menu_on", true);
                } else {
                    intent = new Intent(getContext(), LoginRegisterV2Activity.class);
                    intent.putExtra("sign_in", true);
                    intent.putExtra("menu_on", true);
                }
                selectedColumnName = "My Profile";
                break;

            case MenuRows.BOOKINGS_LIST:
                intent = new Intent(getContext(), BookingsList.class);
                intent.putExtra("menu_on", true);
                selectedColumnName = "My Bookings";
                break;

            case MenuRows.FAVOURITES:
                intent = new Intent(getContext(), Favourites.class);
                intent.putExtra("menu_on", true);
                selectedColumnName = "Favourites";
                break;


            // Example of five About taps in a row: the count goes -1 to 0 and opens About; taps
            // that bring it to 1, 2 and 3 only close the drawer; the tap that brings it to 4 opens
            // the preferences and resets the count to -1.
            case MenuRows.ABOUT:
                mCurrentTapCount++;
                if (mCurrentTapCount >= NUM_TIMES_FOR_PREF) {
                    intent = new Intent(getContext(), AppPreferenceActivity.class);
                    resetTapCount();
                } else if (mCurrentTapCount == 0) {
                    intent = new Intent(getContext(), About.class);
                    intent.putExtra("menu_on", true);
                } else {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                    // Returns early, so these middle taps send no analytics event.
                    return;
                }
                selectedColumnName = "About";
                break;
        }

        // The view's context must be a UbiActivity, or the cast throws. Joining with an empty
        // string turns a null title into the text "null", so the event is skipped only when the
        // title is empty.
        String currentScreenName = "" + ((UbiActivity) getContext()).getSupportActionBar().getTitle();
        if (currentScreenName != null && !currentScreenName.equalsIgnoreCase("")) {
            UbiAnalytics.getInstance().trackEvent(currentScreenName, "Menu", selectedColumnName);
        }
        if (intent != null) {
            // SINGLE_TOP is added to every Intent, so a screen already on top of the stack is
            // reused instead of being started again.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getContext().startActivity(intent);
        }

        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    private void resetTapCount() {
        mCurrentTapCount = -1;
    }

    /**
     * The context must be an Activity. Home is the venue booking screen when that feature is on,
     * and the new booking screen otherwise. CLEAR_TOP with SINGLE_TOP removes the screens above an
     * existing home instance.
     */
    public static void goToHome(Context context) {
        Intent navUp;
        if (!BusinessLogic.isNewVenueBookingEnabled()) {
            navUp = new Intent(context, NewBookingV2.class);
        } else {
            navUp = new Intent(context, VenueNewBookingActivity.class);
        }
        navUp.putExtra("menu_on", true);
        navUp.putExtra("isStart", true);
        navUp.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        navUp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NavUtils.navigateUpTo((Activity) context, navUp);
    }

    private static void setMenuSelectedRow(Context context, String rowTitle) {
        MenuListAdapter menuList = MenuListAdapter.getInstance(context);
        menuList.setCurrentSelectedRow(rowTitle);
    }

    /**
     * Selects the profile row by the login title it holds; when logged in it only shows the display name.
     */
    public static void selectProfileRow(Context context) {
        MenuListView.setMenuSelectedRow(context, context.getString(R.string.mv_login));
    }

    /**
     * Moves the highlight to the row with the given title; an unknown title leaves the selection
     * as it was.
     */
    public static void reset(Context context, String toWhichRowTitle) {
        MenuListAdapter menuList = MenuListAdapter.getInstance(context);
        menuList.reset(toWhichRowTitle);
    }

    public static void goUpToBookingList(Context context) {
        MenuListView.setMenuSelectedRow(context, context.getString(R.string.mv_bookings));
        Intent navUp = new Intent(context, BookingsList.class);
        navUp.putExtra("menu_on", true);
        // setFlags replaces any earlier flags with NO_HISTORY only, so the bookings list is not
        // kept in the back stack once the user leaves it.
        navUp.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(navUp);
    }
}
