/*
 * Edits and stores the settings for venue bookings: a venue address that can be placed on a map,
 * two vehicle category numbers, preferred supplier ids, an account id, a passenger-details flag
 * and an on/off switch. onResume loads the saved venue into the form and into the shared
 * mVenuePlaceData, and onPause writes the form back through CommonUtils. The locate button
 * geocodes the typed address with an asynchronous search, falls back to a coordinate search, and
 * moves the map there. Every later camera move writes the map centre into mVenuePlaceData, so the
 * saved coordinates are whatever the map shows when the screen is left.
 */
package com.mellabex.library.booking.venuebooking;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.booking.Search;
import com.mellabex.library.booking.search.GoogleAddressSearchAsyncTask;
import com.mellabex.library.booking.search.GoogleCoordinateSearchAsyncTask;
import com.mellabex.library.booking.search.GoogleSearchResponseInterface;
import com.mellabex.library.menu.MenuListAdapter;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.UbiScrollableMapFragment;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;

import java.util.ArrayList;

public class VenueNewBookingSettingsActivity extends UbiActivity implements OnMapReadyCallback {

    private UbiEditText mVenueET                    = null;
    private UbiEditText mBuildingNameET             = null;
    private UbiEditText mStreetNoET                 = null;
    private UbiEditText mStreetET                   = null;
    private UbiEditText mCityET                     = null;
    private UbiEditText mPostCodeET                 = null;
    private UbiEditText mVehicleCategories_Type1_ET = null;
    private UbiEditText mVehicleCategories_Type2_ET = null;
    private UbiEditText mPreferredSuppliersET       = null;
    private UbiEditText mAccountIdET                = null;
    private CheckBox    mPassengerDetailsRequiredCB = null;

    private UbiActionButton mLocateB = null;
    private GoogleMap       mMap;
    private ProgressBar     mProgressBar = null;
    private TextView        mCoordinatesTV = null;

    /**
     * Address search started by the locate button; it is cancelled before each new search and in
     * onPause.
     */
    private AsyncTask<Boolean, Integer, Integer>  mGoogleSearchTask          = null;
    private AsyncTask<?, ?, ?>                    mCoordinateSearchTask      = null;

