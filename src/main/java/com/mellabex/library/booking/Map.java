/*
 * Lets the user pick the pick-up or the drop-off place of a booking on a map, in one of two modes
 * read from the launching intent. onCreate reads the booking, mode flags and vehicle list from the
 * extras, then builds the views, the map and the bottom menu in that order. When a drag ends, the
 * map centre becomes mPlace and startGetAddressTask runs a reverse-geocoding task and, in pick-up
 * mode, a coverage and vehicle lookup. Their results set the popup text, the vehicle list,
 * mCovered and mMellaBexServerContacted, which updateSelectedPickupPlace checks when the user
 * confirms. Confirming pick-up starts a fresh Map in drop-off mode; confirming drop-off opens
 * Summary or returns the booking to the caller.
 */
package com.mellabex.library.booking;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;
import com.mellabex.library.R;
import com.mellabex.library.UbiMapActivity;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.antique.PlaceEdit;
import com.mellabex.library.booking.views.MyMapView;
import com.mellabex.library.booking.views.SelectedPlaceOverlay;
import com.mellabex.library.booking.views.SelectedPlacePopup;
import com.mellabex.library.booking.views.ServiceLevelInfo;
import com.mellabex.library.booking.views.UserLocationOverlay;
import com.mellabex.library.booking.views.VehiclePicker;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;
import com.mellabex.library.location.MyLocation;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.model.VehicleTypeData;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.DateDisplay;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.buttons.UbiButton;
import com.mellabex.library.viewsutils.buttons.UbiStandardButton;
import com.mellabex.library.viewsutils.textviews.UbiDialogTextView;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the animation listener so that onAnimationEnd can clear mIsAnimating after the
 * vehicle picker scale animations; the click handlers read that flag and ignore taps while a
 * picker is still growing or shrinking.
 */
public class Map extends UbiMapActivity implements Animation.AnimationListener {
	// mPickUp -> flag indicating wheter we are selecting pick up or drop off location
	// mForResult -> flag indicating wheter we have been launched from Booking or invoked to halp with a valid booking (when invalid place)
	
	/* Request application code to differentiate between activities */
	private static final int ACTIVITY_SEARCH = 1;
	
	/** Mode (pick up / drop off) */
	private boolean mPickUp;
	
	/** Boolean to indicate that the map is returning an invalid place and asks its activity parent for assistance */
	private boolean mForResult;
	
	/** The booking where this place will eventually be added */
	private BookingData mBooking;
	
	/** Currently selected place */
	private PlaceData mPlace;
	
	/** Map view */
	private MyMapView mMapView;
	/**
	 * Screen position of the last ACTION_DOWN on the map. The touch listener compares it with the
	 * ACTION_UP position to decide whether the gesture actually moved the map.
	 */
	private float mTouchX = 0;
	private float mTouchY = 0;
	
	/** Centre coordinates */
	private double mCentreLat, mCentreLong;
	
	/** Zoom level */
	public static final int mInitialZoomLevelPickUp = 17;
	/**
	 * Minimum zoom at which a place can be confirmed: 17 for pick-up and 15 for drop-off. Below
	 * these, adjustActionButtonForZoomLevel turns the action button into a zoom-in button. The
	 * drop-off initial level is applied by showDropoffScreen.
	 */
	private int mRequiredZoomLevelPickUp = 17;
	private int mInitialZoomLevelDropOff = 15;
	private int mRequiredZoomLevelDropOff = 15;
	/**
	 * Local copy of the map zoom. zoomIn and zoomOut change it one level at a time, and the touch
	 * listener reloads it from the view on touch-up so that pinch zooms are counted. Every
	 * zoom-threshold check reads this field and never the view itself.
	 */
	public int mZoomLevel;
	
	/** Actions the user can do relative to the pin shown on the map */
	private int mActionCode;
	/**
	 * Codes given to updateActionButton; each one selects the text and the click listener of the
	 * single action button.
	 */
	private final int ACTION_CONFIRM_PICKUP		= 1;
	private final int ACTION_CONFIRM_DROPOFF	= 2;
	private final int ACTION_ZOOM				= 3;
	
	/** The action button text */
	private UbiTextView mActionText;
	
	/** The general popup with all the informations */
	private SelectedPlacePopup mMapPopup;
	
	/** The editable information layout */
	private PlaceEdit  mPlaceEdit;
	
	/** The vehicle picker layout */
	private VehiclePicker mVehiclePicker;
	/**
	 * Becomes true the first time the vehicle picker actually opens. The first-use menu uses it to
	 * move from the vehicle step to the confirm step.
	 */
	private boolean mVehicleSelected = false;
	
	/** Vehicle types available in the specific area */
	private List<VehicleTypeData> mVehicleTypes;
	
	/** Flag to indicate we are trying to get the available vehicles */
	private boolean mRetrievingVehicles;
	
	/** is a Vehicle/Level/Edit/Calendar view animated? */
	private boolean mIsAnimating;
	
	/** Flag indicating we are at least one time contacted the MellaBex server for getting info about Vehicles and service levels */
	private boolean mMellaBexServerContacted;
	
	/** Covered flag indicating if the pickup location is covered, used for showing an error */
	private boolean mCovered;
	
	/** Service level info */
	private List<String[]> mServiceLevelsInfo = new ArrayList<String[]>();
	
	/** Flag to know whether the user moved around the map */
	private boolean mMapMoved = false;
	
	/** Current running task to get the address matching the currently selected location on the map */
	private List<AsyncTask<Void, Integer, Integer>> mGeocodingTasks;
	
	/** Current retrieving Available Vehicle Types services */
	private List<AsyncTask<Void, Integer, Integer>> mVehiclesTasks;
	
	/** Handler running the user location retries */
	private final Handler mLocationHandler = new Handler();
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing 0 selects no window animation resource. The 32-bit pixel format and dithering
        // are set before setContentView inflates the layout.
        getWindow().setWindowAnimations(0);
        Window window = this.getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
        window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        setContentView(R.layout.b_map);
        
		// Restore settings
		Bundle extras = getIntent().getExtras();
		// With no extras the fields keep their defaults: mBooking null, mPickUp false and
		// mForResult false. setUpMap then treats the null booking as a new booking and forces
		// pick-up mode.
		if (extras != null) {
			if (extras.containsKey("com.mellabex.library.model.BookingData")) {
				mBooking = (BookingData)getIntent().getParcelableExtra("com.mellabex.library.model.BookingData");
			}
			if (extras.containsKey("isStart")) {
				mPickUp = extras.getBoolean("isStart");
			}
			if (extras.containsKey("for_result")) {
				mForResult = extras.getBoolean("for_result");
			}
			// Vehicle list handed on by an earlier Map instance (see moveToDropOff), so the
			// drop-off screen and Summary reuse the pick-up results without fetching again; it may
			// be null.
			mVehicleTypes = getIntent().getParcelableArrayListExtra("com.mellabex.library.model.VehicleTypeData");
			if (extras.containsKey("menu_on")) {
				extras.getBoolean("menu_on");
			}
		}
		
		// Separate analytics screen names, so pick-up and drop-off visits are counted apart.
		if (mPickUp) {
			UbiAnalytics.getInstance().trackScreen("com.mellabex.library.booking.Map/Pick up");
		} else {
			UbiAnalytics.getInstance().trackScreen("com.mellabex.library.booking.Map/Drop off");
		}
		
		// Set up UI
		setUpUI();
	    
		// Set up map
		updateActionButton(ACTION_ZOOM);
	    // Order matters here. setUpUI must come first because setUpMap uses the popup, the place
	    // editor and the vehicle picker. setUpNavigation must come last because setUpMap can force
	    // mPickUp to true, and the back button and first-use menu depend on that flag.
	    setUpMap();
	    
