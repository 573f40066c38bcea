/*
 * Shows the signed-in customer's favourite journeys, places and cab companies in one list,
 * switched by tab taps or horizontal swipes. setActiveTab records the tab in mCurrentActiveTab,
 * marks the tab views and calls a load method, which resets the shared list and click listener.
 * That load method starts a fill method, which reads the local database on a new thread and posts
 * the result to mHandler. The posted result is shown only if that tab is still current. Row delete
 * buttons remove the item from the database and from the shared list, then rebuild the adapter.
 * Errors are logged, reported, and shown as a dialog only while the screen is resumed.
 */
package com.mellabex.library.otheractivities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.company.CompanyDetails;
import com.mellabex.library.data.DBHelper;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.CompanyData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.JourneyData;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.OnSwipeTouchListener;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.CabCompaniesListAdapter;
import com.mellabex.library.viewsutils.IconFontUtils;
import com.mellabex.library.viewsutils.buttons.UbiButton;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiColouredTextView;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen with three favourites tabs: 1 = journeys, 2 = places, 3 = companies. All tabs share one
 * ListView, so each tab load replaces the item click listener and clears the adapter at once, and
 * sets the adapter later from a background thread.
 */
public class Favourites extends UbiActivity {
    /**
     * Set in onResume and cleared in onPause; showMessage reads it on the main thread, so error
     * dialogs open only while this screen is in front.
     */
    private boolean mActive = false;
    /**
     * Created in onCreate on the main thread, so runnables posted from the loader threads run
     * there; it must exist before initUI starts the first load.
     */
    private Handler mHandler;
    /**
     * Current tab: 1 journeys, 2 places, 3 companies. Posted loader results compare against it and
     * drop themselves once the user has moved on, and the swipe handlers step it within 1 to 3.
     */
    private int mCurrentActiveTab = 1;

    private UbiColouredTextView tabJourneys;
    private UbiColouredTextView tabPlaces;
    private UbiColouredTextView tabCompanies;
    private ListView mListView;
    /**
     * Each list is first replaced with an empty list by its load method, then with the database
     * result on a worker thread. Click and delete handlers index into it by row position, so it
     * has to match what the adapter shows.
     */
    private ArrayList<JourneyData> listJourney;
    private ArrayList<PlaceData> listPlaces;
    private ArrayList<CompanyData> listCompanies;

    /**
     * Kept in a field so dispatchTouchEvent can pass every touch to its gesture detector, not only
     * touches that reach the outer layout.
     */
    private OnSwipeTouchListener mOnSwipeTouchListener;

    private LinearLayout popup;
    private UbiButton btnFrom;
    private UbiButton btnTo;
    private UbiButton btnCancel;
    /**
     * Set to the row tapped in the places tab.
     */
    private PlaceData favoPlaceClicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setWindowAnimations(0);
        setContentView(R.layout.favourites);

        mHandler = new Handler();

