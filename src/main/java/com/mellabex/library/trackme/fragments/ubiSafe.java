/*
 * Shows a map pinned on the user's current location and a panel that lets the user start sharing
 * that location for the booking held by the hosting BookingDetailsv2 activity. The booking is read
 * from that activity when the fragment's activity is created and again on every resume. Each
 * resume picks the "on" or "off" panel by comparing the booking id with the one MyLocation
 * recorded as shared. Enabling runs shareLocationTask, which posts the location in the background
 * and, on a 200 or 201 reply carrying "text", stores key, expiry and booking id in MyLocation
 * before offering sharing channels. The map is placed in ubisafe_map_container in
 * onActivityCreated and requested in onStart, so pin and camera setup wait for onMapReady.
 */
package com.mellabex.library.trackme.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mellabex.library.R;
import com.mellabex.library.UbiFragment;
import com.mellabex.library.booking.BookingDetailsv2;
import com.mellabex.library.customer.login.controller.LoginRegisterV2Activity;
import com.mellabex.library.location.MyLocation;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.trackme.FriendsPicker;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.MyProgressDialog;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ubiSafe extends UbiFragment implements OnMapReadyCallback {
    /**
     * Null until showUserPin first adds the pin; onStop removes it and resets it to null so the
     * next map setup adds a fresh one.
     */
    private Marker mUserMarker;
    private GoogleMap mGoogleMap;
    private SupportMapFragment mGoogleMapFragment;
    /**
     * Fixed camera zoom passed to newLatLngZoom when centring on the user.
     */
    private int mZoomLevel = 18;

    /**
     * Booking whose id, date, estimated time and status drive the panels and the request URL;
     * replaced from the activity on every resume.
     */
    private BookingData mData;
    /**
     * Written in onPreExecute and dismissed in onPostExecute of shareLocationTask, so both run
     * against the same dialog.
     */
    private MyProgressDialog mProgressDialog;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.tm_ubisafe, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast requires the hosting activity to be a BookingDetailsv2; any other host throws
        // ClassCastException here.
        mData = ((BookingDetailsv2) getActivity()).mData;

        // A new map fragment is built each time, and replace drops whatever fragment already sat
        // in the container.
        mGoogleMapFragment = SupportMapFragment.newInstance();
        FragmentTransaction fragmentTransaction = ((BookingDetailsv2) getActivity()).getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.ubisafe_map_container, mGoogleMapFragment);
        fragmentTransaction.commit();
    }

    private void initMap() {
        // Pins, centres, then hides the built-in buttons; since the hide call runs last, zoom
        // controls end up disabled despite the enable just before it.
        if (mGoogleMap != null) {
            mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
            showUserPin();
            centreMapOnUser();
            hideGoogleMapBuiltInButtons();
        }
    }

    @Override
    public void onStart() {
        // Requested on every start, so after onStop removed the pin, onMapReady runs initMap again
        // and a new pin is added.
        mGoogleMapFragment.getMapAsync(this);
        super.onStart();

    }

    @Override
    public void onMapReady(GoogleMap pGoogleMap) {
        // Kept in a field because the pin, camera and UI-settings helpers all read the map from
        // here.
        mGoogleMap = pGoogleMap;
        if (mGoogleMap != null) {
            initMap();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //refresh mData from the activity
        mData = ((BookingDetailsv2) getActivity()).mData;
        // The page shows the sharing as on for the booking it was enabled for, otherwise the enable panel.
        if (MyLocation.getUbiSafeBooking() == mData.getId()) {
            showUbiSafeOn();
        } else {
            showUbiSafeOff();
        }
    }

    /**
     * @return true if a location marker has been created (not removed)
     */
    private boolean hasUserMarkerBeenCreated() {
        return mUserMarker != null;
    }

    /**
     * Remove the marker when the fragment is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Removing the marker from the map and clearing the field keeps showUserPin from moving a
        // marker that is no longer on the map.
        if (hasUserMarkerBeenCreated()) {
            mUserMarker.remove();
            mUserMarker = null;
        }
    }

    private void hideGoogleMapBuiltInButtons() {
        UiSettings s = mGoogleMap.getUiSettings();
        s.setZoomControlsEnabled(false);
        s.setMyLocationButtonEnabled(false);
    }

    /**
     * Creates a google map pin on the users current location. It will modify the map position of
     * the marker if the user's location has updated since it was last called.
     */
    private void showUserPin() {
        if (mGoogleMap != null) {
            // Coordinates come from MyLocation's static getters at call time; the pin only moves
            // when this method is called again, not on its own.
            LatLng userLatLong = new LatLng(MyLocation.getLocationLat(), MyLocation.getLocationLong());
            if (!hasUserMarkerBeenCreated()) {
                // First call adds the marker with the userlocation drawable; later calls just move
                // the existing one.
                mUserMarker = mGoogleMap.addMarker(new MarkerOptions()
                        .position(userLatLong)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.userlocation)));
            } else {
                mUserMarker.setPosition(userLatLong);
            }
        }
    }

    /**
     * Centre the map on the User's location
     */
    private void centreMapOnUser() {
        // Reads the same MyLocation coordinates as showUserPin, so the camera lands on the pin at
        // zoom 18; unlike showUserPin it expects mGoogleMap to be set already.
        LatLng userLatLong = new LatLng(MyLocation.getLocationLat(), MyLocation.getLocationLong());
        CameraUpdate c = CameraUpdateFactory.newLatLngZoom(userLatLong, mZoomLevel);
        mGoogleMap.moveCamera(c);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //UbiSafe specific data starts here                                                         //
    //////////////////////////////////////////////////////////////////////////////////////////////

    private void showUbiSafeOn() {
        // "On" state: hides the enable/share panel, shows the info text and a pickFriends button
        // whose click opens the sharing-channel choice.
        RelativeLayout ubiSafeRL = (RelativeLayout) getActivity().findViewById(R.id.ubiSafeRL);
        ubiSafeRL.setVisibility(View.GONE);

        RelativeLayout infoUbisafeRL = (RelativeLayout) getActivity().findViewById(R.id.infoUbisafeRL);
        infoUbisafeRL.setVisibility(View.VISIBLE);

        UbiTextView info = (UbiTextView) getActivity().findViewById(R.id.infoUbisafe);
        info.setText(getActivity().getResources().getString(R.string.b_ut_on));

        ImageButton pickFriends = (ImageButton) getActivity().findViewById(R.id.pickFriends);
        pickFriends.setVisibility(View.VISIBLE);
        pickFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUbiSafeShareChoice();
            }
        });
    }

    /**
     * "Off" state: shows the enable panel, then decides from the booking time and status whether
     * the enable button works or a grey mask plus an explanation is shown.
     */
    private void showUbiSafeOff() {
        RelativeLayout ubiSafeRL = (RelativeLayout) getActivity().findViewById(R.id.ubiSafeRL);
        ubiSafeRL.setVisibility(View.VISIBLE);

        ScrollView enableSV = (ScrollView) getActivity().findViewById(R.id.enableUbiSafeSV);
        enableSV.setVisibility(View.VISIBLE);

        ScrollView shareSV = (ScrollView) getActivity().findViewById(R.id.shareUbiSafeSV);
        shareSV.setVisibility(View.GONE);

        RelativeLayout infoUbisafeRL = (RelativeLayout) getActivity().findViewById(R.id.infoUbisafeRL);
        boolean possibleEnable = false;
        boolean isAfter = false;
        // The window opens getUbiSafeParam minutes before the booking time and closes
        // estimatedTime minutes after it. Example: booking at 10:00, parameter 30, estimate 20
        // gives enabling strictly between 09:30 and 10:20.
        Date compare1 = new Date(this.mData.getDate().getTime() - (MyLocation.getUbiSafeParam() * 1000 * 60)); //these are minutes convert to millis
        Date compare2 = new Date(this.mData.getDate().getTime() + (this.mData.getEstimatedTime() * 1000 * 60)); //these are minutes convert to millis
        Date now = new Date();
        if (now.after(compare1) && now.before(compare2)) {
            //we are on the window where we show this
            possibleEnable = true;
        } else {
            // Only past the closing time sets isAfter; before the opening time both flags stay
            // false, which selects the "limit" message below.
            if (now.after(compare2)) {
                isAfter = true;
            }
        }

        // These status ids override the clock: even inside the window the button stays masked and
        // the "unavailable" text is shown.
        if (mData.getStatusId() == 4 || mData.getStatusId() == 46 || mData.getStatusId() == 45 || mData.getStatusId() == 4 || mData.getStatusId() == 5 || mData.getStatusId() == 31) {
            possibleEnable = false;
            isAfter = true;
        }

        UbiActionButton enable = (UbiActionButton) getActivity().findViewById(R.id.enableUbiSafe);
        ImageView enableMask = (ImageView) getActivity().findViewById(R.id.enableGrey);

        // Only in the open window does the button get a click listener and lose its grey mask;
        // otherwise the info panel explains why it is disabled.
        if (possibleEnable == true) {
            enableMask.setVisibility(View.GONE);
            infoUbisafeRL.setVisibility(View.GONE);
            enable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enableUbiSafe();
                }
            });
        } else {
            enableMask.setVisibility(View.VISIBLE);
            infoUbisafeRL.setVisibility(View.VISIBLE);
            UbiTextView info = (UbiTextView) getActivity().findViewById(R.id.infoUbisafe);
            if (isAfter) {
                info.setText(getActivity().getResources().getString(R.string.b_ut_on_unavailable));
            } else {
                // Built as first string, the parameter in minutes, then second string, e.g. text,
                // "30", text for a parameter of 30.
                info.setText(getActivity().getResources().getString(R.string.b_ut_on_limit1) + " " + MyLocation.getUbiSafeParam() + " " + getActivity().getResources().getString(R.string.b_ut_on_limit2));
            }

        }

        ImageButton pickFriends = (ImageButton) getActivity().findViewById(R.id.pickFriends);
        // The friends button belongs to the "on" state only, so it is hidden whenever the enable
        // panel is shown.
        pickFriends.setVisibility(View.GONE);
    }

    private void enableUbiSafe() {
        // A new task instance is created per click, since an AsyncTask can only be executed once.
        AsyncTaskExecutor.execute(new shareLocationTask());
    }

    /**
     * Swaps the enable panel for the share panel inside the same container, and hides the info
     * text and friends button so only the channel choices remain.
     */
    private void showUbiSafeShareChoice() {
        RelativeLayout ubiSafeRL = (RelativeLayout) getActivity().findViewById(R.id.ubiSafeRL);
        ubiSafeRL.setVisibility(View.VISIBLE);

        ScrollView enableSV = (ScrollView) getActivity().findViewById(R.id.enableUbiSafeSV);
        enableSV.setVisibility(View.GONE);

        ScrollView shareSV = (ScrollView) getActivity().findViewById(R.id.shareUbiSafeSV);
        shareSV.setVisibility(View.VISIBLE);

        RelativeLayout infoUbisafeRL = (RelativeLayout) getActivity().findViewById(R.id.infoUbisafeRL);
        infoUbisafeRL.setVisibility(View.GONE);

        final RelativeLayout sms = (RelativeLayout) getActivity().findViewById(R.id.shareSms);
        final RelativeLayout facebook = (RelativeLayout) getActivity().findViewById(R.id.shareFacebook);
        final RelativeLayout email = (RelativeLayout) getActivity().findViewById(R.id.shareEmail);

        // Touch listeners give each row a blue pressed highlight, cleared on release or cancel;
        // returning false lets the click listener below still fire.
        sms.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    sms.setBackgroundColor(getResources().getColor(R.color.blue));
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    sms.setBackgroundColor(getResources().getColor(R.color.transparent));
                }
                return false; // pass on to other listeners.
            }
        });

        email.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    email.setBackgroundColor(getResources().getColor(R.color.blue));
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    email.setBackgroundColor(getResources().getColor(R.color.transparent));
                }
                return false; // pass on to other listeners.
            }
        });

        facebook.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    facebook.setBackgroundColor(getResources().getColor(R.color.blue));
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    facebook.setBackgroundColor(getResources().getColor(R.color.transparent));
                }
                return false; // pass on to other listeners.
            }
        });

        // Each channel opens FriendsPicker with one boolean extra naming it; the activity, not
        // this fragment, starts it, so the FRIEND_PICKER result goes to the activity's
        // onActivityResult.
        sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FriendsPicker.class);
                intent.putExtra("pick_sms", true);
                getActivity().startActivityForResult(intent, FriendsPicker.FRIEND_PICKER);
            }
        });

        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FriendsPicker.class);
                intent.putExtra("pick_facebook", true);
                getActivity().startActivityForResult(intent, FriendsPicker.FRIEND_PICKER);
            }
        });

        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FriendsPicker.class);
                intent.putExtra("pick_email", true);
                getActivity().startActivityForResult(intent, FriendsPicker.FRIEND_PICKER);
            }
        });

        ImageButton pickFriends = (ImageButton) getActivity().findViewById(R.id.pickFriends);
        pickFriends.setVisibility(View.GONE);
    }

    /**
     * Posts the current location for this customer and booking. The age field is now minus the
     * last update time, e.g. a fix taken 5000 ms ago sends 5000.
     */
    private MyHttpResponse shareLocationASync() throws IOException, JSONException {
        MyHttpResponse response;
        String url = "https://api.taxi-service.example/customers/" + Customer.getCustomerId() + "/shareLocation/byBooking/" + mData.getId();
        JSONObject json = new JSONObject();
        json.put("customerLocationLatitude", MyLocation.getLocationLat());
        json.put("customerLocationLongitude", MyLocation.getLocationLong());
        json.put("customerLocationPrecision", MyLocation.getLocationAccuracy());
        json.put("customerLocationAgeInMillis", new Date().getTime() - MyLocation.getLocationUpdated());
        response = HTTPUtils.doHTTPPostRequestWithToken(url, json.toString());
        return response;
    }

    /**
     * Same location body plus minutesShare, sent to the direct-sharing path, which carries no
     * booking id.
     */
    private MyHttpResponse shareLocationASync(int minutes) throws IOException, JSONException {
        MyHttpResponse response;
        String url = "https://api.taxi-service.example/customers/" + Customer.getCustomerId() + "/shareLocation/directSharing";
        JSONObject json = new JSONObject();
        json.put("customerLocationLatitude", MyLocation.getLocationLat());
        json.put("customerLocationLongitude", MyLocation.getLocationLong());
        json.put("customerLocationPrecision", MyLocation.getLocationAccuracy());
        json.put("customerLocationAgeInMillis", new Date().getTime() - MyLocation.getLocationUpdated());
        json.put("minutesShare", minutes);
        response = HTTPUtils.doHTTPPostRequestWithToken(url, json.toString());
        return response;
    }

    /**
     * Runs the booking-based share request off the UI thread and turns its outcome into one of the
     * result dialogs.
     */
    private class shareLocationTask extends AsyncTask<Void, Integer, MyHttpResponse> {
        protected void onPreExecute() {
            try {
                // Any failure while building the dialog, for example when the fragment is no
                // longer attached, is only logged, and the task continues without a dialog.
                mProgressDialog = new MyProgressDialog(getActivity());
                mProgressDialog.showTitle(getResources().getString(R.string.waitWhileProcessing));
                mProgressDialog.showMessage(getResources().getString(R.string.pdg_enable_ubisafe));
            } catch (Exception ex) {
                Logger.LOG("UbiC/ubiSafe", "shareLocationTask: " + ex.toString());
            }
        }

        protected MyHttpResponse doInBackground(Void... point) {
            MyHttpResponse response = null;
            try {
                // An IOException becomes a made-up status 100, which onPostExecute treats as "no
                // connection"; any other exception is reported and leaves null, which shows the
                // generic error.
                response = shareLocationASync();
            } catch (IOException ex) {
                Logger.LOG("UbiC/ubiSafe", "shareLocationTask: " + ex.toString());
                response = new MyHttpResponse(100, "");
            } catch (Exception e) {
                new SystemReport(getActivity(), e, "ubiSafe", SystemReport.SEVERE);
                Logger.LOG("UbiC/ubiSafe", "shareLocationTask: " + e.toString());
            }
            return response;
        }

        protected void onPostExecute(MyHttpResponse result) {
            try {
                // Wrapped because the dialog may be null if onPreExecute failed.
                mProgressDialog.dismiss();
            } catch (Exception ex) {
            }
            if (result == null) {
                showMellaBexErrorDialog();
            } else if (result.getStatusCode() == 100) {
                showInternetErrorDialog();
            } else if (result.getStatusCode() == 201 || result.getStatusCode() == 200) {
                try {
                    JSONObject json = new JSONObject(result.getContent());
                    // A success reply without a "text" field counts as an error, and nothing is
                    // stored in MyLocation.
                    if (json.has("text")) {
                        MyLocation.setUbiSafeKey(json.getString("text"));
                        long bookingStart = mData.getDate().getTime();
                        int estimatedTime = mData.getEstimatedTime();
                        // Sharing expires 15 minutes after the estimated end. Example: start 10:00
                        // and estimate 20 gives 10:35, as (20 + 15) × 60000 ms added to the start.
                        long later = bookingStart + (estimatedTime + 15) * 60000;
                        MyLocation.setUbiSafeUntil(later);
                        // Recording the booking id is what makes onResume show the "on" panel for
                        // this booking later.
                        MyLocation.setUbiSafeBooking(mData.getId());
                        // Its confirm button passes showShare as true, leading straight to the
                        // channel choice.
                        showConfirmSharingDialog();
                    } else {
                        showMellaBexErrorDialog();
                    }
                } catch (JSONException ex) {
                    new SystemReport(getActivity(), ex, "ubiSafe", SystemReport.SEVERE);
                    Logger.LOG("UbiC/ubiSafe", "shareLocationTask: " + ex.toString());
                    showMellaBexErrorDialog();
                }
            } else if (result.getStatusCode() == 401) {
                // This dialog's confirm logs the customer out and opens the login/register screen.
                showMellaBexAuthenticationErrorDialog();
            } else {
                // Any other status is logged with its body and shown as the generic error.
                Logger.LOG("UbiC/UbiSafe", "shareLocation" + result.getStatusCode() + result.getContent());
                showMellaBexErrorDialog();
            }
        }
    }

    private void showMellaBexAuthenticationErrorDialog() {
        showMessage(getResources().getString(R.string.err_authentication_title), getResources().getString(R.string.err_authentication), false, true);
    }

    private void showMellaBexErrorDialog() {
        showMessage(getResources().getString(R.string.tm_error_title), getResources().getString(R.string.tm_error));
    }

    private void showInternetErrorDialog() {
        showMessage(getResources().getString(R.string.err_no_connection_title), getResources().getString(R.string.err_no_connection));
    }

    private void showConfirmSharingDialog() {
        showMessage(getResources().getString(R.string.tm_confirm_title), getResources().getString(R.string.tm_pu_confirm), true);
    }

    private void showMessage(String title, String message) {
        showMessage(title, message, false, false);
    }

    private void showMessage(String title, String message, boolean showShare) {
        showMessage(title, message, showShare, false);
    }

    /**
     * showShare takes precedence over toLoginRegister; with both false, confirming just closes the
     * dialog. Cancelling never does anything.
     */
    private void showMessage(String title, String message, final boolean showShare, final boolean toLoginRegister) {
        DialogUtils.showMessageDialog(getActivity(), title, message, new DialogResponseHandlerInterface() {
            public void onConfirmationSelection(Object arg) {
                if (showShare) {
                    showUbiSafeShareChoice();
                } else {
                    if (toLoginRegister == true) {
                        Customer.logout();
                        Intent intent = new Intent(getActivity(), LoginRegisterV2Activity.class);
                        getActivity().startActivityForResult(intent, 0);
                    }
                }
            }

            public void onCancellationSelection() {
            }
        });
    }
}