	    // Set up navigation, information buttons
	    setUpNavigation();
	}
    
	@Override
	protected void onResume() {
		// The header is refreshed on every resume, not only on create, so the logo always matches
		// the current mode.
		super.onResume();

		// Header - logos only
		showHeader();
	}

	@Override
	protected void onDestroy() {
		// Drops any pending location retry posted by getUserLocation, so it cannot run after the
		// activity is gone.
		mLocationHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Exactly one of the two title logos is visible, chosen by mode.
	 */
	private void showHeader() {
		ImageView titleLogoPickup = (ImageView)findViewById(R.id.titleLogoPickup);
		ImageView titleLogoDropoff = (ImageView)findViewById(R.id.titleLogoDropoff);
		if (mPickUp) {
			titleLogoPickup.setVisibility(View.VISIBLE);
			titleLogoDropoff.setVisibility(View.GONE);
		} else {
			titleLogoPickup.setVisibility(View.GONE);
			titleLogoDropoff.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles the place returned by Search, started from the popup's search button. The chosen
	 * place becomes mPlace and the map centres on it. In pick-up mode the vehicles are fetched
	 * again; in drop-off mode the booking can go straight on. The popup is then updated and the
	 * map zoomed in to the confirm threshold.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request Application code 1: address search
		if (requestCode == ACTIVITY_SEARCH && resultCode == Activity.RESULT_OK) {
			// Retrieve parcelled object
			PlaceData place = data.getParcelableExtra("com.mellabex.library.model.PlaceData");
			// Save it for getting its address/city details from the data web
			if (place != null) {
				mPlace = place;
				// The to_summary extra is only acted on in drop-off mode, where
				// updateSelectedDropoffPlace sends the booking on at once.
				boolean toSummary = data.getExtras().getBoolean("to_summary");
				centreMapOnCurrentlySelectedPlace();
				if (mPickUp) {
					// Refresh vehicles
					AsyncTaskExecutor.execute(new GetAvailableVehicleTypeTask(), new Void[0]);
				} else {
					if (toSummary) {
						updateSelectedDropoffPlace();
					}
				}
				showCurrentlySelectedPlacePopup(true);
				checkLocalTime();
				// Zoom closer
				if (mPickUp) {
					// Zooms one level per call until the required level is reached; from 14 in
					// pick-up mode that takes three calls, reaching 17. zoomIn stops at 20, which
					// is above both thresholds, so the loop always ends.
					while (mZoomLevel < mRequiredZoomLevelPickUp) {
						zoomIn();
					}
				} else {
					while (mZoomLevel < mRequiredZoomLevelDropOff) {
						zoomIn();
					}
				}
				// Runs once more after the loops, because with no loop iteration (already zoomed
				// in) the button would otherwise keep its earlier action.
				adjustActionButtonForZoomLevel();
				// If it has no street nor building details, start a task for getting the address
				if ((mPlace.getStreet() == null || mPlace.getStreet().trim().equals("")) && (mPlace.getBuildingDetails() == null || mPlace.getBuildingDetails().trim().equals(""))) {
					startGetAddressTask();
				}
			} else {
				// No place came back from Search; if the current place is not valid the button
				// goes back to zoom so nothing can be confirmed.
				if (!mPlace.isValid(this)) {
					updateActionButton(ACTION_ZOOM);
				}
				// Invalid place, we were not able to get it
				Logger.LOG("UbiC/Map", "onActivityResult: place could not be obtained, ACTIVITY_SEARCH / PARCEL_PLACE_DATA");
			}
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)   {
    	// On tap of BACK
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// Pick up order, for result
        	if (mPickUp || mForResult) {
        		// In pick-up or for-result mode, BACK first closes the vehicle picker, then the
        		// place editor, and only after that leaves the screen.
        		if (mVehiclePicker.isVisible()) {
        			hideVehiclePicker();
        		} else if (mPlaceEdit.isVisible()) {
        			hidePlaceEdit();
        		} else {
        			finish();
        		}
        	} 
        	// Drop off order
        	else {
        		// In drop-off mode started from pick-up, BACK starts a fresh pick-up screen
        		// instead of leaving, and the key is reported as consumed.
        		backToPickUp();
        		return true;
        	}
        }
        return false;
    }

	public void onAnimationEnd(Animation animation) {		
		// Fired by both vehicle picker animations; this is what clears the flag they set.
		this.mIsAnimating = false;
	}
	public void onAnimationStart(Animation animation) {}
	public void onAnimationRepeat(Animation animation) {}
	
	private void setUpUI() {
		mActionText = (UbiTextView)findViewById(R.id.actionButtonTxt);
		// Vehicle picker connection
		mVehiclePicker = (VehiclePicker)findViewById(R.id.vehiclePickerView);
		// The picker opens on the customer's service level tab until a booking vehicle gives a
		// more specific one in showVehiclePicker.
		mVehiclePicker.setActiveTab(Customer.getServiceLevelId());
		// Editable place connection
		mPlaceEdit = (PlaceEdit)findViewById(R.id.placeEditView);
		// Cancel hides the editor without saving, so mPlace keeps its earlier value. Done goes
		// through hidePlaceEdit, which checks the data first.
		mPlaceEdit.getCancelButton().setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			hideKeyboard();
    			mPlaceEdit.hide();
    		}
    	});
		mPlaceEdit.getDoneButton().setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			hidePlaceEdit();
    		}
    	});
		// Map popup
		mMapPopup = (SelectedPlacePopup)findViewById(R.id.selectedPlacePopup);
		// Opens Search with the current place and mode; the answer comes back in onActivityResult
		// under ACTIVITY_SEARCH.
		mMapPopup.getSearchButton().setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
				Intent intent = new Intent(Map.this, Search.class);
				intent.putExtra("com.mellabex.library.model.PlaceData", mPlace);
				intent.putExtra("isStart", mPickUp);
				startActivityForResult(intent, ACTIVITY_SEARCH);
    		}
    	});
		mMapPopup.getEditButton().setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			// Opened with select false, so pressing Done only saves the edited place and does
    			// not confirm it.
    			showPlaceEditView(false);
    		}
    	});
	}
	
	private void hidePlaceEdit() {
		// Incomplete data keeps the editor open and shows a message. Otherwise the saved data
		// replaces mPlace. If the editor was opened from a confirm attempt, the confirm runs
		// again, so its coverage and completeness checks apply to the edited place.
		if (mPlaceEdit.isDataComplete()) {
			hideKeyboard();
			mPlace = mPlaceEdit.saveData();
			mPlaceEdit.hide();
			showCurrentlySelectedPlacePopup();
			if (mPlaceEdit.forSelection()) {
				if (mPickUp) {
					updateSelectedPickupPlace();
				} else {
					updateSelectedDropoffPlace();
				}
			}
		} else {
			mPlaceEdit.showIncompleteDataMessage();
		}
	}
	
	private void setUpMap() {
		// Initialise zoom level and set up zoom action buttons 
	    mZoomLevel = mInitialZoomLevelPickUp;
	    ImageButton zoomOut = (ImageButton)findViewById(R.id.zoomOut);
	    ImageButton zoomIn = (ImageButton)findViewById(R.id.zoomIn);
	    zoomIn.setImageResource(R.drawable.zoom_in);
	    zoomOut.setImageResource(R.drawable.zoom_out);
	    zoomOut.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			zoomOut();
    		}
    	});
	    zoomIn.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			zoomIn();
    		}
    	});
	    // Set up Map
	    mMapView = (MyMapView)findViewById(R.id.mapView);
	    mMapView.setClickable(true);
	    mMapView.getController().setZoom(mZoomLevel);
	    mMapView.setSatellite(false);
	    mMapView.setOnTouchListener(new View.OnTouchListener() {
	    	public boolean onTouch(View view, MotionEvent event) {
	    		// Any touch marks the map as moved, which stops isWaitingForLocationFix from
	    		// asking for the GPS position again and moving the map away from the user's
	    		// choice.
	    		mMapMoved = true;
	    		if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    			// Show floating pin indicating the cursor movement
	    			mMapPopup.showDraggingMap(mPickUp);
	    			// When pressing the mouse, store its coordinates
	    			mTouchX = event.getX();
	    			mTouchY = event.getY();
	    		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
	    			// Read from the view because a pinch changes the zoom without going through
	    			// zoomIn or zoomOut.
	    			mZoomLevel = mMapView.getZoomLevel();
	    			// If the mouse has moved more than a bit
	    			if (Math.abs(event.getX() - mTouchX) > 1 && Math.abs(event.getY() - mTouchY) > 1) {
	    				// New centre
	    				hidePreviousCurrentLocationPin();
	    				Handler h = new Handler();
	    				// The same runnable is posted at 250, 500, 800, 1000, 1500 and 2000 ms
	    				// after the drag ends. The first run that finds the map no longer
	    				// scrolling takes the centre as the new place and cancels the remaining
	    				// posts. If the fling is still going at 2000 ms, no new place is chosen.
	    				final Runnable r = new Runnable() {
	    				    public void run() {
	    				        // This will fire when the animation is over
	    				    	// Check if either the system or the user is actually starting the animation: if we are still animating, exit!
	    				    	if (!mMapView.isScrolling()) {
		    						// A new PlaceData drops the street and city of the old place;
		    						// only the coordinates are known until the geocoding result
		    						// arrives.
		    						mPlace = new PlaceData();
			    					// Map centre coordinates are integer micro-degrees, so
			    					// 51500000 divided by 1E6 gives 51.5 degrees.
			    					mPlace.setLatitude(mMapView.getMapCenter().getLatitudeE6() / 1E6);
			    					mPlace.setLongitude(mMapView.getMapCenter().getLongitudeE6() / 1E6);
			    					// Must run before startGetAddressTask, because both tasks
			    					// build their URLs from mCentreLat and mCentreLong, which only
			    					// this call updates.
			    					centreMapOnCurrentlySelectedPlace();
			    					startGetAddressTask();
			    					h.removeCallbacks(this);
	    				    	}
	    				    }
	    				};
	    				// Retry at increasing delays until the map stops scrolling
	    				h.postDelayed(r, 250);
	    				h.postDelayed(r, 500);
	    				h.postDelayed(r, 800);
	    				h.postDelayed(r, 1000);
	    				h.postDelayed(r, 1500);
	    				h.postDelayed(r, 2000);
		    		} else {
		    			mMapPopup.hideDraggingMap();
		    		}
	    		}
	    		// Returns at false in order to drag around the map (if true we won't drag the map)
	    		return false;
	    	}
	    });
	    // If booking is null then start a new one instead of editing
	    if (mBooking == null) {
	    	// A new booking always starts in pick-up mode with the fixed point-to-point fare. The
	    	// vehicle text reads "none" until the lookup started from getUserLocation or a later
	    	// move returns.
	    	updateActionButton(ACTION_ZOOM);
	    	mBooking = new BookingData();
	    	mBooking.setFareType("fixed_point_to_point");
	    	mPickUp = true;
	    	mForResult = false;
	    	showNoAvailableVehicles();
	    	getUserLocation();
	    	showSelectedTime();
	    } else {
	    	// When editing, mPlace starts as the booking's origin or destination, depending on
	    	// mode.
	    	mPlace = mPickUp ? mBooking.getFrom() : mBooking.getTo();
	    	if (!mPickUp) {
	    		showDropoffScreen();
	    	} else {
	    		updateActionButton(ACTION_CONFIRM_PICKUP);
	    	}
			// See which place to see
			if (mForResult || mPickUp) {
				// Pick up place without a city: use the user's location
				if (mForResult && mPickUp && mPlace.getCity() == null) {
					getUserLocation();
				}
				centreMapOnCurrentlySelectedPlace();
				showCurrentlySelectedPlacePopup(true);
				showSelectedTime();
			}
			
			// Update vehicles
			if (mPickUp) {
				// Shows the stored vehicle name if there is one, then fetches the vehicles
				// available at this place.
				if (mBooking.getVehicleType().getName() == null) {
					showNoAvailableVehicles();
				} else {
					showSelectedVehicle(true);
				}
				AsyncTaskExecutor.execute(new GetAvailableVehicleTypeTask(), new Void[0]);
			}
	    }
	    
	    // Reset company priority
	    int company_id = 0;
	    // The priority company is set to 0 each time the screen sets up the map, whatever the
	    // incoming booking held.
	    mBooking.setPriorityCompanyId(company_id);
	    
	    // Reset time and vehicle type on first launch
		if (MellabexLib.getLaunches() == 1 && mPickUp) {
		    mBooking.setDateF(null);
		    mBooking.setVehicleType(null);
		}
	}
	
	private void setUpNavigation() {
		// Back button
		UbiButton back = (UbiButton)findViewById(R.id.leftNav);
		if (mPickUp) {
			// Pick-up is the first screen of the flow, so it has no back button; drop-off shows
			// its own in showDropoffScreen.
			back.setVisibility(View.GONE);
		}
		// Get location button
		ImageButton location = (ImageButton)findViewById(R.id.myLocation);
		location.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			getUserLocation();
    		}
    	});
		// Time info
		RelativeLayout timeInfoLL = (RelativeLayout)findViewById(R.id.timeInfoLL);
		timeInfoLL.setBackgroundDrawable(DynamicDrawables.getButtonStandard(getResources()));
		timeInfoLL.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			// Time taps are ignored while the vehicle picker or the place editor is open, or
    			// while a picker animation runs.
    			if (!mVehiclePicker.isVisible() && !mPlaceEdit.isVisible() && !mIsAnimating) {
        			showTimePicker();
    			}
    		}
    	});
		ImageButton timeButton = (ImageButton)findViewById(R.id.timeButton);
		timeButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			if (!mVehiclePicker.isVisible() && !mPlaceEdit.isVisible() && !mIsAnimating) {
        			showTimePicker();
    			}
    		}
    	});
		// Vehicle info
		RelativeLayout vehicleInfoLL = (RelativeLayout)findViewById(R.id.vehicleInfoLL);
		vehicleInfoLL.setBackgroundDrawable(DynamicDrawables.getButtonStandard(getResources()));
		vehicleInfoLL.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			// The vehicle area toggles the picker. Opening is refused while the place editor
    			// is showing or an animation runs.
    			if (mVehiclePicker.isVisible() && !mIsAnimating) {
        			hideVehiclePicker();
    			} else if (!mPlaceEdit.isVisible() && !mIsAnimating) {
    				showVehiclePicker();
    			}
    		}
    	});
		ImageButton vehicleButton = (ImageButton)findViewById(R.id.vehicleButton);
		vehicleButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			if (mVehiclePicker.isVisible() && !mIsAnimating) {
        			hideVehiclePicker();
    			} else if (!mPlaceEdit.isVisible() && !mIsAnimating) {
    				// The vehicle icon, unlike the vehicle area, only opens the picker once the
    				// booking has a date.
    				if (mBooking.getDate() != null) {
        				showVehiclePicker();
    				}
    			}
    		}
    	});
		// Set up special restricted menu for first use
		if (MellabexLib.getLaunches() == 1 && mPickUp) {
			setUpBottomButtonsForFirstUse();
		}
	}
	
	/**
	 * Guided menu for the first pick-up. All three bottom buttons are first reset to a plain white
	 * look, then exactly one step is highlighted: the time while the booking has no date, then the
	 * vehicle until the picker has been opened, then the action button. Later steps get a grey
	 * overlay and a listener that ignores taps. It is called again after each change to date,
	 * vehicle or action.
	 */
	private void setUpBottomButtonsForFirstUse() {
		RelativeLayout timeInfoLL = (RelativeLayout)findViewById(R.id.timeInfoLL);
		ImageButton timeButton = (ImageButton)findViewById(R.id.timeButton);
		UbiTextView timeText = (UbiTextView)findViewById(R.id.timeTxt);
		ImageView timeGrey = (ImageView)findViewById(R.id.timeGrey);
		RelativeLayout vehicleInfoLL = (RelativeLayout)findViewById(R.id.vehicleInfoLL);
		ImageButton vehicleButton = (ImageButton)findViewById(R.id.vehicleButton);
		UbiTextView vehicleText = (UbiTextView)findViewById(R.id.vehicleText);
		ImageView vehicleGrey = (ImageView)findViewById(R.id.vehicleGrey);
		RelativeLayout action = (RelativeLayout)findViewById(R.id.actionLL);
		action.setBackgroundDrawable(DynamicDrawables.getButtonAction(getResources()));
		ImageView actionButton = (ImageView)findViewById(R.id.actionButton);
		UbiTextView actionText = (UbiTextView)findViewById(R.id.actionButtonTxt);
		ImageView actionGrey = (ImageView)findViewById(R.id.actionGrey);
		// Default
		timeInfoLL.setBackgroundDrawable(DynamicDrawables.getButtonStandard(getResources()));
		vehicleInfoLL.setBackgroundDrawable(DynamicDrawables.getButtonStandard(getResources()));
		action.setBackgroundDrawable(DynamicDrawables.getButtonStandard(getResources()));
		timeButton.setImageDrawable(getResources().getDrawable(R.drawable.clock));
		vehicleButton.setImageDrawable(getResources().getDrawable(R.drawable.select_vehicle));
		actionButton.setImageDrawable(getResources().getDrawable(R.drawable.confirm_pickup_white));
		timeGrey.setVisibility(View.GONE);
		vehicleGrey.setVisibility(View.GONE);
		actionGrey.setVisibility(View.GONE);
		timeText.setTextColor(getResources().getColor(R.color.white));
		vehicleText.setTextColor(getResources().getColor(R.color.white));
		actionText.setTextColor(getResources().getColor(R.color.white));
		timeText.setTypeface(null, Typeface.NORMAL);
		vehicleText.setTypeface(null, Typeface.NORMAL);
		actionText.setTypeface(null, Typeface.NORMAL);
		// Time
		if (mBooking.getDate() == null) {
			timeText.setTypeface(null, Typeface.BOLD);
			timeText.setTextColor(getResources().getColor(R.color.black));
			timeInfoLL.setBackgroundDrawable(DynamicDrawables.getButtonAction(getResources()));
			timeButton.setImageDrawable(getResources().getDrawable(R.drawable.clock_black));
			timeText.setText(getResources().getString(R.string.b_m_action_time));
			vehicleText.setText(getResources().getString(R.string.b_m_action_vehicle));
			vehicleGrey.setVisibility(View.VISIBLE);
			actionGrey.setVisibility(View.VISIBLE);
    		vehicleInfoLL.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View view) {
        			// Do nothing
        		}
        	});
    		action.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View view) {
        			// Do nothing
        		}
        	});
		}
		// Vehicle
		else if (!mVehicleSelected) {
			vehicleText.setTypeface(null, Typeface.BOLD);
			vehicleText.setTextColor(getResources().getColor(R.color.black));
			vehicleInfoLL.setBackgroundDrawable(DynamicDrawables.getButtonAction(getResources()));
			vehicleButton.setImageDrawable(getResources().getDrawable(R.drawable.select_vehicle_black));
			vehicleText.setText(getResources().getString(R.string.b_m_action_vehicle));
			actionGrey.setVisibility(View.VISIBLE);
    		vehicleInfoLL.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View view) {
        			if (mVehiclePicker.isVisible() && !mIsAnimating) {
            			hideVehiclePicker();
        			} else if (!mPlaceEdit.isVisible() && !mIsAnimating) {
        				showVehiclePicker();
        			}
        		}
        	});
    		action.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View view) {
        			// Do nothing
        		}
        	});
		} else {
			actionText.setTypeface(null, Typeface.BOLD);
			actionText.setTextColor(getResources().getColor(R.color.black));
			action.setBackgroundDrawable(DynamicDrawables.getButtonAction(getResources()));
			actionButton.setImageDrawable(getResources().getDrawable(R.drawable.confirm_pickup));
		    action.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View view) {
	    	    	if (mPickUp && mZoomLevel < mRequiredZoomLevelPickUp) {
	    	    		if (!mVehiclePicker.isVisible() && !mIsAnimating) {
	        				zoomIn();
	    	    		}
	    	    	} else {
	    	    		if (!mVehiclePicker.isVisible() && !mIsAnimating) {
		    				updateSelectedPickupPlace();
	    	    		}
	    	    	}
	    		}
	    	});
		}
	}
	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the place editor's window token because the keyboard is only shown for its fields.
		imm.hideSoftInputFromWindow(mPlaceEdit.getWindowToken(), 0); 
	}
	
	/**
	 * Resets the action button's look, records the code and installs the matching listener. Each
	 * listener ignores taps while the vehicle picker is visible or animating. A code other than
	 * the three known ones leaves the text and listener as they were.
	 */
	private void updateActionButton(int actionCode) {
		RelativeLayout action = (RelativeLayout)findViewById(R.id.actionLL);
		action.setBackgroundDrawable(DynamicDrawables.getButtonAction(getResources()));
		ImageView actionGrey = (ImageView)findViewById(R.id.actionGrey);
		actionGrey.setVisibility(View.GONE);
		setActionCode(actionCode);
		switch (mActionCode) {
			case ACTION_CONFIRM_PICKUP:
				mActionText.setText(getResources().getString(R.string.b_m_action_pickup));
	    	    action.setOnClickListener(new View.OnClickListener() {
	    	    	public void onClick(View view) {
	    	    		if (!mVehiclePicker.isVisible() && !mIsAnimating) {
		    				updateSelectedPickupPlace();
	    	    		}
	    			}
	    		});
				break;
			case ACTION_CONFIRM_DROPOFF:
				mActionText.setText(getResources().getString(R.string.b_m_action_dropoff));
	    	    action.setOnClickListener(new View.OnClickListener() {
	    	    	public void onClick(View view) {
	    	    		if (!mVehiclePicker.isVisible() && !mIsAnimating) {
			    			updateSelectedDropoffPlace();
	    	    		}
	    			}
	    		});
				break;
			case ACTION_ZOOM:
				mActionText.setText(getResources().getString(R.string.b_m_action_zoom));
	    	    action.setOnClickListener(new View.OnClickListener() {
	    	    	public void onClick(View view) {
	    	    		if (!mVehiclePicker.isVisible() && !mIsAnimating) {
		    				zoomIn();
	    	    		}
	    			}
	    		});
				break;
		}
		
		// Set up special restricted menu for first use and not reached booking stage
		if (MellabexLib.getLaunches() == 1 && mPickUp) {
			setUpBottomButtonsForFirstUse();
		}
	}
	
	private void setActionCode(int actionCode) {
		this.mActionCode = actionCode;
	}
	
	/**
	 * Four cases from mode and zoom. Pick-up at 16 gives zoom, since 16 is below 17; pick-up at 17
	 * gives confirm pick-up; drop-off at 15 gives confirm drop-off.
	 */
	private void adjustActionButtonForZoomLevel() {
		// If pick up, without enough zoom level
    	if (mPickUp && mZoomLevel < mRequiredZoomLevelPickUp) {
    		updateActionButton(ACTION_ZOOM);
    	} 
    	// If drop off, without enough zoom level
    	else if (!mPickUp && mZoomLevel < mRequiredZoomLevelDropOff) {
    		updateActionButton(ACTION_ZOOM);
    	} 
    	// Pick up, with enough zoom level
    	else if (mPickUp) {
    		updateActionButton(ACTION_CONFIRM_PICKUP);
    	} 
    	// Drop off, with enough zoom level
    	else {
    		updateActionButton(ACTION_CONFIRM_DROPOFF);
    	}
	}
	
	private void zoomOut() {
		// The zoom level never drops below 1. The button is re-evaluated even when the limit stops
		// the zoom.
		if (mZoomLevel > 1) {
			mZoomLevel -= 1;
			mMapView.getController().zoomOut();
		}
		adjustActionButtonForZoomLevel();
	}
	
	private void zoomIn() {
		// The zoom level never goes above 20, matching the top of the loops in onActivityResult.
		if (mZoomLevel < 20) {
			mZoomLevel += 1;
			mMapView.getController().zoomIn();
		}
		adjustActionButtonForZoomLevel();
	}
	
	private void moveToDropOff() {
		// Create an empty drop off location if not set
		if (mBooking.getTo() == null) {
			mBooking.setTo(new PlaceData());
		}
		// Store version
		if (MellabexLib.getLaunches() == 1) {
			MellabexLib.addLaunch();
		}
		// Restart the same activity with new settings
		Intent intent = new Intent(Map.this, Map.class);
		intent.putExtra("com.mellabex.library.model.BookingData", mBooking);
		intent.putParcelableArrayListExtra("com.mellabex.library.model.VehicleTypeData", (ArrayList<VehicleTypeData>) mVehicleTypes);
		intent.putExtra("for_result", false);
		intent.putExtra("isStart", false);
		startActivity(intent);
		finish();
	}
	
	private void showDropoffScreen() {
		// Change actions
		ImageButton menu = (ImageButton)findViewById(R.id.menu);
		menu.setVisibility(View.GONE);
		mMapPopup.showDropOff();
		// A destination without a city starts from the user's location; otherwise the map centres
		// on the stored destination.
		if (mBooking.getTo().getCity() == null || mBooking.getTo().getCity().equals("")) {
			getUserLocation();
			updateActionButton(ACTION_CONFIRM_DROPOFF);
		} else {
			centreMapOnCurrentlySelectedPlace();
			showCurrentlySelectedPlacePopup(true);
			updateActionButton(ACTION_CONFIRM_DROPOFF);
		}
		mPickUp = false;
		// Adjust screen to have min zoom
		mZoomLevel = mInitialZoomLevelDropOff;
		mMapView.getController().setZoom(mZoomLevel);
		// Text at top
		UbiTextView instructions = (UbiTextView)findViewById(R.id.instructions);
		instructions.setText(getResources().getString(R.string.b_m_instructions_dropoff));
		// Edit bottom menu buttons
		RelativeLayout time = (RelativeLayout)findViewById(R.id.timeInfoLL);
		time.setBackgroundDrawable(DynamicDrawables.getButtonStandard(getResources()));
		// Time and vehicle belong to pick-up, so they are hidden here; INVISIBLE keeps their space
		// in the layout.
		time.setVisibility(View.INVISIBLE);
		RelativeLayout vehicle = (RelativeLayout)findViewById(R.id.vehicleInfoLL);
		vehicle.setBackgroundDrawable(DynamicDrawables.getButtonStandard(getResources()));
		vehicle.setVisibility(View.INVISIBLE);
		// Back button
		UbiButton backNav = (UbiButton)findViewById(R.id.leftNav);
		backNav.setVisibility(View.GONE);
		// If not for result, then show a back button and set this one to void
		if (!mForResult) {
			vehicle.setVisibility(View.GONE);
			LinearLayout back = (LinearLayout)findViewById(R.id.pickupBackLL);
			back.setBackgroundDrawable(DynamicDrawables.getButtonStandard(getResources()));
			back.setVisibility(View.VISIBLE);
			ImageButton actionButton = (ImageButton)findViewById(R.id.actionButton);
			actionButton.setImageDrawable(getResources().getDrawable(R.drawable.confirm_dropoff));
			back.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					backToPickUp();
				}
			});
			// Back button
			backNav.setVisibility(View.VISIBLE);
			backNav.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					backToPickUp();
				}
			});
		}
		adjustActionButtonForZoomLevel();
	}
	
	private void backToPickUp() {
		// The current place is kept as the booking's destination, so it comes back when the user
		// returns to drop-off. The vehicle list is not passed on; the pick-up screen fetches it
		// again in setUpMap.
		mBooking.setTo(mPlace);
		// Restart the same activity with new settings
		Intent intent = new Intent(Map.this, Map.class);
		intent.putExtra("com.mellabex.library.model.BookingData", mBooking);
		intent.putExtra("for_result", false);
		intent.putExtra("isStart", true);
		startActivity(intent);
		finish();
		// overridePendingTransition is looked up and called through reflection. Any lookup or call
		// exception is swallowed, and the default transition is then used.
		try {
			Method method = Activity.class.getMethod("overridePendingTransition", int.class, int.class);
			method.invoke(this, R.anim.exit_right, R.anim.entry_left);
		} catch (NoSuchMethodException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}
	
	private void updateSelectedPickupPlace() {
		// Checks run in this order: server reached, area covered, place complete, place at least
		// valid. The first check that fails shows its dialog or the editor and stops.
		mBooking.setFrom(mPlace);
		if (!mMellaBexServerContacted) {
			showMellaBexServerErrorDialog();
		} else if (!mCovered) {
			showAreaNotCoveredDialog();
		} else if (mBooking.getFrom().isComplete(this)) {
			// If we have a notice (at least 1 vehicle) and within the notice 
			Date now = new Date();
			// Minutes from now to the booking time; with no date it stays 0, so any positive
			// notice opens the notice dialog.
			float minutesAhead = 0;
			if (mBooking.getDate() != null) {
				minutesAhead = ((mBooking.getDate().getTime() - now.getTime()) / 60000f);
			}
			// The rounded-up lead time is compared with the vehicle's notice. A booking 10.2
			// minutes ahead rounds to 11, so a 15 minute notice opens the dialog and a 10 minute
			// notice does not.
			if (mBooking.getVehicleType().getNotice() > Math.ceil(minutesAhead) && mBooking.getVehicleType().getNotice() > 0) {
				showNoticeDialog(mBooking.getVehicleType().getNotice());
			} else {
				// If we are editing directly the result is sent back to the Summary activity
				if (mForResult) {
					Intent intent = new Intent();
					intent.putExtra("com.mellabex.library.model.BookingData", mBooking);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					// Pass to the drop off screen
					moveToDropOff();
				}
			}
		} else if (mBooking.getFrom().isValid(this)) {
			// It's not complete but valid, go into edit mode (to let the user edit it, adding manually the other bits)
			showPlaceEditView(true);
		} else {
			showInvalidPlaceDialog();
		}
	}
	
	/**
	 * Tells the user the vehicle needs notice. "Yes" moves the booking to the earliest time
	 * allowed and carries on as a confirm would; "No" only closes the dialog and leaves the time
	 * unchanged.
	 */
	private void showNoticeDialog(final int notice) {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(getResources().getString(R.string.b_m_notice_title));
    	dialog.setContentView(R.layout.error_two_buttons);
        UbiDialogTextView messageTV = (UbiDialogTextView)dialog.findViewById(R.id.message);
        messageTV.setText(getResources().getString(R.string.b_m_notice_message1) + " " + notice + " " + getResources().getString(R.string.b_m_notice_message2) + " " + notice + " "  + getResources().getString(R.string.b_m_notice_message3));
        ScrollView contentBack = (ScrollView)dialog.findViewById(R.id.mainSV);
		contentBack.setBackgroundColor(DynamicColors.getDialogMessageBackgroundColor());
	    UbiStandardButton no = (UbiStandardButton)dialog.findViewById(R.id.no);
		no.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		UbiActionButton yes = (UbiActionButton)dialog.findViewById(R.id.yes);
		yes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
				Date now = new Date();
				// Earliest allowed time: a notice of 30 minutes adds 1,800,000 ms to the current
				// time.
				long newTime = now.getTime() + notice * 60000;
    			mBooking.setDateF(new Date(newTime));
    			// If we are editing directly the result is sent back to the Summary activity
				if (mForResult) {
					Intent intent = new Intent();
					intent.putExtra("com.mellabex.library.model.BookingData", mBooking);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					// Pass to the drop off screen
					moveToDropOff();
				}
			}
		});
		// Exceptions thrown by show are ignored, so the dialog may simply not appear.
		try {
			dialog.show();
		} catch (Exception e) {
			
		}
	}
	
	private void updateSelectedDropoffPlace() {
		mBooking.setTo(mPlace);
		// A complete destination is returned to the caller or opens Summary, without finishing
		// this screen. A valid but incomplete one opens the editor in selection mode; an invalid
		// one shows the error.
		if (mBooking.getTo().isComplete(this)) {
			if (mForResult) {
				Intent intent = new Intent();
				intent.putExtra("com.mellabex.library.model.BookingData", mBooking);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				Intent intent = new Intent(Map.this, Summary.class);
		    	intent.putExtra("com.mellabex.library.model.BookingData", mBooking);
		    	intent.putParcelableArrayListExtra("com.mellabex.library.model.VehicleTypeData", (ArrayList<VehicleTypeData>) mVehicleTypes);
		    	intent.putExtra("from_map", true);
		    	startActivity(intent);
			}
		} else if (mBooking.getTo().isValid(this)) {
			// It's not complete but valid, go into edit mode (to let the user edit it, adding manually the other bits)
			showPlaceEditView(true);
		} else {
			showInvalidPlaceDialog();
		}
	}
	
	private void showPlaceEditView(boolean select) {
		// select true makes hidePlaceEdit run the confirm again when the user presses Done.
		mPlaceEdit.showExistingPlaceData(mPlace, select);
	}
	
	private void updateSelectedTime(Date date) {
		// Shows the new time and, on the first launch, moves the guided menu on from its time
		// step.
		mBooking.setDateF(date);
		showSelectedTime();
		// Set up special restricted menu for first use and not reached booking stage
		if (MellabexLib.getLaunches() == 1 && mPickUp) {
			setUpBottomButtonsForFirstUse();
		}
	}
	
	private void startGetAddressTask() {
		// The no-argument form runs both lookups, so a place change refreshes both the address and
		// the vehicles.
		startGetAddressTask(true, true);
	}
	
	private void startGetAddressTask(boolean address, boolean vehicles) {
		if (address) {
			// Retrieve through a Google API a descriptive address for the selected place
			if (mGeocodingTasks == null) {
				mGeocodingTasks = new ArrayList<AsyncTask<Void,Integer,Integer>>();
			}
			// Earlier geocoding tasks are cancelled so only the newest one can update the popup,
			// since a cancelled task's onPostExecute is skipped. cancel(false) does not interrupt
			// a running request. Finished tasks stay in the list, and cancelling them has no
			// effect.
			for (int i = 0 ; i < mGeocodingTasks.size(); i++) {
				mGeocodingTasks.get(i).cancel(false);
			}
			AsyncTask<Void, Integer, Integer> addressTask = new GetAddressTask();
			mGeocodingTasks.add(addressTask);
			AsyncTaskExecutor.execute(addressTask, new Void[0]);
		}
		// If user is selecting a pickup place, get the service levels available
		if (mPickUp && vehicles) {
			if (mVehiclesTasks == null) {
				mVehiclesTasks = new ArrayList<AsyncTask<Void,Integer,Integer>>();
			}
			for (int i = 0 ; i < mVehiclesTasks.size(); i++) {
				mVehiclesTasks.get(i).cancel(false);
			}
			AsyncTask<Void, Integer, Integer> vehicleTask = new GetAvailableVehicleTypeTask();
			mVehiclesTasks.add(vehicleTask);
			AsyncTaskExecutor.execute(vehicleTask, new Void[0]);
		}
		// Confirming is blocked while the lookups run; the geocoding result brings back the right
		// action through showCurrentlySelectedPlacePopup.
		updateActionButton(ACTION_ZOOM);
	}
	
	private void getUserLocation() {
		// The place becomes the last location known to MyLocation. A new PlaceData is created so
		// no earlier address is kept.
		mPlace = new PlaceData();
		mPlace.setLatitude(MyLocation.getLocationLat());
		mPlace.setLongitude(MyLocation.getLocationLong());
		centreMapOnCurrentlySelectedPlace();
		showUserLocation();
		showCurrentlySelectedPlacePin(true, false);
		// If the position hasn't been updated, then wait for the location to be retrieved for pick up
		if (isWaitingForLocationFix()) {
			showRetrievingUserLocation();
		} else {
			startGetAddressTask();
		}
		if (isWaitingForLocationFix()) {
			final Runnable r = new Runnable() {
			    public void run() {
			        if (isWaitingForLocationFix()) {
			            getUserLocation();
			        }
			    }
			};
			// Try again after 1 second
			mLocationHandler.removeCallbacksAndMessages(null);
	    	mLocationHandler.postDelayed(r, 1000);
		}
	}

	/** A pick-up still at the default coordinates, not moved by the user: no location fix yet. */
	private boolean isWaitingForLocationFix() {
		// Exact comparison with the default coordinates: the pick-up place counts as waiting only
		// while it still holds those defaults and the user has not touched the map.
		return !mMapMoved && mPickUp && mPlace != null && mPlace.getLatitude() == MyLocation.getDefaultLocationLatitude() && mPlace.getLongitude() == MyLocation.getDefaultLocationLongitude();
	}
	
	private void showUserLocation() {
		// Uses the centre set by centreMapOnCurrentlySelectedPlace, so that call must come first.
		GeoPoint geoPoint = new GeoPoint((int)(mCentreLat * 1E6), (int)(mCentreLong * 1E6));
		Drawable marker = getResources().getDrawable(R.drawable.my_location);
		UserLocationOverlay userOverlay = new UserLocationOverlay(marker, true, this);
		userOverlay.addOverlay(geoPoint);
		List<Overlay> overlays = mMapView.getOverlays();
		// Removes every earlier user-location overlay before adding the new one. Stepping i back
		// after each removal makes the loop check the item that moved into that slot.
		for (int i = 0; i < overlays.size(); i++) {
			if (overlays.get(i) instanceof UserLocationOverlay) {
				overlays.remove(i);
				i -= 1;
			}
		}
		mMapView.getOverlays().add(userOverlay);
	    mMapView.invalidate();
	    // Force a lower zoom when the location accuracy is worse than 1100 metres
	    if (mPickUp) {
		    // A fix less accurate than 1100 m moves the pick-up view out one level, from 17 to 16.
		    // This runs only while the zoom is still at its initial value, so repeated calls do
		    // not keep zooming out.
		    if (MyLocation.getLocationAccuracy() > 1100 && mZoomLevel == mInitialZoomLevelPickUp) {
				mZoomLevel -= 1;
				mMapView.setZoomedOutForAccuracy(true);
				mMapView.getController().setZoom(mZoomLevel);
		    }
	    } else {
	    	mMapView.setZoomedOutForAccuracy(false);
	    }
	}
	
	private void centreMapOnCurrentlySelectedPlace() {
		// A null place is replaced with the user's location. getUserLocation calls this method
		// again with a non-null place, so the recursion stops after one level.
		if (mPlace == null) {
			getUserLocation();
		} else {
			mCentreLat = mPlace.getLatitude();
			mCentreLong = mPlace.getLongitude();
		}
	}
	
	private void showCurrentlySelectedPlacePin(boolean snap, boolean showDot) {
		// Coordinates become integer micro-degrees, truncated: 51.5 gives 51500000.
		GeoPoint geoPoint = new GeoPoint((int)(mPlace.getLatitude() * 1E6), (int)(mPlace.getLongitude() * 1E6));
		// Every caller passes false, so the centre marker is normally not added; snap only
		// animates the map to the place.
		if (showDot) {
			Drawable marker = getResources().getDrawable(R.drawable.map_centre);
			SelectedPlaceOverlay selectedPlaceOverlay = new SelectedPlaceOverlay(marker, true);
			selectedPlaceOverlay.addOverlay(geoPoint);
			List<Overlay> overlays = mMapView.getOverlays();
			for (int i = 0; i < overlays.size(); i++) {
				if (overlays.get(i) instanceof SelectedPlaceOverlay) {
					overlays.remove(i);
					i -= 1;
				}
			}
			mMapView.getOverlays().add(selectedPlaceOverlay);
		}
		// Center on the user's selection
	    if (snap) {
		    mMapView.getController().animateTo(geoPoint);
	    }
	    mMapView.invalidate();
	}
	
	private void hidePreviousCurrentLocationPin() {
		// Removes every selected-place overlay, stepping the index back after each removal as
		// showUserLocation does.
		List<Overlay> overlays = mMapView.getOverlays();
		for (int i = 0; i < overlays.size(); i++) {
			if (overlays.get(i) instanceof SelectedPlaceOverlay) {
				overlays.remove(i);
				i -= 1;
			}
		}
	    mMapView.invalidate();
	}
	
	private void showGettingAddress() {
		mMapPopup.showGettingAddress();
		// The edit button is hidden while the address is unknown, because there would be nothing
		// to edit yet.
		hideEditButton();
	}
	
	private void showProblemGettingAddress() {
		mMapPopup.showProblemGettingAddress();
	}
	
	private void showProblemGettingAddressInternet() {
		mMapPopup.showProblemGettingAddressInternet();
		// The refresh button retries only the address lookup, not the vehicle lookup.
		mMapPopup.getRefreshButton().setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			startGetAddressTask(true, false);
    		}
    	});
	}
	
	private void showRetrievingUserLocation() {
		mMapPopup.showRetrievingUserLocation();
		hideEditButton();
	}
	
	private void showCurrentlySelectedPlacePopup() {
		showCurrentlySelectedPlacePopup(false);
	}
	
	private void showCurrentlySelectedPlacePopup(boolean snap) {
		// Re-evaluates the action button first, undoing the zoom-only state that
		// startGetAddressTask set.
		adjustActionButtonForZoomLevel();
		// Check for existence of the place
		if (mPlace != null) {
			if (snap) {
				showCurrentlySelectedPlacePin(true, false);
			}
			mMapPopup.showLocation(mPlace, mPickUp);
	        // Places with a POI name cannot be edited; the button shows only when the POI is null
	        // or empty.
	        if (mPlace.getPOI() == null || mPlace.getPOI().equals("")) {
	        	showEditButton();
	    	} else {
	    		hideEditButton();
	    	}
		} else {
			hideEditButton();
		}
	}
	
	private void showMessageToUser(String title, String message) {
		// Generic one-button dialog; exceptions thrown by show are swallowed.
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(title);
    	dialog.setContentView(R.layout.error_one_button);
        UbiDialogTextView messageTV = (UbiDialogTextView)dialog.findViewById(R.id.message);
        messageTV.setText(message);
        ScrollView contentBack = (ScrollView)dialog.findViewById(R.id.mainSV);
		contentBack.setBackgroundColor(DynamicColors.getDialogMessageBackgroundColor());
		UbiActionButton yes = (UbiActionButton)dialog.findViewById(R.id.yes);
		yes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		try {
			dialog.show();
		} catch (Exception e) {
			
		}
	}
	
	private void showMellaBexServerErrorDialog() {
		// Shown when confirming while the last vehicle lookup failed with a connection or server
		// error.
		showMessageToUser(getResources().getString(R.string.b_m_message_general_area_title), 
						  getResources().getString(R.string.b_m_message_general_area_message));
	}
	
	private void showAreaNotCoveredDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(getResources().getString(R.string.b_su_quoting_notcovered_title));
    	dialog.setContentView(R.layout.error_two_buttons);
        UbiDialogTextView messageTV = (UbiDialogTextView)dialog.findViewById(R.id.message);
        // The message includes the address of mPlace, the pick-up place being confirmed.
        String message = getResources().getString(R.string.b_su_quoting_notcovered_message1) + " " + mPlace.getAddressStreetCityPostcode() + getResources().getString(R.string.b_su_quoting_notcovered_message2);
        messageTV.setText(message);
        ScrollView contentBack = (ScrollView)dialog.findViewById(R.id.mainSV);
		contentBack.setBackgroundColor(DynamicColors.getDialogMessageBackgroundColor());
        UbiActionButton yes = (UbiActionButton)dialog.findViewById(R.id.yes);
        UbiStandardButton no = (UbiStandardButton)dialog.findViewById(R.id.no);
        yes.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			dialog.dismiss();
    			// "Yes" closes the dialog and opens an email asking to be told when the area is
    			// covered.
    			composeNotifyMeMail();
    		}
    	});
        no.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			dialog.dismiss();
    		}
    	});
		dialog.show();
	}

	private void composeNotifyMeMail() {
		try {
			// Email body text followed by the pick-up address. It is addressed to the publisher's
			// company email from the app configuration, and the message/rfc822 type limits the
			// chooser to mail apps. Any failure is reported and shown to the user as a dialog.
			String message = PlaceHolderString.getString(getResources(), R.string.b_m_mailNotifyMeBody_format);
			String location = mBooking.getFrom().getAddressStreetCityPostcode();
			message = message.concat(" ").concat(location).concat(".");
			String[] recipients = new String[] {DynamicApplicationConfiguration.getInstance().getPublisherParams().getCompanyEmail()};
			Intent emailIntent = new Intent(Intent.ACTION_SEND);		
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Please notify me");
			emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message + "<br><br>" + "Sent from my android"));
			emailIntent.setType("message/rfc822");
			startActivity(Intent.createChooser(emailIntent, "Send Mail"));	
		} catch (Exception e) {
			new SystemReport(this, e, "QuoteBook", SystemReport.SEVERE);
			showMessageToUser(getResources().getString(R.string.b_su_emailing_error_title), getResources().getString(R.string.b_su_emailing_error_message));
		}		
	}
	
	private void showInvalidPlaceDialog() {
		if (mPickUp) {
			showMessageToUser(getResources().getString(R.string.b_m_place_invalid_title), getResources().getString(R.string.b_m_place_invalid));
		} else {
			showMessageToUser(getResources().getString(R.string.b_m_place_invalid_title), getResources().getString(R.string.b_m_place_invalid_dropoff));
		}
	}
	
	/**
	 * Connection failure of the vehicle lookup: shows the banner, blocks confirming by clearing
	 * mCovered, and gives a refresh button that reruns only the vehicle lookup.
	 */
	private void showAreaInternetError() {
		RelativeLayout messageRL = (RelativeLayout)findViewById(R.id.messageRL);
		UbiTextView message = (UbiTextView)findViewById(R.id.message);
		message.setText(getResources().getString(R.string.b_m_message_network_area));
		messageRL.setVisibility(View.VISIBLE);
		mCovered = false;
		ImageButton refresh = (ImageButton)findViewById(R.id.messageIcon);
		refresh.setBackgroundDrawable(DynamicDrawables.getButtonAction(getResources()));
		refresh.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			hideAreaNotCovered();
    			startGetAddressTask(false, true);
    		}
    	});
	}
	
	/**
	 * Same as the connection banner, with the general server error text.
	 */
	private void showAreaGeneralError() {
		RelativeLayout messageRL = (RelativeLayout)findViewById(R.id.messageRL);
		UbiTextView message = (UbiTextView)findViewById(R.id.message);
		message.setText(getResources().getString(R.string.b_m_message_general_area));
		messageRL.setVisibility(View.VISIBLE);
		mCovered = false;
		ImageButton refresh = (ImageButton)findViewById(R.id.messageIcon);
		refresh.setBackgroundDrawable(DynamicDrawables.getButtonAction(getResources()));
		refresh.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			hideAreaNotCovered();
    			startGetAddressTask(false, true);
    		}
    	});
	}
	
	/**
	 * The area is reached but not covered; there is no refresh, because retrying the same place
	 * gives the same answer.
	 */
	private void showAreaNotCovered() {
		RelativeLayout messageRL = (RelativeLayout)findViewById(R.id.messageRL);
		UbiTextView message = (UbiTextView)findViewById(R.id.message);
		message.setText(getResources().getString(R.string.b_m_message_area));
		messageRL.setVisibility(View.VISIBLE);
		mCovered = false;
	}
	
	private void hideAreaNotCovered() {
		// Setting mCovered true is what lets updateSelectedPickupPlace get past the coverage
		// check.
		mCovered = true;
		RelativeLayout messageRL = (RelativeLayout)findViewById(R.id.messageRL);
		messageRL.setVisibility(View.GONE);
	}
	
	private void showEditButton() {
		mMapPopup.getEditButton().setVisibility(View.VISIBLE);
	}
	
	private void hideEditButton() {
		// INVISIBLE keeps the popup layout steady while the button comes and goes.
		mMapPopup.getEditButton().setVisibility(View.INVISIBLE);
	}
	
	private void showGettingAvailableVehicles() {
	}
	
	private void showAvailableVehicles() {
    	// Shows the selected vehicle when the list has entries, otherwise "none". On the first
    	// launch it then updates the guided menu.
    	if (mVehicleTypes != null && mVehicleTypes.size() > 0) {
    		showSelectedVehicle(false);
    	} else {
    		showNoAvailableVehicles();
    	}
		// Set up special restricted menu for first use and not reached booking stage
		if (MellabexLib.getLaunches() == 1 && mPickUp) {
			setUpBottomButtonsForFirstUse();
		}
	}
	
	private void showNoAvailableVehicles() {
    	UbiTextView vT = (UbiTextView)findViewById(R.id.vehicleText);
    	vT.setText(getResources().getString(R.string.b_m_vehicles_none));
	}

	private void showVehiclePicker() {
		// Refused while a lookup is running or no vehicles are known. Opening it marks
		// mVehicleSelected, which moves the guided menu to its confirm step.
		if (!mRetrievingVehicles && mVehicleTypes != null && mVehicleTypes.size() != 0) {
			mVehicleSelected = true;
			if (mBooking.getVehicleType() != null)
				mVehiclePicker.setActiveTab(mBooking.getVehicleType().getServiceLevelId());
			showVehiclePickerAnimation();
			mVehiclePicker.showTabsLabels(mServiceLevelsInfo);
			mVehiclePicker.showAvailableVehicles(mVehicleTypes);
			UbiTextView vT = (UbiTextView)findViewById(R.id.vehicleText);
			vT.setText(getResources().getString(R.string.b_vp_tab));
			ImageView time = (ImageView)findViewById(R.id.timeGrey);
			time.setVisibility(View.VISIBLE);
			ImageView vehicle = (ImageView)findViewById(R.id.vehicleGrey);
			vehicle.setVisibility(View.GONE);
			ImageView action = (ImageView)findViewById(R.id.actionGrey);
			action.setVisibility(View.VISIBLE);
			ImageButton info = (ImageButton)findViewById(R.id.info);
			// The info button is shown only if the app configuration enables it; its listener is
			// set either way.
			if (DynamicApplicationConfiguration.getInstance().getAppConfigParams().isVehicleInfoButton()) {
				info.setVisibility(View.VISIBLE);
			}
			info.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View view) {
	    			showServiceLevelInfoDialog();
	    		}
	    	});
		}
	}
	
	private void showServiceLevelInfoDialog() {
		try {
			final Dialog dialog = new Dialog(this);
			ServiceLevelInfo view = new ServiceLevelInfo(this);
			dialog.setContentView(view);
			dialog.setTitle(R.string.b_sli_title);
			view.setServiceLevelsInfo(mServiceLevelsInfo);
			view.getDoneButton().setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View view) {
	    			dialog.dismiss();
	    		}
			});
			dialog.show();
		} catch (Exception e) {
			
		}
	}
	
	public void hideVehiclePicker() {
		hideVehiclePickerAnimation();
		// On the first launch the menu is rebuilt, since the picker may have been opened for the
		// first time.
		hidePickerBackground();
		// Set up special restricted menu for first use and not reached booking stage
		if (MellabexLib.getLaunches() == 1 && mPickUp) {
			setUpBottomButtonsForFirstUse();
		}
		ImageButton info = (ImageButton)findViewById(R.id.info);
		info.setVisibility(View.GONE);
	}
	
	private void showVehiclePickerAnimation() {
		mIsAnimating = true;
		AnimationSet set = new AnimationSet(true);
		// Grows from nothing around the bottom centre of the picker over 600 ms. The background is
		// shown at 550 ms, just before the animation ends, and onAnimationEnd clears mIsAnimating.
		Animation animation = new ScaleAnimation((float)0, (float)1, (float)0, (float)1, Animation.RELATIVE_TO_SELF,(float)0.5,Animation.RELATIVE_TO_SELF,1);
		set.addAnimation(animation);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setDuration(600);
		animation.setAnimationListener(this);
		mVehiclePicker.startAnimation(animation);
		Handler h = new Handler();
		final Runnable r = new Runnable() {
		    public void run() {
		        showPickerBackground();
		    }
		};
		// Callbacks fires after end of animations
		h.postDelayed(r, 550);
	}

	private void hideVehiclePickerAnimation() {
		mIsAnimating = true;
		AnimationSet set = new AnimationSet(true);
		// Shrinks toward the same pivot. At 550 ms the picker is hidden and the vehicle text shows
		// the chosen vehicle again.
		Animation animation = new ScaleAnimation((float)1, (float)0, (float)1, (float)0,Animation.RELATIVE_TO_SELF,(float)0.5,Animation.RELATIVE_TO_SELF,1);
		set.addAnimation(animation);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setDuration(600);
		animation.setAnimationListener(this);
		mVehiclePicker.startAnimation(animation);
		Handler h = new Handler();
		final Runnable r = new Runnable() {
		    public void run() {
				mVehiclePicker.hide();
				showSelectedVehicle(false);
				ImageView time = (ImageView)findViewById(R.id.timeGrey);
				time.setVisibility(View.GONE);
				ImageView vehicle = (ImageView)findViewById(R.id.vehicleGrey);
				vehicle.setVisibility(View.GONE);
				ImageView action = (ImageView)findViewById(R.id.actionGrey);
				action.setVisibility(View.GONE);
		    }
		};
		// Callbacks fires after end of animations
		h.postDelayed(r, 550);
	}
	
	private void showPickerBackground() {
		ImageView background = (ImageView)findViewById(R.id.pickerBackground);
		background.setVisibility(View.VISIBLE);
	}
	
	private void hidePickerBackground() {
		ImageView background = (ImageView)findViewById(R.id.pickerBackground);
		background.setVisibility(View.GONE);
	}

	private void showTimePicker() {
		// Opening the time picker gives the booking a date of now if it had none.
		if (mBooking.getDate() == null) {
			mBooking.setDateF(new Date());
		}
		showTimePickerAnimation();
		UbiTextView timeTxt = (UbiTextView)findViewById(R.id.timeTxt);
		timeTxt.setText(getResources().getString(R.string.b_tp_tab));
		ImageView time = (ImageView)findViewById(R.id.timeGrey);
		time.setVisibility(View.GONE);
		ImageView vehicle = (ImageView)findViewById(R.id.vehicleGrey);
		vehicle.setVisibility(View.VISIBLE);
		ImageView action = (ImageView)findViewById(R.id.actionGrey);
		action.setVisibility(View.VISIBLE);
	}

	@SuppressWarnings("unused")
	private void hideTimePicker() {
		// The vehicles are fetched again because the lookup sends the booking's lead time as its
		// notice parameter.
		startGetAddressTask(false, true);
		hideTimePickerAnimation();
		hidePickerBackground();
		// Set up special restricted menu for first use and not reached booking stage
		if (MellabexLib.getLaunches() == 1 && mPickUp) {
			setUpBottomButtonsForFirstUse();
		}
	}
	
	private void showTimePickerAnimation() {
		mIsAnimating = true;
		AnimationSet set = new AnimationSet(true);
		// Pivot at 16% of the width, bottom edge. Here mIsAnimating is cleared by the runnable
		// after 550 ms, not by the listener.
		Animation animation = new ScaleAnimation((float)0, (float)1, (float)0, (float)1, Animation.RELATIVE_TO_SELF,(float)0.16,Animation.RELATIVE_TO_SELF,1);
		set.addAnimation(animation);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setDuration(600);
		animation.setAnimationListener(this);
		Handler h = new Handler();
		final Runnable r = new Runnable() {
		    public void run() {
		        showPickerBackground();
		        mIsAnimating = false;
		    }
		};
		// Callbacks fires after end of animations
		h.postDelayed(r, 550);
	}

	private void hideTimePickerAnimation() {
		mIsAnimating = true;
		AnimationSet set = new AnimationSet(true);
		Animation animation = new ScaleAnimation((float)1, (float)0, (float)1, (float)0,Animation.RELATIVE_TO_SELF,(float)0.16,Animation.RELATIVE_TO_SELF,1);
		set.addAnimation(animation);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setDuration(600);
		animation.setAnimationListener(this);
		Handler h = new Handler();
		final Runnable r = new Runnable() {
		    // At 550 ms the time text is refreshed and the overlays removed. On the first launch,
		    // with no vehicle picked yet, the action button stays greyed.
		    public void run() {
				showSelectedTime();
				ImageView time = (ImageView)findViewById(R.id.timeGrey);
				time.setVisibility(View.GONE);
				ImageView vehicle = (ImageView)findViewById(R.id.vehicleGrey);
				vehicle.setVisibility(View.GONE);
				ImageView action = (ImageView)findViewById(R.id.actionGrey);
				action.setVisibility(View.GONE);
				// Set up special restricted menu for first use and not reached booking stage
				if (MellabexLib.getLaunches() == 1 && mPickUp && !mVehicleSelected) {
					action.setVisibility(View.VISIBLE);
				}
		    }
		};
		// Callbacks fires after end of animations
		h.postDelayed(r, 550);
	}
	
	/**
	 * With alreadySet true, the booking's vehicle is trusted as long as it has a name. Otherwise
	 * the selected entry of the downloaded list is copied into the booking. If no entry is
	 * selected, the text reads "none".
	 */
	private void showSelectedVehicle(boolean alreadySet) {
		// Can't show it
		if (mVehicleTypes == null && !alreadySet) {
			showNoAvailableVehicles();
		}
		// Booking has already the selected vehicle type OR we need to look for it among our downloaded vehicles
		else {
			boolean vehicleFound = false;
			// If we have doubts, pick latest selected vehicle
			if (alreadySet && (mBooking.getVehicleType() == null || mBooking.getVehicleType().getName() == null)) {
				alreadySet = false;
			}
			if (!alreadySet) {
				for (int i = 0; i < mVehicleTypes.size(); i++) {
					if (mVehicleTypes.get(i).isSelected()) {
						// Store latest selection
			    		mBooking.setVehicleType(mVehicleTypes.get(i));
		    			vehicleFound = true;
		    			break;
					}
				}
			} else {
				vehicleFound = true;
			}
			if (!vehicleFound) {
				showNoAvailableVehicles();
			} else {
		    	UbiTextView vT = (UbiTextView)findViewById(R.id.vehicleText);
		    	// Shows two lines: the vehicle name, then its passenger capacity followed by the
		    	// localised word for people.
		    	vT.setText(mBooking.getVehicleType().getName() + "\n" + mBooking.getVehicleType().getPassengersCapacity() + " " + getResources().getString(R.string.b_m_vehicles_people));
			}
		}
	}
	
	private void showSelectedTime() {
		// Has the user selected a date yet or we are simply coming from a resume -> set NOW
		if (mBooking.getDate() == null) {
			mBooking.setDateF(new Date());
		}
		UbiTextView dateTxt = (UbiTextView)findViewById(R.id.timeTxt);
		dateTxt.setText(DateDisplay.getFormattedDateTwoLines(mBooking.getDate(), this));
	}
	
	private void checkLocalTime() {
		// Only when the pick up place is in a different country than the user
		if (mPickUp && mPlace != null && mPlace.getCountry() != null && MyLocation.getLocationCountry() != null && !mPlace.getCountry().equals(MyLocation.getLocationCountry())) {
			AsyncTaskExecutor.execute(new GetCurrentTimeAtPickupTask(), new Void[0]);
		}
	}
	
	/**
	 * Reverse-geocodes the current map centre with the Google geocoding API. It returns 0 with
	 * mFoundPlace set, -1 on a connection failure, or -2 for a bad reply, no street, or any other
	 * error.
	 */
	private class GetAddressTask extends AsyncTask<Void, Integer, Integer> {
		private HttpGet connection;
		private PlaceData mFoundPlace;

		@Override
		protected void onPreExecute() {
	    	showGettingAddress();
	    	showGettingAvailableVehicles();
	    }
		
		@Override
		protected Integer doInBackground(Void... point) {
			try {
				// Coordinates come from mCentreLat and mCentreLong, read when the request starts;
				// the language code comes from the app's resources.
				String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + mCentreLat + "," + mCentreLong + "&sensor=true" + "&language=" + MellabexLib.app.getString(R.string.language_code);
				MyHttpResponse response = HTTPUtils.doHTTPGetRequest(url);
				// Success (200 OK) and have response with details
	        	if (response.getStatusCode() == 200 && response.getContent() != null && !response.getContent().equals("")) {
	        		JSONObject topLevel;
					topLevel = new JSONObject(response.getContent());
					List<PlaceData> listPlaces = PlaceData.processGoogleAPIResults(topLevel, true);
					// No matching addresses
					if (listPlaces.size() == 0) {
						return -2;
					} else {
						// Take the last result
						PlaceData placeD = listPlaces.get(listPlaces.size()-1);
						// If street is un-prefilled, return without address
						if (placeD.getStreet() == null || placeD.getStreet().equals("")) {
							return -2;
						} else {
							// Re-assign latitude/longitude (changed after a map scroll to the centre)
							if (placeD.getLatitude() == 0) {
								placeD.setLatitude(mCentreLat);
							}
							if (placeD.getLongitude() == 0) {
								placeD.setLongitude(mCentreLong);
							}
							// Store
							mFoundPlace = placeD;
							return 0;
						}
					}
	        	} else {
					Logger.LOG("UbiC/B.Map", "Error retrieving address from Google API, status: " + response.getStatusCode() + ", content: " + response.getContent());
					return -2;
	        	}
			} catch (JSONException e) {
				Logger.LOG("UbiC/B.Map", "GetAddressTask/doInBackground: " + e.toString());
				new SystemReport(Map.this, e, "Booking.Map", SystemReport.SEVERE);
			} catch (IOException e) {
				Logger.LOG("UbiC/B.Map", "GetAddressTask/doInBackground: " + e.toString());
				// Exception: connection
				return -1;
			} catch (Exception e) {
				Logger.LOG("UbiC/B.Map", "GetAddressTask/doInBackground: " + e.toString());
				new SystemReport(Map.this, e, "Booking.Map", SystemReport.WARNING);
			}
			return -2;
		}
		
		@Override
		protected void onCancelled() {
			if (connection != null)
				connection.abort();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// No address found
			if (result == -2) {
				showProblemGettingAddress();
				showNoAvailableVehicles();
			} else if (result == -1) {
				showProblemGettingAddressInternet();
				showNoAvailableVehicles();
			} else {
				// Only a successful lookup replaces mPlace. A failure keeps the coordinates-only
				// place and shows the error in the popup instead.
				mPlace = mFoundPlace;
				showCurrentlySelectedPlacePopup();
				// Check if the place has a different timezone
				checkLocalTime();
			}
		}
	}
	
	/**
	 * Fetches the service levels and vehicle types for the map centre. It merges them into
	 * mVehicleTypes, keeping earlier selections and notices up to date, and removes types no
	 * longer offered. It always leaves at most one entry selected.
	 */
	private class GetAvailableVehicleTypeTask extends AsyncTask<Void, Integer, Integer> {
		// Task indications:
		// -1, not covered
		// -2, connection
		// -3, server / unknown error
		//  0, ok
		private HttpGet connection;

		@Override
		protected Integer doInBackground(Void... point) {
			// Set at the start and cleared in onPostExecute; showVehiclePicker refuses to open
			// while it is set.
			mRetrievingVehicles = true;
			if (mVehicleTypes == null) {
				mVehicleTypes = new ArrayList<VehicleTypeData>();
			}
			List<int[]> vehicleTypesIds = new ArrayList<int[]>();
			boolean servicesKnown = false;
			// Service level names and descriptions are only collected while the list is empty, so
			// repeated lookups do not add the same tabs twice.
			if (mServiceLevelsInfo.size() > 0) {
				servicesKnown = true;
			}
			try {
				int noticeTime = 0;
				if (mBooking != null && mBooking.getDate() != null) {
					noticeTime = DateDisplay.getMinutesFromNow(mBooking.getDate());
				}
				String url = "https://api.cabsplatform.example/coverage/forLocation/?lat="+ mCentreLat +"&lng="+ mCentreLong +"&sensor=true";
				// The notice is sent only for bookings more than 5 minutes ahead, for example
				// "&notice=30" for a booking 30 minutes away.
				if (noticeTime > 5) {
					url = url.concat("&notice=" + noticeTime);
				}
				MyHttpResponse response = HTTPUtils.doHTTPGetRequest(url);
				// Success (200 OK) and have response with details
	        	if (response.getStatusCode() == 200 && response.getContent() != null && !response.getContent().equals("")) {
	        		JSONObject topLevel;
					topLevel = new JSONObject(response.getContent());
					if (topLevel.has("serviceLevel")) {
						String serviceLevelsStr = topLevel.getString("serviceLevel");
						JSONArray serviceLevels = new JSONArray(serviceLevelsStr);
						for (int k = 0; k < serviceLevels.length(); k++) {
							JSONObject serviceLevel = serviceLevels.getJSONObject(k);
							// Missing fields fall back to id 1, the name "Standard" and an empty
							// description.
							int serviceLevelId = 1;
							if (serviceLevel.has("id")) {
								serviceLevelId = serviceLevel.getInt("id");
							}
							String serviceLevelName = "Standard";
							if (serviceLevel.has("name")) {
								serviceLevelName = serviceLevel.getString("name");
							}
							String serviceLevelDescription = "";
							if (serviceLevel.has("description")) {
								serviceLevelDescription = serviceLevel.getString("description");
							}
							// Store service level info
							if (!servicesKnown) {
								mServiceLevelsInfo.add(new String[] {serviceLevelName, serviceLevelDescription});
							}
							if (serviceLevel.has("vehicleCategories")) {
								JSONObject result = new JSONObject(serviceLevel.getString("vehicleCategories"));
								if (result.has("vehicleCategory")) {
									String categories = result.getString("vehicleCategory");
									// vehicleCategory is parsed as an array first. If that fails
									// with a JSONException, the same text is read as a single
									// object, so both reply shapes are accepted.
									try {
										// Multiple vehicle types
										JSONArray vehicleTypes = new JSONArray(categories);
										for (int j = 0; j < vehicleTypes.length(); j++) {
								        	JSONObject vehicleType = vehicleTypes.getJSONObject(j);
								        	int largeLug = 0;
								        	int smallLug = 0;
								        	int pass     = 0;
								        	int id       = 0;
								        	int notice   = 0;
								        	String name  = "";
								        	boolean enabled   = false;
								        	boolean defaultT  = false;
								        	// Large luggage
								        	if (vehicleType.has("capacityLargeLuggage")) {
									        	largeLug = vehicleType.getInt("capacityLargeLuggage");
								        	}
								        	// Small luggage
								        	if (vehicleType.has("capacitySmallLuggage")) {
									        	smallLug = vehicleType.getInt("capacitySmallLuggage");
								        	}
								        	// Passengers
								        	if (vehicleType.has("capacityPassengers")) {
									        	pass = vehicleType.getInt("capacityPassengers");
								        	}
								        	// Id
								        	if (vehicleType.has("id")) {
									        	id = vehicleType.getInt("id");
								        	}
								        	// Notice
								        	if (vehicleType.has("requiredNoticeTime")) {
									        	notice = vehicleType.getInt("requiredNoticeTime");
								        	}
								        	// Name
								        	if (vehicleType.has("name")) {
									        	name = vehicleType.getString("name");
								        	}
								        	// Enabled
								        	if (vehicleType.has("enabled")) {
									        	enabled = vehicleType.getBoolean("enabled");
								        	}
								        	// Default
								        	if (vehicleType.has("defaultCategoryForCountry")) {
									        	defaultT = vehicleType.getBoolean("defaultCategoryForCountry");
								        	}
	    						        	Logger.LOG("DEBUG", "vehicle: " + name + " default? " + defaultT);
								        	// Disabled types are skipped entirely, so they are not
								        	// in vehicleTypesIds either and are removed from the
								        	// list below.
								        	if (enabled) {
									        	VehicleTypeData vT = new VehicleTypeData(id,
										        										 name,
										        										 notice,
										        										 pass,
										        										 largeLug,
										        										 smallLug,
										        										 defaultT,
										        				                		 serviceLevelId,
										        				                		 serviceLevelName); 
									        	// Store pair serviceLevelId with vehicleId
									        	vehicleTypesIds.add(new int[] {id, serviceLevelId});
									        	
									        	boolean found = false;
									        	int foundIndex = -1;
									        	boolean foundSelected = false;
									        	// Is it already stored?
									        	for (int i = 0; i < mVehicleTypes.size(); i++) {
									        		if (mVehicleTypes.get(i).getId() == id && mVehicleTypes.get(i).getServiceLevelId() == serviceLevelId) {
									        			found = true;
									        			foundIndex = i;
									        		}
									        		if (mVehicleTypes.get(i).isSelected()) {
									        			foundSelected = true;
									        		}
									        	}
		    				        	    	// Already have a booking selected and it's the default or it's in the accessible vehicle list
		    				        	    	if (mBooking.getVehicleType() != null && mBooking.getVehicleType().getName() != null && !mBooking.getVehicleType().getName().equals("")) {
		    				        	    		if (vT.getId() == mBooking.getVehicleType().getId() && vT.getServiceLevelId() == mBooking.getVehicleType().getServiceLevelId()) {
		    				        	    			vT.setSelected(true);
									        			foundSelected = true;
		    				        	    		}
		    				        	    	}
									        	// List does not contain it
									        	if (!found) {
									        		// Never saved, take the default
								        	    	if (!foundSelected && vT.isDefault()) {
								        	    		vT.setSelected(true);
								        	    	}
								        	    	mVehicleTypes.add(vT);
									        	} else {
									        		// Update notice
									        		mVehicleTypes.get(foundIndex).setNotice(vT.getNotice());
									        	}
								        	}
								        }
									} catch (JSONException e) {
										// Single vehicle type
										JSONObject vehicleType = new JSONObject(categories);
							        	// Same parsing and merging as the array case, for a single
							        	// vehicle object.
							        	int largeLug = 0;
							        	int smallLug = 0;
							        	int pass     = 0;
							        	int id       = 0;
							        	int notice   = 0;
							        	String name  = "";
							        	boolean enabled   = false;
							        	boolean defaultT  = false;
							        	// Large luggage
							        	if (vehicleType.has("capacityLargeLuggage")) {
								        	largeLug = vehicleType.getInt("capacityLargeLuggage");
							        	}
							        	// Small luggage
							        	if (vehicleType.has("capacitySmallLuggage")) {
								        	smallLug = vehicleType.getInt("capacitySmallLuggage");
							        	}
							        	// Passengers
							        	if (vehicleType.has("capacityPassengers")) {
								        	pass = vehicleType.getInt("capacityPassengers");
							        	}
							        	// Id
							        	if (vehicleType.has("id")) {
								        	id = vehicleType.getInt("id");
							        	}
							        	// Notice
							        	if (vehicleType.has("requiredNoticeTime")) {
								        	notice = vehicleType.getInt("requiredNoticeTime");
							        	}
							        	// Name
							        	if (vehicleType.has("name")) {
								        	name = vehicleType.getString("name");
							        	}
							        	// Enabled
							        	if (vehicleType.has("enabled")) {
								        	enabled = vehicleType.getBoolean("enabled");
							        	}
							        	// Default
							        	if (vehicleType.has("defaultCategoryForCountry")) {
								        	defaultT = vehicleType.getBoolean("defaultCategoryForCountry");
							        	}
    						        	Logger.LOG("DEBUG", "vehicle: " + name + " default? " + defaultT);
							        	if (enabled) {
							        		VehicleTypeData vT = new VehicleTypeData(id,
								        											 name,
								        											 notice,
								        											 pass,
								        											 largeLug,
								        											 smallLug,
								        											 defaultT,
								        											 serviceLevelId,
								        											 serviceLevelName);
							        		// Store pair serviceLevelId with vehicleId
								        	vehicleTypesIds.add(new int[] {id, serviceLevelId});
							        		
								        	boolean found = false;
								        	int foundIndex = -1;
								        	boolean foundSelected = false;
								        	// Is it already stored?
								        	for (int i = 0; i < mVehicleTypes.size(); i++) {
								        		if (mVehicleTypes.get(i).getId() == id && mVehicleTypes.get(i).getServiceLevelId() == serviceLevelId) {
								        			found = true;
								        			foundIndex = i;
								        		}
								        		if (mVehicleTypes.get(i).isSelected()) {
								        			foundSelected = true;
								        		}
								        	}
	    				        	    	// Already have a booking selected and it's the default or it's in the accessible vehicle list
	    				        	    	if (mBooking.getVehicleType() != null && mBooking.getVehicleType().getName() != null && !mBooking.getVehicleType().getName().equals("")) {
	    				        	    		if (vT.getId() == mBooking.getVehicleType().getId() && vT.getServiceLevelId() == mBooking.getVehicleType().getServiceLevelId()) {
	    				        	    			vT.setSelected(true);
								        			foundSelected = true;
	    				        	    		}
	    				        	    	}
								        	// List does not contain it
								        	if (!found) {
								        		// Never saved, take the default
							        	    	if (!foundSelected && vT.isDefault()) {
							        	    		vT.setSelected(true);
							        	    	}
							        	    	mVehicleTypes.add(vT);
								        	} else {
								        		// Update notice
								        		mVehicleTypes.get(foundIndex).setNotice(vT.getNotice());
								        	}
							        	}
									}
								}
							}
						}
					}

					// Remove vehicleTypes no longer available
					int i;
					// Drops stored types that are not in this reply's id and service level pairs.
					// Stepping i back keeps the loop from skipping the entry that moves into the
					// removed slot.
					for (i = 0; i < mVehicleTypes.size(); i++) {
						boolean found = false;
						for (int j = 0; j < vehicleTypesIds.size(); j++) {
							if (mVehicleTypes.get(i).getId() == vehicleTypesIds.get(j)[0] && mVehicleTypes.get(i).getServiceLevelId() == vehicleTypesIds.get(j)[1]) {
								found = true;
								break;
							}
						}
						if (!found) {
							mVehicleTypes.remove(i);
							i -= 1;
						}
					}
					// Ensure only 1 selected vehicle type
					boolean selectedFound = false;
					for (i = 0; i < mVehicleTypes.size(); i++) {
						if (mVehicleTypes.get(i).isSelected()) {
							// Already a selected, unselect for safety
							if (selectedFound) {
								mVehicleTypes.get(i).setSelected(false);
							}
							selectedFound = true;
						}
					}
					// With nothing selected, the first default type is chosen, and failing that
					// the first type in the list.
					if (!selectedFound) {
						for (i = 0; i < mVehicleTypes.size(); i++) {
							if (mVehicleTypes.get(i).isDefault()) {
								if (!selectedFound) {
									mVehicleTypes.get(i).setSelected(true);
								}
								selectedFound = true;
								break;
							}
						}
					}
					// In case we don't find the default, take the first one 
					if (!selectedFound && mVehicleTypes.size() > 0) {
						mVehicleTypes.get(0).setSelected(true);
					}
					// An empty list after filtering counts as not covered.
					return mVehicleTypes.size() == 0 ? -1 : 0;
	        	} else {
	        		// A 204 reply counts as not covered; any other non-200 or empty reply counts
	        		// as a server error. Both clear the list.
	        		mVehicleTypes.clear();
					Logger.LOG("UbiC/B.Map", "No vehicles retrieved from server, status: " + response.getStatusCode() + ", content: " + response.getContent());
					return response.getStatusCode() == 204 ? -1 : -3;
	        	}
			} catch (JSONException e) {
				Logger.LOG("UbiC/B.Map", "GetAvailableVehicleTypeTask/doInBackground: " + e.toString());
				new SystemReport(Map.this, e, "Booking.Map", SystemReport.SEVERE);
			} catch (IOException e) {
				Logger.LOG("UbiC/B.Map", "GetAvailableVehicleTypeTask/doInBackground: " + e.toString());
				// The stack trace is written to the debug log and the task reports a connection
				// failure, without clearing the list.
				StackTraceElement[] stack = e.getStackTrace();
				String stackString = "";
				for (int i = 0 ; i < stack.length; i++) {
					stackString = stackString.concat(stack[i].toString()).concat("\n");
				}
				Logger.LOG("DEBUG", "Stack: " + stackString);
				// Exception: connection 
				return -2;
			} catch (Exception e) {
				Logger.LOG("UbiC/B.Map", "GetAvailableVehicleTypeTask/doInBackground: " + e.toString());
				new SystemReport(Map.this, e, "Booking.Map", SystemReport.WARNING);
			}
			// Exception: JSON / unknown
			mVehicleTypes.clear();
			return -3;
		}
		
		@Override
		protected void onCancelled() {
			if (connection != null) {
				connection.abort();
			}
			// Shows whatever the list holds when cancelled, since the newer task that cancelled
			// this one will update it again.
			if (mVehicleTypes != null && mVehicleTypes.size() > 0) {
				showAvailableVehicles();
			} else {
				showNoAvailableVehicles();
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Clearing the flag here, on the UI thread, re-enables the vehicle picker.
			mRetrievingVehicles = false;
			// -3 and -2 leave mMellaBexServerContacted false, so confirming shows the server error
			// dialog. -1 marks the server as reached but the area as uncovered. 0 clears the
			// coverage banner.
			if (result == -3) {
				mMellaBexServerContacted = false;
				showNoAvailableVehicles();
				showAreaGeneralError();
			} else if (result == -2) {
				mMellaBexServerContacted = false;
				showNoAvailableVehicles();
				showAreaInternetError();
			} else if (result == -1) {
				mMellaBexServerContacted = true;
				showNoAvailableVehicles();
				showAreaNotCovered();
			} else {
				mMellaBexServerContacted = true;
				showAvailableVehicles();
				hideAreaNotCovered();
			}
		}
	}
	
	private class GetCurrentTimeAtPickupTask extends AsyncTask<Void, Integer, Date> {

		@Override
		protected Date doInBackground(Void... point) {
			return null;
		}
		
		@Override
		protected void onPostExecute(Date result) {
			
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		// Tells the map framework that no route is drawn on this map.
		return false;
	}
}
