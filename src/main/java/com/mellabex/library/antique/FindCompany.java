/*
 * Shows nearby cab companies as pins on a map, fetched from a web service for the map's current
 * centre, and lets the user call the top-ranked one, search for a place or open a list. Every
 * fetch runs through DoGetLocalCompaniesTask: getCabCompanyListASync downloads, parses and sorts
 * off the UI thread, then onPostExecute stores the result in the static cabCompanyList, optionally
 * re-centres and re-zooms, and redraws the overlays. The fields centerLatitude and centerLongitude
 * carry the query point between the UI handlers and the background fetch. The distance field holds
 * the farthest company's distance, which setMapZoom turns into a zoom level. mFirstLoad and
 * mShowPremium gate the one-time re-centring and popup.
 */
package com.mellabex.library.antique;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.mellabex.library.R;
import com.mellabex.library.UbiMapActivity;
import com.mellabex.library.data.DBHelper;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.location.MyLocation;
import com.mellabex.library.model.CompanyData;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.CabItemizedOverlay;
import com.mellabex.library.viewsutils.GPSOverlay;
import com.mellabex.library.viewsutils.IconFontUtils;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindCompany extends UbiMapActivity {
    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell a returning
     * search screen from a returning company list.
     */
    private static int INTENT_SEARCH = 1;
    private static int INTENT_COMPANIES_LIST = 2;

    // View properties
    public MapView myMapView;
    private LinearLayout lnrProgressBar;
    private UbiActionButton btnCabCompanyList;

    // var
    public GeoPoint centerGeoPoint;
    private ImageButton btnMyLocation;
    /**
     * Static and public, so it outlives this activity instance and is reachable from other
     * classes; each completed fetch replaces it with a new list rather than adding to it.
     */
    public static ArrayList<CompanyData> cabCompanyList;
    /**
     * Coordinates of the farthest company found so far; they are only written to the log.
     */
    private double maxLat, maxLong;
    /**
     * Distance in kilometres from the query centre to the farthest company parsed; loadMapData
     * resets it to 0, other fetch paths leave it, so there it only grows.
     */
    private double distance;
    /**
     * True until a fetch completes; while true, onPostExecute recomputes the zoom and moves the
     * map to the query centre. A search result sets it back to true.
     */
    private boolean mFirstLoad = true;
    /**
     * True between onResume and onPause; showMessage only shows dialogs while it is set.
     */
    private boolean mActive;
    /**
     * Lets the premium company popup appear after the first fetch only; onPostExecute clears it.
     */
    private boolean mShowPremium = true;

    // popup
    public PopupWindow popup;
    private PopupWindow popupFavoriteLocation;

    /**
     * Start value used until initMapLocation copies in the current location; -1000 lies outside
     * any valid latitude or longitude.
     */
    private double centerLatitude = -1000;
    private double centerLongitude = -1000;

    public int zoomLevel = 10; // default
    private float touchX, touchY;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.c_findcompany);

        // A fresh empty list is created before any fetch, so overlay and popup code never sees
        // null here.
        cabCompanyList = new ArrayList<CompanyData>();

        // menu
        Bundle b = this.getIntent().getExtras();
        if (b != null && b.containsKey("menu_on")) {
            b.getBoolean("menu_on");
        }

        // initUI must run first: initMapLocation's fetch uses the progress bar and map view it
        // looks up.
        initUI();
        initMapLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActive = true;

        // Check for google play services
        ImageButton btnZoomOut = (ImageButton) findViewById(R.id.zoomOut);
        ImageButton btnZoomIn = (ImageButton) findViewById(R.id.zoomIn);

        // Without Play services the location and zoom buttons are hidden; this is rechecked on
        // every resume, so they reappear once services become available.
        if (!CommonUtils.checkPlayServices(this)) {
            btnMyLocation.setVisibility(View.INVISIBLE);
            btnZoomOut.setVisibility(View.INVISIBLE);
            btnZoomIn.setVisibility(View.INVISIBLE);
        } else {
            btnMyLocation.setVisibility(View.VISIBLE);
            btnZoomOut.setVisibility(View.VISIBLE);
            btnZoomIn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mActive = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The saved zoom is restored for every returning activity, whatever its request code or
        // result.
        myMapView.getController().setZoom(zoomLevel);

        if (requestCode == INTENT_SEARCH && resultCode == RESULT_OK) {
            if (data != null) {
                Bundle b = data.getExtras();
                if (b.containsKey("com.mellabex.library.model.PlaceData")) {
                    PlaceData place = (PlaceData) b.get("com.mellabex.library.model.PlaceData");
                    centerLatitude = place.getLatitude();
                    centerLongitude = place.getLongitude();
                    // Setting mFirstLoad makes the next onPostExecute re-zoom to the new results
                    // and move the map to the chosen place.
                    mFirstLoad = true;
                    try {
                        loadMapData();

                    } catch (Exception e) {
                        new SystemReport(FindCompany.this, e, "MapScreen", SystemReport.SEVERE);
                        showMessage(getString(R.string.fc_error_location), getString(R.string.fc_error_location_message));
                    }
                }
            }
        } else if (requestCode == INTENT_COMPANIES_LIST || requestCode == 3) {
            myMapView.setSatellite(false);
            myMapView.getController().setZoom(zoomLevel);
            myMapView.getController().animateTo(centerGeoPoint);
            // Overlays are cleared before redrawing; putCabCompanyOverlay clears them as well, and
            // putGPSOverlay must follow it so the location marker is not removed.
            myMapView.getOverlays().clear();

            putCabCompanyOverlay();
            putGPSOverlay();
        }
    }

    private void initUI() {
        btnMyLocation = (ImageButton) findViewById(R.id.btnMyLocation);
        btnCabCompanyList = (UbiActionButton) findViewById(R.id.btnList);
        lnrProgressBar = (LinearLayout) findViewById(R.id.lnrLoading);

        // Map properties
        myMapView = (MapView) findViewById(R.id.mapView);
        myMapView.setClickable(true);
        myMapView.getController().setZoom(zoomLevel);
        myMapView.setSatellite(false);

        // Zoom in and out button
        ImageButton btnZoomOut = (ImageButton) findViewById(R.id.zoomOut);
        ImageButton btnZoomIn = (ImageButton) findViewById(R.id.zoomIn);

        btnZoomIn.setImageResource(R.drawable.zoom_in);
        btnZoomOut.setImageResource(R.drawable.zoom_out);

        btnZoomOut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myMapView.getController().zoomOut();
                myMapView.refreshDrawableState();
            }
        });

        btnZoomIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myMapView.getController().zoomIn();
                myMapView.refreshDrawableState();
            }
        });

        // Setting onTouchListener for the mapView
        myMapView.setOnTouchListener(new View.OnTouchListener() {
            // Returns false so the MapView still gets every event and keeps handling pans and taps
            // itself.
            public boolean onTouch(View v, MotionEvent event) {
                // On down event, if there is a popup windows, close it

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The down position is kept so the matching up event can tell a drag from a
                    // tap.
                    touchX = event.getX();
                    touchY = event.getY();

                    if (popupFavoriteLocation != null && popupFavoriteLocation.isShowing()) {
                        popupFavoriteLocation.dismiss();
                    }

                    // Each company has its own CabItemizedOverlay, so every overlay is checked and
                    // any open info popup is closed.
                    int size = myMapView.getOverlays().size();
                    for (int i = 0; i < size; i++) {
                        if (myMapView.getOverlays().get(i) instanceof CabItemizedOverlay) {
                            if (((CabItemizedOverlay) myMapView.getOverlays().get(i)).isPopUpShowing()) {
                                ((CabItemizedOverlay) myMapView.getOverlays().get(i)).popUpDismiss();
                            }
                        }
                    }
                }
                // On up event, if moved, then reload the companies
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A fetch is triggered only when the finger moved more than 10 pixels on both
                    // axes; a purely horizontal or purely vertical drag does not reload.
                    if (Math.abs(event.getX() - touchX) > 10 && Math.abs(event.getY() - touchY) > 10) {
                        GeoPoint centre = myMapView.getMapCenter();

                        // MapView centres are in microdegrees, so dividing by 10^6 gives degrees;
                        // for example 51500000 becomes 51.5.
                        centerLatitude = centre.getLatitudeE6() / Math.pow(10, 6);
                        centerLongitude = centre.getLongitudeE6() / Math.pow(10, 6);

                        // mFirstLoad is already false here, so the result only redraws pins and
                        // leaves the user's view where it is.
                        AsyncTaskExecutor.execute(new DoGetLocalCompaniesTask(), new Void[0]);
                    }
                }
                return false;
            }
        });

        // ---------------------- btnMyLocation OnClick Event ---------------
        // Each time reload the companies according to the new centre of the map.
        btnMyLocation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // dismiss the popup windows that are open
                if (popup != null && popup.isShowing()) {
                    popup.dismiss();
                }
                if (popupFavoriteLocation != null && popupFavoriteLocation.isShowing()) {
                    popupFavoriteLocation.dismiss();
                }

                // Move the map centre to the current location of a user
                GeoPoint geoPoint = new GeoPoint((int) (MyLocation.getLocationLat() * 1E6), (int) (MyLocation.getLocationLong() * 1E6));
                myMapView.getController().animateTo(geoPoint);

                centerLatitude = MyLocation.getLocationLat();
                centerLongitude = MyLocation.getLocationLong();

                // Get the companies based on the current location
                AsyncTaskExecutor.execute(new DoGetLocalCompaniesTask(), new Void[0]);
            }
        });

        // List Button OnClick
        btnCabCompanyList.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (popup != null && popup.isShowing()) {
                    popup.dismiss();
                }
                if (popupFavoriteLocation != null && popupFavoriteLocation.isShowing()) {
                    popupFavoriteLocation.dismiss();
                }

                Intent intent = new Intent(FindCompany.this, CompanyList.class);
                startActivityForResult(intent, INTENT_COMPANIES_LIST);

                // Centre and zoom are saved so onActivityResult can restore the view when the list
                // closes.
                centerGeoPoint = myMapView.getMapCenter();
                zoomLevel = myMapView.getZoomLevel();
            }
        });
    }

    private void initMapLocation() {
        // The first query is centred on the user's last known location as held by MyLocation.
        centerLatitude = MyLocation.getLocationLat();
        centerLongitude = MyLocation.getLocationLong();

        try {
            loadMapData();
        } catch (Exception e) {
            new SystemReport(FindCompany.this, e, "MapScreen", SystemReport.SEVERE);
            showMessage(getString(R.string.fc_error_location), getString(R.string.fc_error_location_message));
        }
    }

    private void loadMapData() {
        try {
            // Load the companies
                lnrProgressBar.setVisibility(View.VISIBLE);

                // Resetting distance makes setMapZoom base the zoom on this fetch's farthest
                // company only.
                distance = 0;
                AsyncTaskExecutor.execute(new DoGetLocalCompaniesTask(), new Void[0]);

        } catch (Exception e) {

            new SystemReport(FindCompany.this, e, "MapScreen", SystemReport.SEVERE);
            showMessage(getString(R.string.error), getString(R.string.fc_error_location_message));
        }

    }

    /**
     * Each instance fills its own list on the background thread and hands it to the activity only
     * in onPostExecute on the UI thread; the shared list is never filled while it is being drawn.
     */
    private class DoGetLocalCompaniesTask extends AsyncTask<Void, Integer, Void> {
        private final ArrayList<CompanyData> mFetchedCompanyList = new ArrayList<CompanyData>();

        @Override
        protected void onPreExecute() {
            showCabCompaniesProgress();

        }

        @Override
        protected Void doInBackground(Void... point) {
            try {
                // Any failure leaves the list with whatever companies were added before the error,
                // possibly none; the results are still shown.
                getCabCompanyListASync(mFetchedCompanyList);
            } catch (ClientProtocolException e) {
                new SystemReport(FindCompany.this, e, "FindCompany", SystemReport.SEVERE);
                Logger.LOG("UbiC/FindCompany", "DoGetLocalCompaniesTask(): " + e.toString());
            } catch (IOException e) {
                Logger.LOG("UbiC/FindCompany", "DoGetLocalCompaniesTask(): " + e.toString());
            } catch (JSONException e) {
            	new SystemReport(FindCompany.this, e, "FindCompany", SystemReport.SEVERE);
                Logger.LOG("UbiC/FindCompany", "DoGetLocalCompaniesTask(): " + e.toString());
            } catch (Exception e) {
                new SystemReport(FindCompany.this, e, "FindCompany", SystemReport.SEVERE);
                Logger.LOG("UbiC/FindCompany", "DoGetLocalCompaniesTask(): " + e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            cabCompanyList = mFetchedCompanyList;
            // On a first load the zoom is derived from distance and the map moves to the query
            // centre; later loads keep the user's view.
            if (mFirstLoad) {
                setMapZoom();
                GeoPoint geoPoint = new GeoPoint((int) (centerLatitude * 1E6), (int) (centerLongitude * 1E6));
                myMapView.getController().animateTo(geoPoint);
            }

            // The popup is shown before the flag is cleared, so only the first completed fetch of
            // this activity shows it.
            if(mShowPremium) {
            	showPremiumPopup(); 
            }

            mShowPremium = false;
            mFirstLoad = false;
            // disable progress
            hideCabCompaniesProgress();
            // Overlays are cleared and rebuilt from the new list, then the location marker is
            // added last.
            putCabCompanyOverlay();
            putGPSOverlay();
        }
    }

    private void putCabCompanyOverlay() {
        try {
            // Every overlay, the GPS marker included, is removed here, which is why putGPSOverlay
            // is always called after this method.
            myMapView.getOverlays().clear();

            Drawable defaultDrawable = getResources().getDrawable(R.drawable.pin_red);
            Drawable highlightedDrawable = getResources().getDrawable(R.drawable.pin_green);

            for (int i = 0; i < cabCompanyList.size(); i++) {
                // A company is skipped when its latitude or its longitude equals -1000, so only
                // companies with both coordinates set get a pin.
                if (!(cabCompanyList.get(i).getCompanyLatitude() == -1000) && !(cabCompanyList.get(i).getCompanyLongitude() == -1000)) {
                    Drawable pinDraw;

                    if (cabCompanyList.get(i).isFavorite()) {
                        pinDraw = highlightedDrawable;
                    } else {
                        pinDraw = defaultDrawable;
                    }

                    // One overlay per company; favourites get the green pin, others the red one,
                    // and the list index is passed so the overlay can refer back to that company.
                    final CabItemizedOverlay cabOverlay = new CabItemizedOverlay(pinDraw);
                    cabOverlay.addOverlay(this, i);

                    myMapView.getOverlays().add(cabOverlay);
                    myMapView.invalidate();
                }
            }
        } catch (Exception e) {
            // Any drawing failure is reported and shown once; pins added before the failure stay
            // on the map.
            new SystemReport(FindCompany.this, e, "MapScreen", SystemReport.SEVERE);
            showMessage(getString(R.string.fc_error), getString(R.string.fc_error_cant_display_cab_companies));
        }
    }

    private void putGPSOverlay() {
        // The marker sits at MyLocation's stored position, not at the map centre, so it stays put
        // after a search or drag.
        GeoPoint gPoint = new GeoPoint((int) (MyLocation.getLocationLat() * 1E6), (int) (MyLocation.getLocationLong() * 1E6));

        Drawable pin = getResources().getDrawable(R.drawable.my_location);

        // This overlay is added without clearing, so calling it twice without putCabCompanyOverlay
        // in between leaves two location markers.
        GPSOverlay gpsOverlay = new GPSOverlay(pin, false);
        gpsOverlay.addOverlay(gPoint);

        myMapView.getOverlays().add(gpsOverlay);
        myMapView.invalidate();
    }

    /**
     * Maps the farthest-company distance in kilometres to a zoom level, zooming out one step
     * roughly each time the distance doubles. For example, 30 km is not above 45 but is above 22,
     * giving zoom 9, and 1 km gives 15. With distance 0 no branch matches and zoomLevel keeps its
     * previous value, 10 by default.
     */
    private void setMapZoom() {
        if (distance > 360) {
            zoomLevel = 5;
        } else if (distance > 180) {
            zoomLevel = 6;
        } else if (distance > 90) {
            zoomLevel = 7;
        } else if (distance > 45) {
            zoomLevel = 8;
        } else if (distance > 22) {
            zoomLevel = 9;
        } else if (distance > 11.5) {
            zoomLevel = 10;
        } else if (distance > 5.7) {
            zoomLevel = 11;
        } else if (distance > 180) {
            zoomLevel = 12;
        } else if (distance > 2.8) {
            zoomLevel = 13;
        } else if (distance > 1.43) {
            zoomLevel = 14;
        } else if (distance > 0.71) {
            zoomLevel = 15;
        } else if (distance > 0.35) {
            zoomLevel = 16;
        } else if (distance > 0.17) {
            zoomLevel = 17;
        } else if (distance > 0.09) {
            zoomLevel = 18;
        } else if (distance > 0) {
            zoomLevel = 19;
        }

        // The zoom is applied directly; zoomLevel also keeps it so the list round-trip can restore
        // it.
        Logger.LOG("Set zoom", zoomLevel + "  |  " + distance);
        myMapView.getController().setZoom(zoomLevel);
    }

    private void getCabCompanyListASync(ArrayList<CompanyData> fetchedCompanyList) throws ClientProtocolException, IOException, JSONException {
        // The query uses the current centre fields, so they must be set before the task starts;
        // radius and max are fixed query parameters.
        String url = "https://api.taxidirectory.example/companies/getByLocation/?latitude=" + centerLatitude 
                                + "&longitude=" + centerLongitude + "&radius=50&max=10";

        MyHttpResponse result = HTTPUtils.doHTTPGetRequest(url);
        Logger.LOG("CAB_LIST_RESULT", "status is " + result.getStatusCode() + " content is " + result.getContent());

        // Only a 200 response with non-blank content is parsed; anything else leaves the list
        // empty.
        if (result.getStatusCode() == 200 && result.getContent() != null && !result.getContent().trim().equals("")) {
            JSONObject jObj = new JSONObject(result.getContent());

            // Without a "company" array nothing is added and nothing is sorted.
            if(jObj.has("company")) {
                JSONArray jArray = jObj.getJSONArray("company");

                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject json_data = jArray.getJSONObject(i);

                    CompanyData companyData = new CompanyData();

                    // Every field is optional; a missing key leaves that CompanyData value at
                    // whatever default the class gives it.
                    if (json_data.has("carSizesBitmask")) {
                        companyData.setCarSizesBitmask(json_data.getString("carSizesBitmask").trim());
                    }    
                    if (json_data.has("carTypesBitmask")) {
                        companyData.setCarTypesBitmask(json_data.getString("carTypesBitmask").trim());
                    }    
                    if (json_data.has("companyAddress1")) {
                        companyData.setCompanyAddress1(json_data.getString("companyAddress1").trim());
                    }
                    if (json_data.has("companyAddress2")) {
                        companyData.setCompanyAddress2(json_data.getString("companyAddress2").trim());
                    }
                    if (json_data.has("companyCity")) {
                        companyData.setCompanyCity(json_data.getString("companyCity").trim());
                    }
                    if (json_data.has("companyCountry")) {
                        companyData.setCompanyCountry(json_data.getString("companyCountry").trim());
                    }
                    if (json_data.has("companyId")) {
                        companyData.setCompanyId(json_data.getString("companyId").trim());
                        // The favourite flag comes from the local database keyed by company id;
                        // any lookup error is ignored and the company stays a non-favourite.
                        try {
                            if (DBHelper.getInstance(this).isCabInFavorite((companyData.getCompanyId())))
                                companyData.setFavorite(true);
                        } catch (Exception e) {}
                    }
                    if (json_data.has("companyLatitude")) {
                        companyData.setCompanyLatitude(json_data.getDouble("companyLatitude"));
                    }
                    if (json_data.has("companyLongitude")) {
                        companyData.setCompanyLongitude(json_data.getDouble("companyLongitude"));

                        // distanceBetween puts the distance in metres into dist[0]; dividing by
                        // 1000 gives kilometres, so 12500 m becomes 12.5 km. The latitude used is
                        // whatever was set above, since only the longitude key triggers this step.
                        float[] dist = new float[3];
                        Location.distanceBetween(companyData.getCompanyLatitude(),
                                                    companyData.getCompanyLongitude(), centerLatitude, centerLongitude, dist);

                        double newDist = dist[0] / 1000;

                        // Only a new maximum is kept, so after the loop distance is the farthest
                        // company's distance from the centre.
                        if (newDist > distance) {
                            distance = newDist;
                            maxLat = companyData.getCompanyLatitude();
                            maxLong = companyData.getCompanyLongitude();
                        }

                        Logger.LOG("LatLong", centerLatitude + " | " + centerLongitude + " | "
                                    + maxLat + " | " + maxLong + " dist = " + distance);
                    }    
                    if (json_data.has("companyName")) {
                        companyData.setCompanyName(json_data.getString("companyName").trim());
                    }
                    if (json_data.has("companyPostcode")) {
                        companyData.setCompanyPostcode(json_data.getString("companyPostcode").trim());
                    }
                    if (json_data.has("companyState")) {
                        companyData.setCompanyState(json_data.getString("companyState").trim());
                    }
                    if (json_data.has("companyType")) {
                        companyData.setCompanyType(json_data.getString("companyType").trim());
                    }
                    if (json_data.has("companyWebsite")) {
                        companyData.setCompanyWebsite(json_data.getString("companyWebsite").trim());
                    }
                    if (json_data.has("distance")) {
                        companyData.setDistance(json_data.getDouble("distance"));
                    }
                    if (json_data.has("licenseAuthority")) {
                        companyData.setLicenseAuthority(json_data.getString("licenseAuthority").trim());
                    }
                    if (json_data.has("licenseNumber")) {
                        companyData.setLicenseNumber(json_data.getString("licenseNumber").trim());
                    }
                    if (json_data.has("orderEmail")) {
                        companyData.setOrderEmail(json_data.getString("orderEmail").trim());
                    }
                    if (json_data.has("orderPhone")) {
                        companyData.setOrderPhone(json_data.getString("orderPhone").trim());
                    }
                    if (json_data.has("paymentTypesBitmask")) {
                        companyData.setPaymentTypesBitmask(json_data.getString("paymentTypesBitmask").trim());
                    }
                    if (json_data.has("rating")) {
                        // Rating and rating count arrive as strings; a non-numeric value throws
                        // NumberFormatException, which ends parsing and is caught in
                        // doInBackground with the companies parsed so far kept.
                        companyData.setrating(Float.valueOf(json_data.getString("rating").trim()));
                    }
                    if (json_data.has("numRatings")) {
                        companyData.setnumRating(Integer.valueOf(json_data.getString("numRatings").trim()));
                    }
                    if (json_data.has("priority")) {
                        companyData.setPriority(json_data.getInt("priority"));
                    }
                    if (json_data.has("rowFromWeb")) {
                        companyData.setRowFromWeb(json_data.getString("rowFromWeb").trim());
                    }
                    if (json_data.has("servicesBitmask")) {
                        companyData.setServicesBitmask(json_data.getString("servicesBitmask").trim());
                    }
                    // Companies are added in response order and reordered only by the sort below.
                    fetchedCompanyList.add(companyData);
                }

                try {
                    // The first element after sorting is the company shown in the premium popup; a
                    // sort failure is logged and the response order kept.
                    Collections.sort(fetchedCompanyList, new CompareCompaniesPriorityAndDistance());
                } catch (Exception e) {
                    Logger.LOG("UbiC/FindCompany", "Exception sorting company list " + e.toString());
                }
            }
        }
    }

    // Sorts by descending priority, then by ascending distance
    private static final class CompareCompaniesPriorityAndDistance implements Comparator<CompanyData> {
        /**
         * Example: priorities 2 and 1 put the priority-2 company first whatever the distances;
         * with equal priorities, distances 3.0 and 1.5 put the 1.5 one first. Distance equality is
         * decided by CommonUtils.isEqual rather than ==.
         */
        public int compare(CompanyData o1, CompanyData o2) {
            int retVal = 1;

            if (o2.getPriority() > o1.getPriority()) {
                retVal = 1;
            } else if (o2.getPriority() < o1.getPriority()) {
                retVal = -1;
            } else {
                if (o2.getDistance() < o1.getDistance()) {
                    retVal = 1;
                } else if (CommonUtils.isEqual(o2.getDistance(), o1.getDistance())) {
                    retVal = 0;
                } else {
                    retVal = -1;
                }
            }

            return retVal;
        }
    }

    /**
     * The null check lets this run even if the layout lookup failed.
     */
    private void showCabCompaniesProgress() {
        if (lnrProgressBar != null) {
            lnrProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideCabCompaniesProgress() {
        if (lnrProgressBar != null) {
            lnrProgressBar.setVisibility(View.GONE);
        }
    }

    private void showPremiumPopup() {
        // Nothing is shown for an empty list, so the get(0) below always has an element.
        if (cabCompanyList.size() > 0) {
            final Dialog dialog = new Dialog(this);
            dialog.setTitle(R.string.cacc_title);
            dialog.setContentView(R.layout.call_company_popup);

            UbiTextView location = (UbiTextView) dialog.findViewById(R.id.location);
            UbiTextView company = (UbiTextView) dialog.findViewById(R.id.company);
            UbiTextView phone = (UbiTextView) dialog.findViewById(R.id.phone);
            UbiTextView rating = (UbiTextView) dialog.findViewById(R.id.rating);
            UbiTextView distance = (UbiTextView) dialog.findViewById(R.id.distance);
            ImageView carIcon = (ImageView) dialog.findViewById(R.id.carIcon);
            RatingBar ratingBar = (RatingBar) dialog.findViewById(R.id.ratingBar);
            RelativeLayout layout1 = (RelativeLayout) dialog.findViewById(R.id.info1);

            String locationStr = getResources().getString(R.string.cacc_description);
            locationStr += " " + MyLocation.getLocationDisplay();
            location.setText(locationStr);

            // Index 0 holds the highest-priority, then nearest, company after the sort in
            // getCabCompanyListASync.
            final CompanyData premiumCompany = cabCompanyList.get(0);

            company.setText(premiumCompany.getCompanyName());

            final String phoneNumber = premiumCompany.getOrderPhone();

            phone.setText(getResources().getString(R.string.cacc_phone) + " " + phoneNumber);

            // This shows the distance the server reported for the company, not the one computed
            // locally for zooming.
            distance.setText(getResources().getString(R.string.cacc_distance) + " " + premiumCompany.getDistance() + " km");

            int ratingNum = premiumCompany.getnumRating();

            // Counts 0 and 1 take the singular label, larger counts the plural label, and a
            // negative count is shown as 0.
            if (ratingNum == 0 || ratingNum == 1) {
                rating.setText(ratingNum + " " + getResources().getString(R.string.cacc_rating));
            } else if (ratingNum < 0) {
                rating.setText("0 " + getResources().getString(R.string.cacc_rating));
            } else {
                rating.setText(ratingNum + " " + getResources().getString(R.string.cacc_ratings));
            }

            // The rating is halved before being shown, so a value of 8 fills four stars on the
            // bar.
            ratingBar.setRating(premiumCompany.getrating() / 2);

            if (premiumCompany.getCompanyType().equals("1")) {
                carIcon.setImageDrawable(getResources().getDrawable(R.drawable.cab_small));
            } else {
                carIcon.setImageDrawable(getResources().getDrawable(R.drawable.private_cab_small));
            }

            ImageView phoneIcon = (ImageView) dialog.findViewById(R.id.phoneIcon);
            UbiActionButton more = (UbiActionButton) dialog.findViewById(R.id.more);

            phoneIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A blank number does nothing: no call, no database record and no call log.
                    if (!phoneNumber.trim().equals("")) {
                        Intent mIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                        startActivity(mIntent);

                        try {
                            // The call is recorded locally and, when the company has a non-blank
                            // id, a call log is sent in the background; failures here are reported
                            // as warnings only and do not stop the call.
                            DBHelper.getInstance(FindCompany.this).addCabCompany(premiumCompany, 1);
                            if (premiumCompany.getCompanyId() != null && !premiumCompany.getCompanyId().toString().trim().equals("")) {
                                String[] name = { premiumCompany.getCompanyId() };
                                AsyncTaskExecutor.execute(new CommonUtils.DoSendCallLogTask(), name);
                            }
                        } catch (Exception e) {
                            new SystemReport(FindCompany.this, e, "CompanyDetails", SystemReport.WARNING);
                        }
                    }
                }
            });

            more.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }

    /**
     * The OK button has an empty listener, so it only closes the dialog.
     */
    private void showMessage(String title, String message) {
        AlertDialog.Builder b = new AlertDialog.Builder(FindCompany.this);
        AlertDialog a = b.create();
        a.setTitle(title);
        a.setMessage(message);
        a.setButton(getString(R.string.rb_ok), new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {}
        });

        // Dialogs are shown only while the activity is resumed; otherwise the message is dropped,
        // and an error from show() is only logged.
        if (mActive) {
			try {
				a.show();
			} catch (Exception e1) {
				Logger.LOG("ERROR", e1.toString());
			}
		}
    }
    
    // ------------------------------------- Action bar -----------------

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        // Inflating only when the item is absent stops repeated prepare calls from adding
        // duplicate menu items.
        if (menu.findItem(R.id.action_action) == null) {
            inflater.inflate(R.menu.actionbar_menu, menu);
        }

        MenuItem actionMenu = menu.findItem(R.id.action_action);
        setUpActionButton(actionMenu, R.string.icon_font_search);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        final int itemId = item.getItemId();

        // The search screen is told it serves this screen; its chosen place comes back through
        // onActivityResult under INTENT_SEARCH.
        if (itemId == R.id.action_action) {
            // dismiss the popup windows that are open
            if (popup != null && popup.isShowing()) {
                popup.dismiss();
            }
            if (popupFavoriteLocation != null && popupFavoriteLocation.isShowing()) {
                popupFavoriteLocation.dismiss();
            }

            // Open the search screen
            Intent intent = new Intent(FindCompany.this, com.mellabex.library.booking.Search.class);
            intent.putExtra("for_find_company", true);
            startActivityForResult(intent, INTENT_SEARCH);
        } else {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    protected void setUpActionButton(MenuItem menu, int icon) {
        menu.setVisible(true);
        menu.setIcon(null);

        // An action view made by an earlier call is reused, so styling is applied only once and
        // only the text and listener are reset.
        Button actionView = (Button) MenuItemCompat.getActionView(menu);

        // action view doesn't exist yet
        if (actionView == null) {
            actionView = new Button(this);
            actionView.setTypeface(IconFontUtils.getIconFontTypeface());
            actionView.setTextSize(30.0f);
            actionView.setTextColor(DynamicColors.getNavigationBarIconColor());
            actionView.setBackgroundResource(R.drawable.button_transparent);
            actionView.setGravity(Gravity.CENTER);
            actionView.setPadding(0, 0, 10, 0);
        }

        // set button text to icon
        actionView.setText(icon);

        // Clicks on the custom view are sent to onOptionsItemSelected so they follow the same path
        // as a normal menu selection.
        actionView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                onOptionsItemSelected(menu);
            }
        });
        MenuItemCompat.setActionView(menu, actionView);
    }
}
