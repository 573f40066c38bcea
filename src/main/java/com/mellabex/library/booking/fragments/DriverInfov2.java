/*
 * Shows the driver assigned to a booking: name, rating, call button, vehicle, portrait, live
 * position and an arrival estimate, plus buttons to book the return journey or cancel the booking.
 * Each resume starts two background fetches: a successful driver fetch chains a portrait lookup
 * and download, while tracking updates mDriverLocation and mPOB, chains a distance and time
 * lookup, and reschedules itself every 60 seconds while resumed. Results land in fields shared
 * with the display methods, which run on the main thread from each task's onPostExecute. Two map
 * fragments are used: the pickup marker and camera go to the Mapzen map, the driver and dropoff
 * markers and the framing to the Google map, and tracking is drawn only once both are ready.
 * onPause stops the refresh, and onStop removes the markers and cancels running tasks.
 */
package com.mellabex.library.booking.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mapzen.android.graphics.MapFragment;
import com.mapzen.android.graphics.MapzenMap;
import com.mapzen.tangram.LngLat;
import com.mapzen.tangram.MapController;
import com.mellabex.library.R;
import com.mellabex.library.UbiFragment;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.booking.BookingDetailsv2;
import com.mellabex.library.data.C;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.DriverData;
import com.mellabex.library.model.TrackingLocationData;
import com.mellabex.library.model.VehicleData;
import com.mellabex.library.networkutils.commands.CancelBookingNetworkCommand;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.LocaleUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.IconFontUtils;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.buttons.UbiIconFontButton;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiDialogTextView;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DriverInfov2 extends UbiFragment
        implements OnMapReadyCallback,com.mapzen.android.graphics.OnMapReadyCallback{
	/**
	 * Bounds each retry cycle: a failed fetch is rerun while its failure count is below this, so
	 * with 2 a cycle makes at most two attempts before the counter resets to 0.
	 */
	private static final int MAX_FAILED_ATTEMPTS = 2;
	/**
	 * Booking shown here, read from the host activity's field and reread on each resume; its id
	 * builds every booking request and its from and to points seed mFrom and mTo.
	 */
	private BookingData mData;
	private TrackingLocationData mFrom;
	private TrackingLocationData mTo;
	private int mZoomLevel=18;
	/**
	 * Latest driver position, replaced only when a tracking response carries a non-zero latitude
	 * and longitude; the ETA fetch writes time and distance into this same object and displayEta
	 * reads them back, and a response without coordinates leaves the previous object in place.
	 */
	private TrackingLocationData mDriverLocation;
	/**
	 * Turns true when the tracking response reports a status above 40; it hides the ETA panel and
	 * lets the dropoff point into the map bounds.
	 */
	private boolean mPOB;
	/**
	 * Posts mRepeatTrackingAgain on the main thread; onPause removes any pending post so no
	 * refresh starts while the fragment is paused.
	 */
	private Handler mFetchTrackingInfoAgainHandler = null;
	private GetDriverInfoTask mGetDriverInfoAsyncTask = null;
	private GetTrackingInfoTask mGetTrackingInfoAsyncTask = null;
	private GetEtaTask mGetEtaAsyncTask = null;
	private GetDriverPortraitTask mDriverPortraitAsyncTask = null;
	private DriverData mDriver;
	private VehicleData mVehicle;
	
	private SupportMapFragment mMapFragment;
	private GoogleMap mGoogleMap;
	private Marker mDriverMarker;
	private Marker mDropoffMarker;
	private Marker mPickupMarker;
	private UbiIconFontButton mPhoneButton;
	/**
	 * Consecutive failure counts for the driver-info and tracking fetches, compared with
	 * MAX_FAILED_ATTEMPTS in each task's onPostExecute and reset to 0 when a cycle ends.
	 */
	private int mDriverFailedAttempts;
	private int mTrackingFailedAttempts;

	protected MapzenMap mapzenMap;
	protected com.mapzen.android.graphics.MapFragment mapzenView;
	/**
	 * Set in the Mapzen onMapReady; the pickup marker and camera easing use it, and tracking
	 * results are drawn only once both this and mGoogleMap are non-null.
	 */
	protected MapController mMapController;
	/**
	 * Styling string given to the Mapzen pickup marker, drawing it as a point of the given size
	 * with collision handling turned off.
	 */
	private String pointStyle = "{" +
			" style: 'points'," +
			" color: 'black'," +
			" size: [15px, 33px]," +
			" order: 2000," +
			" collide: false }";


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.b_driverinfo_v2, container, false);
	}
    

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The cast requires the host activity to be BookingDetailsv2, and mData must already hold
		// the booking, since getFrom and getTo are read straight away.
		mData = ((BookingDetailsv2) getActivity()).mData;
        mFetchTrackingInfoAgainHandler = new Handler();

		mMapFragment = getMapFragment();
		mFrom = new TrackingLocationData(mData.getFrom().getLatitude(), mData.getFrom().getLongitude(),
				0, 0);
		mTo = new TrackingLocationData(mData.getTo().getLatitude(), mData.getTo().getLongitude(),
				1, 0);
		RelativeLayout driverRL = (RelativeLayout) getActivity().findViewById(R.id.driverRL);
		driverRL.setBackgroundDrawable(DynamicDrawables.getBoxWhiteGreyBorder(getResources()));
		
		
		// No click handler is set here; displayDriverDetails attaches one once driver data has
		// been fetched.
		this.mPhoneButton = (UbiIconFontButton)getActivity().findViewById(
				R.id.driverPhone);
		mPhoneButton.setBackgroundDrawable(DynamicDrawables.getInvertedButtonAction(getResources()));
		this.mPhoneButton.setTextColor(DynamicColors.getActionButtonBackgroundUnSelectedColor());
		mPhoneButton.setText(IconFontUtils.getPhoneIcon() +
				getString(R.string.driver_call_button_text));

		
		LinearLayout b_bookinginfo_bottom_buttons_ll = (LinearLayout)getActivity().findViewById(R.id.b_bookinginfo_v3_driver_bottom_buttons_ll);
        b_bookinginfo_bottom_buttons_ll.setBackgroundColor(DynamicColors.getNavigationBarBackgroundColor());
        
        UbiActionButton b_bookinginfo_v3_driver_book_return_b = (UbiActionButton)getActivity().findViewById(R.id.b_bookinginfo_v3_driver_book_return_b);
        b_bookinginfo_v3_driver_book_return_b.setBackgroundDrawable(DynamicDrawables.getButtonAction(getResources()));
        
        UbiActionButton b_bookinginfo_v3_driver_cancel_booking_b = (UbiActionButton)getActivity().findViewById(R.id.b_bookinginfo_v3_driver_cancel_booking_b);
        b_bookinginfo_v3_driver_cancel_booking_b.setBackgroundDrawable(DynamicDrawables.getButtonAction(getResources()));
        
        b_bookinginfo_v3_driver_book_return_b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((BookingDetailsv2)getActivity()).bookReturnJourney();
				
			}
		});

        // Cancelling asks for confirmation first; only on confirm does the cancel command run,
        // with the host activity's response handler receiving the result, and declining does
        // nothing.
        b_bookinginfo_v3_driver_cancel_booking_b.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                DialogUtils.showTwoButtonDialog(getActivity(),
                        getResources().getString(R.string.app_name),
                        getResources().getString(R.string.bd_cancel_b)+" ?",
                        new DialogResponseHandlerInterface() {
                            @Override
                            public void onConfirmationSelection(Object param) {
                                CancelBookingNetworkCommand cancelBookingNetworkCommand=new CancelBookingNetworkCommand();
                                cancelBookingNetworkCommand.execute(getActivity(),
                                        ((BookingDetailsv2)getActivity()).mCancelBookingResponseHandler,
                                        mData);
                            }

                            @Override
                            public void onCancellationSelection() {

                            }
                        });

            }
        });

		// Both map fragments load asynchronously and call back into the matching onMapReady
		// overload; if either is absent from the layout its callback never arrives and tracking
		// results are never drawn.
		if (mMapFragment != null)
			mMapFragment.getMapAsync(this);


		FragmentManager fm;
		// Below API 21 the map fragments are looked up in the activity's fragment manager,
		// otherwise in this fragment's child manager; getMapFragment uses the same rule.
		if (Build.VERSION.SDK_INT < 21) {
			fm = getFragmentManager();
		} else {
			fm = getChildFragmentManager();
		}
		mapzenView = (MapFragment) fm.findFragmentById(R.id.map_fragment);

		if(mapzenView != null){
			mapzenView.getMapAsync(this);
		}

	}

	//Google Map
	@Override
	public void onMapReady(GoogleMap result) {
		mGoogleMap = result;
		if (mGoogleMap != null) {
			mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
			initMap();
		}
	}
	//Google Map
	private SupportMapFragment getMapFragment() {
		FragmentManager fm = null;
		if (Build.VERSION.SDK_INT < 21) {
			fm = getFragmentManager();
		} else {
			fm = getChildFragmentManager();
		}	
		return (SupportMapFragment) fm.findFragmentById(R.id.b_driverinfo_map_container);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onPause() {
		// Stops the periodic tracking refresh; onResume starts fresh tasks, and the tracking
		// task's completion posts the refresh again.
		mFetchTrackingInfoAgainHandler.removeCallbacks(mRepeatTrackingAgain);
		super.onPause();
	}
	//Google Map
	private void initMap() {
	}
	private void initMapzen(){
		// The pickup marker and camera need mMapController, so this runs only from the Mapzen
		// onMapReady.
		addPickUpLocationToMap();
		zoomToPickUp();
	}
	private void zoomToPickUp(){
		// LngLat takes longitude first, unlike the LatLng used for the Google map; the position
		// eases over 1000 ms and the zoom is then set to 15.
		mMapController.setPositionEased(new LngLat(mFrom.getLon(), mFrom.getLat()), 1000);
		mMapController.setZoom(15.0f);
	}

	@Override
	public void onResume() {
		super.onResume();
		// mData is reread on every resume, so the tasks started here use whatever booking the
		// activity holds now.
		mData = ((BookingDetailsv2) getActivity()).mData;
		Date currentTime = new Date();
		// Fresh task objects are needed because an AsyncTask can run only once; the driver and
		// tracking fetches run independently and may finish in either order.
		mGetDriverInfoAsyncTask = new GetDriverInfoTask();
		mGetTrackingInfoAsyncTask = new GetTrackingInfoTask();
		AsyncTaskExecutor.execute(mGetDriverInfoAsyncTask);
		AsyncTaskExecutor.execute(mGetTrackingInfoAsyncTask);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Markers are removed and cleared so the add methods create new ones after a restart
		// instead of moving stale references.
		if (mDriverMarker != null) {
			mDriverMarker.remove();
			mDriverMarker = null;
		}
		if (mDropoffMarker != null) {
			mDropoffMarker.remove();
			mDropoffMarker = null;
		}
		if (mPickupMarker != null) {
			mPickupMarker.remove();
			mPickupMarker = null;
		}
		// Only tasks whose status is RUNNING are cancelled and cleared; the driver and tracking
		// tasks check isCancelled in onPostExecute and then skip all UI work.
		if (mGetDriverInfoAsyncTask != null &&
				mGetDriverInfoAsyncTask.getStatus() == android.os.AsyncTask.Status.RUNNING) {
			mGetDriverInfoAsyncTask.cancel(true);
			mGetDriverInfoAsyncTask = null;
		}
		if (mGetTrackingInfoAsyncTask != null &&
				mGetTrackingInfoAsyncTask.getStatus() == android.os.AsyncTask.Status.RUNNING) {
			mGetTrackingInfoAsyncTask.cancel(true);
			mGetTrackingInfoAsyncTask = null;
		}
		if (mGetEtaAsyncTask != null &&
				mGetEtaAsyncTask.getStatus() == android.os.AsyncTask.Status.RUNNING) {
			mGetEtaAsyncTask.cancel(true);
			mGetEtaAsyncTask = null;
		}
		if (mDriverPortraitAsyncTask != null &&
				mDriverPortraitAsyncTask.getStatus() == android.os.AsyncTask.Status.RUNNING) {
			mDriverPortraitAsyncTask.cancel(true);
			mDriverPortraitAsyncTask = null;
		}
	}
	
	private void displayDriverPortrait(final String src) {
		final ImageView image = (ImageView) getActivity().findViewById(R.id.driverImage);
		image.setVisibility(View.VISIBLE);

		// Downloads the image on the io scheduler and sets it on the main thread; an IOException
		// emits null instead of an error, and any other error becomes null through onErrorReturn,
		// so the ImageView is then given a null bitmap.
		Observable.<Bitmap>create(new Observable.OnSubscribe<Bitmap>() {
			@Override
			public void call(Subscriber<? super Bitmap> subscriber) {
				try {
					URL url = new URL(src);
					HttpURLConnection connection = (HttpURLConnection)url.openConnection();
					// A read that stalls for 20 seconds throws a timeout, which is an IOException
					// and so ends in a null bitmap.
					connection.setReadTimeout(20 * 1000);
					connection.setDoInput(true);
					connection.connect();
					InputStream input = connection.getInputStream();
					Bitmap bm = BitmapFactory.decodeStream(input);
					subscriber.onNext(bm);
				} catch (IOException e) {
					subscriber.onNext(null);
					return;
				}
				subscriber.onCompleted();
			}
		})
				.onErrorReturn(throwable -> null)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(bitmap -> image.setImageBitmap(bitmap));
	}
	
	private void displayDriverDetails() {
		if (mDriver != null) {
			UbiTextView name = (UbiTextView) getActivity().findViewById(R.id.driverName);
			UbiTextView ratingText = (UbiTextView) getActivity().findViewById(R.id.ratingText);
			RatingBar rating = (RatingBar) getActivity().findViewById(R.id.driverRating);
			name.setText(mDriver.getFirstName() + " " + mDriver.getLastName());
			// averageRating is parsed as an int, so a driver rated 3 hides the rating row and
			// label while 4 shows them.
			if (mDriver.getRating() < 3.5) {
				ratingText.setVisibility(View.INVISIBLE);
				rating.setVisibility(View.INVISIBLE);
			}
			else {
				ratingText.setVisibility(View.VISIBLE);
				rating.setVisibility(View.VISIBLE);
				rating.setRating(mDriver.getRating());
			}
			mPhoneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The number dialled is tel:+ followed by the area code and the phone; an
					// empty phone skips the call, and any exception from starting it, such as a
					// missing call permission, is only logged.
					if (!mDriver.getPhone().trim().equals("")) {
						try {
							Intent mIntent = new Intent(Intent.ACTION_CALL,
									Uri.parse("tel:+" +
									mDriver.getPhoneAreaCode() + mDriver.getPhone()));
							startActivity(mIntent);
						} catch (Exception e) {
							Logger.LOG("UbiC/DriverInfo", "displayDriverDetails: " + e.toString());
						}
					}
				}
			});
		}
	}
	
	private void displayVehicleDetails() {
		if (mVehicle != null) {
			RelativeLayout rl = (RelativeLayout) getActivity().findViewById(R.id.vehicleRL);
			rl.setBackgroundDrawable(DynamicDrawables.getBoxWhiteGreyBorder(getResources()));
			rl.setVisibility(View.VISIBLE);
			UbiTextView make = (UbiTextView) getActivity().findViewById(R.id.vehicleMake);
			make.setTextColor(DynamicColors.getNavigationBarBackgroundColor());
			String makeText = "";
			// Builds "[colour ]MAKE model[ (plate)]": colour Red, make lux, model S and plate AB12
			// give "Red LUX S (AB12)", and an empty colour or plate drops that part.
			if (!mVehicle.getColour().equals("")) {
				makeText += mVehicle.getColour() + " "; 
			}
			makeText += mVehicle.getMake().toUpperCase(LocaleUtils.getAppLocale()) + " " + mVehicle.getModel();
			if (!mVehicle.getPlate().equals("")) {
				makeText += " (" + mVehicle.getPlate() + ")";
			}
			make.setText(makeText);
		}
	}
	
	private void addPickUpLocationToMap() {
		if (mFrom != null) {
			com.mapzen.tangram.Marker driverMarker;
			driverMarker = mMapController.addMarker();
			// Interpret src as a resource identifier.
			driverMarker.setDrawable(R.drawable.driver_tracking);
			driverMarker.setStylingFromString(pointStyle);
			driverMarker.setPoint(new LngLat(mFrom.getLon(),mFrom.getLat()));
		}
	}
	
	private void addDropoffLocationToMap() {
		if (mTo != null) {
				LatLng l = new LatLng(mTo.getLat(), mTo.getLon());
				// Reuses the existing dropoff marker if there is one, so repeated refreshes move a
				// single marker rather than adding new ones.
				if (mDropoffMarker == null) {
					mDropoffMarker = mGoogleMap.addMarker(new MarkerOptions()
							.position(l)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.dropoffmapicon)));
				}
				else {
					mDropoffMarker.setPosition(l);
				}
			}
	}

	private void displayNoTrackingAvailable() {
		// Shows the no-tracking notice and hides the ETA panel and the vehicle box together;
		// called when the tracking request gets a non-200 status.
		RelativeLayout rl = (RelativeLayout) getActivity().findViewById(R.id.infoRL);
		rl.setVisibility(View.VISIBLE);
		UbiTextView driverLocation = (UbiTextView) getActivity().findViewById(R.id.infoLocation);
		driverLocation.setText(getResources().getString(R.string.b_dit_no_tracking));
		RelativeLayout etaRL = (RelativeLayout) getActivity().findViewById(R.id.etaRL);
		etaRL.setVisibility(View.GONE); //no tracking available, so don't show the eta information
		RelativeLayout rl2 = (RelativeLayout) getActivity().findViewById(R.id.vehicleRL);
		rl2.setVisibility(View.GONE);
	}
	
	private void hideDriverDetails() {
		((RelativeLayout) getActivity().findViewById(R.id.driverRL)).setVisibility(View.GONE);
	}

	private void addDriverLocationToMap() {
		if (mDriverLocation != null) {
			LatLng l = new LatLng(mDriverLocation.getLat(), mDriverLocation.getLon());
			// The car marker is created once and then only moved, so each refresh keeps a single
			// driver marker on the map.
			if (mDriverMarker == null) {
				mDriverMarker = mGoogleMap.addMarker(new MarkerOptions()
						.position(l)
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_car)));
			}
			else {
				mDriverMarker.setPosition(l);
			}
			RelativeLayout rl = (RelativeLayout) getActivity().findViewById(R.id.infoRL);
			rl.setVisibility(View.VISIBLE);
			UbiTextView driverLocation = (UbiTextView) getActivity().findViewById(R.id.infoLocation);
			Calendar cal = Calendar.getInstance(LocaleUtils.getAppLocale());
			// Turns the location age into a clock time: at 14:05:30 with an age of 90000 ms the
			// calendar goes back to 14:04:00, shown as "14:04"; an hour or minute below 10 gets a
			// leading zero, so 9:05 shows as "09:05".
			cal.add(Calendar.MILLISECOND, (int) - mDriverLocation.getAgeInMillis());
			String info = getResources().getString(R.string.tmd_info_location);
			String hour = Integer.toString(cal.get(Calendar.HOUR_OF_DAY));
			if (cal.get(Calendar.HOUR_OF_DAY) < 10) {
				hour = "0" + Integer.toString(cal.get(Calendar.HOUR_OF_DAY));
			}
			String minute = Integer.toString(cal.get(Calendar.MINUTE));
			if (cal.get(Calendar.MINUTE) < 10) {
				minute = "0" + Integer.toString(cal.get(Calendar.MINUTE));
			}
			driverLocation.setText(info + " " + hour + ":" + minute);
		}
	}
	
	private void displayEta() {
		if (mPOB) {
			((RelativeLayout) getActivity().findViewById(R.id.etaRL)).setVisibility(View.GONE);
		}
		else if (mDriverLocation != null) {
			((RelativeLayout) getActivity().findViewById(R.id.etaRL)).setVisibility(View.VISIBLE);
			UbiTextView eta = (UbiTextView) getActivity().findViewById(R.id.eta);
			int distance;
			// The road distance is used only when it is positive and at most twice the
			// straight-line distance, otherwise the straight-line distance times 1.3: road 2500
			// with straight 2000 keeps 2500, and road 0 with straight 700 gives 910.
			if (mDriverLocation.getGoogleDistance() > 0 &&
					(mDriverLocation.getGoogleDistance() <= mDriverLocation.getBirdFlyDistance() * 2)) { 
				distance = mDriverLocation.getGoogleDistance();
			}
			else {
				distance = (int) (mDriverLocation.getBirdFlyDistance() * 1.3f);
			}
			String etaStr;
			// Under 1000 the distance is shown as is; from 1000 up it shows the integer quotient
			// by 1000 plus one, so 2500 shows 3 and 3000 shows 4.
			if (distance < 1000) {
				etaStr = getResources().getString(R.string.tmd_eta_1) + " " + distance + " " +
						getResources().getString(R.string.tmd_eta_2);
			}
			else {
				etaStr = getResources().getString(R.string.tmd_eta_1) + " " +
						Integer.toString((distance / 1000) + 1) + getResources().getString(R.string.tmd_eta_3);
			}
			// The estimated time is in whole minutes from the ETA fetch: 3 or more adds the
			// minutes line, 0 to 2 adds the get-ready line, and a negative value adds neither.
			if (mDriverLocation.getEstimatedTime() >= 3) {
				etaStr += "\n(approx. " + mDriverLocation.getEstimatedTime() + " mins)";
			}
			else if ((mDriverLocation.getEstimatedTime() >= 0) && !mPOB) {
				etaStr += "\n(you can get ready for pickup)";
			}
			eta.setText(etaStr);
		}
		// Reframes the map even when the ETA panel stays hidden; GetEtaTask, the only caller, is
		// started only once mGoogleMap is non-null.
		setMapZoomAndCentre();
	}
	
	private void setMapZoomAndCentre() {
		if (mFrom != null && mTo != null) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			builder.include(new LatLng(mFrom.getLat(), mFrom.getLon()));
			// The dropoff joins the bounds only after the passenger is on board and when neither
			// of its coordinates is zero; before that the view frames the pickup and the driver.
			if (mPOB && mTo.getLat() != 0 && mTo.getLon() != 0) {
				builder.include(new LatLng(mTo.getLat(), mTo.getLon()));
			}
			if (mDriverLocation != null) {
				builder.include(new LatLng(mDriverLocation.getLat(), mDriverLocation.getLon()));
			}
			LatLngBounds bounds = builder.build();
			// Top padding is a third of the screen height, 640 px on a 1920 px tall display, which
			// pushes the framed area toward the lower part of the map view; the bounds get a
			// further 10 px of padding.
			int height = getResources().getDisplayMetrics().heightPixels / 3;
			mGoogleMap.setPadding(50, height, 50, 100);
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 10);
			mGoogleMap.animateCamera(cu);
		}
		else {
            Logger.LOG("UbiC/DriverInfo", "setMapZoomAndCentre(): null from or to");
        }
	}
	//End Google Map

	@Override
	public void onMapReady(MapzenMap mapzenMap) {
		// Stores the controller that the pickup marker and the tracking-result check need, then
		// places the pickup marker and eases the camera to it.
		mMapController = mapzenMap.getMapController();
		this.mapzenMap = mapzenMap;
		initMapzen();

	}

	private class GetTrackingInfoTask extends AsyncTask<Void, Integer, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			// Tracking is only requested when the booking's status id is 2; any other status, or
			// an exception, gives -1, which onPostExecute treats as a failure to retry.
			if (mData.getStatusId() == 2) {
				try {
					// The request time is recorded on TrackingLocationData before the call, even
					// if the call then throws.
					TrackingLocationData.setDriverLocationLastRequest(System.currentTimeMillis());
					return getTrackingInfoASync();
				} catch (Exception e) {
					Logger.LOG("UbiC/DriverInfo", "GetTrackingInfoTask: " + e.toString());
				}
			}
			return -1;
		}
		@Override
		protected void onPostExecute(Integer result) {
			if (!isCancelled()) {
				// Result codes from getTrackingInfoASync: 0, a 200 response, starts the ETA fetch;
				// 1 (403) and 2 (other statuses) show the no-tracking notice; -1 and -3 count as
				// failures and are retried once.
				if (mMapController != null && mGoogleMap != null) {
					setMapZoomAndCentre();
					addPickUpLocationToMap();
					addDropoffLocationToMap();
					addDriverLocationToMap();
					if (result == 0) {
						mGetEtaAsyncTask = new GetEtaTask();
						mGetEtaAsyncTask.execute();
					}
					else if (result == 1 || result == 2) {
						displayNoTrackingAvailable();
						mTrackingFailedAttempts = 0;
					}
					else {
						mTrackingFailedAttempts++;
						if (mTrackingFailedAttempts < MAX_FAILED_ATTEMPTS) {
							AsyncTaskExecutor.execute(new GetTrackingInfoTask());
						}
						else {
							mTrackingFailedAttempts = 0;
						}
					}
				}
				// This reschedules the one refresh after every uncancelled run while the fragment is
				// resumed, whatever the result; a retry's run replaces the one its failed run posted.
				mFetchTrackingInfoAgainHandler.removeCallbacks(mRepeatTrackingAgain);
				if (isResumed())
					mFetchTrackingInfoAgainHandler.postDelayed(mRepeatTrackingAgain, 60000L);
			}
		}
	}
	private class GetEtaTask extends AsyncTask<Void, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// Without a driver location there is nothing to route from, so the request is skipped,
			// yet onPostExecute still refreshes the ETA panel and the map framing whatever the
			// result.
			if (mDriverLocation != null) {
				try {
					return getEtaASync();
				} catch (Exception e) {
                    Logger.LOG("UbiC/DriverInfo", "GetEtaTask: " + e.toString());
                }
			}
			return false;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			displayEta();
			mGetEtaAsyncTask = null;
		}
	}

	private class GetDriverInfoTask extends AsyncTask<Void, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// Any exception from the request or parsing is sent as a WARNING SystemReport and
			// counted as a failure.
			try {
				return getDriverInfoASync();
			} catch (Exception e) {
                new SystemReport(getActivity(), e, "TrackMyDriver", SystemReport.WARNING);
                Logger.LOG("UbiC/DriverInfo", "GetDriverInfoTask: " + e.toString());
				return false;
			}
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if (!isCancelled()) {
				// The portrait fetch is chained only on success, because it reads mDriver's id.
				if (result) {
					displayDriverDetails();
					displayVehicleDetails();
					mDriverPortraitAsyncTask = new GetDriverPortraitTask();
					mDriverPortraitAsyncTask.execute();
				}
				else {
					// After the second consecutive failure the driver box is hidden, and if no
					// driver was ever loaded an error dialog with a single dismiss button is
					// shown.
					mDriverFailedAttempts++;
					if (mDriverFailedAttempts < MAX_FAILED_ATTEMPTS) {
						AsyncTaskExecutor.execute(new GetDriverInfoTask());
					}
					else {
						mDriverFailedAttempts = 0;
						hideDriverDetails();
					if (mDriver == null) {
						final Dialog dialog = new Dialog(getActivity());
						dialog.setTitle(getResources().getString(R.string.tmd_driver_error_title));
						dialog.setContentView(R.layout.error_one_button);
						UbiDialogTextView errorContent = (UbiDialogTextView) dialog.findViewById(R.id.message);
						errorContent.setText(getResources().getString(R.string.tmd_driver_error));
						ScrollView contentBack = (ScrollView) dialog.findViewById(R.id.mainSV);
						contentBack.setBackgroundColor(DynamicColors.getDialogMessageBackgroundColor());
						UbiActionButton ok = (UbiActionButton) dialog.findViewById(R.id.yes);
						ok.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.show();
						}
					}
				}
			}
		}
	}

	private class GetDriverPortraitTask extends AsyncTask<Void, Integer, String> {
		@Override
		protected String doInBackground(Void... params) {
            // Stays null when the lookup fails or throws, so onPostExecute skips the download.
            String portraitUrl = null;
            try {
                portraitUrl = getDriverPortraitASync();
            } catch (Exception e) {
                Logger.LOG("UbiC/DriverInfo", "GetDriverPortraitTask: " + e.toString());
            }
            return portraitUrl;
        }
		@Override
		protected void onPostExecute(String url) {
			if (url != null) {
				displayDriverPortrait(url);
			}
			mDriverPortraitAsyncTask = null;
		}
	}

	/**
	 * Each run starts a new tracking task, whose onPostExecute posts this runnable again 60
	 * seconds later while the fragment is resumed, giving a refresh about once a minute.
	 */
	Runnable mRepeatTrackingAgain = new Runnable() {
		@Override
		public void run() {
				AsyncTaskExecutor.execute(new GetTrackingInfoTask());
		}
	};

		private int getTrackingInfoASync() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException, JSONException {
			// Requests are made only for a logged-in customer with a non-empty user name and a
			// booking; otherwise -3 is returned with no network call.
			if (!Customer.getUserName().equals("") && Customer.isLoggedIn()) {
				if (mData != null) {
					MyHttpResponse result = HTTPUtils.doHTTPGetRequest(
							"https://api.cabprovider.example/tracking/drivers/forLiveBooking/" + mData.getId(), C.HTTP_HEADER_CONTENT_TYPE_JSON);
					Logger.LOG("UbiC/DriverInfo",
							"getTrackingInfoASync url https://api.cabprovider.example/tracking/drivers/forLiveBooking/" + mData.getId());
					Logger.LOG("UbiC/DriverInfo", "getTrackingInfoASync: status is " + result.getStatusCode() + " and content is " + result.getContent());
					if (result.getStatusCode() == 200) {
						JSONObject json_data = new JSONObject(result.getContent());
						// Fields absent from the response stay 0, and a zero latitude or longitude
						// leaves mDriverLocation unchanged, yet the method still returns 0.
						double lat = 0;
						double lon = 0;
						long age = 0;
						if (json_data.has("latitude")) {
							lat = json_data.getDouble("latitude");
						}
						if (json_data.has("longitude")) {
							lon = json_data.getDouble("longitude");
						}
						if (json_data.has("locationAgeInMillis")) {
							age = json_data.getLong("locationAgeInMillis");
						}
						// a status above 40 means the passenger is on board
						if (json_data.has("status")) {
							mPOB = json_data.getInt("status") > 40;
						}
						if ((lat != 0) && (lon != 0)) {
							mDriverLocation = new TrackingLocationData(lat, lon, 2, age);
							// The straight-line distance to the pickup is computed here, on the
							// background thread, for displayEta to weigh against the road
							// distance.
							mDriverLocation.calculateBirdFlyDistance(mFrom);
						}
						// Any 200 counts as success; 403 maps to 1 and every other status to 2.
						return 0;
					} else	if (result.getStatusCode() == 403) {
						return 1;
					}
					else {
						return 2;
					}
				}
			}
			return -3;
	}

	private boolean getDriverInfoASync() throws IOException, JSONException {
		// Same login gate as the tracking request; without it the method returns false, which
		// GetDriverInfoTask counts as a failed attempt.
		if (!Customer.getUserName().equals("") && Customer.isLoggedIn() ) {
			if (mData != null) {
				String url = "https://api.cabprovider.example/bookings/" + mData.getId() + "/details/";
				MyHttpResponse result = HTTPUtils.doHTTPGetRequest(url, C.HTTP_HEADER_CONTENT_TYPE_JSON);
				Logger.LOG("UbiC/DriverInfo", "getDriverInfoASync: url : " + url);
				Logger.LOG("UbiC/DriverInfo", "getDriverInfoASync: status is " + result.getStatusCode() + " and content is " + result.getContent());
				if (result.getStatusCode() == 200) {
					JSONObject jObjTopLevel = new JSONObject(result.getContent());
					if (jObjTopLevel.has("driver")) {
						// Each nested object is fetched as a string and reparsed into its own
						// JSONObject.
						String driver = jObjTopLevel.getString("driver");
						JSONObject jObjDriver = new JSONObject(driver);
						// Missing driver fields default to 0 or an empty string; a response
						// without a driver key keeps any earlier mDriver, while a vehicleOnRoad
						// key always replaces mVehicle with a fresh object.
						int id = 0;
						String firstName = "";
						String lastName = "";
						String areaPhone = "";
						String phone = "";
						int rating = 0; 
						if (jObjDriver.has("id")) {
							id = jObjDriver.getInt("id");
						}
						if (jObjDriver.has("firstName")) {
							firstName = jObjDriver.getString("firstName");
						}
						if (jObjDriver.has("lastName")) {
							lastName = jObjDriver.getString("lastName");
						}
						if (jObjDriver.has("phone")) {
							phone = jObjDriver.getString("phone");
						}
						if (jObjDriver.has("phonePrefix")) {
							areaPhone = jObjDriver.getString("phonePrefix");
						}
						if (jObjDriver.has("phonePrefix")) {
							areaPhone = jObjDriver.getString("phonePrefix"); 
						}
						if (jObjDriver.has("averageRating")) {
							rating = jObjDriver.getInt("averageRating"); 
						}
						mDriver = new DriverData(id, firstName, lastName, rating, areaPhone, phone);
					}
					if (jObjTopLevel.has("vehicleOnRoad")) {
						String vehicles = jObjTopLevel.getString("vehicleOnRoad");
						JSONObject jObjVehicle = new JSONObject(vehicles);
						mVehicle = new VehicleData();
						if (jObjVehicle.has("vehicle")) {
							String vehicle = jObjVehicle.getString("vehicle");
							JSONObject jObj = new JSONObject(vehicle);
							if (jObj.has("makeName")) {
								mVehicle.setMake(jObj.getString("makeName"));
							}
							if (jObj.has("numberPlate")) {
								mVehicle.setPlate(jObj.getString("numberPlate"));
							}
							if (jObj.has("model")) {
								mVehicle.setModel(jObj.getString("model"));
							}
							if (jObj.has("color")) {
								JSONObject json_dataColor = new JSONObject(jObj.getString("color"));
								if (json_dataColor.has("colorDescription")) {
									mVehicle.setColour(json_dataColor.getString("colorDescription"));
								}
							}
						}
					}
					// A 200 response returns true even when neither driver nor vehicle is present.
					return true;
				}
			}
		}
		return false;
	}

	private String getDriverPortraitASync() {
		// Reads mDriver's id, so it runs only after a successful driver fetch; a 200 without a url
		// key returns an empty string, other statuses and exceptions return null, and exceptions
		// other than IOException are also sent as a SEVERE SystemReport.
		if (!Customer.getUserName().equals("") && Customer.isLoggedIn()) {
			try {
                MyHttpResponse result = HTTPUtils.doHTTPGetRequest(
                        "https://api.cabprovider.example/digitalassets/Driver/" + mDriver.getId() +
                                "/portrait/", C.HTTP_HEADER_CONTENT_TYPE_JSON);
                Logger.LOG("UbiC/TrackMyDriver", "getDriverPortraitASync: status is " +
                        result.getStatusCode() + " and content is " + result.getContent());
                if (result.getStatusCode() == 200) {
                    JSONObject jsonObj = new JSONObject(result.getContent());
                    String portraitUrl = "";	
                    if (jsonObj.has("url")) {
                        portraitUrl = jsonObj.getString("url");
                    }
                    return portraitUrl;
                }
            } catch (IOException e) {
                Logger.LOG("UbiC/DriverInfo", "getDriverPortraitASync: " + e.toString());
            } catch (Exception e) {
                new SystemReport(getActivity(), e,	"DriverInfo", SystemReport.SEVERE);
                Logger.LOG("UbiC/DriverInfo", "getDriverPortraitASync: " + e.toString());
            }
        }
        return null;
	}

	private boolean getEtaASync() {
		try {
			// Asks the Google Distance Matrix service for the route from the driver's position to
			// the pickup point, with results in the app's language code.
			String url = "https://maps.googleapis.com/maps/api/distancematrix/json" + "?origins=" + mDriverLocation.getLat() + "," +
					mDriverLocation.getLon() + "&destinations=" + mFrom.getLat() +
					"," + mFrom.getLon() + "&sensor=true" + "&language=" +
					MellabexLib.app.getString(R.string.language_code);
			MyHttpResponse response = HTTPUtils.doHTTPGetRequest(url);
			if (response.getStatusCode() == 200) {
				JSONObject jObj = new JSONObject(response.getContent());
				if (jObj.has("rows")) {
					String rows = jObj.getString("rows");
					JSONArray jArray = new JSONArray(rows);
					// Every element of every row is read and later ones overwrite earlier ones;
					// with one origin and one destination the single element sets both values.
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject json_data = jArray.getJSONObject(i);
						if (json_data.has("elements")) {
							String elements = json_data.getString("elements");
							JSONArray jArray2 = new JSONArray(elements);
							for (int j = 0; j < jArray2.length(); j++) {
								JSONObject json_data2 = jArray2.getJSONObject(j);
								if (json_data2.has("duration")) {
									String duration = json_data2.getString("duration");
									JSONObject json_data3 = new JSONObject(duration);
									if (json_data3.has("value")) {
										int seconds = json_data3.getInt("value");
										// Seconds are rounded to whole minutes: 150 s gives 2.5,
										// which rounds to 3 and shows the approx. 3 mins line,
										// while 89 s gives 1 and shows the get-ready line.
										mDriverLocation.setEstimatedTime(Math.round(seconds / 60f));
									}
								}
								if (json_data2.has("distance")) {
									String distance = json_data2.getString("distance");
									JSONObject json_data3 = new JSONObject(distance);
									if (json_data3.has("value")) {
										int meters = json_data3.getInt("value");
										mDriverLocation.setGoogleDistance(meters);
									}
								}
							}
						}
					}
				}
				// Any 200 returns true even when no rows or elements were present, leaving earlier
				// time and distance values in place; failures are only logged and return false.
				return true;
			}
		} catch (ClientProtocolException e) {
            Logger.LOG("UbiC/DriverInfo", e.toString());
        } catch (IOException e) {
            Logger.LOG("UbiC/DriverInfo", e.toString());
        } catch (Exception e) {
            Logger.LOG("UbiC/DriverInfo", e.toString());
        }
		return false;
	}

}
