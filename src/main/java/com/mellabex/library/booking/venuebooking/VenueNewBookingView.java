/*
 * Drives the venue booking screen. It looks up views in the hosting Activity's layout, sends user
 * actions to VenueNewBookingActivity, and offers show, hide and display methods that the activity
 * calls back. The map arrives later through onMapReady, so mGoogleMap is null until then, and the
 * methods that use it directly check for that. Typing a destination shows the loaders and
 * schedules a 2000 ms delayed call to the activity's performSearch. Submitting checks the fields
 * and passes the passenger details and passenger count to the activity.
 */
package com.mellabex.library.booking.venuebooking;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.DriverLocation;
import com.mellabex.library.model.NearbyDrivers;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.DelayedExecutioner;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.mapview.UbiMapUtils;
import com.mellabex.library.viewsutils.spinners.PhoneCountryCodeSpinnerUtil;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class VenueNewBookingView implements OnMapReadyCallback {

    private static final int INITIAL_MAP_ZOOM_VENUE = 15;
    /**
     * Kept as an Activity because views are looked up with findViewById and the same object is
     * cast to VenueNewBookingActivity and UbiActivity. A context of another type makes these casts
     * throw ClassCastException.
     */
    private Activity mContext = null;

    private SegmentedGroup mTimeSelectionSegment = null;
    private SegmentedGroup mPassengerCountSegment = null;
    private UbiEditText mPassengerNameET = null;
    private UbiEditText mPassengerPhoneNumberET = null;
    private UbiEditText mPassengerNotesET = null;
    private TextView mQuoteTV = null;
    private UbiActionButton mSubmitBookingB = null;
    private Spinner mPhoneCountryCodeSP = null;
    private PhoneCountryCodeSpinnerUtil mSpinnerUtil = null;

    private AutoCompleteTextView mToAddressACT = null;
    private VenueDestinationSearchResultsAdapter mToAddressSearchResultsAdapter = null;
    private DelayedExecutioner mSearchDelayedExecutioner = null;

    private GoogleMap mGoogleMap = null;

    /**
     * The layout holding every view id used below must already be set on the activity before this
     * runs, because initializeUserInterface looks them all up at once.
     */
    public VenueNewBookingView(Context context) {
        mContext = (Activity) context;
        initializeUserInterface();
    }

    private void initializeUserInterface() {
        SupportMapFragment mapFragment = (SupportMapFragment) ((UbiActivity) mContext).getSupportFragmentManager().findFragmentById(R.id.b_vnb_mapFragment);
        // getMapAsync returns at once. mGoogleMap stays null until onMapReady runs, so calls made
        // before that skip the null-guarded map work.
        mapFragment.getMapAsync(this); // this triggers onMapReady

        mTimeSelectionSegment = (SegmentedGroup) mContext.findViewById(R.id.b_vnb_timeselection_sg);
        mTimeSelectionSegment.setTintColor(DynamicColors.getActionButtonBackgroundUnSelectedColor(),
                DynamicColors.getActionButtonTextAndIconColor());
        mTimeSelectionSegment.setTag(false);
        mTimeSelectionSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                handleTimeSegmentSelection(id);
            }
        });



        mPassengerCountSegment = (SegmentedGroup) mContext.findViewById(R.id.b_vnb_num_passenger_sg);
        mPassengerCountSegment.setTintColor(DynamicColors.getActionButtonBackgroundUnSelectedColor(),
                DynamicColors.getActionButtonTextAndIconColor());
        mPassengerCountSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                handlePassengerCountSegmentSelection(id);
            }
        });

        mPassengerNameET = (UbiEditText) mContext.findViewById(R.id.b_vnp_name_et);
        mPassengerPhoneNumberET = (UbiEditText) mContext.findViewById(R.id.b_vnb_phone_et);
        mPassengerNotesET = (UbiEditText) mContext.findViewById(R.id.b_vnb_notes_et);
        mQuoteTV = (TextView) mContext.findViewById(R.id.b_vnb_quote_tv);
        mPhoneCountryCodeSP = (Spinner) mContext.findViewById(R.id.b_vnb_phoneCountryCodes_sp);
        mSpinnerUtil = new PhoneCountryCodeSpinnerUtil(mContext, mPhoneCountryCodeSP);

        mToAddressACT = (AutoCompleteTextView) mContext.findViewById(R.id.b_vnb_dropoff_act);
        // The dropdown filters from two characters, but the watcher below only starts a search
        // from three. For example, "ab" starts nothing and "abc" schedules a search.
        mToAddressACT.setThreshold(2);
        mToAddressACT.addTextChangedListener(new ToSearchAutoCompleteTextViewWatcher());
        mToAddressACT.requestFocus();

        mToAddressACT.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Driver markers and the fixed pickup pin are cleared before the chosen place goes
                // to the activity, so anything drawn for the new destination starts on a bare map.
                UbiMapUtils.removeAllMarkersFromMap(mGoogleMap);
                hideMapPickupMarker();
                hideSearchResultsLoading();
                PlaceData selection = (PlaceData) parent.getItemAtPosition(position);
                ((VenueNewBookingActivity) mContext).onDestinationSelected(selection);
            }
        });

        mToAddressSearchResultsAdapter = new VenueDestinationSearchResultsAdapter(mContext);
        mToAddressACT.setAdapter(mToAddressSearchResultsAdapter);

        mSubmitBookingB = (UbiActionButton) mContext.findViewById(R.id.b_vnb_submit_b);
        mSubmitBookingB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing reaches the activity unless validate passes. Otherwise only a short
                // toast appears and the fields are left as they are.
                if (validate()) {
                    String name = mPassengerNameET.getText().toString();
                    String phoneNumber = mPassengerPhoneNumberET.getText().toString();
                    // The spinner position is turned into a code string by
                    // PhoneCountryCodeSpinnerUtil rather than being read from the spinner item
                    // directly.
                    String countryCode = mSpinnerUtil.getSelectedSpinnerValue(mPhoneCountryCodeSP.getSelectedItemPosition());
                    String notes = mPassengerNotesET.getText().toString();
                    // The count comes from the label of the checked segment, through
                    // getNumberOfPassengersFromSegment.
                    String numOfPassengers = getNumberOfPassengersFromSegment();
                    ((VenueNewBookingActivity) mContext).onSubmitBooking(name, countryCode, phoneNumber, notes, numOfPassengers);
                } else {
                    Toast.makeText(mContext, R.string.b_vnb_submit_booking_incomplete_error_message, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The runnable carries no query. performSearch is expected to read it back through
        // getSearchQuery when the 2000 ms delay is over.
        mSearchDelayedExecutioner = new DelayedExecutioner(new Runnable() {
            @Override
            public void run() {
                ((VenueNewBookingActivity) mContext).performSearch();
            }
        }, 2000);

        TextView instructionsTV = (TextView) mContext.findViewById(R.id.b_vnb_instructions_tv);
        // The instructions text starts hidden. It is handed to GetDirection in drawRouteOnMap and
        // hidden again by resetMap.
        instructionsTV.setVisibility(View.GONE);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;

        if (mGoogleMap != null) {
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            // All gestures are turned off below, so the camera moves only through animateCamera in
            // displayPlaceOnMap. The visible-region getters then report the area the code itself
            // set.
            mGoogleMap.getUiSettings().setScrollGesturesEnabled(false);

            // setMyLocationEnabled needs the fine location permission, so it is only called when
            // that permission has been granted.
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mGoogleMap.setMyLocationEnabled(false);
            }

            mGoogleMap.getUiSettings().setAllGesturesEnabled(false);
            mGoogleMap.getUiSettings().setCompassEnabled(false);
            mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
            mGoogleMap.getUiSettings().setZoomGesturesEnabled(false);
            mGoogleMap.getUiSettings().setTiltGesturesEnabled(false);
        }
    }


    /**
     * The ASAP button passes 0 and the later button passes 30 to onTimeSelected. Any other id is
     * ignored.
     */
    private void handleTimeSegmentSelection(int id) {
        if (id == R.id.b_vnb_asap_rb) {
            ((VenueNewBookingActivity) mContext).onTimeSelected(0);
        } else if (id == R.id.b_vnb_later_rb) {
            ((VenueNewBookingActivity) mContext).onTimeSelected(30);
        }
    }

    /**
     * The checked id is not passed on. The activity is only told that the count changed.
     */
    private void handlePassengerCountSegmentSelection(int id) {
        ((VenueNewBookingActivity) mContext).onPassengerCountSelected();
    }

    /**
     * The destination must be non-blank. If passenger details are required, both name and phone
     * must be non-blank. Otherwise they must be both blank or both filled. For example, with
     * details optional, name "Ann" and phone "  " give nameEmpty false and phoneEmpty true, so the
     * result is false.
     */
    private boolean validate() {
        boolean validated = false;

        // The trim check catches whitespace-only input. "   " has length 3 but trims to "", so it
        // counts as empty.
        if (mToAddressACT.getText().length() != 0 && !mToAddressACT.getText().toString().trim().equalsIgnoreCase("")) {
            if (CommonUtils.isPassengerDetailsRequired()) {
                if ((mPassengerNameET.getText().length() != 0 && !mPassengerNameET.getText().toString().trim().equalsIgnoreCase(""))
                        && (mPassengerPhoneNumberET.getText().length() != 0 && !mPassengerPhoneNumberET.getText().toString().trim().equalsIgnoreCase(""))) {

                } else {
                    return false;
                }
            } else {
                boolean nameEmpty = mPassengerNameET.getText().length() == 0 || mPassengerNameET.getText().toString().trim().equalsIgnoreCase("");
                boolean phoneEmpty = mPassengerPhoneNumberET.getText().length() == 0 || mPassengerPhoneNumberET.getText().toString().trim().equalsIgnoreCase("");

                // name and phone number are optional, but must be given together
                if (nameEmpty != phoneEmpty) {
                    return false;
                }
            }

            validated = true;
        }

        return validated;
    }

    /**
     * Returns the raw text with no trimming, so leading or trailing spaces go into the search.
     */
    public String getSearchQuery() {
        return mToAddressACT.getText().toString();
    }

    public void updateSearchResultsForAutoCompleteTextView(ArrayList<PlaceData> searchResults) {
        mToAddressSearchResultsAdapter.add(searchResults);
    }

    public void clearSearchResultsForAutoCompleteTextView() {
        mToAddressSearchResultsAdapter.clear();
    }

    public void showSearchResultsLoading(){
        ProgressBar searchProgressBar = (ProgressBar) mContext.findViewById(R.id.b_vnb_dropoff_progress_pb);
        searchProgressBar.setVisibility(View.VISIBLE);
    }

    public void hideSearchResultsLoading(){
        ProgressBar searchProgressBar = (ProgressBar) mContext.findViewById(R.id.b_vnb_dropoff_progress_pb);
        searchProgressBar.setVisibility(View.GONE);
    }

    public void displayQuote(String quote) {
        mQuoteTV.setVisibility(View.VISIBLE);
        String quoteReadableAmountString = quote;
        // The quote is inserted into HTML markup. The amount is shown big and bold, followed by a
        // line break and the smaller tip string, so any markup inside quote is rendered too.
        mQuoteTV.setText(Html.fromHtml("<BIG><B>" + quoteReadableAmountString + "</BIG></B>" + "<BR /><SMALL>" + mContext.getString(R.string.quote_tip_message) + "</SMALL>"));
    }

    public void displayQuoteError() {
        String errorMessage = mContext.getString(R.string.b_vnb_quote_error_message);
        mQuoteTV.setVisibility(View.VISIBLE);
        mQuoteTV.setText(Html.fromHtml("<BIG>" + errorMessage + "</BIG>"));
    }

    public void showQuoteProgressBar() {
        // The old quote text is hidden first, so the spinner takes its place instead of showing on
        // top of a stale value.
        hideQuoteText();
        mContext.findViewById(R.id.b_vnb_progress_pb).setVisibility(View.VISIBLE);
    }

    public void hideQuoteProgressBar() {
        // INVISIBLE rather than GONE keeps the progress bar's space in the layout, so the views
        // around it do not jump.
        mContext.findViewById(R.id.b_vnb_progress_pb).setVisibility(View.INVISIBLE);
    }

    public void hideQuoteText(){
        mQuoteTV.setVisibility(View.INVISIBLE);
    }

    public void showMainProgressBar(){
        mContext.findViewById(R.id.b_vnb_main_progress_pb).setVisibility(View.VISIBLE);
    }

    public void hideMainProgressBar(){
        mContext.findViewById(R.id.b_vnb_main_progress_pb).setVisibility(View.INVISIBLE);
    }

    public void displayCustomerNotLoggedInError(){
        Toast.makeText(mContext, PlaceHolderString.getString(mContext.getResources(), R.string.b_su_prepaid_login_message_format), Toast.LENGTH_SHORT).show();
    }

    public void displayPlaceOnMap(PlaceData placeData) {
        if (mGoogleMap != null) {
            LatLng latlong = new LatLng(placeData.getLatitude(), placeData.getLongitude());
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlong, INITIAL_MAP_ZOOM_VENUE));
        }
    }

    public LatLng getFarLeftOfMap(){
        // Returns the corners of the visible region, or null before the map is ready. Because
        // gestures are disabled, this is the area last set by displayPlaceOnMap.
        return (mGoogleMap != null ? mGoogleMap.getProjection().getVisibleRegion().farLeft : null);
    }

    public LatLng getNearRightOfMap(){
        return (mGoogleMap != null ? mGoogleMap.getProjection().getVisibleRegion().nearRight : null);
    }

    public LatLng getMapCenterOfMap() {
        return (mGoogleMap != null ? mGoogleMap.getCameraPosition().target : null);
    }

    public void displayNearbyDriversOnMap(NearbyDrivers drivers) {
        if (mGoogleMap != null) {
            // One marker is added per driver location. Markers pile up across calls until
            // removeAllMarkersFromMap runs, on destination selection or in resetMap.
            for (DriverLocation loc : drivers.getLocationObjects()) {
                mGoogleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(loc.getLatitude(), loc.getLongitude()))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.driver_tracking)));
            }
        }
    }

    /**
     * Several steps here fire listeners. Clearing the destination runs the watcher's short-text
     * branch, which hides the loaders. check on the 1-4 button notifies onPassengerCountSelected
     * if the checked button changes. resetTimerSegmentTitle checks ASAP, which sends
     * onTimeSelected(0) if that button was not already checked.
     */
    public void resetUserInterface(){
        mToAddressACT.setText("");
        mPassengerNameET.setText("");
        mPassengerPhoneNumberET.setText("");
        mPassengerNotesET.setText("");
        mPassengerCountSegment.check(R.id.b_vnb_1_to_4_rb);
        mQuoteTV.setVisibility(View.INVISIBLE);
        resetMap();
        resetTimerSegmentTitle();
    }

    /**
     * Only afterTextChanged does anything. It reads the field itself rather than the Editable it
     * is given.
     */
    private class ToSearchAutoCompleteTextViewWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // More than two characters means three or more, one more than the threshold set on the
            // field.
            if (mToAddressACT.getText().length() > 2) {
                showQuoteProgressBar();
                showSearchResultsLoading();
                mSearchDelayedExecutioner.delayedExecute();
            } else {
                // With two or fewer characters, any open suggestions are closed and both loaders
                // hidden, so no spinner stays on screen after a pending search was triggered.
                mToAddressACT.dismissDropDown();
                hideQuoteProgressBar();
                hideSearchResultsLoading();
            }
        }
    }

    /**
     * Only checks for a non-zero length. Unlike validate, it does not trim, so "  " passes here.
     */
    public boolean validateDestination(){
        boolean validation = false;

        if(mToAddressACT.getText().length() != 0)
            validation = true;

        return validation;
    }

    public void drawRouteOnMap(BookingData booking){
        // The route is only requested when UbiMapUtils.canDrawRoute accepts the booking.
        // GetDirection receives the instructions view and the map progress bar.
        if (UbiMapUtils.canDrawRoute(mContext, booking)) {
            TextView instructionsTV = (TextView) mContext.findViewById(R.id.b_vnb_instructions_tv);
            ProgressBar mapProgressBar = (ProgressBar) mContext.findViewById(R.id.b_vnb_map_progress_pb);
            new UbiMapUtils.GetDirection(mContext, booking, mGoogleMap, instructionsTV, mapProgressBar).execute();
        }
    }

    public void showMapPickupMarker(){
        ImageView markerImage = (ImageView) mContext.findViewById(R.id.b_vnb_map_marker_iv);
        markerImage.setVisibility(View.VISIBLE);
    }

    public void hideMapPickupMarker(){
        ImageView markerImage = (ImageView) mContext.findViewById(R.id.b_vnb_map_marker_iv);
        markerImage.setVisibility(View.GONE);
    }

    public void resetMap(){
        // If no venue origin is stored, the camera stays where it is, but the pin and marker
        // clearing below still run.
        PlaceData origin = CommonUtils.getVenueOriginFromPref();

        if(origin != null)
            displayPlaceOnMap(origin);

        // The pickup pin is an ImageView on top of the map rather than a map marker, so
        // removeAllMarkersFromMap does not remove it.
        showMapPickupMarker();
        UbiMapUtils.removeAllMarkersFromMap(mGoogleMap);

        TextView instructionsTV = (TextView) mContext.findViewById(R.id.b_vnb_instructions_tv);
        instructionsTV.setVisibility(View.GONE);
    }

    public void displayVenueAddress(String venueAddress) {
        ((TextView) mContext.findViewById(R.id.b_vnb_pickup_tv)).setText(venueAddress);
    }

    public void setTimeSegmentLaterText(Date date) {
        // Gives the weekday abbreviation, day/month and 24-hour time. It uses the default locale,
        // so the weekday text follows the device language.
        String dateTimeFormat = "EEE dd/MM @ HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat);
        String selectedCalString = sdf.format(date);
        RadioButton rb = (RadioButton) mTimeSelectionSegment.findViewById(R.id.b_vnb_later_rb);
        rb.setText(selectedCalString);

        rb = (RadioButton) mTimeSelectionSegment.findViewById(R.id.b_vnb_asap_rb);
        rb.setText(mContext.getString(R.string.b_vnb_timer_asap));

        rb = (RadioButton) mTimeSelectionSegment.findViewById(R.id.b_vnb_later_rb);
        // setSelected only changes the view's selected state, not the group's checked button, so
        // onCheckedChanged does not fire from this method.
        rb.setSelected(true);
    }

    public void selectAsapTimerSegment(){
        RadioButton rb = (RadioButton) mTimeSelectionSegment.findViewById(R.id.b_vnb_asap_rb);
        // Checking through the button fires the group listener, which calls onTimeSelected(0) if
        // ASAP was not already checked.
        rb.setChecked(true);
    }

    private void resetTimerSegmentTitle() {
        RadioButton rb = (RadioButton) mTimeSelectionSegment.findViewById(R.id.b_vnb_asap_rb);
        rb.setText(mContext.getString(R.string.b_vnb_timer_asap));
        rb.setChecked(true);
        rb = (RadioButton) mTimeSelectionSegment.findViewById(R.id.b_vnb_later_rb);
        rb.setText(mContext.getString(R.string.b_vnb_timer_later));
    }

    /**
     * The count is worked out from the checked button's label: exactly "1-4", ignoring case, gives
     * "4", and any other label gives "6". Changing the label in the layout therefore changes the
     * count that is sent.
     */
    public String getNumberOfPassengersFromSegment() {
        int id = mPassengerCountSegment.getCheckedRadioButtonId();

        RadioButton numOfPassengerSelectedRB = (RadioButton) mContext.findViewById(id);

        String numOfPassengers;
        if (numOfPassengerSelectedRB.getText().toString().equalsIgnoreCase("1-4"))
            numOfPassengers = "4";
        else
            numOfPassengers = "6";
        return numOfPassengers;
    }
}