        // Runs after setContentView and after mHandler exists, because it looks up views and loads
        // the journeys tab straight away.
        initUI();
    }

    // -----------------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
        mActive = true;
        UbiAnalytics.getInstance().trackScreen("Favourites");
    }

    // -----------------------------------------------------------------------

    @Override
    protected void onPause() {
        super.onPause();
        mActive = false;
    }

    // -----------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.setResult(RESULT_CANCELED);
        Favourites.this.finish();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Request code 1 comes from the companies tab opening CompanyDetails; on return the
    	// companies are read from the database again. The result is still dropped unless tab 3 is
    	// active when it arrives.
    	if (requestCode == 1) { 
    		fillFavCompanyList();
    	}
    }

    // -----------------------------------------------------------------------
    
    private void initUI() {
    	setActionBarTitle(getResources().getString(R.string.favourites));

        tabJourneys = (UbiColouredTextView)findViewById(R.id.btnJourneys);
        tabPlaces = (UbiColouredTextView)findViewById(R.id.btnPlaces);
        tabCompanies = (UbiColouredTextView)findViewById(R.id.btnCompanies);
        mListView = (ListView)findViewById(R.id.listView);
        popup = (LinearLayout) findViewById(R.id.lnrPopup);
        
        // The tab backgrounds come from the dynamic theme; setActiveTab switches their selected
        // state.
        tabJourneys.setBackgroundDrawable(DynamicDrawables.getTabBackground(this.getResources()));
        tabPlaces.setBackgroundDrawable(DynamicDrawables.getTabBackground(this.getResources()));
        tabCompanies.setBackgroundDrawable(DynamicDrawables.getTabBackground(this.getResources()));
        mListView.setSelector(DynamicDrawables.getListSelectorShape(this.getResources()));

        // Load Journeys tab by default
        try {
            // An exception from the first tab load is reported here, and the method still goes on
            // to attach the tab and swipe listeners.
            setActiveTab(1);
            loadFavJourneysTab();
        }
        catch (Exception err) {
            Logger.LOG("UbiC/Favourites", "initUI(): " + err.toString());
            new SystemReport(this, err, "Favourites", SystemReport.SEVERE);

            // Show error message
            showMessage(getString(R.string.error), getString(R.string.fav_error_cant_display_fav_journeys));
        }

        // Tab click listeners
        tabJourneys.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap always reloads that tab from the database, even when it is already the
                // active one.
                setActiveTab(1);
            }
        });

        tabPlaces.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActiveTab(2);
            }
        });

        tabCompanies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActiveTab(3);
            }
        });

        // Swipe listener
        mOnSwipeTouchListener = new OnSwipeTouchListener(this) {
            // A right swipe moves one tab towards journeys and a left swipe one tab towards
            // companies, clamped to 1..3. At an end, for example a right swipe on tab 1, the same
            // tab is set again and therefore reloads.
            public void onSwipeRight() {
                if(mCurrentActiveTab > 1){
                    mCurrentActiveTab--;
                }
                setActiveTab(mCurrentActiveTab);
            }
            public void onSwipeLeft() {
                if(mCurrentActiveTab < 3){
                    mCurrentActiveTab++;
                }
                setActiveTab(mCurrentActiveTab);
            }
        };

        RelativeLayout frameContainer = (RelativeLayout)findViewById(R.id.overallView); // Make sure you get the top most layout here...
        frameContainer.setOnTouchListener(mOnSwipeTouchListener);

        // Action bar
    	if (getIntent().getBooleanExtra("menu_on", false))
    		super.enableMenuDrawerButtonOnActionBar();
    }

    // -----------------------------------------------------------------------
    
    // Load Favourite Companies Tab

    private void loadFavCompaniesTab() throws Exception {
        // Empties the list and detaches the adapter at once, so the previous tab's rows stop
        // showing. The fill runs only for a logged-in customer with a non-empty first name.
        // Otherwise the list stays empty and neither showList nor showEmptyMessage is called.
        listCompanies = new ArrayList<CompanyData>();
        mListView.setAdapter(null);

        // Fill the listView if customer is logged
        if(!Customer.getFirstName().equals("") && Customer.isLoggedIn()){
            fillFavCompanyList();
        }

        // This listener replaces the previous tab's one. The fill thread's adapter is set through
        // mHandler on the main thread, so it can only appear after this method has returned.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                Intent i = new Intent(Favourites.this,CompanyDetails.class);
                // Sends -1 as listDataIndex together with the chosen CompanyData. Request code 1
                // is what onActivityResult matches to refresh the companies.
                i.putExtra("listDataIndex", -1);
                i.putExtra("companyData", (Serializable) listCompanies.get(index));
                startActivityForResult(i, 1);

            }
        });
    }
    
    // Load Favourite Places Tab

    private void loadFavPlacesTab() throws Exception {
        // Same reset as the companies tab: an empty list, no adapter, and a fill only for a
        // logged-in customer with a first name.
        listPlaces = new ArrayList<PlaceData>();
        mListView.setAdapter(null);

        // Fill the listView if customer is logged
        if(!Customer.getFirstName().equals("") && Customer.isLoggedIn()){
            fillFavPlaceList();
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
            	// Only records the tapped place; no screen is opened from this tab.
            	favoPlaceClicked = listPlaces.get(index);
            }
        });
    }

    // Load Journey Favourites Tab
    
    private void loadFavJourneysTab() throws Exception {
    	// Same reset as the other tabs, here for the journeys list.
    	listJourney= new ArrayList<JourneyData>();
        mListView.setAdapter(null);

        // Fill the listView if customer is logged
        if(!Customer.getFirstName().equals("") && Customer.isLoggedIn()){
            fillFavJourneysList();
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                // User clicked a favourite journey, show details
                Intent intent = new Intent(getBaseContext(), FavouriteJourneyDetails.class);

                JourneyData journeyData = listJourney.get(index);
                // The journey is wrapped in a BookingData and passed under the class name as key,
                // with intentId "1", to FavouriteJourneyDetails; no result is expected back.
                BookingData bookingData = new BookingData(journeyData);

                intent.putExtra("com.mellabex.library.model.BookingData", bookingData);
                intent.putExtra("intentId", "1");
                startActivity(intent);
            }
        });
    }

    // -----------------------------------------------------------------------

    private void fillFavCompanyList() {
        // Reads the companies off the main thread and assigns listCompanies from the worker. Only
        // the view update is posted to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Load company list from local database
                    listCompanies = DBHelper.getInstance(Favourites.this).getCabCompanyList(0);

                    // Load list on UI thread
                    mHandler.post(new Runnable() {
                        public void run() {
                            // For example, the user opens companies and swipes to places before
                            // the query ends: mCurrentActiveTab is then 2, so this returns and the
                            // places list is left alone.
                            if (mCurrentActiveTab != 3)
                                return;
                            // A null or empty result shows the no-data text instead of the list.
                            if (listCompanies != null && listCompanies.size() > 0) {
                                showList();
                                CabCompaniesListAdapter adapter = new CabCompaniesListAdapter(Favourites.this, listCompanies);
                                mListView.setAdapter(adapter);
                            }
                            else
                                showEmptyMessage();
                        }
                    });
                }
                catch (Exception err) {
                    // This catch runs on the worker thread; showMessage posts to mHandler, so the
                    // dialog still opens on the main thread.
                    Logger.LOG("UbiC/Favourites", "fillFavCompanyList(): " + err.toString());
                    new SystemReport(Favourites.this, err, "Favourites", SystemReport.SEVERE);

                    // Show error message
                    showMessage(getString(R.string.error), getString(R.string.cl_error_cant_load_companies));
                }
            }
        }).start();
    }
    
    // Fill journeys list
    
    private void fillFavJourneysList() {
        // Same worker-thread pattern as the company fill, here for favourite journeys, and gated
        // on tab 1.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Load favourite journeys from local database
                    listJourney = DBHelper.getInstance(Favourites.this).getFavoriteBookingList();

                    // Load favourite journeys on UI thread
                    mHandler.post(new Runnable() {
                        public void run() {
                            // Drops the result if the user left the journeys tab while the query
                            // ran.
                            if (mCurrentActiveTab != 1)
                                return;
                            if (listJourney != null && listJourney.size() > 0) {
                                showList();
                                CustomFavoriteBookingAdapter adapter = new CustomFavoriteBookingAdapter(Favourites.this, listJourney);
                                mListView.setAdapter(adapter);
                            }
                            else
                                showEmptyMessage();
                        }
                    });
                }
                catch (Exception err) {
                    Logger.LOG("UbiC/Favourites", "fillFavJourneysList(): " + err.toString());
                    new SystemReport(Favourites.this, err, "Favourites", SystemReport.SEVERE);

                    // Show error message
                    showMessage(getString(R.string.error), getString(R.string.fav_error_cant_load_journeys));
                }
            }
        }).start();
    }

    // Fill places list
    
    private void fillFavPlaceList() {
        // Same worker-thread pattern for favourite places, gated on tab 2.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Load favourite places from local database
                    listPlaces = DBHelper.getInstance(Favourites.this).getFavLocationList(true);

                    // Load favourite places on UI thread
                    mHandler.post(new Runnable() {
                        public void run() {
                            // Drops the result if the user left the places tab while the query
                            // ran.
                            if (mCurrentActiveTab != 2)
                                return;
                            if (listPlaces != null && listPlaces.size() > 0) {
                                showList();
                                CustomFavoritePlaceAdapter adapter = new CustomFavoritePlaceAdapter(Favourites.this, listPlaces);
                                mListView.setAdapter(adapter);
                            }
                            else
                                showEmptyMessage();
                        }
                    });
                }
                catch (Exception err) {
                    Logger.LOG("UbiC/Favourites", "fillFavPlaceList(): " + err.toString());
                    new SystemReport(Favourites.this, err, "Favourites", SystemReport.SEVERE);

                    // Show error message
                    showMessage(getString(R.string.error), getString(R.string.fav_error_cant_load_places));
                }
            }
        }).start();
    }

    // -----------------------------------------------------------------------

    private void showList() {
    	// The no-data text and the list share the space; after either this method or
    	// showEmptyMessage, exactly one of them is visible.
    	findViewById(R.id.txtNoDataFound).setVisibility(View.GONE); 
    	findViewById(R.id.listView).setVisibility(View.VISIBLE);
	}
    
    private void showEmptyMessage() {
    	findViewById(R.id.txtNoDataFound).setVisibility(View.VISIBLE); 
    	findViewById(R.id.listView).setVisibility(View.GONE);

	}

    // -----------------------------------------------------------------------

	private void showMessage(final String title, final String message)
    {
        // Posting lets worker threads call this method. mActive is read when the post runs, so the
        // dialog is skipped if the screen left the foreground in between.
        mHandler.post(new Runnable() {
            public void run() {
                if (mActive) {
                    // Show message
                    DialogUtils.showMessageDialog(Favourites.this, title, message);
                }
                else
                    Logger.LOG("UbiC/Favourites", "showMessage(): Can't display dialog, activity isn't currently on screen");
            }
        });
    }

    // -----------------------------------------------------------------------

    public void setActiveTab(int tab){
        int colorUnselected = DynamicColors.getDarkerTextColor();
        int colorSelected = DynamicColors.getDarkerTextColor();

        // A value outside 1..3 matches no case, and nothing changes.
        switch (tab){
            case 1:
                // Set before the load starts, so the load's posted result passes its tab check.
                mCurrentActiveTab = tab;
                tabJourneys.setSelected(true);
                tabPlaces.setSelected(false);
                tabCompanies.setSelected(false);

                tabJourneys.setTextColor(colorSelected);
                tabPlaces.setTextColor(colorUnselected);
                tabCompanies.setTextColor(colorUnselected);

                // Initialize list for journeys
                try {
                    // Each call rebuilds the journeys list, resetting it and starting a new
                    // database read.
                    loadFavJourneysTab();
                }
                catch (Exception err) {
                    Logger.LOG("UbiC/Favourites", "initUI(): " + err.toString());
                    new SystemReport(this, err, "Favourites", SystemReport.SEVERE);

                    // Show error message
                    showMessage(getString(R.string.error), getString(R.string.fav_error_cant_display_fav_journeys));
                }

                break;
            case 2:
                mCurrentActiveTab = tab;
                tabJourneys.setSelected(false);
                tabPlaces.setSelected(true);
                tabCompanies.setSelected(false);

                tabJourneys.setTextColor(colorUnselected);
                tabPlaces.setTextColor(colorSelected);
                tabCompanies.setTextColor(colorUnselected);

                // Initialize  list for places
                try {
                    // Rebuilds the places list in the same way.
                    loadFavPlacesTab();
                }
                catch (Exception err) {
                    Logger.LOG("UbiC/Favourites", "initUI(): " + err.toString());
                    new SystemReport(this, err, "Favourites", SystemReport.SEVERE);

                    // Show error message
                    showMessage(getString(R.string.error), getString(R.string.fav_error_cant_display_fav_places));
                }
                break;
            case 3:
                mCurrentActiveTab = tab;
                tabJourneys.setSelected(false);
                tabPlaces.setSelected(false);
                tabCompanies.setSelected(true);

                tabJourneys.setTextColor(colorUnselected);
                tabPlaces.setTextColor(colorUnselected);
                tabCompanies.setTextColor(colorSelected);

                // Initialize company list
                try {
                    // Rebuilds the companies list in the same way.
                    loadFavCompaniesTab();
                }
                catch (Exception err) {
                    Logger.LOG("UbiC/Favourites", "initUI(): " + err.toString());
                    new SystemReport(this, err, "Favourites", SystemReport.SEVERE);

                    // Show error message
                    showMessage(getString(R.string.error), getString(R.string.fav_error_cant_display_fav_companies));
                }
                break;
        }
    }

    // -----------------------------------------------------------------------

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Swipe support
        if (mOnSwipeTouchListener != null && !isSlidingMenuDrawerVisible())
            mOnSwipeTouchListener.getGestureDetector().onTouchEvent(ev);
        // Every touch goes to the gesture detector before normal dispatch, unless the side menu
        // drawer is open. A swipe over the list therefore changes tab, while the list still gets
        // the event for scrolling and taps.
        return super.dispatchTouchEvent(ev);
    }

    // =======================================================================

    class CustomFavoriteBookingAdapter extends BaseAdapter{
        /**
         * A copy of the list handed to the constructor. Deletes rebuild a new adapter from
         * listJourney rather than changing this copy.
         */
        private ArrayList<JourneyData> datarow = null;
        private Activity activity = null;

        public CustomFavoriteBookingAdapter(Activity activity, List<JourneyData> dataRow) {
            super();

            this.activity = activity;
            this.datarow = new ArrayList<JourneyData>(dataRow);
        }

        @Override
        public int getCount() {
            return datarow.size();
        }

        @Override
        public Object getItem(int arg0) {
            return datarow.get(arg0);
        }

        @Override
        public long getItemId(int location) {
            // The row position is used as the id.
            return location;
        }

        @Override
        public View getView(final int position, View v, ViewGroup vg) {

            try {
                // Reuses the recycled row view when the list passes one; otherwise it inflates
                // row_booking_list without a parent.
                if(v == null){
                    LayoutInflater inflatter = (LayoutInflater) activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = inflatter.inflate(R.layout.row_booking_list, null);
                }

                final JourneyData data = (JourneyData)getItem(position);
                UbiTextView txtName = (UbiTextView)v.findViewById(R.id.txtName);
                UbiColouredTextView txtAddressFrom = (UbiColouredTextView)v.findViewById(R.id.txtAddressFrom);
                UbiColouredTextView txtAddressTo = (UbiColouredTextView)v.findViewById(R.id.txtAddressTo);
                UbiTextView txtButton = (UbiTextView)v.findViewById(R.id.txtButton);

                // The delete button shows a glyph from the icon font.
                txtButton.setTypeface(IconFontUtils.FONT);
                txtButton.setTextColor(DynamicColors.getColouredItem());
                txtButton.setText(activity.getResources().getString(R.string.icon_font_delete));

                if(data != null){
                    txtName.setText(data.getJourneyName());

                    String addressFrom = data.getFullFromAddress();
                    String addressTo = data.getFullToAddress();
                    try {
                        // Collapses empty address parts, for example "A, ,B" becomes "A B". If the
                        // call throws, it is only logged at INFO level and the unreplaced text is
                        // shown.
                        addressTo = addressTo.replaceAll(", ,", " ");
                        addressFrom = addressFrom.replaceAll(", ,", " ");
                    }
                    catch (Exception err) {
                        Logger.LOG("UbiC/Favourites", "CustomFavoriteBookingAdapter/getView: " + err.toString());
                        new SystemReport(Favourites.this, err, "Favourites/CustomFavoriteBookingAdapter", SystemReport.INFO);
                    }

                    txtAddressTo.setText("To: " + addressTo);
                    txtAddressFrom.setText("From: " + addressFrom);

                    // position is captured when the row is bound. The click deletes the favourite
                    // by id from the database, removes that index from listJourney and builds a
                    // fresh adapter, so every row is numbered again from 0.
                    txtButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                DBHelper.getInstance(Favourites.this).removeFavoriteBooking(data.getId());
                                listJourney.remove(position);

                                // Reload the list
                                if (listJourney != null && listJourney.size() > 0) {
                                    showList();
                                    CustomFavoriteBookingAdapter adapter = new CustomFavoriteBookingAdapter(Favourites.this, listJourney);
                                    mListView.setAdapter(adapter);
                                }
                                else
                                    showEmptyMessage();
                            }
                            catch (Exception err) {
                                Logger.LOG("UbiC/Favourites", "CustomFavoriteBookingAdapter/getView: " + err.toString());
                                new SystemReport(Favourites.this, err, "Favourites/CustomFavoriteBookingAdapter", SystemReport.SEVERE);

                                // Show error message
                                showMessage(getString(R.string.error), getString(R.string.fav_error_removing_journey));
                            }
                        }
                    });
                }
            }
            catch (Exception err) {
                Logger.LOG("UbiC/Favourites", "CustomFavoriteBookingAdapter/getView: " + err.toString());
                new SystemReport(Favourites.this, err, "Favourites/CustomFavoriteBookingAdapter", SystemReport.SEVERE);

                // Show error message
                showMessage(getString(R.string.error), getString(R.string.fav_error_cant_load_fav));
            }

            return v;
        }
    }


    /**
     * Same shape as the journey adapter, but for favourite places, bound to row_place_list and
     * deleting through removeFavoriteLocation.
     */
    class CustomFavoritePlaceAdapter extends BaseAdapter{
        private ArrayList<PlaceData> datarow = null;
        private Activity activity = null;

        public CustomFavoritePlaceAdapter(Activity activity, List<PlaceData> dataRow) {
            super();

            this.activity = activity;
            // Copies the list, so deletes go through listPlaces and a new adapter rather than
            // through this copy.
            this.datarow = new ArrayList<PlaceData>(dataRow);
        }

        @Override
        public int getCount() {
            return datarow.size();
        }

        @Override
        public Object getItem(int arg0) {
            return datarow.get(arg0);
        }

        @Override
        public long getItemId(int location) {
            return location;
        }

        @Override
        public View getView(final int position, View v, ViewGroup vg) {

            try {
                if(v == null){
                    LayoutInflater inflatter = (LayoutInflater) activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated only when no recycled row is passed in.
                    v = inflatter.inflate(R.layout.row_place_list, null);
                }

                final PlaceData data = (PlaceData)getItem(position);
                UbiColouredTextView txtName = (UbiColouredTextView)v.findViewById(R.id.txtName);
                UbiColouredTextView txtAddress = (UbiColouredTextView)v.findViewById(R.id.txtAddress);
                UbiTextView txtButtonDelete = (UbiTextView)v.findViewById(R.id.favDeleteIconV);

                if(data != null){
                    txtName.setText(data.getName());

                    String address = data.getFullAddress();
                    try {
                        // The same empty-part cleanup as for journey addresses; a failure is
                        // logged at INFO level and the raw address is kept.
                        address = address.replaceAll(", ,", " ");
                    }
                    catch (Exception err) {
                        Logger.LOG("UbiC/Favourites", "CustomFavoritePlaceAdapter/getView: " + err.toString());
                        new SystemReport(Favourites.this, err, "Favourites/CustomFavoritePlaceAdapter", SystemReport.INFO);
                    }

                    txtAddress.setText(address);
                    // Deletes by the place's id, removes the bound position from listPlaces, then
                    // shows a rebuilt list or the no-data text when nothing is left.
                    txtButtonDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                            	DBHelper.getInstance(Favourites.this).removeFavoriteLocation(data.getId());
                                listPlaces.remove(position);

                                // Reload the list
                                if (listPlaces != null && listPlaces.size() > 0) {
                                    showList();
                                    CustomFavoritePlaceAdapter adapter = new CustomFavoritePlaceAdapter(Favourites.this, listPlaces);
                                    mListView.setAdapter(adapter);
                                }
                                else
                                    showEmptyMessage();
                            }
                            catch (Exception err) {
                                Logger.LOG("UbiC/Favourites", "CustomFavoritePlaceAdapter/getView: " + err.toString());
                                new SystemReport(Favourites.this, err, "Favourites/CustomFavoritePlaceAdapter", SystemReport.SEVERE);

                                // Show error message
                                showMessage(getString(R.string.error), getString(R.string.fav_error_removing_journey));
                            }
                        }
                    });
                }
            }
            catch (Exception err) {
                Logger.LOG("UbiC/Favourites", "CustomFavoritePlaceAdapter/getView: " + err.toString());
                new SystemReport(Favourites.this, err, "Favourites/CustomFavoritePlaceAdapter", SystemReport.SEVERE);

                // Show error message
                showMessage(getString(R.string.error), getString(R.string.fav_error_cant_load_fav));
            }

            return v;
        }
    }
}
