/*
 * Runs the new-booking screen. The user pans a map under a fixed centre pin to set a pickup or
 * drop-off, the point is turned into an address, and coverage for the journey is fetched. The
 * screen also shows nearby drivers, vehicle categories and a pickup time, then passes the finished
 * booking to the Summary screen. Map pans, search results and place edits all go through setPlace,
 * which updates the booking and schedules a delayed coverage request. The coverage reply drives
 * coverageUpdated and, through it, the tab, vehicle and time widgets. Address and coverage lookups
 * each go through a DelayedExecutioner, and the selected address bar decides which place, geocode
 * reply and pin every step uses.
 */
package com.mellabex.library.booking;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.mapzen.android.graphics.MapzenMap;
import com.mapzen.android.routing.MapzenRouter;
import com.mapzen.tangram.LngLat;
import com.mapzen.tangram.Marker;
import com.mapzen.tangram.TouchInput;
import com.mapzen.valhalla.Route;
import com.mapzen.valhalla.RouteCallback;
import com.mellabex.library.MapFragmentActivity;
import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.async.AddressBookCheckerAsyncTask;
import com.mellabex.library.booking.views.NewBookingAddressBar;
import com.mellabex.library.booking.views.OptionsRow;
import com.mellabex.library.booking.views.PlaceEditV2;
import com.mellabex.library.businessLogic.BusinessLogic;
import com.mellabex.library.company.CompanyListv2;
import com.mellabex.library.data.DBHelper;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;
import com.mellabex.library.location.MyLocation;
import com.mellabex.library.location.UbiLocation;
import com.mellabex.library.location.UbiLocationClient;
import com.mellabex.library.menu.MenuListView;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Coverage;
import com.mellabex.library.model.DriverLocation;
import com.mellabex.library.model.FareType;
import com.mellabex.library.model.GeoURI;
import com.mellabex.library.model.JourneyOptionalData;
import com.mellabex.library.model.NearbyDrivers;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.model.VehicleCategory;
import com.mellabex.library.model.VehicleTypeData;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.networkutils.commands.CoverageNetworkCommand;
import com.mellabex.library.networkutils.commands.DownloadPublicLocationsForSearchNetworkCommand;
import com.mellabex.library.networkutils.commands.GoogleGetAddressNetworkCommand;
import com.mellabex.library.push.GcmIntentService;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.DelayedExecutioner;
import com.mellabex.library.utils.GoogleAPIsCommunication;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.LocaleUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.utils.MellabexServerCommunications;
import com.mellabex.library.vehicleSelector.VehicleSelectorAdapter;
import com.mellabex.library.viewsutils.DateDisplay;
import com.mellabex.library.viewsutils.IconFontUtils;
import com.mellabex.library.viewsutils.MyProgressDialog;
import com.mellabex.library.viewsutils.UIUtils;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.buttons.UbiButton;
import com.mellabex.library.viewsutils.buttons.UbiIconFontActionButton;
import com.mellabex.library.viewsutils.buttons.UbiMyLocationHomeButton;
import com.mellabex.library.viewsutils.buttons.UbiPassLuggIconFontActionButton;
import com.mellabex.library.viewsutils.buttons.UbiZoomInHomeButton;
import com.mellabex.library.viewsutils.buttons.UbiZoomOutHomeButton;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.iconviews.IconView;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * New journey Data entry screen
 */
public class NewBookingV2 extends MapFragmentActivity implements MapTouchInterface {

    /* Constants */
    private static final int DELAY_TO_FETCH_COVERAGE_MS = 1500;