    /**
     * Venue being edited, shared by the form, the camera listener and the searches. onResume
     * replaces this object with the stored copy, and the listeners read the field each time rather
     * than holding an old object.
     */
    private PlaceData mVenuePlaceData   = new PlaceData();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.b_vnb_settings);
        setActionBarTitle(getString(R.string.b_vnb_settings_title));

        mVenueET                    = (UbiEditText) findViewById(R.id.b_vnb_settings_venue_et);
        mBuildingNameET             = (UbiEditText) findViewById(R.id.b_vnb_settings_building_et);
        mStreetNoET                 = (UbiEditText) findViewById(R.id.b_vnb_settings_street_no_et);
        mStreetET                   = (UbiEditText) findViewById(R.id.b_vnb_settings_street_et);
        mCityET                     = (UbiEditText) findViewById(R.id.b_vnb_settings_city_et);
        mPostCodeET                 = (UbiEditText) findViewById(R.id.b_vnb_settings_postcode_et);
        mVehicleCategories_Type1_ET = (UbiEditText) findViewById(R.id.b_vnb_settings_vehicle_category_type1_et);
        mVehicleCategories_Type2_ET = (UbiEditText) findViewById(R.id.b_vnb_settings_vehicle_category_type2_et);
        mPreferredSuppliersET       = (UbiEditText) findViewById(R.id.b_vnb_settings_preferred_suppliers_et);
        mCoordinatesTV              = (TextView) findViewById(R.id.b_vnb_settings_map_coordinates_tv);
        mAccountIdET                = (UbiEditText) findViewById(R.id.b_vnb_settings_account_id_et);
        mPassengerDetailsRequiredCB = (CheckBox) findViewById(R.id.b_vnb_settings_passenger_details_checkbox);

        mLocateB = (UbiActionButton) findViewById(R.id.b_vnb_settings_locate_b);
        mLocateB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayLocationOnMap();
            }
        });

        mProgressBar = (ProgressBar) findViewById(R.id.b_vnb_settings_progress_pb);

        UbiScrollableMapFragment fragment = (UbiScrollableMapFragment)getSupportFragmentManager().findFragmentById(R.id.b_vnb_settings_mapFragment);
        // The map arrives later in onMapReady, so mMap can still be null when onResume first runs.
        fragment.getMapAsync(this);

        final ScrollView scrollView = (ScrollView) findViewById(R.id.b_vnb_settings_scrollview);
        ((UbiScrollableMapFragment)getSupportFragmentManager().findFragmentById(R.id.b_vnb_settings_mapFragment)).
                setListener(new UbiScrollableMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                // Stops the ScrollView from taking over drags that start on the map, so the map
                // can pan instead of the page scrolling.
                scrollView.requestDisallowInterceptTouchEvent(true);
            }
        });

        ToggleButton onOffSwitch = (ToggleButton) findViewById(R.id.b_vnb_settings_switch_tb);
        onOffSwitch.setChecked(CommonUtils.isVenueBookingSwitchedON());
        onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch is stored as soon as it changes, not in onPause with the other
                // settings.
                CommonUtils.saveVenueBookingSwitchStatus(isChecked);
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;

        if (mMap != null) {
            // Moves to the venue loaded in onResume before listening, so the default camera
            // position is not stored.
            showPlaceDataOnMap(mVenuePlaceData);
            // Runs after every camera move, including the animateCamera calls in
            // showPlaceDataOnMap, so the stored latitude and longitude always follow the map
            // centre.
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    mVenuePlaceData.setLatitude(cameraPosition.target.latitude);
                    mVenuePlaceData.setLongitude(cameraPosition.target.longitude);
                    mCoordinatesTV.setText(cameraPosition.target.latitude + "," + cameraPosition.target.longitude);

                    // Clearing first leaves a single marker, at the new centre.
                    mMap.clear();
                    mMap.addMarker(new MarkerOptions().position(new LatLng(cameraPosition.target.latitude, cameraPosition.target.longitude)).
                            icon(BitmapDescriptorFactory.fromResource(R.drawable.pickupmapicon)));
                }
            });
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // A new object replaces the one the previous onPause saved; only the address fields left
        // blank on screen are filled from it.
        mVenuePlaceData = CommonUtils.getVenueOriginFromPref();
        updateScreenFromPlaceData(mVenuePlaceData);
        // Here the argument is mVenuePlaceData itself, so each field copy writes back its own
        // value.
        updateVenuePlaceDataFromPlaceData(mVenuePlaceData);
        // Has no effect until onMapReady has set mMap; onMapReady then moves the camera itself.
        showPlaceDataOnMap(mVenuePlaceData);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (mGoogleSearchTask != null)
        {
            // Stops the address search so its callback does not run against a paused screen.
            mGoogleSearchTask.cancel(true);
        }

        saveVehicleCategory();
        savePreferredCompanyIds();
        saveAccountId();
        savePassengerDetailsRequired();
        // Typed address edits are copied in just before saving, so the stored venue holds the form
        // text plus the coordinates last set by the camera listener.
        updateVenuePlaceDataFromScreen();
        CommonUtils.saveVenueOriginToPref(mVenuePlaceData);
        // Rebuilds the menu rows after the new settings are stored.
        MenuListAdapter.getInstance(this).refreshRows();
        Toast.makeText(this, R.string.b_vnb_settings_saved_message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (mCoordinateSearchTask != null)
        {
            mCoordinateSearchTask.cancel(true);
        }
    }

    /** Copies the six address fields, as typed, into mVenuePlaceData. */
    private void updateVenuePlaceDataFromScreen()
    {
        mVenuePlaceData.setPOI(handleNullString(mVenueET.getText().toString()));
        mVenuePlaceData.setBuildingDetails(handleNullString(mBuildingNameET.getText().toString()));
        mVenuePlaceData.setStreetNumber(handleNullString(mStreetNoET.getText().toString()));
        mVenuePlaceData.setStreet(handleNullString(mStreetET.getText().toString()));
        mVenuePlaceData.setCity(handleNullString(mCityET.getText().toString()));
        mVenuePlaceData.setPostcode(handleNullString(mPostCodeET.getText().toString()));
    }

    private void updateScreenFromPlaceData(PlaceData place)
    {
        // Address fields are filled only when empty, so text the user has typed is kept when a
        // search result or the stored venue is shown.
        if (isEmpty(mVenueET)) {
            mVenueET.setText("" + handleNullString(place.getPOI()));
        }
        if(isEmpty(mBuildingNameET)) {
            mBuildingNameET.setText("" + handleNullString(place.getBuildingDetails()));
        }
        if(isEmpty(mStreetNoET)) {
            mStreetNoET.setText("" + handleNullString(place.getStreetNumber()));
        }
        if (isEmpty(mStreetET)) {
            mStreetET.setText("" + handleNullString(place.getStreet()));
        }
        if(isEmpty(mCityET)) {
            mCityET.setText("" + handleNullString(place.getCity()));
        }
        if(isEmpty(mPostCodeET)) {
            mPostCodeET.setText("" + handleNullString(place.getPostcode()));
        }

        // The vehicle categories, unlike the address, are always overwritten from the stored
        // values.
        mVehicleCategories_Type1_ET.setText(""+ CommonUtils.getVenueBookingVehicleCategoryType1());
        mVehicleCategories_Type2_ET.setText(""+ CommonUtils.getVenueBookingVehicleCategoryType2());

        String preferredCompanyIds = CommonUtils.getVenueBookingPrefferdCompanies();
        // With no stored supplier list the field keeps its current text.
        if (preferredCompanyIds != null) {
            mPreferredSuppliersET.setText(""+ preferredCompanyIds);
        }

        int accountId = CommonUtils.getVenueBookingAccountId();
        // An account id of 0 is left out of the field, so a blank field and a stored 0 stand for
        // the same thing: saveAccountId turns blank back into 0.
        if (accountId != 0) {
            mAccountIdET.setText("" + accountId);
        }

        mPassengerDetailsRequiredCB.setChecked(CommonUtils.isPassengerDetailsRequired());
    }

    private void updateVenuePlaceDataFromPlaceData(PlaceData place) {
        // Each address part is taken from place only where mVenuePlaceData has null or an empty
        // string, so a value already held is never replaced.
        if (mVenuePlaceData.getPOI() == null || mVenuePlaceData.getPOI().equalsIgnoreCase(""))
        {
            mVenuePlaceData.setPOI(place.getPOI());
        }
        if (mVenuePlaceData.getBuildingDetails() == null || mVenuePlaceData.getBuildingDetails().equalsIgnoreCase(""))
        {
            mVenuePlaceData.setBuildingDetails(place.getBuildingDetails());
        }
        if (mVenuePlaceData.getStreetNumber() == null || mVenuePlaceData.getStreetNumber().equalsIgnoreCase(""))
        {
            mVenuePlaceData.setStreetNumber(place.getStreetNumber());
        }
        if (mVenuePlaceData.getStreet() == null || mVenuePlaceData.getStreet().equalsIgnoreCase(""))
        {
            mVenuePlaceData.setStreet(place.getStreet());
        }
        if (mVenuePlaceData.getCity() == null || mVenuePlaceData.getCity().equalsIgnoreCase(""))
        {
            mVenuePlaceData.setCity(place.getCity());
        }
        if (mVenuePlaceData.getPostcode() == null || mVenuePlaceData.getPostcode().equalsIgnoreCase(""))
        {
            mVenuePlaceData.setPostcode(place.getPostcode());
        }
        // The coordinates, unlike the address parts, are always taken from place.
        mVenuePlaceData.setLatitude(place.getLatitude());
        mVenuePlaceData.setLongitude(place.getLongitude());
    }

    private String handleNullString(String toCheck) {
        return (toCheck == null ? "" : toCheck);
    }

    private boolean isEmpty(UbiEditText editText) {
        // Only an empty string counts as empty; a field holding just spaces is treated as filled.
        return editText.getText().toString().equalsIgnoreCase("");
    }

    private void displayLocationOnMap() {

        showProgress();
        // The address to search is built from the fields just copied off the form, so the search
        // uses what is on screen now.
        updateVenuePlaceDataFromScreen();
        String addressToSearch = mVenuePlaceData.getFullAddress();

        // Both earlier searches are cancelled so a slow older result cannot move the map after
        // this one.
        if(mGoogleSearchTask != null)
        {
            mGoogleSearchTask.cancel(true);
        }
        if (mCoordinateSearchTask != null)
        {
            mCoordinateSearchTask.cancel(true);
        }

        mGoogleSearchTask = new GoogleAddressSearchAsyncTask(addressToSearch, mVenuePlaceData,
                new GoogleSearchResponseInterface() {
                    @Override
                    public void onComplete(int responseCode, ArrayList<PlaceData> googleSearchResults)
                    {
                        // A response code of 0 with at least one result is treated as a hit; any
                        // other response just hides the progress bar.
                        if ((responseCode == 0)
                                && (googleSearchResults != null) && (googleSearchResults.size() > 0))
                        {
                            ArrayList<PlaceData> cleanedSarchResults = Search.cleanGoogleSearchResults(googleSearchResults);

                            if ((cleanedSarchResults != null) && (cleanedSarchResults.size() > 0)) {
                                // The first result left after cleaning is shown, which moves the
                                // camera and fills only the blank address fields.
                                showPlaceDataOnMap(cleanedSarchResults.get(0));
                            }

                            else {
                                //If Google didn't return a matched location, ask for coordinate info
                                PlaceData firstPlace = googleSearchResults.get(0);
                                // This follow-up task is kept in mCoordinateSearchTask, so later
                                // searches and onDestroy cancel it.
                                mCoordinateSearchTask = new GoogleCoordinateSearchAsyncTask(firstPlace, new GoogleSearchResponseInterface() {
                                    @Override
                                    public void onComplete(int responseCode, ArrayList<PlaceData> googleSearchResults) {
                                        if (googleSearchResults != null && googleSearchResults.size() > 0) {
                                            // Only the first coordinate result is used, and only
                                            // if one came back; the response code is not checked
                                            // here.
                                            showPlaceDataOnMap(googleSearchResults.get(0));
                                        }
                                    }
                                }).execute();
                            }
                        }
                        // Runs for every response, including failures, and before a started
                        // coordinate search has finished.
                        hideProgress();
                    }
                });

        // The task is stored before it runs so onPause or the next search can cancel it.
        mGoogleSearchTask.execute();
    }

    private void showProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        mProgressBar.setVisibility(View.GONE);
    }

    private void showPlaceDataOnMap(PlaceData place) {

        if (mMap != null) {
            LatLng latlong = new LatLng(place.getLatitude(), place.getLongitude());
            // Zoom level 16 is used for every venue shown. The animation triggers the camera
            // listener, which stores the new centre and moves the marker.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlong, 16));
            // The form is updated before mVenuePlaceData, so empty fields take the place values
            // while anything typed stays.
            updateScreenFromPlaceData(place);
            updateVenuePlaceDataFromPlaceData(place);
        }
    }

    private void saveVehicleCategory() {
        String category_type1 = mVehicleCategories_Type1_ET.getText().toString();
        String category_type2 = mVehicleCategories_Type2_ET.getText().toString();

        // Text that is empty, non-numeric or too large for an int fails parseInt, so 1 is stored
        // for the first category; for example "abc" saves 1.
        int categoryId = 1;
        try
        {
            categoryId = Integer.parseInt(category_type1);
        }
        catch (NumberFormatException ignored) {}

        CommonUtils.saveVenueBookingVehicleCategoryType1(categoryId);

        // The same fallback for the second category uses 4; an empty field saves 4.
        categoryId = 4;
        try
        {
            categoryId = Integer.parseInt(category_type2);
        }
        catch (NumberFormatException ignored) {}

        CommonUtils.saveVenueBookingVehicleCategoryType2(categoryId);
    }

    private void savePreferredCompanyIds() {
        String preferredCompanyIds = mPreferredSuppliersET.getText().toString();
        // Only digits and commas are accepted: "12,34" is stored, while "12;34" is not stored and
        // the value saved earlier is kept. An empty field also passes and clears the stored list.
        if (preferredCompanyIds.equalsIgnoreCase("") ||
                preferredCompanyIds.matches("[0-9,]*")) {
            CommonUtils.saveVenueBookingPrefferdCompanies(preferredCompanyIds);
        }
    }

    private void saveAccountId() {
        String accountId = mAccountIdET.getText().toString();
        // A blank or unparsable account id is stored as 0, which updateScreenFromPlaceData later
        // shows as an empty field.
        int accountIdInt = 0;
        try
        {
            accountIdInt = Integer.parseInt(accountId);
        }
        catch (NumberFormatException ignored) {}

        CommonUtils.saveVenueBookingAccountId(accountIdInt);
    }

    private void savePassengerDetailsRequired() {
        // The checkbox state is stored as it stands when the screen pauses.
        CommonUtils.saveVenueBookingPassengerDetailsRequired(mPassengerDetailsRequiredCB.isChecked());
    }
}