    /**
     * Delay given to the address DelayedExecutioner in fetchAddressForMapCenter. Coverage requests
     * use the longer DELAY_TO_FETCH_COVERAGE_MS instead.
     */
    private static final int DELAY_TO_FETCH_ADDRESS_MS = 300;
    /**
     * Maximum of the waiting progress bar, and the count at which ProgressUpdater wraps back to
     * zero. With one step and a one-millisecond sleep per loop, the bar sweeps about once every
     * two seconds. The coverage listener sets the bar to this value to show it full when the reply
     * arrives.
     */
    private static final int TOTAL_WAITING_TIME_MS = 2000;
    /**
     * Zoom level copied into mZoomLevel once the Google map reports ready.
     */
    private static final int mInitialZoomLevelPickUp = 17;
    /**
     * Reselect and unselect are ignored. Selecting a tab recomputes the vehicle categories for it
     * and then recolours every action-bar tab.
     */
    ActionBar.TabListener mTabListener = new ActionBar.TabListener() {

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            updateAvailableVehicleCategories(); // it will call updateVehicleCategoriesForSelectedTab and update UI
            updateTabColours();
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

        }
    };
    /**
     * Category that filters the nearby-driver query. It is refreshed from the adapter selection,
     * or from Coverage.getAVehicleForSpec after the passenger and luggage popup, so it can be
     * null.
     */
    VehicleCategory mSelectedVehicleCategory;
    /**
     * Listener to receive response from coverage fetch requests
     */
    private NetworkCommandResponseInterface mCoverageNetworkCommandResponseReceiver = new NetworkCommandResponseInterface() {

        // Status -4 leaves the current coverage untouched. A status of -1 or above takes the first
        // response parameter as the new Coverage, or an empty Coverage when nothing came back. Any
        // other negative status also resets to an empty Coverage. Every status except -4 then runs
        // coverageUpdated(false).
        @SuppressWarnings("unchecked")
        public void onNetworkCommandCompletedExecution(int withStatus, Object... andResponseParamsIfAny) {
            // Synchronized on this listener instance, so completions delivered on different
            // threads cannot interleave the coverage swap with the UI refresh that follows it.
            synchronized (this) {
                // The quote button is re-enabled and its spinner hidden before the status is
                // looked at, so even a no-connection reply ends the searching state.
                disableCoverageSearchingMode();

                // -4: no data connection, keep the current coverage
                if (withStatus != -4) {
                    if (withStatus >= -1) {
                        if (andResponseParamsIfAny != null && andResponseParamsIfAny.length > 0) {
                            mCurrentCoverage = (Coverage) andResponseParamsIfAny[0];
                            Log.d("newlog", "onNetworkCommandCompletedExecution: " + mCurrentCoverage.isHailingEnabled() + "**" + mCurrentCoverage.isPreBookingEnabled());
                        } else {
                            mCurrentCoverage = new Coverage();
                        }
                    } else {
                        mCurrentCoverage = new Coverage();
                    }
                    coverageUpdated(false);
                }
            }
            // Stop progress updater
            mWaitingStatusProgresPB.setProgress(TOTAL_WAITING_TIME_MS);

            // Only a running updater is cancelled. Its loop checks isCancelled on every step, so
            // cancel(true) stops it.
            if (mWaitingForBookingProgressUpdater != null && mWaitingForBookingProgressUpdater.getStatus() == AsyncTask.Status.RUNNING) {
                mWaitingForBookingProgressUpdater.cancel(true);
            }

            // Clearing the reference lets the next showProgressbar or coverage request start a
            // fresh ProgressUpdater, because both create one only while this field is null.
            mWaitingForBookingProgressUpdater = null;


            mWaitingStatusProgresPB.setVisibility(View.INVISIBLE);
        }
    };
    /**
     * Listener to receive response from "To" address fetch requests
     */
    private NetworkCommandResponseInterface mToAddressNetworkCommandResponse = new NetworkCommandResponseInterface() {
        @Override
        public void onNetworkCommandCompletedExecution(int withStatus, Object... andResponseParamsIfAny) {
            // The first response parameter is the result Bundle; a null Bundle is ignored.
            Bundle resultData = (Bundle) andResponseParamsIfAny[0];
            if (resultData != null) {

                long requestTime = resultData.getLong("timestamp");

                // The reply is applied only when its timestamp is newer than the To bar's last
                // update and not older than the address handler's latest timestamp. For example,
                // with requests stamped 100 and 200 and the handler holding 200, a late reply
                // stamped 100 is dropped.
                if (mToAddressBar.getLastUpdatedTimeStamp() < requestTime && mDelayedAddressHandler.getLastLocationTimestamp() <= requestTime) {
                    // Checked in order: the network error flag, then the no-address flag, then the
                    // parsed PlaceData. Each failure shows a message on the selected bar.
                    boolean hasError = resultData.getBoolean("google_api_has_error");
                    if (hasError) {
                        showMapMoveInstructions();
                        showProblemGettingAddressInternet();
                    } else {
                        boolean noAddressFound = resultData.getBoolean("google_api_no_address");
                        if (noAddressFound) {

                            showMapMoveInstructions();
                            showProblemGettingAddress();
                        } else {
                            PlaceData geocodedPlace = resultData.getParcelable("google_api_place_data");
                            if (geocodedPlace != null) {
                                showMapMoveInstructions();
                                // setPlaceForToAddress also fills the To bar, re-centres the
                                // stored map centre and schedules a new coverage request for the
                                // new drop-off.
                                setPlaceForToAddress(geocodedPlace);
                            } else {
                                // A missing place with neither flag set shows the generic problem
                                // message and leaves the instruction text as it was.
                                showProblemGettingAddress();
                            }
                        }
                    }
                }
            }
        }
    };
    /**
     * Listener to receive response from "from" address fetch requests
     */
    private NetworkCommandResponseInterface mFromAddressNetworkCommandResponse = new NetworkCommandResponseInterface() {

        public void onNetworkCommandCompletedExecution(int withStatus, Object... andResponseParamsIfAny) {
            // The first response parameter is the result Bundle; a null Bundle is ignored.
            Bundle resultData = (Bundle) andResponseParamsIfAny[0];
            if (resultData != null) {
                long requestTime = resultData.getLong("timestamp");
                // As for the To bar, an answer older than the bar's last address or than the
                // latest request is stale and dropped.
                if (mFromAddressBar.getLastUpdatedTimeStamp() >= requestTime || mDelayedAddressHandler.getLastLocationTimestamp() > requestTime) {
                    return;
                }
                // The same error order as the To listener: network error, then no address, then
                // the parsed place.
                boolean hasError = resultData.getBoolean("google_api_has_error");
                if (hasError) {
                    showMapMoveInstructions();
                    showProblemGettingAddressInternet();
                } else {
                    boolean noAddressFound = resultData.getBoolean("google_api_no_address");
                    if (noAddressFound) {
                        showMapMoveInstructions();
                        showProblemGettingAddress();
                    } else {
                        PlaceData geocodedPlace = resultData.getParcelable("google_api_place_data");
                        if (geocodedPlace != null) {
                            // A good answer here does not reset the instruction text.
                            // setPlaceForFromAddress clears stale pickup notes, refetches coverage
                            // and starts the public search-location download.
                            setPlaceForFromAddress(geocodedPlace);
                        } else {
                            showMapMoveInstructions();
                            showProblemGettingAddress();
                        }
                    }
                }
            }
        }
    };
    /**
     * Request code for the Search activity, checked in onActivityResult. It has the same value as
     * the fine-location permission code, but permission results arrive through
     * onRequestPermissionsResult, a separate callback.
     */
    private static final int ACTIVITY_SEARCH = 1;
    /**
     * Booking under construction. It is created in initializeNewBooking and replaced whole when a
     * booking arrives with the "isStart" extra.
     */
    BookingData mBooking = null;
    /**
     * current coverage loaded from server
     */
    private Coverage mCurrentCoverage = null;
    /**
     * Last centre coordinates, updated together with mMapCenter wherever a place is applied.
     */
    private double mCentreLat, mCentreLong;
    /**
     * Cleared by centreMapOnCurrentlySelectedPlace(false). The pan that follows such a
     * programmatic move then geocodes only when the selected place has no address, and the pan
     * responder sets this flag back to true.
     */
    private boolean
            mShouldAddressBeFetchedAfterMapCentering
            = true;
    /**
     * Geocoding command, created on the first delayed fetch and reused for later ones.
     */
    private GoogleGetAddressNetworkCommand mGoogleGetAddressNetworkCommand = null;
    private NewBookingAddressBar mFromAddressBar = null;
    private NewBookingAddressBar mToAddressBar = null;
    /**
     * Fixed centre pin drawn over the map. Its visibility doubles as state: INVISIBLE means a
     * route is on screen, which drawRoute and the My Location click both test.
     */
    ImageView mMarkerIV = null;
    private View mPickerTimeV = null;
    private UbiButton mPickerTimeMsg = null, mNoCarsMessage = null, mPickerTimeChangeB = null;
    private ImageButton mShowRoute = null;
    private PlaceEditV2 mPlaceEdit = null;
    private UbiActionButton mGetQuoteB = null;
    private UbiPassLuggIconFontActionButton mOptionsIB = null;
    private OptionsRow mPassengerCountV = null, mLuggageCountV = null;
    private View mOptionsV = null;
    private View mOptionsAccoutType = null;
    private UbiTextView mInstructionsTV = null;
    private RelativeLayout mFooterRL = null;
    private UbiMyLocationHomeButton mMyLocationB = null;
    /**
     * Debouncers for coverage and address requests, each created on first use with its own delay.
     * The address one's timestamp also filters stale geocode replies.
     */
    private DelayedExecutioner mDelayedCoverageHandler = null, mDelayedAddressHandler = null;
    /**
     * Current map centre. It is null until a place or camera position is known, and centring then
     * falls back to the user location.
     */
    private LatLng mMapCenter = null;
    /**
     * geo: URI from the launching intent. setUpToAddressForMapProvider handles it once and sets it
     * back to null.
     */
    private Uri mMapProviderUri = null;
    private VehicleSelectorAdapter mVehicleSelectorAdapter = null;
    private GridView mVehicleSelectorTwoWayView = null;
    private FrameLayout mVehicleSelectorContrainerLL = null;
    private RelativeLayout mNoCarsContainer = null;
    RelativeLayout optionsRL;
    private RelativeLayout mTimeSelectorContainerRL = null;
    private RelativeLayout mRlNocarsLoading = null;
    private TextView mTimeDetailsTV = null;
    private IconView mTimeDetailsIconIV = null;
    private UbiActionButton mTimeChangeB = null;
    private UbiActionButton mCallToBook = null;
    private ImageView mAddressBarBridgeIV = null;
    private UbiIconFontActionButton personalItemTick, businessItemTick;

    private UbiPassLuggIconFontActionButton bussinesText;
    private RelativeLayout bussinesOption;
    private RelativeLayout seperator;
    private UbiIconFontActionButton passengerIconInButton, luggageIconInButton;

    Button
            mPseudoActionBarBookNowB = null,
            mPseudoActionBarBookLaterB = null;
    private int mZoomLevel;
    /**
     * Running progress-bar animator, or null when none is running. It stops a second animator
     * being started while one is active.
     */
    private ProgressUpdater mWaitingForBookingProgressUpdater = null;
    /**
     * Set by the first coverageUpdated, so the Book Now tab is auto-clicked only once.
     */
    private Boolean hailingTabInitialised = false;
    /**
     * Set once the map has been placed from a location broadcast, a booking handover or a geo URI.
     * Later location broadcasts then leave the map where it is.
     */
    private Boolean initialLocationInitialies = false;
    private ProgressBar mWaitingStatusProgresPB;
    Context mContext;


    /**
     * Permission request codes. Only the fine-location result is acted on in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_ACCESS_FINE_LOCATION_PERMISSION = 1;
    private static final int REQUEST_READ_CONTACTS_PERMISSION = 2;
    private static final int REQUEST_CALL_PHONE_PERMISSION = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window is set to 32-bit colour with dithering and no window animations before the
        // layout is inflated.
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
        window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        window.setWindowAnimations(0);
        setContentView(R.layout.b_newbooking_v2);

        setUpMap();
        mContext = this;

        UbiAnalytics.getInstance();

        // Listens for the library's location-ready broadcast and is unregistered in onDestroy.
        registerReceiver(mLocationReceivedListener, new IntentFilter("com.mellabex.library.location.INIT_COMPLETED"));

        // Views are looked up and wired here, before any booking, coverage or tab setup touches
        // them.
        initializeAndSetupTheUserInterface();
        initializeNewBooking();
        Log.d("newlog", "initializeNewBooking 2: " + mBooking.getFrom().getLatitude() + "@@" + mBooking.getFrom().getLongitude());

        Log.d("newlog", "initializeNewBooking 3: " + mBooking.getFrom().getLatitude() + "@@" + mBooking.getFrom().getLongitude());
        // Runs after initializeNewBooking because it reads the booking and the fresh empty
        // Coverage.
        setPickUpTime();

        setupActionBar();
        Log.d("newlog", "initializeNewBooking 4: " + mBooking.getFrom().getLatitude() + "@@" + mBooking.getFrom().getLongitude());
        // Tab setup calls updateAvailableVehicleCategories(true), which reads mCurrentCoverage and
        // writes booking flags, so it must follow initializeNewBooking.
        setupActionBarTabs();
        checkForAppUpdatesAsync();

        setActionBarTitle(getString(R.string.mv_newbooking));
        Log.d("newlog", "initializeNewBooking 5: " + mBooking.getFrom().getLatitude() + "@@" + mBooking.getFrom().getLongitude());
        // When both push extras are present, the rate screen is tried first and the booking
        // details screen second. The normal setup (coverage passed in, phone permissions, map)
        // runs only when neither redirects or the extras are absent.
        if (!(getIntent().hasExtra("event_id") && getIntent().hasExtra("booking_id")) || !showRateScreenIfJobCompletedEvent()) {
            if (!(getIntent().hasExtra("event_id") && getIntent().hasExtra("booking_id")) || !showBookingDetailsScreenIfNeeded()) {

                Log.d("newlog", "initializeNewBooking 6: " + mBooking.getFrom().getLatitude() + "@@" + mBooking.getFrom().getLongitude());
                if (getIntent().hasExtra("coverage_data")) {
                    // Coverage handed over by the launching screen is applied at once as a
                    // first-time update. With no service enabled, this shows the searching state
                    // rather than the no-cars message.
                    mCurrentCoverage = getIntent().getParcelableExtra("coverage_data");
                    if (mCurrentCoverage != null) {
                        coverageUpdated(true);
                    }
                }

                Log.d("newlog", "initializeNewBooking 6: " + mBooking.getFrom().getLatitude() + "@@" + mBooking.getFrom().getLongitude());
                requestCallPermissions();
                setUpMap();

            }
        }
    }

    /**
     * Shows a long snackbar in warning colours on the coordinator layout, or on the content root
     * when the layout has none. It returns the snackbar so the caller can keep using it.
     */
    public Snackbar snackbar(String message) {
        View coordinatorLayout = findViewById(R.id.coordinator_layout);
        if (coordinatorLayout == null)
            coordinatorLayout = findViewById(android.R.id.content);
        Snackbar sb = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        TextView actionTextView = (TextView) sb.getView().findViewById(android.support.design.R.id.snackbar_action);
        actionTextView.setTypeface(MellabexLib.FONT_AWESOME_FONT);
        actionTextView.setTextColor(ContextCompat.getColor(this, R.color.snackbar_warning_text_color));

        TextView messageTextView = (TextView) sb.getView().findViewById(android.support.design.R.id.snackbar_text);
        messageTextView.setTypeface(MellabexLib.FONT_AWESOME_FONT);
        messageTextView.setTextColor(ContextCompat.getColor(this, R.color.snackbar_warning_text_color));
        messageTextView.setTextSize(12f);

        sb.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.snackbar_warning_background_color));
        sb.show();
        return sb;
    }

    /**
     * @return true if screen has been redirected to booking details screen
     */
    private boolean showBookingDetailsScreenIfNeeded() {
        // Both ids default to -1 when an extra is missing or not a number, because parseInt throws
        // NumberFormatException in either case.
        Integer eventId = -1, bookingId = -1;
        try {
            eventId = Integer.parseInt(getIntent().getStringExtra("event_id"));
        } catch (NumberFormatException e) {
        }
        try {
            bookingId = Integer.parseInt(getIntent().getStringExtra("booking_id"));
        } catch (NumberFormatException e) {
        }
        // The booking is looked up in the saved booking list first, then in the current journey.
        // Null is passed on when the current journey has a different id, and the details screen
        // opens even then.
        String savedBookingListJson = CommonUtils.getBookingListJSON();
        ArrayList<BookingData> bookingList = BookingUtils.parseBookingListResponse(this, savedBookingListJson);
        boolean handled = false;
        if (GcmIntentService.DRIVER_STARTED_JOB_EVENT_ID.equals(eventId) && bookingId != null) {

            BookingData booking = BookingUtils.getBookingDataForThisBookingFromList(bookingList, bookingId);
            if (booking == null) {
                booking = BookingData.loadCurrentJourneyNew();
                if (!(bookingId.equals(booking.getId()))) {
                    booking = null;
                }
            }
            goToBookginDetailsScreen(booking);
            handled = true;

        }
        return handled;
    }

    /**
     * @return true if screen has been redirected to rate booking screen
     */
    private boolean showRateScreenIfJobCompletedEvent() {
        // Same lookup as showBookingDetailsScreenIfNeeded, but keyed on the rating push event and
        // leading to RateBooking.
        Integer eventId = -1, bookingId = -1;
        try {
            eventId = Integer.parseInt(getIntent().getStringExtra("event_id"));
        } catch (NumberFormatException e) {
        }
        try {
            bookingId = Integer.parseInt(getIntent().getStringExtra("booking_id"));
        } catch (NumberFormatException e) {
        }
        String savedBookingListJson = CommonUtils.getBookingListJSON();
        ArrayList<BookingData> bookingList = BookingUtils.parseBookingListResponse(this, savedBookingListJson);
        boolean handled = false;
        if (GcmIntentService.RATING_PUSH_EVENT_ID.equals(eventId) && bookingId != null) {
            BookingData booking = BookingUtils.getBookingDataForThisBookingFromList(bookingList, bookingId);
            if (booking == null) {
                booking = BookingData.loadCurrentJourneyNew();
                if (!(bookingId.equals(booking.getId()))) {
                    booking = null;
                }
            }
            goToRateBookingScreen(booking);
            handled = true;
        }
        return handled;
    }

    @Override
    protected void setActionBarTitle(String title) {
        // Shows the logo icon with the text title turned off, so the title argument is never
        // displayed.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setIcon(R.drawable.logo_title_bar);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mLocationReceivedListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops library location updates while the screen is in the background. onResume restarts
        // listening through UbiLocationClient when Play services are present.
        MellabexLib.mLoc.stopListening();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the side menu with this screen's title.
        MenuListView.reset(this, getString(R.string.mv_newbooking));
        // The drawer button comes back only when the place editor is closed, so it stays disabled
        // during editing.
        if (!mPlaceEdit.isVisible())
            super.enableMenuDrawerButtonOnActionBar();
        UbiButton myLocation = (UbiButton) findViewById(R.id.bookingMyLocationIB);
        // Without Google Play services, the address bars, location button, instructions, time
        // picker and route button are hidden and no location listening starts.
        if (!CommonUtils.checkPlayServices(this)) {
            mFromAddressBar.setVisibility(View.INVISIBLE);
            mToAddressBar.setVisibility(View.INVISIBLE);
            myLocation.setVisibility(View.INVISIBLE);
            mInstructionsTV.setVisibility(View.INVISIBLE);
            mPickerTimeV.setVisibility(View.INVISIBLE);
            mShowRoute.setVisibility(View.INVISIBLE);
        } else {
            mFromAddressBar.setVisibility(View.VISIBLE);
            mToAddressBar.setVisibility(View.VISIBLE);
            myLocation.setVisibility(View.VISIBLE);
            showMapMoveInstructions();
            UbiLocationClient.getInstance().startListeningWithLocationClient(this);
        }

        initialiseAccountSelector();


        BookingData booking = (BookingData) getIntent().getParcelableExtra("com.mellabex.library.model.BookingData");
        boolean isStart = getIntent().getBooleanExtra("isStart", false);
        // Until the maps are ready, checkAndHandleMapProviderMode applies the booking instead.
        if (booking != null && isStart && isMapAvailable()) {
            mBooking = booking;
            // Clearing the extra stops the same booking from being applied again on the next
            // resume.
            getIntent().putExtra("com.mellabex.library.model.BookingData", (BookingData) null);
            initBookingFromExtra();
        }

        UbiAnalytics.getInstance().trackScreen("New Booking");
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        // Works out how the screen was launched (geo URI, booking handover or plain start) once a
        // map exists, before the content view is resized around it.
        checkAndHandleMapProviderMode();
        setContentViewIsLinear(false);
        adjustContentViewSize();
        if (isMapAvailable()) {
            try {

                // A MapsInitializer failure is only logged, and the rest of the map setup still
                // runs.
                MapsInitializer.initialize(this);


            } catch (Exception e) {
                Logger.LOG("UbiC/B.Map", "MapsInitializer Error:" + e.getMessage());
            }
            // Initial zoom for pickup selection, applied only on the Google map path.
            mZoomLevel = mInitialZoomLevelPickUp;

            addMapEventListeners();
            hideGoogleMapBuiltInButtons();
        }

    }
    @Override
    public void onMapReady(MapzenMap mapzenMap) {
        // The Mapzen path only attaches the pan responder; built-in buttons and zoom setup are
        // handled on the Google map path.
        super.onMapReady(mapzenMap);
        addMapEventListeners();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest extras, such as
        // onResume's booking extra.
        setIntent(intent);
    }


    /**
     * Centres on the user location once, when a location-ready broadcast arrives after the map
     * controller exists. Simulating a My Location click also clears any route and geocodes the
     * position.
     */
    private BroadcastReceiver mLocationReceivedListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mMapController != null && !initialLocationInitialies) { // centre the map only once, after the first location is received
                initialLocationInitialies = true;
                myLocationOnClickListener.onClick(null);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Captured before any change. Only when no pickup existed does a cancelled search lead to
        // re-centring below.
        PlaceData old_selection = mBooking.getFrom();
        if (requestCode == ACTIVITY_SEARCH && resultCode == RESULT_OK) {
            showMapMoveInstructions();
            PlaceData place = data.getParcelableExtra("com.mellabex.library.model.PlaceData");
            if (place != null) {
                // setPlace applies the chosen place to whichever bar was selected before Search
                // opened. That also schedules a coverage request.
                setPlace(place);
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        removeAllMarkersAndClearMap();
                    }
                };
                // After 100 ms, markers are cleared and the map re-centres on the new place
                // without geocoding again, once the map view has been made visible at the end of
                // this method.
                handler.postDelayed(runnable, 100);

            } else {
                Logger.LOG("UbiC/Map", "onActivityResult: place could not be obtained, ACTIVITY_SEARCH / PARCEL_PLACE_DATA");
            }
        } else {
            if (old_selection == null) {
                showMapMoveInstructions();
                // With no pickup before the search, a valid place on the selected bar sets the map
                // centre. Otherwise the From case falls back to the user location and the To case
                // re-applies the pickup, each returning early.
                if (mFromAddressBar.isSelected()) {
                    PlaceData place = mBooking.getFrom();
                    if (place != null && place.isValid(this)) {
                        mCentreLat = place.getLatitude();
                        mCentreLong = place.getLongitude();
                        mMapCenter = new LatLng(mCentreLat, mCentreLong);
                    } else {
                        setUserLocationAndMapIt();
                        return;
                    }
                } else {
                    PlaceData place = mBooking.getTo();
                    if (place != null && place.isValid(this)) {
                        mCentreLat = place.getLatitude();
                        mCentreLong = place.getLongitude();
                        mMapCenter = new LatLng(mCentreLat, mCentreLong);
                    } else {
                        setPlace(mBooking.getFrom());
                        Handler handler = new Handler();
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                centreMapOnCurrentlySelectedPlace(false);
                            }
                        };
                        handler.postDelayed(runnable, 100);
                        return;
                    }
                }
                // The centring is posted 100 ms later, after the map view below has been made
                // visible.
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        centreMapOnCurrentlySelectedPlace(false);
                    }
                };
                handler.postDelayed(runnable, 100);
            }
        }
        // hideTimePickerWithAnimation set the map view GONE before Search opened. It is shown
        // again here together with its overlay controls.
        findViewById(R.id.map).setVisibility(View.VISIBLE);
        showOnScreenElementsDuringMapDrag();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the topmost layer first: the place editor (saving its edits), then the
        // options view, then the account picker. Only when none is open does it finish the screen.
        // Every path returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mPlaceEdit.isVisible()) {
                savePlaceEditDataAndHide();
            } else if (mOptionsV.getVisibility() == View.VISIBLE) {
                hideOptionsPickerWithAnimation();
            } else if (mOptionsAccoutType.getVisibility() == View.VISIBLE) {
                hideOptionsPickerWithAnimation();
            } else {
                finish();
            }
        }
        return false;
    }

    // *************
    // ***         UI UPDATE/INITIZLISATION  SECTION		***
    // *************
    private void MethodsSection() {
    }

    private void resetExtraInstructionsInPlaceEdit() {
        // Clears the notes in the editor and in the booking's journey data, which is read and
        // written back.
        mPlaceEdit.showExtraInstructions("");
        JourneyOptionalData optional = mBooking.getJourneyOptionalData();
        optional.setPickupNotes("");
        mBooking.setJourneyOptionalData(optional);
    }

    private void checkAndControlTimePickerAndRouteButtonVisibility() {
        // Hailing hides the time picker and route button. Otherwise they are offered only when
        // both addresses are non-empty, and nothing is hidden when either is empty.
        if (isHailingEnabled()) {
            mPickerTimeV.setVisibility(View.INVISIBLE);
            mShowRoute.setVisibility(View.INVISIBLE);
        } else {
            if (mBooking.getTo() != null &&
                    !mBooking.getTo().getFullAddress().equalsIgnoreCase("") &&
                    mBooking.getFrom() != null &&
                    !mBooking.getFrom().getFullAddress().equalsIgnoreCase("")) {
                showTimePickerAndRouteButton();
            }
        }
    }

    /**
     * Shows a transient instruction on the screen
     *
     * @param message transient instruction message (e.g. "please move the map so marker points at the place you would like booked in", "no driver for 20 minutes"...)
     */
    final void showInstruction(String message) {
        // Concatenating with an empty string makes a null message show as "null" instead of
        // failing.
        mInstructionsTV.setText("" + message);
    }

    private void showMapMoveInstructions() {
        if (mFromAddressBar.isSelected()) {
            mInstructionsTV.setText(R.string.b_nb_from_instruction);
        } else {
            mInstructionsTV.setText(R.string.b_nb_to_instruction);
        }
    }

    /**
     * Writes the map centre into the selected place, so the geocode reply and later coverage
     * requests use the same coordinates. A null place is left untouched.
     */
    private void setMapCenterAsFromToCordinates() {
        PlaceData place;

        if (mFromAddressBar.isSelected()) {
            place = mBooking.getFrom();
        } else {
            place = mBooking.getTo();
        }
        if (place != null) {
            place.setLatitude(mMapCenter.latitude);
            place.setLongitude(mMapCenter.longitude);
        }
    }

    /**
     * Initiates use of address fetching process
     */
    private void fetchAddressForMapCenter() {
        // The handler is built on first use with the 300 ms address delay. The selected bar
        // switches to its searching state at once, and the geocode runs when the handler fires
        // mFetchAddressRunnable.
        if (mDelayedAddressHandler == null) {
            mDelayedAddressHandler = new DelayedExecutioner(mFetchAddressRunnable, DELAY_TO_FETCH_ADDRESS_MS);
        }
        setAddressBarToSearchingMode();
        mDelayedAddressHandler.delayedExecute();
    }

    private Runnable mFetchAddressRunnable = new Runnable() {

        @Override
        public void run() {
            fetchAddressForMapCenterDelayed();
        }

    };

    private void fetchAddressForMapCenterDelayed() {
        // The handler's timestamp is read before the request and sent with it, so the response
        // listeners can compare it against newer requests.
        long lastLocationTimestamp = mDelayedAddressHandler.getLastLocationTimestamp();

        setMapCenterAsFromToCordinates();
        if (mGoogleGetAddressNetworkCommand == null) {
            mGoogleGetAddressNetworkCommand = new GoogleGetAddressNetworkCommand();
        }
        // The response listener is chosen by bar, so each reply updates the bar that was selected
        // when the request was sent.
        if (mFromAddressBar.isSelected()) {

            mGoogleGetAddressNetworkCommand.execute(this, mFromAddressNetworkCommandResponse, mMapCenter.latitude, mMapCenter.longitude, lastLocationTimestamp);
        } else {
            mGoogleGetAddressNetworkCommand.execute(this, mToAddressNetworkCommandResponse, mMapCenter.latitude, mMapCenter.longitude, lastLocationTimestamp);
        }
    }

    private void setAddressBarToSearchingMode() {
        if (mFromAddressBar.isSelected()) {
            mFromAddressBar.setSearching();
        } else {
            mToAddressBar.setSearching();
        }
    }

    private boolean isFromAddressBarInSearchingMode() {
        return mFromAddressBar.isSearching();
    }

    private boolean isToAddressBarInSearchingMode() {
        return mToAddressBar.isSearching();
    }

    private void showOptionsPopup() {
        disableMenuDrawerButtonOnActionBar(false);
        showOptionsPickerWithAnimation();
    }

    private void setUpForFromAddressInput() {
        // Selecting a bar also swaps the centre pin between the pickup and drop-off drawables via
        // setFromMarker and setToMarker.
        mFromAddressBar.setSelection(true);
        mToAddressBar.setSelection(false);
        setFromMarker();
    }

    private void setUpForToAddressInput() {
        mFromAddressBar.setSelection(false);
        mToAddressBar.setSelection(true);
        setToMarker();
    }

    private void setFromMarker() {
        // The drawable is set as the pin's background, not its image content.
        mMarkerIV.setBackgroundDrawable(getResources().getDrawable(R.drawable.pickupmapicon));
    }

    private void setToMarker() {
        mMarkerIV.setBackgroundDrawable(getResources().getDrawable(R.drawable.dropoffmapicon));
    }

    /**
     * Set up relevant listeners and show view with choose time picker
     */
    private void initializeAndSetupTheUserInterface() {
        // Looks up every view, wires the click listeners and applies the dynamic colours and
        // drawables. The vehicle selector adapter starts empty and is filled when coverage
        // arrives.
        mFromAddressBar = (NewBookingAddressBar) findViewById(R.id.bookingFromAddressV);
        mToAddressBar = (NewBookingAddressBar) findViewById(R.id.bookingToAddressV);
        mFromAddressBar.setAddressBarType(NewBookingAddressBar.FROM_ADDRESSBAR_TYPE);
        mToAddressBar.setAddressBarType(NewBookingAddressBar.TO_ADDRESSBAR_TYPE);
        mFromAddressBar.setAddress("");
        mToAddressBar.setAddress("");
        mFromAddressBar.getAddressBarButton().setOnClickListener(fromAddressSearchOnClickListener);
        mFromAddressBar.getEditButton().setOnClickListener(fromAddressEditOnClickListener);
        mFromAddressBar.getRefreshButton().setOnClickListener(fromAddressRefreshButtonOnClickListener);
        mToAddressBar.getAddressBarButton().setOnClickListener(toAddressSearchOnClickListener);
        mToAddressBar.getEditButton().setOnClickListener(toAddressEditOnClickListener);
        mToAddressBar.getRefreshButton().setOnClickListener(toAddressRefreshButtonOnClickListener);
        // The From bar starts selected, matching the pickup pin set below.
        mFromAddressBar.setSelection(true);
        mAddressBarBridgeIV = (ImageView) findViewById(R.id.b_nb_addressbar_bridge_iv);
        mAddressBarBridgeIV.setBackgroundColor(DynamicColors.getAddressbarBackgroundColor());

        mMyLocationB = (UbiMyLocationHomeButton) findViewById(R.id.bookingMyLocationIB);
        mMyLocationB.setOnClickListener(myLocationOnClickListener);
        mPickerTimeV = findViewById(R.id.bookingPickUpTimeV);
        mPickerTimeV.setBackgroundDrawable(DynamicDrawables.getBoxWhiteGreyBorder(getResources()));
        // A null click listener makes the time box clickable without an action, so taps on it do
        // not reach the map beneath.
        mPickerTimeV.setOnClickListener(null);
        mPickerTimeMsg = (UbiButton) findViewById(R.id.bookingPickUpTimeV).findViewById(R.id.b_nb_time_picker_msg_B);
        mNoCarsMessage = (UbiButton) findViewById(R.id.b_no_cars_text);
        mNoCarsMessage.setTextColor(DynamicColors.getAddressBarBorderContent());
        mPickerTimeChangeB = (UbiButton) findViewById(R.id.bookingPickUpTimeV).findViewById(R.id.b_nb_time_picker_change_B);
        mPickerTimeV.setVisibility(View.INVISIBLE);
        mPickerTimeMsg.setTextColor(DynamicColors.getAddressBarBorderContent());
        mPickerTimeMsg.setOnClickListener(pickerOnClickListener);
        mPickerTimeChangeB.setOnClickListener(pickerOnClickListener);
        mPickerTimeChangeB.setTextColor(DynamicColors.getAddressBarBorderContent());

        mMarkerIV = (ImageView) findViewById(R.id.bookingmarkerIV);
        setFromMarker();

        mShowRoute = (ImageButton) findViewById(R.id.bookingShowRouterIB);
        mShowRoute.setOnClickListener(showRouteOnClickListener);
        mShowRoute.setVisibility(View.INVISIBLE);
        mShowRoute.setBackgroundDrawable(DynamicDrawables.getButtonHomeScreen(getResources()));


        mPlaceEdit = (PlaceEditV2) findViewById(R.id.placeEditView);
        mPlaceEdit.getDoneButton().setOnClickListener(placeEditDoneOnClickListener);

        mGetQuoteB = (UbiActionButton) findViewById(R.id.newbooking_getaquoteB);
        mGetQuoteB.setOnClickListener(getQuoteOnClickListener);

        optionsRL = (RelativeLayout) findViewById(R.id.newbooking_addPassengersRL);
        optionsRL.setOnClickListener(optionsOnClickListener);
        optionsRL.setBackgroundDrawable(DynamicDrawables.getPassengerLuggButtonBackgroundDrawable());
        passengerIconInButton = (UbiIconFontActionButton) findViewById(R.id.newbooking_addPassengers_passenger);
        UIUtils.correctWidth(passengerIconInButton, passengerIconInButton.getLayoutParams().width);
        passengerIconInButton.setBackgroundColor(DynamicColors.getPassLuggButtonBackgroundColor());
        passengerIconInButton.setTextColor(DynamicColors.getPassLuggButtonTextColor());
        luggageIconInButton = (UbiIconFontActionButton) findViewById(R.id.newbooking_addPassengers_luggage);
        UIUtils.correctWidth(luggageIconInButton, luggageIconInButton.getLayoutParams().width);
        luggageIconInButton.setBackgroundColor(DynamicColors.getPassLuggButtonBackgroundColor());
        luggageIconInButton.setTextColor(DynamicColors.getPassLuggButtonTextColor());
        mOptionsIB = (UbiPassLuggIconFontActionButton) findViewById(R.id.newbooking_addPassengersCountB);

        mOptionsIB.updateButtonFor(mBooking);
        // The options button label comes from the stored selected account id. A negative value,
        // including the -1 default, means personal.
        if (MellabexLib.getSharedPrefs().getInt("selected_account_id", -1) < 0) {
            mOptionsIB.setText(R.string.personal);
        } else {
            mOptionsIB.setText(R.string.business);

        }
        // correctWidth returns the view it adjusted, and that return value replaces the field.
        mOptionsIB = (UbiPassLuggIconFontActionButton) UIUtils.correctWidth(mOptionsIB, mOptionsIB.getLayoutParams().width);
        mOptionsV = findViewById(R.id.optionsV);
        mOptionsV.setOnClickListener(optionsPopUpHideClickListener);
        // Setting a null listener still makes the inner panel clickable. Taps inside it are
        // consumed there and do not reach the outer view's hide listener.
        mOptionsV.findViewById(R.id.pickerOptionsRL).setOnClickListener(null);
        UbiActionButton btnDismiss = (UbiActionButton) mOptionsV.findViewById(R.id.optionsDoneB);
        btnDismiss.setOnClickListener(optionsPopUpDoneOnClickListener);
        mPassengerCountV = (OptionsRow) mOptionsV.findViewById(R.id.passengerRow);
        mPassengerCountV.setOptionRowType(OptionsRow.PASSENGER_TYPE);
        // Starting counts are one passenger and no large luggage.
        mPassengerCountV.setOptionValue(1);
        mLuggageCountV = (OptionsRow) mOptionsV.findViewById(R.id.luggageRow);
        mLuggageCountV.setOptionRowType(OptionsRow.LUGGAGE_TYPE);
        mLuggageCountV.setOptionValue(0);

        mOptionsAccoutType = findViewById(R.id.optionsV_accounttype);
        mOptionsAccoutType.setOnClickListener(optionsPopUpHideClickListener);
        mOptionsAccoutType.setBackgroundColor(getResources().getColor(R.color.white));
        UbiPassLuggIconFontActionButton optionsTitle = (UbiPassLuggIconFontActionButton) mOptionsAccoutType.findViewById(R.id.picker_title_text);
        optionsTitle.setText(R.string.change_profile);
        optionsTitle.setBackgroundColor(getResources().getColor(R.color.white));
        optionsTitle.setTextColor(getResources().getColor(R.color.black));
        UbiIconFontActionButton business = (UbiIconFontActionButton) mOptionsAccoutType.findViewById(R.id.picker_bussiness_icon);
        business.setBackgroundColor(getResources().getColor(R.color.white));
        business.setTextColor(getResources().getColor(R.color.black));
        businessItemTick = (UbiIconFontActionButton) mOptionsAccoutType.findViewById(R.id.picker_bussines_tick);
        businessItemTick.setBackgroundColor(getResources().getColor(R.color.white));
        businessItemTick.setTextColor(getResources().getColor(R.color.black));
        UbiIconFontActionButton personal = (UbiIconFontActionButton) mOptionsAccoutType.findViewById(R.id.picker_personal_icon);
        personal.setBackgroundColor(getResources().getColor(R.color.white));
        personal.setTextColor(getResources().getColor(R.color.black));
        personalItemTick = (UbiIconFontActionButton) mOptionsAccoutType.findViewById(R.id.picker_personal_tick);
        personalItemTick.setBackgroundColor(getResources().getColor(R.color.white));
        personalItemTick.setTextColor(getResources().getColor(R.color.black));

        bussinesText = (UbiPassLuggIconFontActionButton) mOptionsAccoutType.findViewById(R.id.picker_bussines_text);
        bussinesText.setText(R.string.business);
        bussinesText.setBackgroundColor(getResources().getColor(R.color.white));
        bussinesText.setTextColor(getResources().getColor(R.color.black));
        UbiPassLuggIconFontActionButton personalText = (UbiPassLuggIconFontActionButton) mOptionsAccoutType.findViewById(R.id.picker_personal_text);
        personalText.setText(R.string.personal);
        personalText.setBackgroundColor(getResources().getColor(R.color.white));
        personalText.setTextColor(getResources().getColor(R.color.black));
        RelativeLayout personalOption = (RelativeLayout) mOptionsAccoutType.findViewById(R.id.pickerOptionsPersonal);
        bussinesOption = (RelativeLayout) mOptionsAccoutType.findViewById(R.id.pickerOptionsBussiness);
        seperator = (RelativeLayout) mOptionsAccoutType.findViewById(R.id.seperator);
        // Called only after the business row, separator and tick views above are assigned, because
        // it sets their visibility.
        initialiseAccountSelector();
        // Stores the account_id preference (default -1) as the selected account and ticks
        // business. It then closes the picker, shows progress and schedules a coverage request for
        // the new account.
        bussinesOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = MellabexLib.getSharedPrefs().edit();
                int accountId = MellabexLib.getSharedPrefs().getInt("account_id", -1);
                Log.d("msnew", "onClick: " + accountId);
                editor.putInt("selected_account_id", accountId);
                editor.commit();
                mOptionsIB.setText(R.string.business);
                businessItemTick.setVisibility(View.VISIBLE);
                personalItemTick.setVisibility(View.GONE);
                hideOptionsPickerWithAnimation();
                showProgressbar();
                getCoverageDetailsFromServer();
            }
        });
        // Stores -1, the value the rest of the screen reads as the personal account.
        personalOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = MellabexLib.getSharedPrefs().edit();
                mOptionsIB.setText(R.string.personal);
                businessItemTick.setVisibility(View.GONE);
                personalItemTick.setVisibility(View.VISIBLE);
                editor.putInt("selected_account_id", -1);
                editor.commit();
                hideOptionsPickerWithAnimation();
                showProgressbar();
                getCoverageDetailsFromServer();
            }
        });

        UbiZoomInHomeButton zoominIB = (UbiZoomInHomeButton) findViewById(R.id.bookingZoomInIB);
        zoominIB.setOnClickListener(zoomInOnClickListener);
        UbiZoomOutHomeButton zoomOutIB = (UbiZoomOutHomeButton) findViewById(R.id.bookingZoomOutIB);
        zoomOutIB.setOnClickListener(zoomOutOnClickListener);

        mInstructionsTV = (UbiTextView) findViewById(R.id.bookingInstructionsTV);
        mInstructionsTV.setVisibility(View.VISIBLE);

        mFooterRL = (RelativeLayout) findViewById(R.id.footerLL);
        mFooterRL.setBackgroundColor(DynamicColors.getNavigationBarBackgroundColor());


        UIUtils.disableHardwareAccelerationFor((ImageView) findViewById(R.id.b_nb_dotted_line));

        mVehicleSelectorContrainerLL = (FrameLayout) findViewById(R.id.vehicle_selector_container_ll);
        mNoCarsContainer = (RelativeLayout) findViewById(R.id.vehicle_selector_no_cars_container);
        mTimeSelectorContainerRL = (RelativeLayout) findViewById(R.id.b_nb_time_container_rl);
        mTimeDetailsTV = (TextView) findViewById(R.id.b_nb_time_details_tv);
        mTimeDetailsIconIV = (IconView) findViewById(R.id.b_nb_clock_icon_tv);
        mTimeDetailsIconIV.setTypeface(IconFontUtils.getIconFontTypeface());
        mTimeDetailsIconIV.setTextColor(DynamicColors.getActionButtonBackgroundSelectedColor());
        mTimeChangeB = (UbiActionButton) findViewById(R.id.b_nb_time_change_b);
        mTimeChangeB.setOnClickListener(pickerOnClickListener);
        mCallToBook = (UbiActionButton) findViewById(R.id.b_call_to_book);
        mCallToBook.setOnClickListener(callToBookOnClickListener);

        mTimeSelectorContainerRL.setBackgroundColor(DynamicColors.getNavigationBarBackgroundColor());
        mNoCarsContainer.setBackgroundColor(DynamicColors.getVehicleSelectorBackgroundColor());
        mNoCarsContainer.setVisibility(View.INVISIBLE);

        mVehicleSelectorTwoWayView = (GridView) findViewById(R.id.b_newbooking_vehicleSelector_twv);
        mVehicleSelectorAdapter = new VehicleSelectorAdapter(this, 0, new ArrayList<VehicleCategory>());


        // mCurrentCoverage is still null here, so both checks fall back to BusinessLogic. Hailing
        // and pre-booking set the selector up the same way. With neither enabled, the grid gets no
        // adapter at this point.
        if (isHailingEnabled()) {
            mVehicleSelectorTwoWayView.setAdapter(mVehicleSelectorAdapter);
            mVehicleSelectorTwoWayView.setNumColumns(2);
            mVehicleSelectorContrainerLL.setBackgroundColor(DynamicColors.getVehicleSelectorBackgroundColor());
            mVehicleSelectorContrainerLL.setVisibility(View.VISIBLE);
            mVehicleSelectorTwoWayView.setOnItemClickListener(mVehicleSelectorItemSelectListner);
            mTimeSelectorContainerRL.setVisibility(View.VISIBLE);
        } else if (isPreBookingEnabled()) {
            mVehicleSelectorTwoWayView.setAdapter(mVehicleSelectorAdapter);
            mVehicleSelectorTwoWayView.setNumColumns(2);
            mVehicleSelectorContrainerLL.setBackgroundColor(DynamicColors.getVehicleSelectorBackgroundColor());
            mVehicleSelectorContrainerLL.setVisibility(View.VISIBLE);
            mVehicleSelectorTwoWayView.setOnItemClickListener(mVehicleSelectorItemSelectListner);
            mTimeSelectorContainerRL.setVisibility(View.VISIBLE);
        }
        mWaitingStatusProgresPB = (ProgressBar) findViewById(R.id.b_bookinginfo_v3_status_progress_pb);
        mWaitingStatusProgresPB.setVisibility(View.INVISIBLE);
        // Same maximum that ProgressUpdater wraps at, so one sweep fills the bar.
        mWaitingStatusProgresPB.setMax(TOTAL_WAITING_TIME_MS);
        mPseudoActionBarBookNowB = (Button) findViewById(R.id.b_new_booking_pseudo_ab_book_now_b);
        mPseudoActionBarBookLaterB = (Button) findViewById(R.id.b_new_booking_pseudo_ab_book_later_b);

        // The adapter is still empty, so this holds whatever it reports with no categories.
        mSelectedVehicleCategory = mVehicleSelectorAdapter.getSelectedVehicleCategory();
        mRlNocarsLoading = (RelativeLayout) findViewById(R.id.rl_pb_cars_loading);
    }

    private void initialiseAccountSelector() {
        // The business row appears only when a non-empty account name is stored. Its label is that
        // name in parentheses after the business caption.
        if (MellabexLib.getSharedPrefs().getString("account_name", "") != null && MellabexLib.getSharedPrefs().getString("account_name", "").length() > 0) {
            bussinesOption.setVisibility(View.VISIBLE);
            seperator.setVisibility(View.VISIBLE);
            String bName = MellabexLib.getSharedPrefs().getString("account_name", "");
            bussinesText.setText(getString(R.string.busines_paran) + bName + ")");
        } else {
            bussinesOption.setVisibility(View.GONE);
            seperator.setVisibility(View.GONE);
        }
        // The ticks follow the same rule as the options button: a negative selected id means
        // personal.
        if (MellabexLib.getSharedPrefs().getInt("selected_account_id", -1) < 0) {
            businessItemTick.setVisibility(View.GONE);
            personalItemTick.setVisibility(View.VISIBLE);
        } else {
            businessItemTick.setVisibility(View.VISIBLE);
            personalItemTick.setVisibility(View.GONE);
        }

    }

    /**
     * Centre map on the last known user location, asking for the location permission if needed
     */
    private void setUserLocationAndMapIt() {
        // Without the permission it asks for it and stops; a grant arrives in
        // onRequestPermissionsResult, which calls this again. With the permission, a null
        // last-known location does nothing. Otherwise the location becomes the selected bar's
        // place, is geocoded and is centred with address fetching on.
        if (ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestReadFineLocationPermission();
        } else {
            Location lastLocation = UbiLocationClient.getInstance().getLastKnownLocation();
            if (lastLocation != null) {
                PlaceData place = new PlaceData();
                place.setLatitude(lastLocation.getLatitude());
                place.setLongitude(lastLocation.getLongitude());
                setPlace(place);
                fetchAddressForMapCenter();
                centreMapOnCurrentlySelectedPlace();
                updateGoogleMapBlueDotToCurrentLocation();
            }
        }
    }

    private void setUserLocationAndMapItMapzen() {
        if (ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestReadFineLocationPermission();
        } else {
            Location lastLocation = UbiLocationClient.getInstance().getLastKnownLocation();
            if (lastLocation != null) {
                PlaceData place = new PlaceData();
                place.setLatitude(lastLocation.getLatitude());
                place.setLongitude(lastLocation.getLongitude());
                setPlace(place);
                fetchAddressForMapCenter();
                centreMapOnCurrentlySelectedPlace();
                updateGoogleMapBlueDotToCurrentLocation();
            }
        }
    }

    /**
     * Asks for fine location when it is not granted. If it already is, the user location is mapped
     * straight away.
     */
    private void requestReadFineLocationPermission() {
        if (ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_ACCESS_FINE_LOCATION_PERMISSION);

        } else {
            setUserLocationAndMapIt();
        }
    }

    /**
     * Contacts and phone-call permissions are requested separately. Neither result is handled in
     * onRequestPermissionsResult.
     */
    private void requestCallPermissions() {
        // Permission has not been granted and must be requested.
        if (ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    REQUEST_READ_CONTACTS_PERMISSION);
        }
        if (ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE},
                    REQUEST_CALL_PHONE_PERMISSION);
        }
    }

    /**
     * Callback received when a permission request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only the fine-location result is acted on. A grant retries setUserLocationAndMapIt, and
        // a denial or empty result leaves the map where it is.
        switch (requestCode) {
            case REQUEST_ACCESS_FINE_LOCATION_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setUserLocationAndMapIt();
                }
                return;
            }
        }
    }

    private void setPlace(PlaceData place) {
        // Sends the place to whichever bar is selected, so the same call serves pickup and
        // drop-off.
        if (mFromAddressBar.isSelected()) {
            setPlaceForFromAddress(place);
        } else {
            setPlaceForToAddress(place);
        }
    }

    private void setPlaceForFromAddress(PlaceData place) {
        if (mBooking != null && place != null) {
            // Pickup notes are cleared when the new address differs from the old one, ignoring
            // case. This expects a non-null current pickup.
            if (!mBooking.getFrom().getFullAddress().equalsIgnoreCase(place.getFullAddress())) {
                mBooking.getJourneyOptionalData().setPickupNotes("");
            }
            mFromAddressBar.setAddress(place.getFullAddress());
            mBooking.setFrom(place);
            checkAndControlTimePickerAndRouteButtonVisibility();
            mCentreLat = place.getLatitude();
            mCentreLong = place.getLongitude();
            mMapCenter = new LatLng(mCentreLat, mCentreLong);
            // Starts the progress animation, then schedules a delayed coverage request for the new
            // pickup.
            showProgressbar();
            getCoverageDetailsFromServer();

            // Also starts downloading public search locations around the new pickup, with no
            // response listener.
            new DownloadPublicLocationsForSearchNetworkCommand().execute(this, null, new LatLng(place.getLatitude(), place.getLongitude()));


        }
    }

    private void showProgressbar() {
        // Starts an animator only when none is running. Repeated place changes share one animator
        // until the coverage reply stops it.
        if (mWaitingForBookingProgressUpdater == null) {
            mWaitingStatusProgresPB.setProgressDrawable(DynamicDrawables.getHorizontalProgressBarDrawable(getResources()));
            mWaitingStatusProgresPB.setProgress(0);
            mWaitingStatusProgresPB.setVisibility(View.VISIBLE);

            mWaitingForBookingProgressUpdater = new ProgressUpdater();
            mWaitingForBookingProgressUpdater.execute();
        }
    }

    /**
     * Unlike the pickup path, driver notes are kept and no public-location download starts.
     */
    private void setPlaceForToAddress(PlaceData place) {
        if (mBooking != null && place != null) {
            mToAddressBar.setAddress(place.getFullAddress());
            mBooking.setTo(place);
            checkAndControlTimePickerAndRouteButtonVisibility();
            mCentreLat = place.getLatitude();
            mCentreLong = place.getLongitude();
            mMapCenter = new LatLng(mCentreLat, mCentreLong);

            showProgressbar();
            getCoverageDetailsFromServer();
        }
    }

    private void setPickUpTime() {
        // With no date chosen outside hailing, the label prompts in red bold to choose a time.
        // Otherwise it shows the pickup time text in bold.
        if (mBooking != null && mBooking.getDate() == null && !isHailingEnabled()) {
            mPickerTimeMsg.setText(Html
                    .fromHtml(getString(R.string.b_nb_pick_up_time_bold_with_space) + "<font color='red'><B>" + getString(R.string.choose_time) + "</B></font>"));
        } else {
            String timeToDisplay = getPickupTimeMessageString();
            mPickerTimeMsg.setText(Html
                    .fromHtml(getString(R.string.b_nb_pick_up_time_bold_with_space) + "<B>" + timeToDisplay + "</B>"));

        }
    }

    private String getPickupTimeMessageString() {
        // Starts from the formatted booking date and reads the coverage ETA. A valid ASAP
        // threshold below the ETA switches to an absolute time. Otherwise a date shown as the ASAP
        // text becomes either "not covered" (ETA 0) or the within-N-minutes phrase.
        String timeToDisplay = DateDisplay.getFormattedDateTwoLines(mBooking.getDate(), this);
        int defaultMinutesForEta = mCurrentCoverage.getHailingData().getDefaultMinutesForEta();

        float minThresholdForAsap = -1;
        try {
            // The threshold comes from publisher params. A non-numeric value leaves -1, which
            // turns the threshold branch off.
            minThresholdForAsap = Float.parseFloat(DynamicApplicationConfiguration.getInstance().getPublisherParams().getAsapThresholdMins());
        } catch (NumberFormatException e) {
        }

        // Example: threshold "30" with ETA 45 takes the absolute-time branch. ETA 10, with the
        // date formatted as the ASAP text, gives the within-10-minutes phrase. ETA 0 gives "not
        // covered".
        if (minThresholdForAsap >= 0 && defaultMinutesForEta > minThresholdForAsap) {
            timeToDisplay = getPickupTimeMessageStringWhenCoverageTimeExceedsThreshold();
        } else {
            if (timeToDisplay.equalsIgnoreCase(getResources().getString(R.string.b_tp_asap_2))) {
                if (defaultMinutesForEta == 0) {
                    timeToDisplay = getString(R.string.not_covered);
                } else {
                    timeToDisplay = PlaceHolderString.getString(getResources(), R.string.b_nb_within_20_minutes_format, defaultMinutesForEta);
                }
            }
        }


        return timeToDisplay;
    }

    private String getPickupTimeMessageStringWhenCoverageTimeExceedsThreshold() {

        // Returns the later of the booking time and now plus the ETA, labelled "today", "tomorrow"
        // or with weekday and date. With no booking date the booking calendar stays at now, so now
        // plus the ETA is used.
        int defaultMinutesForEta = mCurrentCoverage.getHailingData().getDefaultMinutesForEta();

        Calendar bookingCal = Calendar.getInstance(LocaleUtils.getAppLocale());
        if (mBooking.getDate() != null) {
            bookingCal.setTime(mBooking.getDate());
        }

        Calendar todayCalendar = Calendar.getInstance(LocaleUtils.getAppLocale());
        Calendar etaCalendar = (Calendar) todayCalendar.clone();
        etaCalendar.add(Calendar.MINUTE, defaultMinutesForEta);

        int bookDay = bookingCal.get(Calendar.DAY_OF_MONTH);
        int today = todayCalendar.get(Calendar.DAY_OF_MONTH);
        int etaDay = etaCalendar.get(Calendar.DAY_OF_MONTH);

        Calendar calendarInAction;
        int dayInAction;
        // Example: just before midnight with a 30-minute ETA, the ETA time falls on the next day
        // of the month, which gives "tomorrow" with the time. A later time on the same day gives a
        // day difference of 0 and uses the weekday-and-date format.
        if (bookingCal.after(etaCalendar)) {
            calendarInAction = bookingCal;
            dayInAction = bookDay;
        } else {
            calendarInAction = etaCalendar;
            dayInAction = etaDay;
        }

        String result;
        // A time not after now, as with an ETA of 0 and no later booking, gets the "today" prefix.
        if (calendarInAction.after(todayCalendar)) {
            if (dayInAction - today == 1) {
                SimpleDateFormat format = new SimpleDateFormat("hh:mm a", LocaleUtils.getAppLocale());
                String strTime = format.format(calendarInAction.getTime());
                result = getString(R.string.tomorrow) + " " + strTime;
            } else {
                SimpleDateFormat format = new SimpleDateFormat("EEE dd MMM hh:mm a", LocaleUtils.getAppLocale());
                String strTime = format.format(calendarInAction.getTime());
                result = strTime + "";
            }
        } else {
            SimpleDateFormat format = new SimpleDateFormat("hh:mm a", LocaleUtils.getAppLocale());
            String strTime = format.format(calendarInAction.getTime());
            result = getString(R.string.today) + " " + strTime;
        }

        return result;
    }

    private void showOptionsPickerWithAnimation() {
        // Shows the account picker and grows five of its rows from zero to full size over 150 ms.
        // The scale pivots at the options button's left edge and 500 pixels down.
        mOptionsAccoutType.setVisibility(View.VISIBLE);
        AnimationSet set = new AnimationSet(true);
        Animation animation = new ScaleAnimation(0.0f, +1.0f, 0.0f, +1.0f,
                Animation.ABSOLUTE, mOptionsIB.getLeft(),
                Animation.ABSOLUTE, 500.0f);
        set.addAnimation(animation);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(150);
        mOptionsAccoutType.setBackgroundColor(getResources().getColor(R.color.b_bdt_timer_mask_color));
        RelativeLayout titleBar = (RelativeLayout) mOptionsAccoutType.findViewById(R.id.picker_title);
        titleBar.startAnimation(animation);
        RelativeLayout bussines = (RelativeLayout) mOptionsAccoutType.findViewById(R.id.pickerOptionsBussiness);
        bussines.startAnimation(animation);
        RelativeLayout personal = (RelativeLayout) mOptionsAccoutType.findViewById(R.id.pickerOptionsPersonal);
        personal.startAnimation(animation);
        RelativeLayout seperator = (RelativeLayout) mOptionsAccoutType.findViewById(R.id.seperator);
        seperator.startAnimation(animation);
        RelativeLayout seperatorone = (RelativeLayout) mOptionsAccoutType.findViewById(R.id.seperator_one);
        seperatorone.startAnimation(animation);

    }

    private void hideOptionsPickerWithAnimation() {
        // The drawer button is re-enabled even when the picker is already hidden and no animation
        // runs.
        enableMenuDrawerButtonOnActionBar(false);
        if (mOptionsAccoutType.getVisibility() == View.VISIBLE) {
            AnimationSet set = new AnimationSet(true);
            Animation animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
                    Animation.ABSOLUTE, mOptionsIB.getLeft(),
                    Animation.ABSOLUTE, 500.0f);
            set.addAnimation(animation);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(150);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                // The picker becomes GONE only after the shrink animation ends, so it stays
                // visible while it shrinks.
                @Override
                public void onAnimationEnd(Animation animation) {
                    mOptionsAccoutType.setVisibility(View.GONE);
                }
            });
            RelativeLayout titleBar = (RelativeLayout) mOptionsAccoutType.findViewById(R.id.picker_title);
            titleBar.startAnimation(animation);
            RelativeLayout bussines = (RelativeLayout) mOptionsAccoutType.findViewById(R.id.pickerOptionsBussiness);
            bussines.startAnimation(animation);
            RelativeLayout personal = (RelativeLayout) mOptionsAccoutType.findViewById(R.id.pickerOptionsPersonal);
            personal.startAnimation(animation);
            RelativeLayout seperator = (RelativeLayout) mOptionsAccoutType.findViewById(R.id.seperator);
            seperator.startAnimation(animation);
            RelativeLayout seperatorone = (RelativeLayout) mOptionsAccoutType.findViewById(R.id.seperator_one);
            seperatorone.startAnimation(animation);
        }
    }

    // *************
    // ***		TIMER  SECTION		***
    // *************

    private void TimerSection() {
    }

    private void showTimePicker() {
        // A booking with no date gets the current time as an ASAP placeholder. The map and its
        // overlays are then shown again.
        if (mBooking.getDate() == null) {
            // (need a date to display confirmation point for time slider)
            mBooking.setDateF(new Date()); // ASAP
        }
        disableMenuDrawerButtonOnActionBar(false);
        findViewById(R.id.map).setVisibility(View.VISIBLE);
        showOnScreenElementsDuringMapDrag();
    }

    private void showTimePickerWithAnimation() {
        AnimationSet set = new AnimationSet(true);
        Animation animation = new ScaleAnimation(0.0f, +1.0f, 0.0f, +1.0f,
                Animation.ABSOLUTE, mPickerTimeV.getLeft() + mPickerTimeV.getWidth() / 2,
                Animation.ABSOLUTE, mPickerTimeV.getTop());
        set.addAnimation(animation);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(300);
    }

    private void hideTimePickerWithAnimation() {
        // Hides the whole map view and its overlays. It is used before opening Search, and
        // onActivityResult shows them again.
        enableMenuDrawerButtonOnActionBar(false);
        findViewById(R.id.map).setVisibility(View.GONE);
        hideOnScreenElementsDuringMapDrag();
    }

    // *************
    // ***	    PLACE EDIT SECTION		   ***
    // *************
    private void PlaceEditSection() {
    }

    private void showFromPlaceEditView() {
        // Fills the editor with the existing pickup and its notes. The booking tabs are hidden
        // while editing.
        mPlaceEdit.showExistingPlaceData(getString(R.string.b_pe_type_from), mBooking.getFrom());
        mPlaceEdit.showExtraInstructions(mBooking.getJourneyOptionalData().getPickupNotes());
        hideActionBarTabs();
    }

    private void showToPlaceEditView() {
        mPlaceEdit.showExistingPlaceData(getString(R.string.b_pe_type_to), mBooking.getTo());
        hideActionBarTabs();
    }

    private void savePlaceEditDataAndHide() {
        PlaceData place;
        if (mFromAddressBar.isSelected()) {
            place = mBooking.getFrom();
        } else {
            place = mBooking.getTo();
        }
        // Favourite status is checked before the edits are applied. A favourite is then saved
        // again with the new details.
        boolean isThisAFavoritePlace = isPlaceAFavouritePlace(place);
        String buildingDetails = mPlaceEdit.getBuildingDetailsUbiEditText().getText().toString().trim();
        // Blank fields keep the existing values; only non-empty text overwrites building details
        // or house number.
        if (buildingDetails != null && !buildingDetails.equalsIgnoreCase("") && place != null) {
            place.setBuildingDetails(buildingDetails);
        }
        String houseNo = mPlaceEdit.getHouseNoUbiEditText().getText().toString().trim();
        if (houseNo != null && !houseNo.equalsIgnoreCase("") && place != null) {
            place.setStreetNumber(houseNo);
        }
        String instructionsForDriver = mPlaceEdit.getExtraInstructionsToDriverUbiEditText().getText().toString().trim();
        // Driver notes are stored as pickup notes whichever bar is being edited. Optional journey
        // data is created when missing.
        if (instructionsForDriver != null && !instructionsForDriver.equalsIgnoreCase("")) {
            JourneyOptionalData optionalData = mBooking.getJourneyOptionalData();
            if (optionalData == null) {
                optionalData = new JourneyOptionalData();
            }
            optionalData.setPickupNotes(instructionsForDriver);
            mBooking.setJourneyOptionalData(optionalData);
        }
        if (isThisAFavoritePlace) {
            addToFavourites(place);
        }

        hideKeyboard();
        mPlaceEdit.hidePlaceEdit();
        // Re-applying the place schedules a fresh coverage request. The centring passes false, so
        // the next pan does not replace the edited address with a new geocode.
        setPlace(place);
        centreMapOnCurrentlySelectedPlace(false);
        showMenuButton();
        invalidateOptionsMenu();
        showActionBarTabs();
        showTimePicker();
    }

    private void cancelPlaceEditDataAndHide() {
        PlaceData place;
        if (mFromAddressBar.isSelected()) {
            place = mBooking.getFrom();
        } else {
            place = mBooking.getTo();
        }
        // Same teardown as saving, but without applying the edits or restoring tabs and the time
        // picker.
        hideKeyboard();
        mPlaceEdit.hidePlaceEdit();
        setPlace(place);
        centreMapOnCurrentlySelectedPlace(false);

        showMenuButton();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mPlaceEdit.getWindowToken(), 0);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the keyboard with SHOW_FORCED, whatever currently has focus.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    // *************
    // ***		MAPS SECTION		  ***
    // *************
    private void MapsSection() {
    }

    @Override
    public void onMapTouchUp() {
        // Overlays hide while a finger is down on the map and come back when it lifts.
        showOnScreenElementsDuringMapDrag();
    }

    @Override
    public void onMapTouchDown() {
        hideOnScreenElementsDuringMapDrag();
    }

    /**
     * Driver markers on the Mapzen map, kept so each refresh can remove the previous set.
     */
    private ArrayList<Marker> driverMarkers = new ArrayList<Marker>();

    /**
     * Remove overlays from the map and clear map
     */
    private void removeAllMarkersAndClearMap() {
        // Nothing happens before the map controller exists. Otherwise it also re-attaches the pan
        // responder, shows the pin and centres without geocoding.
        if (mMapController != null) {
            mMapController.removeAllMarkers();
            driverMarkers.clear();
            mMarkerIV.setVisibility(View.VISIBLE);
            addMapEventListeners();
            centreMapOnCurrentlySelectedPlace(false);
            showMapMoveInstructions();
        }
    }

    private void centreMapOnCurrentlySelectedPlace() {

        // The no-argument form lets the next pan geocode.
        centreMapOnCurrentlySelectedPlace(true);
    }

    private void centreMapOnCurrentlySelectedPlace(boolean isAddressFetchRequired) {
        // Records whether the next pan may geocode, then eases the camera to mMapCenter over 1000
        // ms at zoom 15. Without a centre it falls back to the user location, which sets a centre
        // through setPlace and calls this again.
        mShouldAddressBeFetchedAfterMapCentering = isAddressFetchRequired;
        if (mMapCenter == null) {
            setUserLocationAndMapIt();
        } else {
            try {
                mMapController.setPositionEased(new LngLat(mMapCenter.longitude, mMapCenter.latitude), 1000);
                mMapController.setZoom(15f);
            } catch (Exception e) {
                Logger.LOG("UbiC/B.Map", "CameraUpdateFactory/newLatLngZoom Error:" + e.getMessage());
            }
        }
    }

    /**
     * Built in (Android system) maps have ZoomIn/ZoomOut
     * controls - these can be disabled.
     */
    private void hideGoogleMapBuiltInButtons() {
        // Turns off the Google map's zoom and my-location controls, since the screen has its own
        // buttons for both.
        UiSettings s = getMap().getUiSettings();
        s.setZoomControlsEnabled(false);
        s.setMyLocationButtonEnabled(false);
    }

    private void initializeNewBooking() {
        // Keeps an existing booking and starts with an empty Coverage. The priority company is
        // reset to 0 and the fare type set to its default.
        if (mBooking == null) {
            mBooking = new BookingData();
        }
        mCurrentCoverage = new Coverage();
        mBooking.setPriorityCompanyId(0);
        initializeFareType();
    }

    private void setUpMap() {
        setUpMapIfNeeded();
    }

    private void addMapEventListeners() {
        addCameraChangeListener();
    }

    private void addCameraChangeListener() {

        // Watches pans on the Mapzen map to track the centre and decide when to geocode it.
        TouchInput.PanResponder panResponder = new TouchInput.PanResponder() {
            @Override
            public boolean onPan(float startX, float startY, float endX, float endY) {
                // The centre is read from the controller on every pan event.
                mMapCenter = new LatLng(mMapController.getPosition().latitude, mMapController.getPosition().longitude);
                // After a programmatic centring that asked for no fetch, the first pan geocodes
                // only when the selected place has no address. The flag is then set back for
                // normal behaviour.
                if (!mShouldAddressBeFetchedAfterMapCentering) {
                    PlaceData place;
                    if (mFromAddressBar.isSelected()) {
                        place = mBooking.getFrom();
                    } else {
                        place = mBooking.getTo();
                    }
                    if (place.getFullAddress() == null || place.getFullAddress().trim().equals("")) {
                        fetchAddressForMapCenter();
                    }
                    mShouldAddressBeFetchedAfterMapCentering = true;

                } else {
                    // Otherwise the centre is geocoded whenever it is more than 1 m from
                    // MyLocation's stored position. A pan that leaves the centre on the user's own
                    // position does not refetch.
                    Location currentLocation = new Location("");
                    Location userLocation = new Location("");
                    currentLocation.setLatitude(mMapCenter.latitude);
                    currentLocation.setLongitude(mMapCenter.longitude);
                    userLocation.setLatitude(MyLocation.getLocationLat());
                    userLocation.setLongitude(MyLocation.getLocationLong());

                    if (currentLocation.distanceTo(userLocation) > 1) {
                        fetchAddressForMapCenter();
                    }
                }
                // The pin is shown again on any pan, even after a route hid it.
                mMarkerIV.setVisibility(View.VISIBLE);

                // Returns false in both callbacks.
                return false;
            }

            @Override
            public boolean onFling(float posX, float posY, float velocityX, float velocityY) {
                return false;
            }
        };
        mapzenMap.setPanResponder(panResponder);
    }


    // *************
    // ***	    ONCLICK LISTENERS SECTION		  ***
    // *************
    private void OnClickListenersSection() {
    }

    /**
     * Go to "search for address" screen to allow address to be set for the "from" field
     */
    private View.OnClickListener fromAddressSearchOnClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Opens Search with the current pickup. The result comes back in onActivityResult
            // under ACTIVITY_SEARCH, while the map stays hidden.
            setUpForFromAddressInput();
            Intent intent = new Intent(NewBookingV2.this, Search.class);
            intent.putExtra("com.mellabex.library.model.PlaceData", mBooking.getFrom());
            intent.putExtra("isStart", false);
            intent.putExtra("isFrom", true);
            startActivityForResult(intent, ACTIVITY_SEARCH);
            hideTimePickerWithAnimation();
            UbiAnalytics.getInstance().trackEvent("New Booking","Select","From");

        }
    };
    /**
     * Show the address edit screen to allow address to be set for the "from" field
     */
    private View.OnClickListener fromAddressEditOnClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            hideTimePickerWithAnimation();
            hideOptionsPickerWithAnimation();
            // The editor opens only when the bar is not in error mode and the pickup is valid.
            // Otherwise only the pickers close.
            if (!mFromAddressBar.isInErrorMode()) {
                if (mBooking.getFrom().isValid(NewBookingV2.this)) {
                    setUpForFromAddressInput();
                    showFromPlaceEditView();
                    disableMenuDrawerButtonOnActionBar();
                    setActionBarTitle(getString(R.string.b_pe_header_pickup_caption));
                    invalidateOptionsMenu();
                    UbiAnalytics.getInstance().trackEvent("New Booking","Refine","From");
                }
            }
        }
    };
    /**
     * Re-determine address from map location
     */
    private View.OnClickListener fromAddressRefreshButtonOnClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Selecting the pickup bar first sends the coming geocode reply and pin to it. An
            // invalid place leaves the previous centre in use.
            setUpForFromAddressInput();
            PlaceData place = mBooking.getFrom();
            if (place != null && place.isValid(NewBookingV2.this)) {
                // centre map on currently selected place
                mCentreLat = place.getLatitude();
                mCentreLong = place.getLongitude();
                mMapCenter = new LatLng(mCentreLat, mCentreLong);
            }
            centreMapOnCurrentlySelectedPlace();
            // and then address data, may use place location that hasn't been set but is instead determined by the centering request above
            fetchAddressForMapCenter();
        }
    };
    /**
     * Go to "search for address" screen to allow address to be set for the "to" field
     */
    private View.OnClickListener toAddressSearchOnClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Passes the current pickup, not the drop-off, to Search. It also clears any route
            // markers before the map is hidden.
            setUpForToAddressInput();
            Intent intent = new Intent(NewBookingV2.this, Search.class);
            intent.putExtra("com.mellabex.library.model.PlaceData", mBooking.getFrom());
            intent.putExtra("isStart", false);
            intent.putExtra("isFrom", false);
            startActivityForResult(intent, ACTIVITY_SEARCH);
            hideTimePickerWithAnimation();
            removeAllMarkersAndClearMap();
            UbiAnalytics.getInstance().trackEvent("New Booking","Select","To");
        }
    };
    /**
     * Show the address edit screen to allow address to be set for the "to" field
     */
    private View.OnClickListener toAddressEditOnClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            hideTimePickerWithAnimation();
            hideOptionsPickerWithAnimation();
            if (!mToAddressBar.isInErrorMode()) {
                // Same rule for the drop-off: no error mode and a valid place are both required.
                // This expects getTo to be non-null.
                if (mBooking.getTo().isValid(NewBookingV2.this)) {
                    setUpForToAddressInput();
                    showToPlaceEditView();
                    disableMenuDrawerButtonOnActionBar();
                    setActionBarTitle(getString(R.string.b_pe_header_dropoff_caption));
                    invalidateOptionsMenu();
                    UbiAnalytics.getInstance().trackEvent("New Booking","Refine","To");
                }
            }
        }
    };
    /**
     * Re-determine address from map location
     */
    private View.OnClickListener toAddressRefreshButtonOnClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            setUpForToAddressInput();
            PlaceData place = mBooking.getTo();
            // centre map on currently selected place
            if (place != null) {
                mCentreLat = place.getLatitude();
                mCentreLong = place.getLongitude();
                mMapCenter = new LatLng(mCentreLat, mCentreLong);
            }
            centreMapOnCurrentlySelectedPlace();
            // and then address data, may use place location that hasn't been set but is instead determined by the centering request above
            fetchAddressForMapCenter();
        }
    };
    /**
     * Centre map on GPS location and send get address request
     */
    private View.OnClickListener myLocationOnClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Prompts about GPS when needed. A visible route (pin hidden) is cleared before the
            // user location is mapped.
            UbiLocation.checkIfGPSEnabled(NewBookingV2.this);
            if (mMarkerIV.getVisibility() == View.INVISIBLE) {
                removeAllMarkersAndClearMap();
            }
            setUserLocationAndMapIt();
            UbiAnalytics.getInstance().trackEvent("New Booking","GPS Location","");
        }
    };

    private View.OnClickListener pickerOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // With no date yet, the default is now plus the coverage ETA. Calendar rolls an
            // out-of-range minute over, so minute 55 plus an ETA of 10 becomes 5 past the next
            // hour.
            if (mBooking.getDate() == null) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE) + mCurrentCoverage.getHailingData().getDefaultMinutesForEta());
                mBooking.setDateF(cal.getTime());
            }

            DialogUtils.showDateTimerPicker(
                    mBooking.getDate(),
                    mCurrentCoverage.getHailingData().getDefaultMinutesForEta(),
                    NewBookingV2.this,
                    mDateTimePickerDialogResponseHandler
            );
            UbiAnalytics.getInstance().trackEvent("New Booking","Pick up Time","Edit");
        }
    };
    /**
     * Invoked whenever the date time picker dialog actions happen (either cancel/confirm)
     */
    private DialogResponseHandlerInterface mDateTimePickerDialogResponseHandler = new DialogResponseHandlerInterface() {

        @Override
        public void onCancellationSelection() {
            // Cancelling does not keep the old time. It sets the earliest book-later time from now
            // using calculateNoticeTime.
            mBooking.setDateF(DateDisplay.getDateForBookLater(Calendar.getInstance().getTime(), calculateNoticeTime()));
            setPickUpTime();
            updateTimeMessage();
            UbiAnalytics.getInstance().trackEvent("New Booking","Pick up Time","ASAP");
        }

        @Override
        public void onConfirmationSelection(Object arg) {
            // The dialog confirms with a Calendar, whose time becomes the pickup date.
            Calendar selectedCal = (Calendar) arg;
            mBooking.setDateF(selectedCal.getTime());
            setPickUpTime();
            updateTimeMessage();
            SimpleDateFormat format = new SimpleDateFormat("EEEE, MMMM d, yyyy 'at' h:mm a");
            String selectedCalString = format.format(selectedCal.getTime());
            UbiAnalytics.getInstance().trackEvent("New Booking","Pick up Time",selectedCalString);
        }

    };

    private View.OnClickListener callToBookOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Calling the booking centre takes precedence over the company list. With neither
            // enabled the button does nothing.
            if (mCurrentCoverage.getBookingCentre().isDisplayBookingCentreInfoIfNoCoverage()) {
                new AddressBookCheckerAsyncTask(mContext, mCurrentCoverage.getBookingCentre().getPhoneNumber()).execute();
            } else {
                if (DynamicApplicationConfiguration.getInstance().getAppConfigParams().isCallACompanyEnabled()) {
                    Intent intent = new Intent(NewBookingV2.this, CompanyListv2.class);
                    intent.putExtra("menu_on", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }
        }
    };

    /**
     * Draw route details on map
     */
    private View.OnClickListener showRouteOnClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Passing false lets a second press clear a route that is already shown.
            drawRoute(false);
        }
    };
    /**
     * Collapse place edit view
     */
    private View.OnClickListener placeEditDoneOnClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            savePlaceEditDataAndHide();
        }
    };

    private View.OnClickListener getQuoteOnClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Acts only when hailing or pre-booking is enabled. It checks the addresses, picks a
            // vehicle, then goes to Summary, asks about notice, or explains the lack of coverage.
            if (isHailingEnabled() || isPreBookingEnabled()) {
                PlaceData from = mBooking.getFrom();
                PlaceData to = mBooking.getTo();

                // Tab 0 is Book Now, which marks the booking as both hailing and ASAP.
                boolean isHailing = (getSelectedTabPosition() == 0);
                mBooking.setIsHailing(isHailing);
                mBooking.setAsap(isHailing);
                String fareType = mBooking.getFareType();

                // Checked in order: pickup present; drop-off required by a fixed fare or by the
                // first hailing fare type; pickup valid; drop-off valid for a fixed fare. The
                // first failure shows its dialog.
                if ((from != null) && !from.getFullAddress().equalsIgnoreCase("")) {
                    if (fareType != null && fareType.equalsIgnoreCase("fixed_point_to_point") && ((to == null) || to.getFullAddress().equalsIgnoreCase(""))) {
                        DialogUtils.showMessageDialog(NewBookingV2.this, getString(R.string.b_nb_error_no_to_address_title), getString(R.string.b_nb_error_no_to_address_message));
                    } else if (mCurrentCoverage.getFareTypesHailing().size() > 0 && mCurrentCoverage.getFareTypesHailing().get(0).isRequireDestination() && ((to == null) || to.getFullAddress().equalsIgnoreCase(""))) {
                        DialogUtils.showMessageDialog(NewBookingV2.this, getString(R.string.b_nb_error_no_to_address_title), getString(R.string.b_nb_error_no_to_address_message));
                    } else if (!from.isValid(NewBookingV2.this)) {
                        DialogUtils.showMessageDialog(NewBookingV2.this, getString(R.string.b_m_place_invalid_title), getString(R.string.b_m_place_invalid));
                    } else if (fareType != null && fareType.equalsIgnoreCase("fixed_point_to_point") && !to.isValid(NewBookingV2.this)) {
                        DialogUtils.showMessageDialog(NewBookingV2.this, getString(R.string.b_m_place_invalid_title), getString(R.string.b_m_place_invalid_dropoff));
                    } else {
                        // At least one passenger is sent.
                        if (mBooking.getJourneyPassengers() == 0) {
                            mBooking.setJourneyPassengers(1);
                        }

                        VehicleCategory vehicle = null;
                        VehicleCategory selectedVehicleCategory = mVehicleSelectorAdapter.getSelectedVehicleCategory();
                        mSelectedVehicleCategory = mVehicleSelectorAdapter.getSelectedVehicleCategory();
                        // The selected category is kept only when it holds the requested
                        // passengers and large luggage. Otherwise, or with no selection,
                        // getAVehicleForSpec picks one. A null result leaves the booking's earlier
                        // vehicle type.
                        if (selectedVehicleCategory != null) {
                            if (selectedVehicleCategory.getCapacityLargeLuggage() >= mLuggageCountV.getOptionValue() && selectedVehicleCategory.getCapacityPassengers() >= mPassengerCountV.getOptionValue()) {
                                vehicle = selectedVehicleCategory;
                            } else {
                                vehicle = mCurrentCoverage.getAVehicleForSpec(isHailing, mLuggageCountV.getOptionValue(), mPassengerCountV.getOptionValue());
                            }
                        } else {
                            vehicle = mCurrentCoverage.getAVehicleForSpec(isHailing, mLuggageCountV.getOptionValue(), mPassengerCountV.getOptionValue());
                        }

                        if (vehicle != null) {
                            mBooking.setVehicleType(new VehicleTypeData(vehicle));
                        }

                        boolean shouldBookIfNoCoverage = mCurrentCoverage.getHailingData().isCanPlaceBookingsWithoutCoverage();

                        // Booking goes ahead when coverage allows bookings without coverage, or
                        // when vehicles are available for the current tab.
                        if (shouldBookIfNoCoverage || mCurrentCoverage.areThereAvailableVehicles(getSelectedTabPosition() == 0)) {
                            Date now = new Date();
                            // Minutes from now to the pickup, as a float. A pickup 10 minutes 20
                            // seconds ahead gives about 10.33, and the check below rounds it up to
                            // 11.
                            float minutesAhead = (mBooking.getDate().getTime() - now.getTime()) / 60000f;

                            // For Book Later with a positive vehicle notice above the rounded-up
                            // minutes, a notice dialog is shown instead. A notice of 15 against 11
                            // minutes asks; a notice of 11 proceeds.
                            if (!isHailing && mBooking.getVehicleType().getNotice() > Math.ceil(minutesAhead) && mBooking.getVehicleType().getNotice() > 0) {
                                showNoticeDialog(mBooking.getVehicleType().getNotice(), isHailing);
                            } else {
                                proceedToSummaryActivity(isHailing);
                            }
                        } else {
                            // Without coverage, a booking centre with a phone number gets its call
                            // dialog, and an empty number shows nothing. Otherwise the dialog
                            // depends on whether calling a company is enabled.
                            boolean displayBookingCentreInfoIfNoCoverage = mCurrentCoverage.getBookingCentre().isDisplayBookingCentreInfoIfNoCoverage();
                            if (displayBookingCentreInfoIfNoCoverage) {
                                String phoneNumber = mCurrentCoverage.getBookingCentre().getPhoneNumber();
                                if (phoneNumber != null && !phoneNumber.equalsIgnoreCase("")) {
                                    DialogUtils.showNoCoverageDialogForCompanies(NewBookingV2.this, phoneNumber);
                                }
                            } else {
                                if (DynamicApplicationConfiguration.getInstance().getAppConfigParams().isCallACompanyEnabled()) {
                                    showAreaNotCoveredDialog();                                                     // local collective functionality, display driver coverage
                                } else {
                                    showAreaNotCoveredDialogForCompanies();
                                }
                            }
                        }
                    }
                } else {
                    DialogUtils.showMessageDialog(NewBookingV2.this, getString(R.string.b_nb_error_no_from_address_title), getString(R.string.b_nb_error_no_from_address_message));
                }
            }
        }
    };

    private View.OnClickListener optionsOnClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Toggles on the options view's visibility, but the popup shown is the account picker.
            // Hailing enabled in BusinessLogic also allows it.
            if (isHailingEnabled() || isPreBookingEnabled() || BusinessLogic.isHailingEnabled()) {
                if (mOptionsV.getVisibility() == View.GONE) {
                    showOptionsPopup();
                    UbiAnalytics.getInstance().trackEvent("New Booking","Passengers and Luggage","Edit");
                } else {
                    hideOptionsPickerWithAnimation();
                }
            }
        }
    };

    /**
     * "Done" button listener for the options popup
     */
    private View.OnClickListener optionsPopUpDoneOnClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Copies the chosen counts into the booking and relabels the options button. It then
            // picks the first vehicle that fits and refreshes nearby drivers for it.
            mBooking.setJourneyPassengers(mPassengerCountV.getOptionValue());
            mBooking.setLargeLuggage(mLuggageCountV.getOptionValue());
            hideOptionsPickerWithAnimation();
            mOptionsIB.updateButtonFor(mBooking);
            boolean isHailingTab = getSelectedTabPosition() == 0;

            mSelectedVehicleCategory = mCurrentCoverage.getAVehicleForSpec(isHailingTab, mLuggageCountV.getOptionValue(), mPassengerCountV.getOptionValue());
            AsyncTaskExecutor.execute(new GetNearbyVehicles());
            UbiAnalytics.getInstance().trackEvent("New Booking","Passengers and Luggage","Done");
        }
    };

    private View.OnClickListener optionsPopUpHideClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            hideOptionsPickerWithAnimation();
        }
    };


    private View.OnClickListener zoomInOnClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Zoom buttons animate the Google map camera by one zoom step.
            CameraUpdate update = CameraUpdateFactory.zoomIn();
            getMap().animateCamera(update);
        }
    };

    private View.OnClickListener zoomOutOnClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            CameraUpdate update = CameraUpdateFactory.zoomOut();
            getMap().animateCamera(update);
        }
    };

    // *************
    // ***		     ON EVENT		   ***
    // *************

    private void proceedToSummaryActivity(boolean isHailing) {
        // Opened by Summary to change a place ("for_result"): the booking goes back to it.
        if (getIntent().getBooleanExtra("for_result", false)) {
            // When this screen was opened for a result, the booking goes back to the caller
            // instead of starting Summary.
            setResult(RESULT_OK, new Intent().putExtra("com.mellabex.library.model.BookingData", mBooking));
            finish();
            return;
        }
        Intent intent = new Intent(NewBookingV2.this, Summary.class);
        intent.putExtra("com.mellabex.library.model.BookingData", mBooking);
        intent.putExtra("from_map", true);
        // default_eta is sent only when hailing data is available.
        if (mCurrentCoverage != null && mCurrentCoverage.getHailingData() != null) {
            intent.putExtra("default_eta", mCurrentCoverage.getHailingData().getDefaultMinutesForEta());
        }
        // Vehicle types for the selected tab go along with the booking.
        intent.putExtra("com.mellabex.library.model.VehicleTypeData", mCurrentCoverage.getVehicleTypes(isHailing));
        startActivity(intent);
    }

    private void showNoticeDialog(final int notice, final boolean isHailing) {

        // The message names the earliest allowed time from now plus the notice. Cancelling keeps
        // the user here.
        DialogUtils.showTwoButtonDialog(
                NewBookingV2.this,
                getResources().getString(R.string.b_m_notice_title),
                getResources().getString(R.string.b_m_notice_message_v2_1) + " " + DateDisplay.getDateTimeForBookLater(null, notice, this) + " " + getResources().getString(R.string.b_m_notice_message_v2_2),
                new DialogResponseHandlerInterface() {

                    @Override
                    public void onCancellationSelection() {
                    }

                    @Override
                    public void onConfirmationSelection(Object arg) {
                        Date now = new Date();

                        // Moves the pickup to now plus the notice in milliseconds, then continues
                        // to Summary. A notice of 15 adds 900000 ms.
                        long newTime = now.getTime() + notice * 60 * 1000;

                        mBooking.setDateF(new Date(newTime));
                        setPickUpTime();
                        updateTimeMessage();
                        proceedToSummaryActivity(isHailing);
                    }

                }
        );

    }

    // *************
    // ***		ASYNCHATATS SECTION		  ***
    // *************
    private void AsynTaskSection() {
    }


    private int getVehicleMarkerIcon(String vehicleCategoryCommonName) {
        int markerIcon = R.drawable.driver_tracking;
        if (vehicleCategoryCommonName != null) {
            switch (vehicleCategoryCommonName) {
                case "standard_car":
                    markerIcon = R.drawable.driver_tracking;
                    break;
                case "estate_car":
                    markerIcon = R.drawable.driver_tracking;
                    break;
                case "mpv":
                    markerIcon = R.drawable.driver_tracking;
                    break;
                case "executive_car":
                    markerIcon = R.drawable.driver_tracking;
                    break;
                case "small_van":
                    markerIcon = R.drawable.driver_tracking;
                    break;
                case "luxury_car":
                    markerIcon = R.drawable.driver_tracking;
                    break;
                case "executive_van":
                    markerIcon = R.drawable.driver_tracking;
                    break;
                case "luxury_suv":
                    markerIcon = R.drawable.driver_tracking;
                    break;
                case "prestige_car":
                    markerIcon = R.drawable.driver_tracking;
                    break;
                default:
                    markerIcon = R.drawable.driver_tracking;
                    break;
            }
        }
        return markerIcon;
    }

    // *************
    // *** ERROR HANDLERS SECTION		  ***
    // *************
    private void ErrorsSection() {
    }

    private void showProblemGettingAddress() {
        // The address error shows on the selected bar.
        if (mFromAddressBar.isSelected()) {
            mFromAddressBar.showProblemGettingAddress();
        } else {
            mToAddressBar.showProblemGettingAddress();
        }
    }

    private void showProblemGettingAddressInternet() {
        if (mFromAddressBar.isSelected()) {
            mFromAddressBar.showProblemGettingAddressInternet();
        } else {
            mToAddressBar.showProblemGettingAddressInternet();
        }
    }

    private void showAreaNotCoveredDialog() {
        // The message wraps the pickup street, city and postcode. Confirming opens a notify-me
        // email.
        String message = getResources().getString(R.string.b_su_quoting_notcovered_message1) + " " + mBooking.getFrom().getAddressStreetCityPostcode() + getResources().getString(R.string.b_su_quoting_notcovered_message2);
        DialogUtils.showTwoButtonDialog(NewBookingV2.this, getResources().getString(R.string.b_su_quoting_notcovered_title), message,
                new DialogResponseHandlerInterface() {

                    @Override
                    public void onCancellationSelection() {
                    }

                    @Override
                    public void onConfirmationSelection(Object arg) {
                        composeNotifyMeMail();
                    }
                });
    }

    /**
     * Start an email client with the to-be-notified email address, and place address in-line
     */
    private void composeNotifyMeMail() {
        try {
            String message;
            String location = "";

            // The body is the notify-me text followed by the pickup address and a full stop. It is
            // sent to the publisher's company email with a fixed subject.
            message = PlaceHolderString.getString(getResources(), R.string.b_m_mailNotifyMeBody_format);
            location = mBooking.getFrom().getAddressStreetCityPostcode();

            message = message.concat(" ").concat(location).concat(".");

            String[] TO = {DynamicApplicationConfiguration.getInstance().getPublisherParams().getCompanyEmail()};

            Intent emailIntent = new Intent(Intent.ACTION_SEND);

            emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);

            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.b_nb_compose_notify_email_subject));
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml((message + getString(R.string.b_nb_compose_notify_email_extra_text))));

            // The message/rfc822 type narrows the chooser to email-capable apps.
            emailIntent.setType("message/rfc822");

            startActivity(Intent.createChooser(emailIntent, getString(R.string.b_nb_compose_notify_email_intent_chooser_msg)));
        } catch (Exception e) {
            // Any failure, including no matching app, is reported and shown as an email error
            // dialog.
            new SystemReport(this, e, "QuoteBook", SystemReport.SEVERE);
            DialogUtils.showMessageDialog(NewBookingV2.this, getResources().getString(R.string.b_su_emailing_error_title), getResources().getString(R.string.b_su_emailing_error_message));
        }
    }

    // *************
    // ***		           MENU		   ***
    // *************
    private void MenuSection() {
    }

    /**
     * Restores the menu button, drawer and screen title after the place editor closes.
     */
    private void showMenuButton() {
        showActionBarMenuButton();
        enableMenuDrawerButtonOnActionBar();
        setActionBarTitle(getString(R.string.mv_newbooking));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        // Home saves and closes an open place editor or hides the account picker. With neither
        // open, it falls through to the superclass.
        if (item.getItemId() == android.R.id.home) { // when expansion header is clicked
            if (mPlaceEdit.isVisible()) {
                savePlaceEditDataAndHide();
                return consumed;
            } else if (mOptionsAccoutType.getVisibility() == View.VISIBLE) {
                hideOptionsPickerWithAnimation();
                return consumed;
            }
        } else if (item.getItemId() == R.id.action_action) {
            // Outside the editor, the action button starts phone booking when enabled. Inside the
            // editor, it toggles the favourite state of the selected place.
            if (!mPlaceEdit.isVisible()) {
                if (BusinessLogic.isBookingThroughPhoneDisplayedOnApp()) {
                    new AddressBookCheckerAsyncTask(this).execute();
                }
            } else {
                PlaceData place;
                if (mFromAddressBar.isSelected()) {
                    place = mBooking.getFrom();
                } else {
                    place = mBooking.getTo();
                }
                String buildingDetails = mPlaceEdit.getBuildingDetailsUbiEditText().getText().toString().trim();
                String houseNo = mPlaceEdit.getHouseNoUbiEditText().getText().toString().trim();
                // Unlike saving, empty fields are copied too, so blank text clears the stored
                // house number or building details.
                place.setStreetNumber(houseNo);
                place.setBuildingDetails(buildingDetails);
                if (isPlaceAFavouritePlace(place)) {
                    removeFromFavourites(place);
                } else {
                    addToFavourites(place);
                }
            }
            // Redraws the action icon so it shows the new favourite state.
            invalidateOptionsMenu();
            return consumed;
        }
        // Items not handled above go to the superclass.
        consumed = super.onOptionsItemSelected(item);

        return consumed;

    }

    private void checkForAppUpdatesAsync() {
        // The version check runs only when the dynamic config enables it.
        if (DynamicApplicationConfiguration.getInstance().getAppConfigParams().isLatestVersionCheckEnabled()) {
            AsyncTaskExecutor.execute(new DoCheckAppVersionTask());
        }
    }

    private class DoCheckAppVersionTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                // Waits five seconds before checking, off the main thread.
                Thread.sleep(5000);
            } catch (Exception e) {

            }

            Boolean isPublished = false;
            try {
                // Any exception is reported as a warning and leaves the result false, so no popup
                // appears.
                isPublished = MellabexServerCommunications.checkAppVersion(NewBookingV2.this);
            } catch (Exception e) {
                new SystemReport(NewBookingV2.this, e, "HomeScreen", SystemReport.WARNING);
                Logger.LOG("UbiC/HomeScreen", "DoCheckAppVersionTask: " + e.toString());
            }

            return isPublished;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                displayUpdatePopUp();
            }
        }

    }

    private void displayUpdatePopUp() {
        DialogUtils.showTwoButtonDialogWithCustomButtonTitles(NewBookingV2.this, getResources().getString(R.string.hupdate_title), getResources().getString(R.string.hupdate), getResources().getString(R.string.hupdate_later), getResources().getString(R.string.hupdate_now),
                new DialogResponseHandlerInterface() {

                    @Override
                    public void onCancellationSelection() {
                    }

                    @Override
                    public void onConfirmationSelection(Object arg) {
                        // Opens the app's store page for this package name.
                        String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                });
    }


    private void showAreaNotCoveredDialogForCompanies() {

        // Shows a single-button dialog naming the pickup street, city and postcode.
        DialogUtils.showMessageDialog(NewBookingV2.this,
                getResources().getString(R.string.b_su_quoting_notcovered_journey_title),
                getResources().getString(R.string.b_su_quoting_notcovered_message1) + " " + mBooking.getFrom().getAddressStreetCityPostcode() + " .");
    }

    final boolean isHailingEnabled() {
        // Loaded coverage decides when present; before any coverage exists, BusinessLogic decides.
        if (mCurrentCoverage != null) {
            return mCurrentCoverage.isHailingEnabled();
        }
        return BusinessLogic.isHailingEnabled();
    }

    private boolean isPreBookingEnabled() {
        if (mCurrentCoverage != null) {
            return mCurrentCoverage.isPreBookingEnabled();
        }
        return BusinessLogic.isPreBookingEnabled();
    }

    /**
     * Initiates use of coverage fetching process
     */
    private void getCoverageDetailsFromServer() {
        // The handler is built on first use with the 1500 ms coverage delay. The quote button is
        // disabled and its spinner shown until the reply arrives.
        if (mDelayedCoverageHandler == null) {
            mDelayedCoverageHandler = new DelayedExecutioner(mCoverageRunnable, DELAY_TO_FETCH_COVERAGE_MS);
        }
        setCoverageSearchingMode();
        mDelayedCoverageHandler.delayedExecute();
    }

    private Runnable mCoverageRunnable = new Runnable() {

        @Override
        public void run() {
            getCoverageDetailsFromServerDelayed();
        }

    };

    /**
     * Requests coverage for the current booking from the server and refreshes nearby vehicles
     */
    private void getCoverageDetailsFromServerDelayed() {
        // Needs a map centre and a booking. Pickup and drop-off are read without null checks, so
        // both must exist.
        if (mMapCenter != null && mBooking != null) {
            int noticeTime = 0;
            if (mBooking != null && mBooking.getDate() != null) {
                // Notice sent with the request is the minutes from now to the booking date, or 0
                // when no date is set.
                noticeTime = DateDisplay.getMinutesFromNow(mBooking.getDate());
            }
            // Starts the progress animation here too, in case no place change started one.
            if (mWaitingForBookingProgressUpdater == null) {
                mWaitingStatusProgresPB.setProgressDrawable(DynamicDrawables.getHorizontalProgressBarDrawable(getResources()));
                mWaitingStatusProgresPB.setProgress(0);
                mWaitingStatusProgresPB.setVisibility(View.VISIBLE);
                mWaitingForBookingProgressUpdater = new ProgressUpdater();
                mWaitingForBookingProgressUpdater.execute();
            }
            (new CoverageNetworkCommand()).execute(
                    this,
                    mCoverageNetworkCommandResponseReceiver,
                    mBooking.getFrom().getLatitude(),
                    mBooking.getFrom().getLongitude(),
                    mBooking.getTo().getLatitude(),
                    mBooking.getTo().getLongitude(),
                    noticeTime,
                    mBooking.getFareType(),
                    mBooking.getVehicleType(),
                    mFromAddressBar.isSelected()
            );

            // Nearby drivers are refreshed alongside each coverage request.
            AsyncTaskExecutor.execute(new GetNearbyVehicles());
        }
    }

    private void initBookingFromExtra() {
        // Applies a handed-over booking: clears markers, empties coverage and clears the date so
        // the next coverage update sets a fresh time. It then centres on the pickup.
        removeAllMarkersAndClearMap();
        mCurrentCoverage = new Coverage();
        mBooking.setDateF(null);

        mCentreLat = mBooking.getFrom().getLatitude();
        mCentreLong = mBooking.getFrom().getLongitude();
        mMapCenter = new LatLng(mCentreLat, mCentreLong);

        setUpForFromAddressInput();
        // The pickup goes through setPlace, which schedules coverage. The drop-off only fills its
        // bar text, so no second coverage request starts.
        setPlace(mBooking.getFrom());
        mToAddressBar.setAddress(mBooking.getTo().getFullAddress());
        // coverage info and fare type is updated here
        initializeFareType();
        // true forces the route to be drawn, even though the pin is visible.
        drawRoute(true);
    }


    private void initializeFareType() {
        if (mBooking != null) {
            // Default fare type until updateBookingFareType replaces it with the coverage default.
            mBooking.setFareType("fixed_point_to_point");
        }
    }


    // ***** get route functions *********

    /**
     * Draw the traversal from "from" location to "to" location
     *
     * @param isAlwaysDrawRoute true if the route must always be drawn regardless of marker positions
     */
    private void drawRoute(boolean isAlwaysDrawRoute) {
        PlaceData from = mBooking.getFrom(), to = mBooking.getTo();
        if (from != null && to != null && (from.isValid(this)) && (to.isValid(this))) {
            // Identical pickup and drop-off addresses, ignoring case, show an error instead of a
            // route.
            if (from.getFullAddress().equalsIgnoreCase(to.getFullAddress())) {
                DialogUtils.showMessageDialog(this, getString(R.string.b_m_place_invalid_title), getString(R.string.b_nb_error_address_cant_be_same));
            } else {
                // Unless forced, a hidden pin means a route is already shown, so the press clears
                // it. Otherwise a new route is requested.
                if (!isAlwaysDrawRoute && mMarkerIV.getVisibility() == View.INVISIBLE) {
                    removeAllMarkersAndClearMap();
                    UbiAnalytics.getInstance().trackEvent("New Booking","Route","Zoom Out");
                } else {
                    getRouteMapzen();
                    UbiAnalytics.getInstance().trackEvent("New Booking","Route","Zoom In");
                }
            }
        }
    }

    private void getRouteMapzen(){
        // Clears every marker, including driver markers, before adding the two end markers.
        mMapController.removeAllMarkers();
        driverMarkers.clear();

        PlaceData from = mBooking.getFrom();
        PlaceData to = mBooking.getTo();

        final LatLng fromPoint = new LatLng(from.getLatitude(), from.getLongitude());
        final LatLng toPoint = new LatLng(to.getLatitude(), to.getLongitude());

        Marker pickupMarker = mMapController.addMarker();
        pickupMarker.setDrawable(R.drawable.pickupmapicon);
        pickupMarker.setPoint(new LngLat(from.getLongitude(), from.getLatitude()));
        pickupMarker.setStylingFromString(endMarkerStyle);

        Marker toMarker = mMapController.addMarker();
        toMarker.setDrawable(R.drawable.dropoffmapicon);
        toMarker.setPoint(new LngLat(to.getLongitude(), to.getLatitude()));
        toMarker.setStylingFromString(endMarkerStyle);

        RouteCallback routeCallback = new RouteCallback() {
            @Override
            public void success(Route route) {
                // fit both end points of the route on screen
                centerRoute(fromPoint, toPoint);
                // Hiding the pin marks the route as shown, which the next drawRoute call reads.
                mMarkerIV.setVisibility(View.INVISIBLE);
            }

            // A failed route leaves both end markers on the map and the pin visible.
            @Override
            public void failure(int statusCode) {
            }
        };

        // Driving route from the first setLocation to the second, each given as latitude then
        // longitude.
        MapzenRouter router = new MapzenRouter(this);
        router.setCallback(routeCallback);
        router.setDriving();
        double start[] = {fromPoint.latitude,fromPoint.longitude};
        double end[] = {toPoint.latitude,toPoint.longitude};

        router.setLocation(start);
        router.setLocation(end);
        router.fetch();
    }



    /**
     * Center and zoom route on screen
     *
     * @param start start point of the route
     * @param end   end point of the route
     */
    final void centerRoute(LatLng start, LatLng end) {

        // Places the camera at the midpoint of the two ends.
        LatLng center = new LatLng((start.latitude + end.latitude) / 2, (start.longitude + end.longitude) / 2);
        mMapController.setPosition(new LngLat((start.longitude + end.longitude) / 2, (start.latitude + end.latitude) / 2));


        double minLat = Math.min(start.latitude, end.latitude);
        double minLong = Math.min(start.longitude, end.longitude);

        // Half-spans in metres from the midpoint to the western and southern edges.
        double horisontalDistance = getDistanceBetweenLatLngs(new LatLng(center.latitude, minLong), new LatLng(center.latitude, center.longitude)); //meters
        double verticalDistance = getDistanceBetweenLatLngs(new LatLng(minLat, center.longitude), new LatLng(center.latitude, center.longitude)); //meters

        float viewWidth;
        float viewHeigth;

        // Uses the map view's size, or the main layout's size when the map view has not been
        // measured yet.
        if (mapzenFragment.getView().getWidth() != 0 && mapzenFragment.getView().getHeight() != 0) {
            viewWidth = mapzenFragment.getView().getWidth();
            viewHeigth = mapzenFragment.getView().getHeight();
        } else {
            RelativeLayout mainRL = ((RelativeLayout) findViewById(R.id.mainRL));
            viewWidth = mainRL.getWidth();
            viewHeigth = mainRL.getHeight();
        }

        // Metres per dp over half the view, times 1.7 for margin. A 1000 m half-span over a 1080
        // px width at 480 dpi is 1000 / 180 * 1.7, about 9.44. The larger of the two axes sets the
        // zoom.
        double horizontalDistancePerPixel = horisontalDistance / (convertPixelsToDp(viewWidth, this) / 2) * 1.7;
        double verticalDistancePerPixel = verticalDistance / (convertPixelsToDp(viewHeigth, this) / 2) * 1.7;

        double distancePerPixelForZoom = Math.max(horizontalDistancePerPixel, verticalDistancePerPixel);


        // 4.0075E07: earth circumference in meters
        float zoom = (float) (Math.log(4.0075E07 * Math.cos(center.latitude * Math.PI / 180D) / distancePerPixelForZoom) / Math.log(2)) - 8;


        mMapController.setZoom(zoom);


    }

    private float getDistanceBetweenLatLngs(LatLng start, LatLng end) {
        // Straight-line distance in metres, computed by Location.distanceTo.
        Location endLocation = new Location("FROM");
        endLocation.setLatitude(start.latitude);
        endLocation.setLongitude(start.longitude);

        Location startLocation = new Location("TO");
        startLocation.setLatitude(end.latitude);
        startLocation.setLongitude(end.longitude);

        return endLocation.distanceTo(startLocation);
    }


    //Convert pixels to dp so you can use it in your code
    private static float convertPixelsToDp(float px, Context context) {

        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // A density of 160 dpi is one pixel per dp. 1080 px at 480 dpi gives 1080 / 3 = 360 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }


    private class GetDirection extends AsyncTask<String, String, List<LatLng>> {

        MyProgressDialog progressDialog = null;
        String totalDistance = null, totalDuration = null;

        protected void onPreExecute() {
            progressDialog = new MyProgressDialog(NewBookingV2.this);
            progressDialog.showTitle(getResources().getString(R.string.waitWhileProcessing));
            progressDialog.showMessage(getResources().getString(R.string.b_nb_fetching_route));
        }


        @Override
        protected List<LatLng> doInBackground(String... args) {

            List<LatLng> polyz = null;

            try {
                PlaceData from = mBooking.getFrom();
                PlaceData to = mBooking.getTo();
                String startLocation = from.getFullAddress();
                String endLocation = to.getFullAddress();

                endLocation = endLocation.replace(" ", "+");
                startLocation = startLocation.replace(" ", "+");
                String url = "http://maps.googleapis.com/maps/api/directions/json?origin=" + from.getLatitude() + "," + from.getLongitude() + "&destination=" + to.getLatitude() + "," + to.getLongitude() + "&sensor=false&language=" + MellabexLib.app.getString(R.string.locale_language_code);
                MyHttpResponse response = HTTPUtils.doHTTPGetRequest(url);
                if (response.getStatusCode() == 200 && response.getContent() != null && !response.getContent().equals("")) {
                    String jsonOutput = response.getContent();
                    Log.d("newlog123", "doInBackground: jsonOutput" + jsonOutput.toString());
                    JSONObject jsonObject = new JSONObject(jsonOutput);

                    // routesArray contains ALL routes
                    JSONArray routesArray = jsonObject.getJSONArray("routes");
                    // Grab the first route
                    JSONObject route = routesArray.getJSONObject(0);

                    JSONArray legs = route.getJSONArray("legs");
                    totalDistance = ((JSONObject) legs.get(0)).getJSONObject("distance").getString("text");
                    totalDuration = ((JSONObject) legs.get(0)).getJSONObject("duration").getString("text");
                    if (totalDuration.contains("hours")) {
                        try {
                            Pattern intsOnly = Pattern.compile("(\\d+) hours (\\d+)");
                            Matcher match = intsOnly.matcher(totalDuration);
                            match.find();
                            int hours = Integer.parseInt(match.group(1));
                            int mins = Integer.parseInt(match.group(2));
                            totalDuration = String.format("%02d", hours) + ":" + String.format("%02d", mins) + " " + getString(R.string.hours);
                        } catch (Exception e) {
                            Logger.LOG_E("GetDirection", e);
                        }
                    }

                    JSONObject poly = route.getJSONObject("overview_polyline");
                    String polyline = poly.getString("points");

                    polyz = GoogleAPIsCommunication.decodePoly(polyline);

                } else {
                    Logger.LOG("UbiC/B.Map", "Error retrieving directions from Google API, status: " + response.getStatusCode() + ", content: " + response.getContent());
                }


            } catch (ClientProtocolException e) {
                Logger.LOG("UbiC/B.Map", "GetDirection/doInBackground: " + e.toString());
            } catch (IOException e) {
                Logger.LOG("UbiC/B.Map", "GetDirection/doInBackground: " + e.toString());
            } catch (JSONException e) {
                Logger.LOG("UbiC/B.Map", "GetDirection/doInBackground: " + e.toString());
                new SystemReport(NewBookingV2.this, e, "Booking.Map", SystemReport.SEVERE);
            } catch (Exception e) {
                Logger.LOG("UbiC/B.Map", "GetDirection/doInBackground: " + e.toString());
                new SystemReport(NewBookingV2.this, e, "Booking.Map", SystemReport.WARNING);
            }

            return polyz;
        }

        @Override
        protected void onPostExecute(List<LatLng> polyz) {
            progressDialog.dismiss();
            try {

                if (polyz != null) {

                    if (polyz.size() >= 2) {
                        //add markers

                        LatLng from = polyz.get(0);
                        LatLng to = polyz.get(polyz.size() - 1);

                        getMap().addMarker(new MarkerOptions().position(from).icon(BitmapDescriptorFactory.fromResource(R.drawable.pickupmapicon)).title(getString(R.string.rmbl_from)));
                        getMap().addMarker(new MarkerOptions().position(to).icon(BitmapDescriptorFactory.fromResource(R.drawable.dropoffmapicon)).title(getString(R.string.rmbl_to)));
                        mMarkerIV.setVisibility(View.INVISIBLE);
                    }
                    for (int i = 0; i < polyz.size() - 1; i++) {
                        LatLng src = polyz.get(i);
                        LatLng dest = polyz.get(i + 1);

                        getMap().addPolyline(
                                new PolylineOptions().add(
                                        new LatLng(src.latitude, src.longitude),
                                        new LatLng(dest.latitude, dest.longitude)
                                ).width(4).color(R.color.map_route).geodesic(true)
                        );
                    }


                    LatLng from = polyz.get(0);
                    LatLng to = polyz.get(polyz.size() - 1);

                    double latMin = Math.min(from.latitude, to.latitude);
                    double latMax = Math.max(from.latitude, to.latitude);
                    double lngMin = Math.min(from.longitude, to.longitude);
                    double lngMax = Math.max(from.longitude, to.longitude);

                    LatLng sw = new LatLng(latMin, lngMin);
                    LatLng ne = new LatLng(latMax, lngMax);


                    LatLngBounds latLonBound = new LatLngBounds(sw, ne);
                    getMap().setOnCameraChangeListener(null);
                    getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(latLonBound, 200));

                    //set instructions to arrive when and time taken
                    if (totalDistance != null && totalDuration != null) {
                        String message = getString(R.string.b_nb_distance_colon) + (totalDistance) + getString(R.string.b_nb_esttime_colon) + (totalDuration);
                        showInstruction(message);
                    }

                } else {
                    Toast.makeText(NewBookingV2.this, getString(R.string.err_route), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                Logger.LOG("UbiC/B.Map", "GetDirection/onPostExecute/moveCamera: " + e.toString());
            }

        }


    }

    private void showTimePickerAndRouteButton() {
        // The route button appears only while the time picker is hidden and the footer is visible.
        if (mPickerTimeV.getVisibility() != View.VISIBLE && mFooterRL.getVisibility() == View.VISIBLE)
            mShowRoute.setVisibility(View.VISIBLE);
    }

    private void setCoverageSearchingMode() {
        // Disables quoting while coverage is loading; disableCoverageSearchingMode undoes it.
        mGetQuoteB.setEnabled(false);
        ((ProgressBar) findViewById(R.id.newbooking_getquoteb_progressPB)).setVisibility(View.VISIBLE);
    }

    private void disableCoverageSearchingMode() {
        mGetQuoteB.setEnabled(true);
        ((ProgressBar) findViewById(R.id.newbooking_getquoteb_progressPB)).setVisibility(View.INVISIBLE);
    }

    /**
     * Keeps cycling the waiting progress bar until cancelled
     */
    private class ProgressUpdater extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Counts up by one per loop, with a one-millisecond sleep, until cancelled. Interrupts
            // are ignored and the loop continues.
            int progressStatus = 0;
            while (!isCancelled()) {
                progressStatus++;
                publishProgress(progressStatus);

                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }

                // Wraps to zero at the bar's maximum, so the bar keeps sweeping.
                if (progressStatus == TOTAL_WAITING_TIME_MS) {
                    progressStatus = 0;
                }
            }
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
            // Runs on the main thread with each count.
            mWaitingStatusProgresPB.setProgress(progress[0]);
        }

    }

    /**
     * Look for a link to launch map application with (e.g.)
     * geo:42,666?z=13&q=Melbourne,VIC,Australia
     * Then centre map on the given lat, long; if address was given then pass that to the search activity
     */
    private void checkAndHandleMapProviderMode() {
        Intent intent = getIntent();
        Uri queryUri = intent.getData();
        // A data URI in the launching intent (geo:) fills the To address. A booking handed over
        // with "isStart" (book again, Summary's pickup) is applied now that the maps are ready.
        // Otherwise the map starts at the user's location.
        if (queryUri != null) {
            mMapProviderUri = queryUri;
            setUpToAddressForMapProvider();
        } else if (intent.getBooleanExtra("isStart", false) && intent.getParcelableExtra("com.mellabex.library.model.BookingData") != null) {
            mBooking = intent.getParcelableExtra("com.mellabex.library.model.BookingData");
            intent.putExtra("com.mellabex.library.model.BookingData", (BookingData) null);
            // Keeps the first location broadcast from moving the map off the handed-over pickup.
            initialLocationInitialies = true;
            mMapCenter = new LatLng(mBooking.getFrom().getLatitude(), mBooking.getFrom().getLongitude());
            initBookingFromExtra();
        } else {
            setUserLocationAndMapIt();
        }
    }

    /**
     * Attempt to set "to" address using a provided lat/lng or address
     */
    private void setUpToAddressForMapProvider() {
        // Selects the drop-off bar, then reads the geo URI. A coordinate query becomes the
        // drop-off place. Any other query is handed to Search as an address string.
        if (mMapProviderUri != null) {
            setUpForToAddressInput();
            GeoURI geoUri = new GeoURI(mMapProviderUri);
            if (geoUri.isQueryOfTypeOne()) {
                // Both coordinates equal to zero count as no coordinates and show the address
                // problem message.
                if (CommonUtils.isEqual(geoUri.getLatitude(), 0.0d) && CommonUtils.isEqual(geoUri.getLongitude(), 0.0d)) {
                    showProblemGettingAddress();
                    return;
                } else {
                    PlaceData place = new PlaceData();
                    place.setLatitude(geoUri.getLatitude());
                    place.setLongitude(geoUri.getLongitude());
                    setPlace(place);
                    // Centres with geocoding on, so the coordinates get an address.
                    centreMapOnCurrentlySelectedPlace(true);
                }
            } else {
                Intent search = new Intent(NewBookingV2.this, Search.class);
                search.putExtra("isStart", false);
                search.putExtra("search_address_string", geoUri.getAddress());
                startActivityForResult(search, ACTIVITY_SEARCH);
            }
            // The URI is consumed so it is handled only once, and the map stays on its place when
            // the first location arrives.
            mMapProviderUri = null;
            initialLocationInitialies = true;
        }
    }

    private void goToBookginDetailsScreen(BookingData booking) {
        Intent bookingDetailsIntent = new Intent(this, BookingDetailsv2.class);
        bookingDetailsIntent.putExtra("com.mellabex.library.model.BookingData", booking);
        bookingDetailsIntent.putExtra("from_push", true);
        // Copies every extra from the launching intent, including the push event and booking ids.
        bookingDetailsIntent.putExtras(getIntent().getExtras());
        startActivity(bookingDetailsIntent);
    }

    private void goToRateBookingScreen(BookingData booking) {
        Intent bookingDetailsIntent = new Intent(this, RateBooking.class);
        bookingDetailsIntent.putExtra("com.mellabex.library.model.BookingData", booking);
        bookingDetailsIntent.putExtra("from_push", true);
        // The rating screen gets only the booking and the push flag.
        startActivity(bookingDetailsIntent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // While editing, the action item shows the favourite state of the selected place.
        // Otherwise it shows the phone icon when phone booking is enabled.
        if (mPlaceEdit.isVisible()) {
            MenuInflater inflater = getMenuInflater();
            // The menu is inflated only when the item is missing, so repeated prepares do not add
            // duplicates.
            if (menu.findItem(R.id.action_action) == null) {
                inflater.inflate(R.menu.actionbar_menu, menu);
            }
            MenuItem actionMenu = menu.findItem(R.id.action_action);
            boolean isFav;
            if (mFromAddressBar.isSelected()) {
                isFav = isPlaceAFavouritePlace(mBooking.getFrom());
            } else {
                isFav = isPlaceAFavouritePlace(mBooking.getTo());
            }
            if (isFav) {
                setUpActionButton(actionMenu, R.string.icon_font_fav_on);
            } else {
                setUpActionButton(actionMenu, R.string.icon_font_fav_off);
            }
        } else if (BusinessLogic.isBookingThroughPhoneDisplayedOnApp()) {
            MenuInflater inflater = getMenuInflater();
            if (menu.findItem(R.id.action_action) == null) {
                inflater.inflate(R.menu.actionbar_menu, menu);
            }
            MenuItem actionMenu = menu.findItem(R.id.action_action);
            setUpActionButton(actionMenu, R.string.icon_font_phone);
        }
        // Overlays are restored whenever the menu is prepared.
        showOnScreenElementsDuringMapDrag();
        return super.onPrepareOptionsMenu(menu);
    }

    private void addToFavourites(PlaceData place) {
        DBHelper.getInstance(this).addToFavoriteLocation(this, place, false);
    }

    private void removeFromFavourites(PlaceData place) {
        // Matches favourites by the first address line, ignoring case, and removes the first match
        // only.
        List<PlaceData> favPlaces = DBHelper.getInstance(this).getFavLocationList(true);
        for (int i = 0; i < favPlaces.size(); i++)
            if (favPlaces.get(i).getFullAddressLine1().equalsIgnoreCase(place.getFullAddressLine1())) {
                DBHelper.getInstance(this).removeFavoriteLocation(favPlaces.get(i).getId());
                break;
            }
    }

    private boolean isPlaceAFavouritePlace(PlaceData place) {
        if (place != null) {
            // The database check returns an index or id, with -1 meaning absent. A null place
            // counts as not a favourite.
            boolean isPresent = DBHelper.getInstance(this).isFavoriteLocationExist(this, place, false) > -1;
            return isPresent;
        } else {
            return false;
        }
    }

    private void hideOnScreenElementsDuringMapDrag() {
        // Hides the unselected bar, so the bar being set stays on screen during the drag.
        if (!mFromAddressBar.isSelected()) {
            mFromAddressBar.setVisibility(View.GONE);
        } else {
            mToAddressBar.setVisibility(View.GONE);
        }

        mShowRoute.setVisibility(View.INVISIBLE);
        mPickerTimeV.setVisibility(View.INVISIBLE);
        mMyLocationB.setVisibility(View.INVISIBLE);
        mFooterRL.setVisibility(View.INVISIBLE);
        mVehicleSelectorContrainerLL.setVisibility(View.GONE);
        mTimeSelectorContainerRL.setVisibility(View.GONE);
        mAddressBarBridgeIV.setVisibility(View.INVISIBLE);
    }

    private void showOnScreenElementsDuringMapDrag() {
        // Acts only while the map view is visible. The time picker and route button are
        // reconsidered only when neither bar is searching.
        if (findViewById(R.id.map).getVisibility() == View.VISIBLE) {
            mFromAddressBar.setVisibility(View.VISIBLE);
            mFooterRL.setVisibility(View.VISIBLE);
            mMyLocationB.setVisibility(View.VISIBLE);
            mVehicleSelectorContrainerLL.setVisibility(View.VISIBLE);
            mToAddressBar.setVisibility(View.VISIBLE);
            mAddressBarBridgeIV.setVisibility(View.VISIBLE);
            mTimeSelectorContainerRL.setVisibility(View.VISIBLE);
            if (!mFromAddressBar.isSearching() && !mToAddressBar.isSearching()) {
                checkAndControlTimePickerAndRouteButtonVisibility();
            }
        }
    }

    private void updateMaxPassengersAndMaxLuggages() {

        // Finds the largest passenger and large-luggage capacities offered on the current tab. The
        // floors are one passenger and no luggage, and a limit is updated only when a vehicle
        // exceeds its floor.
        int maxPassengers = 1, maxLuggages = 0;

        ArrayList<VehicleTypeData> vehiclesAvailable = mCurrentCoverage.getVehicleTypes((getSelectedTabPosition() == 0));
        for (VehicleTypeData vehicle : vehiclesAvailable) {
            if (vehicle.getPassengersCapacity() > maxPassengers) {
                maxPassengers = vehicle.getPassengersCapacity();
            }

            if (vehicle.getLargeLuggageCapacity() > maxLuggages) {
                maxLuggages = vehicle.getLargeLuggageCapacity();
            }
        }

        if (maxPassengers > 1) {
            mPassengerCountV.updateMaxValue(maxPassengers);
        }

        if (maxLuggages > 0) {
            mLuggageCountV.updateMaxValue(maxLuggages);
        }
    }

    private void setupActionBarTabs() {
        final LinearLayout pseudoActionBarLL = (LinearLayout) findViewById(R.id.pseudo_actionbar_ll);
        // Styles the Book Now and Book Later buttons that act as tabs, with Book Now selected
        // first.
        pseudoActionBarLL.setVisibility(View.VISIBLE);
        mPseudoActionBarBookNowB.setBackgroundDrawable(DynamicDrawables.getNewBookingPseudoTabBackground());
        mPseudoActionBarBookLaterB.setBackgroundDrawable(DynamicDrawables.getNewBookingPseudoTabBackground());
        mPseudoActionBarBookNowB.setTextColor(DynamicColors.getNewBookingPseudoTabTextColor());
        mPseudoActionBarBookLaterB.setTextColor(DynamicColors.getNewBookingPseudoTabTextColor());
        mPseudoActionBarBookNowB.setSelected(true);
        mPseudoActionBarBookLaterB.setSelected(false);
        mPseudoActionBarBookNowB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Book Now marks the booking ASAP and hailing. It then refreshes the time text,
                // button label, fare type and categories.
                mPseudoActionBarBookNowB.setSelected(true);
                mPseudoActionBarBookLaterB.setSelected(false);
                mPseudoActionBarBookLaterB.setTextColor(DynamicColors.getBookingTabTextColorNormal());
                if (mPseudoActionBarBookNowB.isEnabled()) {
                    mPseudoActionBarBookNowB.setTextColor(DynamicColors.getBookingTabTextColorSelected());
                } else {
                    mPseudoActionBarBookNowB.setTextColor(DynamicColors.getBookingTabTextColorNormal());
                }

                mBooking.setAsap(true);
                mBooking.setIsHailing(true);
                updateUIBasedOnSelectedTab();
                updateVehicleCategoryForSelectedTab();
            }
        });
        mPseudoActionBarBookLaterB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPseudoActionBarBookNowB.setSelected(false);
                mPseudoActionBarBookLaterB.setSelected(true);
                mPseudoActionBarBookLaterB.setTextColor(DynamicColors.getBookingTabTextColorSelected());
                mPseudoActionBarBookNowB.setTextColor(DynamicColors.getBookingTabTextColorNormal());

                mBooking.setAsap(false);
                mBooking.setIsHailing(false);

                // Book Later sets the pickup to now plus the coverage ETA plus two minutes. An ETA
                // of 8 gives a pickup 10 minutes ahead.
                Calendar cal = Calendar.getInstance(LocaleUtils.getAppLocale());
                cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE) + mCurrentCoverage.getHailingData().getDefaultMinutesForEta());
                cal.add(Calendar.MINUTE, 2);
                mBooking.setDateF(cal.getTime());
                updateUIBasedOnSelectedTab();
                updateVehicleCategoryForSelectedTab();
            }
        });
        // First-time category setup may switch tabs to match what is enabled.
        updateAvailableVehicleCategories(true);
        // The tab bar is shown only when BusinessLogic enables both hailing and pre-booking.
        if (BusinessLogic.isHailingEnabled() && BusinessLogic.isPreBookingEnabled()) {
            pseudoActionBarLL.setVisibility(View.VISIBLE);
        } else {
            pseudoActionBarLL.setVisibility(View.GONE);
        }
    }

    private int getSelectedTabPosition() {
        // With both services enabled, the tab follows the Book Now button's selection. Otherwise
        // the tab is 0 when hailing is enabled and 1 when it is not.
        int position = 0;
        if (isHailingEnabled() && isPreBookingEnabled()) {
            if (!mPseudoActionBarBookNowB.isSelected()) {
                position = 1;
            }
        } else {
            if (!isHailingEnabled()) {
                position = 1;
            }
        }
        return position;
    }

    private View getTabView(final int tabPosition, String tabName) {
        RelativeLayout v = (RelativeLayout) getLayoutInflater().inflate(R.layout.custom_tab, null);
        TextView tv = (TextView) v.findViewById(R.id.tabsText);
        v.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        tv.setText(tabName);
        if (tabPosition == 0) {
            v.setBackgroundColor(DynamicColors.getActionButtonBackgroundSelectedColor());
            tv.setTextColor(DynamicColors.getActionButtonTextAndIconColor());
        } else {
            v.setBackgroundColor(DynamicColors.getVehicleSelectorBackgroundColor());
            tv.setTextColor(getResources().getColor(R.color.gray));
        }
        return v;
    }

    /**
     * Updates background colours for tabs
     */
    private void updateTabColours() {
        ActionBar actionBar = getSupportActionBar();
        // Recolours every action-bar tab against the current selection.
        for (int i = 0; i < actionBar.getTabCount(); i++) {
            updateTabColor(actionBar.getTabAt(i));
        }
    }

    /**
     * Updates background colour for a single tab
     * @param tab tab to updater
     */
    private void updateTabColor(ActionBar.Tab tab) {
        getSupportActionBar();
        // The selected tab gets the action colours and the others the selector background with
        // grey text.
        View v = (View) tab.getCustomView();
        RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.tabsLayout);
        TextView tv = (TextView) v.findViewById(R.id.tabsText);
        if (getSelectedTabPosition() == tab.getPosition()) {
            rl.setBackgroundColor(DynamicColors.getActionButtonBackgroundSelectedColor());
            tv.setTextColor(DynamicColors.getActionButtonTextAndIconColor());
        } else {
            rl.setBackgroundColor(DynamicColors.getVehicleSelectorBackgroundColor());
            tv.setTextColor(getResources().getColor(R.color.gray));
        }
    }

    private void updateAvailableVehicleCategories() {
        updateAvailableVehicleCategories(false);
    }

    private void updateAvailableVehicleCategories(boolean firstTime) {
        // Moves to Book Later when hailing is unavailable. Book Now is chosen only on the first
        // call, when hailing is available and Book Later is selected. Categories and tab widgets
        // are then refreshed.
        mPseudoActionBarBookNowB.setEnabled(true);
        mPseudoActionBarBookLaterB.setEnabled(true);
        boolean isHailingTabSelected = (getSelectedTabPosition() == 0);

        if (isHailingTabSelected) {
            if (!isHailingEnabled()) {
                mPseudoActionBarBookNowB.setEnabled(true);
                mPseudoActionBarBookNowB.setTextColor(DynamicColors.getBookingTabTextColorNormal());
                selectActionBarTab(1);
            }
        } else {
            if (isHailingEnabled()) {
                if (firstTime) {
                    selectActionBarTab(0);
                } else {
                    mPseudoActionBarBookNowB.setTextColor(DynamicColors.getBookingTabTextColorNormal());
                }
            } else {
                mPseudoActionBarBookNowB.setEnabled(true);
                mPseudoActionBarBookNowB.setTextColor(DynamicColors.getBookingTabTextColorNormal());
                selectActionBarTab(1);
            }
        }

        updateVehicleCategoryForSelectedTab();
        updateUIBasedOnSelectedTab();
    }

    /**
     * Update view with vehicle category related to the selected tab (either hailing selected zones or pre
     * booking vehicles
     */
    final void updateVehicleCategoryForSelectedTab() {
        // Tab 0 shows the hailing categories and refreshes nearby drivers. Otherwise it shows the
        // pre-booking categories.
        ArrayList<VehicleCategory> vehicleCategories;

        if (getSelectedTabPosition() == 0) {
            vehicleCategories = mCurrentCoverage.getVehicleCategoriesHailing();
            AsyncTaskExecutor.execute(new GetNearbyVehicles());
        } else {
            vehicleCategories = mCurrentCoverage.getVehicleCategoriesPreBooking();
        }

        // Columns equal the category count, capped at five. Seven categories give five columns;
        // three give three. An empty list keeps the earlier count.
        if (vehicleCategories.size() > 0) {
            if (vehicleCategories.size() > 5) {
                mVehicleSelectorTwoWayView.setNumColumns(5);
            } else
                mVehicleSelectorTwoWayView.setNumColumns(vehicleCategories.size());
        }
        mVehicleSelectorAdapter.add(vehicleCategories);

        //After Updating vehicleCategory Adapter Update it
        mSelectedVehicleCategory = mVehicleSelectorAdapter.getSelectedVehicleCategory();
        // An empty list hides the vehicle and time containers.
        if (vehicleCategories == null || vehicleCategories.size() == 0)
            hideVehicleAndTimeDetailsContainer();
        else
            showVehicleAndTimeDetailsContainer();
    }

    /**
     * Update time message and fare type for current tab (hailing or pre-booking)
     */
    final void updateUIBasedOnSelectedTab() {
        // Refreshes the time text, the submit button label and the fare type for the current tab.
        updateTimeMessage();
        updateSubmitButtonText();
        updateBookingFareType();
    }

    private void selectActionBarTab(int position) {
        // Only sets the button states and the booking's ASAP and hailing flags. Callers refresh
        // the rest.
        if (position == 0) {
            mPseudoActionBarBookNowB.setSelected(true);
            mPseudoActionBarBookLaterB.setSelected(false);
            mPseudoActionBarBookLaterB.setTextColor(DynamicColors.getBookingTabTextColorNormal());

            if (mPseudoActionBarBookNowB.isEnabled()) {
                mPseudoActionBarBookNowB.setTextColor(DynamicColors.getBookingTabTextColorSelected());
            } else {
                mPseudoActionBarBookNowB.setTextColor(DynamicColors.getBookingTabTextColorNormal());
            }

            mBooking.setAsap(true);
            mBooking.setIsHailing(true);


        } else {
            mPseudoActionBarBookNowB.setSelected(false);
            mPseudoActionBarBookLaterB.setSelected(true);
            mPseudoActionBarBookLaterB.setTextColor(DynamicColors.getBookingTabTextColorSelected());

            // Book Now was just deselected, so this branch leaves it in the normal colour.
            if (mPseudoActionBarBookNowB.isSelected()) {
                mPseudoActionBarBookNowB.setTextColor(DynamicColors.getBookingTabTextColorSelected());
            } else {
                mPseudoActionBarBookNowB.setTextColor(DynamicColors.getBookingTabTextColorNormal());
            }

            mBooking.setAsap(false);
            mBooking.setIsHailing(false);
        }
    }

    /**
     * Fill booking data entity fare type with based on guesswork of default fare type and on whether tab selected is hailing
     * ( as opposed to pre booking ).
     */
    private void updateBookingFareType() {
        // Uses the coverage default fare type for the tab, or the fixed type when there is none.
        boolean isHailing = (getSelectedTabPosition() == 0);
        FareType defaultFareType = mCurrentCoverage.getDefaultFareType(isHailing);
        if (defaultFareType != null) {
            mBooking.setFareType(mCurrentCoverage.getDefaultFareType(isHailing).getId());
        } else {
            mBooking.setFareType("fixed_point_to_point");
        }

        // While the drop-off is empty, its placeholder reads required for the fixed fare and
        // optional otherwise.
        if (mBooking.getTo() == null || mBooking.getTo().getFullAddress().equalsIgnoreCase("")) {
            if (mBooking.getFareType().equalsIgnoreCase("fixed_point_to_point")) {
                mToAddressBar.setPlaceHolderCaption(getString(R.string.requirednew));
            } else {
                mToAddressBar.setPlaceHolderCaption(getString(R.string.optional));
            }
        }
    }

    /**
     * Update main submit button text with appropriate action message, defaults to
     * "Get a quote" unless hailing tab is selected and "Pick me up here" is shown instead
     */
    private void updateSubmitButtonText() {
        // Book Now reads as a pick-me-up action; Book Later asks for a quote.
        if (getSelectedTabPosition() == 0) {
            mGetQuoteB.setText(getString(R.string.b_nb_pick_me_up_here));
        } else {
            mGetQuoteB.setText(getString(R.string.b_nb_get_a_quote));
        }
    }

    private void hideVehicleAndTimeDetailsContainer() {
        mTimeSelectorContainerRL.setVisibility(View.GONE);
        mVehicleSelectorContrainerLL.setVisibility(View.GONE);
    }

    private void showVehicleAndTimeDetailsContainer() {
        mTimeSelectorContainerRL.setVisibility(View.VISIBLE);
        mVehicleSelectorContrainerLL.setVisibility(View.VISIBLE);
    }

    /**
     * Update message displayed in time message area,
     */
    private void updateTimeMessage() {
        getSupportActionBar();
        // Book Now centres a minutes message with the change button hidden. Book Later shows the
        // pickup time beside the placeholder icon, with the change button visible.
        if (getSelectedTabPosition() == 0) {
            mTimeChangeB.setVisibility(View.INVISIBLE);
            mTimeDetailsTV.setText(getBookNowTimeMessage(2), TextView.BufferType.SPANNABLE);
            mTimeDetailsTV.setGravity(Gravity.CENTER);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTimeDetailsTV.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            // removeRule exists only from API 17, so older devices keep the right-of rule.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.removeRule(RelativeLayout.RIGHT_OF);
            }
            mTimeDetailsTV.setLayoutParams(params);
        } else {
            mTimeChangeB.setVisibility(View.VISIBLE);
            mTimeDetailsTV.setText(getBookLaterTimeMessage(), TextView.BufferType.SPANNABLE);
            mTimeDetailsTV.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            IconView placeHolder = (IconView) findViewById(R.id.b_nb_placeholder_tv);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTimeDetailsTV.getLayoutParams();
            params.addRule(RelativeLayout.RIGHT_OF, placeHolder.getId());
            mTimeDetailsTV.setLayoutParams(params);
        }
    }

    /**
     * Generate book now spannable time message based on eta.
     * First part of message is highlighted with normal color and second part with action color
     *
     * @param mins estimated minutes
     */
    private Spannable getBookNowTimeMessage(int mins) {
        // Builds the head caption followed by the minute count. Both spans use the selected action
        // colour.
        StringBuilder message = new StringBuilder();
        message.append(" " + getString(R.string.b_newbooking_book_now_time_message_head) + "  ");
        message.append(mins + " minutes");
        int actionColor = DynamicColors.getActionButtonBackgroundSelectedColor();
        int normalColor = DynamicColors.getActionButtonBackgroundSelectedColor();
        Spannable messageSpannable = new SpannableString(message.toString());
        messageSpannable.setSpan(
                new ForegroundColorSpan(normalColor), 0, 28, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        messageSpannable.setSpan(
                new ForegroundColorSpan(actionColor), 29, message.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return messageSpannable;
    }

    /**
     * Generate book later spannable time message based on notice time
     */
    private Spannable getBookLaterTimeMessage() {
        // Builds the pickup-time caption followed by the book-later time, derived from the booking
        // date and the notice time.
        int noticeTime = calculateNoticeTime();
        StringBuilder message = new StringBuilder();

        message.append(" " + getString(R.string.b_nb_pick_up_time) + "  ");
        message.append(DateDisplay.getDateTimeForBookLater(mBooking.getDate(), noticeTime, mContext));

        int actionColor = DynamicColors.getActionButtonBackgroundSelectedColor();
        int normalColor = DynamicColors.getActionButtonBackgroundSelectedColor();
        Spannable messageSpannable = new SpannableString(message.toString());
        messageSpannable.setSpan(
                new ForegroundColorSpan(normalColor), 0, 14, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        messageSpannable.setSpan(
                new ForegroundColorSpan(actionColor), 14, message.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        return messageSpannable;
    }

    /**
     * Calculates notice time (in minutes): the required notice time of the selected vehicle category
     * if it has one, otherwise the coverage default ETA when it is greater than 2 minutes, otherwise 2.
     *
     * @return notice time, in minutes
     */
    private int calculateNoticeTime() {
        // Example: a selected category with notice 15 gives 15. With no category notice, an ETA of
        // 7 gives 7 and an ETA of 1 gives 2.
        int noticeTime = 2;

        VehicleCategory selectedVehicleCategory = mVehicleSelectorAdapter.getSelectedVehicleCategory();
        if (selectedVehicleCategory != null && selectedVehicleCategory.getRequiredNoticeTime() != -1) {
            noticeTime = selectedVehicleCategory.getRequiredNoticeTime();
        } else {
            int defaultMinutesForEta = mCurrentCoverage.getHailingData().getDefaultMinutesForEta();
            if (defaultMinutesForEta > noticeTime) {
                noticeTime = defaultMinutesForEta;
            }
        }

        return noticeTime;
    }

    /**
     * Listener associated with the vehicle selector
     */
    private AdapterView.OnItemClickListener mVehicleSelectorItemSelectListner =
            new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Marks the tapped category selected and refreshes nearby drivers for it.
                    mVehicleSelectorAdapter.setSelected(position);
                    mVehicleSelectorTwoWayView.setSelection(position);
                    mSelectedVehicleCategory = mVehicleSelectorAdapter.getSelectedVehicleCategory();
                    Log.d("selected category", mSelectedVehicleCategory.getName() + "::" + mSelectedVehicleCategory.getId() + "%%" + position);
                    AsyncTaskExecutor.execute(new GetNearbyVehicles());
                }

            };

    private void hideActionBarTabs() {
        // Hides both tab buttons; showActionBarTabs restores them.
        mPseudoActionBarBookNowB.setVisibility(View.GONE);
        mPseudoActionBarBookLaterB.setVisibility(View.GONE);
    }

    private void showActionBarTabs() {
        mPseudoActionBarBookNowB.setVisibility(View.VISIBLE);
        mPseudoActionBarBookLaterB.setVisibility(View.VISIBLE);
    }

    /**
     * Callback invoked when coverage details have been fetched or "there's no coverage" case has been detected
     */
    private void coverageUpdated(boolean isFirstTime) {
        // Refreshes the time label, passenger and luggage limits, and categories. It then toggles
        // the no-cars area and greys the controls when neither service is enabled.
        setPickUpTime();
        updateMaxPassengersAndMaxLuggages();
        updateAvailableVehicleCategories(isFirstTime);

        if (!isHailingEnabled() && !isPreBookingEnabled()) {
            mNoCarsContainer.setVisibility(View.VISIBLE);
            mNoCarsMessage.setTextColor(DynamicColors.getActionButtonBackgroundSelectedColor());

            if (!BusinessLogic.isHailingEnabled()) {
                optionsRL.setBackgroundColor(getResources().getColor(R.color.cab_credit_light_gray));
                passengerIconInButton.setBackgroundColor(getResources().getColor(R.color.cab_credit_light_gray));
                mOptionsIB.setBackgroundColor(getResources().getColor(R.color.cab_credit_light_gray));
                luggageIconInButton.setBackgroundColor(getResources().getColor(R.color.cab_credit_light_gray));
                mGetQuoteB.setBackgroundColor(getResources().getColor(R.color.cab_credit_light_gray));
            } else {
                mGetQuoteB.setBackgroundColor(getResources().getColor(R.color.cab_credit_light_gray));
            }
            // On a first-time update, the no-cars area shows a loading state rather than a
            // message.
            if (isFirstTime) {
                mNoCarsMessage.setText(R.string.searching);
                mCallToBook.setVisibility(View.GONE);
                mNoCarsMessage.setVisibility(View.GONE);
                mRlNocarsLoading.setVisibility(View.VISIBLE);
            } else {
                mNoCarsMessage.setVisibility(View.VISIBLE);
                mRlNocarsLoading.setVisibility(View.GONE);
                // The call-to-book button appears only when a booking centre or a company list is
                // available.
                if (mCurrentCoverage.getBookingCentre().isDisplayBookingCentreInfoIfNoCoverage() || DynamicApplicationConfiguration.getInstance().getAppConfigParams().isCallACompanyEnabled()) {
                    mNoCarsMessage.setText(R.string.no_cars_online_booking);
                    mCallToBook.setVisibility(View.VISIBLE);
                } else {
                    mNoCarsMessage.setText(R.string.no_cars_available);
                    mCallToBook.setVisibility(View.GONE);
                }
            }
        } else {
            mRlNocarsLoading.setVisibility(View.GONE);
            mNoCarsContainer.setVisibility(View.INVISIBLE);
            passengerIconInButton.setBackgroundColor(DynamicColors.getPassLuggButtonBackgroundColor());
            optionsRL.setBackgroundDrawable(DynamicDrawables.getPassengerLuggButtonBackgroundDrawable());
            mOptionsIB.setBackgroundColor(DynamicColors.getPassLuggButtonBackgroundColor());
            luggageIconInButton.setBackgroundColor(DynamicColors.getPassLuggButtonBackgroundColor());
            mGetQuoteB.setBackgroundDrawable(DynamicDrawables.getButtonAction(getResources()));
        }

        // On Book Now, the pickup becomes now plus the ETA plus two minutes. On Book Later, it
        // becomes the earliest notice-respecting time from the current date.
        Calendar cal = Calendar.getInstance(LocaleUtils.getAppLocale());
        if (getSelectedTabPosition() == 0) {
            cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE) + mCurrentCoverage.getHailingData().getDefaultMinutesForEta());
            cal.add(Calendar.MINUTE, 2);
            mBooking.setDateF(cal.getTime());
        } else {
            Date noticeDate = DateDisplay.getDateForBookLater(mBooking.getDate(), calculateNoticeTime());
            mBooking.setDateF(noticeDate);
        }
        //when coverage is updated for the first time, and hailing is enabled
        if (!hailingTabInitialised) {
            hailingTabInitialised = true;
            if (isHailingEnabled()) {
                mPseudoActionBarBookNowB.callOnClick();
            }
        }
    }

    /**
     * Fetches the drivers within the visible map area and shows them as markers
     */
    private class GetNearbyVehicles extends AsyncTask<Void, Void, NearbyDrivers> {
        /**
         * The HTTP connection field plus the two corners of the visible map, computed on the main
         * thread before the background request.
         */
        private HttpGet connection;
        private LatLng farLeft;
        private LatLng nearRight;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mMapController != null) {
                // farLeft is the top-left screen point. nearRight mirrors it through the centre: a
                // centre latitude of 10 with a top-left of 10.01 gives 9.99.
                LngLat farLeftLngLat = mMapController.screenPositionToLngLat(new PointF(0, 0));
                farLeft = new LatLng(farLeftLngLat.latitude, farLeftLngLat.longitude);
                nearRight = new LatLng((mMapController.getPosition().latitude - farLeftLngLat.latitude) * 2 + farLeftLngLat.latitude, (mMapController.getPosition().longitude - farLeftLngLat.longitude) * 2 + farLeftLngLat.longitude);
            }
        }

        protected NearbyDrivers doInBackground(Void... params) {

            // Returns null without a map controller or centre, which skips the marker update.
            if (farLeft == null || mMapCenter == null) {
                return null;
            }

            CommonUtils.getLastDriversRequestLocation();

            // The request is skipped only when all four corner values are zero.
            if (farLeft.longitude != 0f || nearRight.latitude != 0f || farLeft.latitude != 0f || nearRight.longitude != 0f) {
                String url = "https://api.cab-tracking.example/tracking/drivers/byBoundingBox?lat=" + mMapController.getPosition().latitude + "&lon=" + mMapController.getPosition().longitude + "&maxLat=" + farLeft.latitude + "&maxLng=" + nearRight.longitude + "&minLat=" + nearRight.latitude + "&minLng=" + farLeft.longitude;

                // The selected category, when present, filters the drivers.
                if (mSelectedVehicleCategory != null) {
                    url += "&vehicleCategoryId=" + mSelectedVehicleCategory.getId();
                }

                try {
                    MyHttpResponse response = HTTPUtils.doHTTPGetRequest(url);
                    if (response.getStatusCode() == 200 && response.getContent() != null && !response.getContent().equals("")) {
                        // A 200 response with a body is parsed by Gson. Other responses and
                        // failures return null.
                        return new Gson().fromJson(response.getContent(), NearbyDrivers.class);
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        protected void onPostExecute(NearbyDrivers result) {
            super.onPostExecute(result);

            if (result != null) {
                // Previous driver markers are replaced by the new set.
                for (Marker driverMarker : driverMarkers) {
                    mMapController.removeMarker(driverMarker);
                }
                driverMarkers.clear();

                for (DriverLocation driver : result.getLocationObjects()) {
                    getVehicleMarkerIcon(driver.getVehicleCategoryCommonName());

                    Marker driverMarker = mMapController.addMarker();
                    driverMarker.setDrawable(R.drawable.driver_tracking);
                    driverMarker.setStylingFromString(driverMarkerStyle);
                    driverMarker.setPoint(new LngLat(driver.getLongitude(), driver.getLatitude()));

                    driverMarkers.add(driverMarker);
                }

                // Saves the map position used for this driver request.
                LatLng place = new LatLng(mMapController.getPosition().latitude, mMapController.getPosition().longitude);
                CommonUtils.saveLastDriversRequestLocation(place);

                // if hailing tab is selected show the calculate duration to nearest driver
                if(getSelectedTabPosition() == 0){
                    DriverLocation driverLocation = null;
                    // The first driver in the reply is used for the duration lookup.
                    if(result.getLocationObjects().size() > 0){
                        driverLocation = result.getLocationObjects().get(0);
                    }

                    if(driverLocation != null){
                        new GetDurationToNearestDriver().execute(driverLocation);
                    }
                }
            }
        }
    }

    private class GetDurationToNearestDriver extends AsyncTask<DriverLocation,String,Integer>{
        @Override
        protected Integer doInBackground(DriverLocation... args) {

            // Asks the Google directions service for the trip from the pickup to the driver and
            // reads the first leg's duration text.
            Integer totalDuration = null;
            if(args != null && args[0] != null){
                DriverLocation driverLocation = args[0];
                try {
                    PlaceData from = mBooking.getFrom();
                    String url = "http://maps.googleapis.com/maps/api/directions/json?origin=" + from.getLatitude() + "," + from.getLongitude()
                            + "&destination=" + driverLocation.getLatitude() + "," + driverLocation.getLongitude()
                            + "&sensor=false&language=" + MellabexLib.app.getString(R.string.locale_language_code);

                    MyHttpResponse response = HTTPUtils.doHTTPGetRequest(url);
                    if (response.getStatusCode() == 200 && response.getContent() != null && !response.getContent().equals("")) {
                        String jsonOutput = response.getContent();

                        JSONObject jsonObject = new JSONObject(jsonOutput);

                        // routesArray contains ALL routes
                        JSONArray routesArray = jsonObject.getJSONArray("routes");
                        // Grab the first route
                        JSONObject route = routesArray.getJSONObject(0);

                        JSONArray legs = route.getJSONArray("legs");
                        String totalDurationStr = ((JSONObject) legs.get(0)).getJSONObject("duration").getString("text");
                        Logger.LOG("totalDuration", "" + totalDurationStr);
                        // "12 mins" parses to 12 and "1 min" to 1. Text that fails to parse, such
                        // as "1 hour 5 mins", is logged.
                        if (totalDurationStr.contains("min")) {
                            try {
                                if (totalDurationStr.contains("mins")) {
                                    totalDurationStr = totalDurationStr.replace("mins", "");
                                } else {
                                    totalDurationStr = totalDurationStr.replace("min", "");
                                }
                                return Integer.parseInt(totalDurationStr.trim());
                            } catch (Exception e) {
                                Logger.LOG_E("GetDurationToNearestDriver", e);
                            }

                        }
                    } else {
                        Logger.LOG("UbiC/B.Map", "Error retrieving directions from Google API, status: " + response.getStatusCode() + ", content: " + response.getContent());
                    }
                } catch (Exception e) {
                    Logger.LOG("UbiC/B.Map", "GetDurationToNearestDriver/doInBackground: " + e.toString());
                }
                // Any failure or unparsed duration leaves 0, which the update below ignores.
                totalDuration = 0;
            }

            return totalDuration;

        }

        @Override
        protected void onPostExecute(Integer totalDuration) {
            super.onPostExecute(totalDuration);
            // On Book Now, adds two minutes to the trip time: 12 becomes 14. The label and the
            // pickup date are set from that.
            if((totalDuration > 0) && (getSelectedTabPosition() == 0)){
                Integer durationPlusBuffer = totalDuration + 2;

                mTimeDetailsTV.setText(getBookNowTimeMessage(durationPlusBuffer), TextView.BufferType.SPANNABLE);
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.MINUTE,durationPlusBuffer);
                mBooking.setDateF(cal.getTime());
            }
        }
    }



}
