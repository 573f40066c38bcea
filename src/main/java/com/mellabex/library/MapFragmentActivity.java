package com.mellabex.library;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.mapzen.android.graphics.MapFragment;
import com.mapzen.android.graphics.MapzenMap;
import com.mapzen.tangram.LngLat;
import com.mapzen.tangram.MapController;
import com.mellabex.library.location.UbiLocationClient;

/**
 * Hosts both a Google map and a Mapzen map, and each fragment reports readiness through its own
 * onMapReady overload. mMap stays null until the Google callback arrives.
 */
public class MapFragmentActivity extends UbiActivity implements OnMapReadyCallback,
                                                                com.mapzen.android.graphics.OnMapReadyCallback {

    // Might be null if Google Play services APK is not available.
    private GoogleMap mMap;
    private SupportMapFragment mMapFragment;

    protected MapFragment mapzenFragment;
    public MapzenMap mapzenMap;
    public MapController mMapController;

    /**
     * Tangram style strings for point markers. Both draw at order 2000 with collide off, so
     * overlapping markers are still drawn.
     */
    protected String driverMarkerStyle = "{ style: 'points', color: 'black', size: [15px, 33px], order: 2000, collide: false }";
    protected String endMarkerStyle = "{ style: 'points', color: 'white', size: [22px, 36px], order: 2000, collide: false }";

    private boolean mIsContentViewLinear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero means no window animation resource, so the screen appears without a transition.
        getWindow().setWindowAnimations(0);
    }

    /**
     * Both fragments come from findFragmentById, so this only finds them after the content view
     * holding them has been set.
     */
    protected void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null && mMapFragment == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMapFragment = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.mapFragment));
            // Check if we were successful in obtaining the map. Next to a Mapzen map it is asked
            // for once that one is ready (onMapReady(MapzenMap)): the Google callback uses both.
            if (mMapFragment != null && getSupportFragmentManager().findFragmentById(R.id.map_fragment) == null) {
                mMapFragment.getMapAsync(this);
            }
        }

        // Runs on every resume. The null check makes sure the Mapzen map is requested only once,
        // not again on each later resume.
        if (mapzenFragment == null) {
            mapzenFragment = (MapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map_fragment);
            if (mapzenFragment != null) {
                mapzenFragment.getMapAsync(this);
            }
        }
    }

    /**
     * This callback is triggered when the map is ready to be used. It sets up the map type,
     * the UI settings and the location source of the map.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        mMap = googleMap;
        // Every helper below dereferences mMap, so they may only run after this check.
        if (isMapAvailable()) {
            setUpMap();
        }
    }

    public boolean isMapAvailable() {
        return mMap != null;
    }

    private void setUpMap() {
        setMapType();

        setUiSettingsForMap();

        // Show user location blue dot
        setUpLocationClientForNewGoogleMap();
    }

    private void setMapType() {
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // The my-location layer is turned on only when fine location is already granted. Without
        // it, activate() below registers nothing, because it checks isMyLocationEnabled().
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            mMap.setMyLocationEnabled(true);
        }
    }

    private void setUpLocationClientForNewGoogleMap() {
        // Routes the map's location updates through the shared location client. activate hands it
        // the map's listener and deactivate clears it with null.
        mMap.setLocationSource(new LocationSource() {

            @Override
            public void deactivate() {
                MellabexLib.getMyLocation().registerNewGooglePlayLocationClientListenerAs(null);
            }

            @Override
            public void activate(LocationSource.OnLocationChangedListener listener) {
                // We do check if location is enabled in the device by googlemap object
                if (mMap.isMyLocationEnabled()) {
                    MellabexLib.getMyLocation().registerNewGooglePlayLocationClientListenerAs(listener);
                }
            }
        });
    }

    protected void updateGoogleMapBlueDotToCurrentLocation() {
        MellabexLib.getMyLocation().updateNewGoogleMapBlueDotWithThis(null);
    }

    private void setUiSettingsForMap() {
        UiSettings uiSet = mMap.getUiSettings();
        uiSet.setTiltGesturesEnabled(false);
        uiSet.setRotateGesturesEnabled(false);
        uiSet.setCompassEnabled(false);
        uiSet.setZoomControlsEnabled(true);
        uiSet.setMyLocationButtonEnabled(true);
        uiSet.setZoomGesturesEnabled(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Safe to repeat, because setUpMapIfNeeded skips any fragment it has already found.
        setUpMapIfNeeded();
        setAppVisible(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        setAppVisible(false);
        // Stored as epoch milliseconds, so it can be read back with getAppLastPaused.
        setAppLastPaused(System.currentTimeMillis());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * a workaround for Background Color Artifacts.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        Window window = getWindow();
        // Eliminates color banding
        window.setFormat(PixelFormat.RGBA_8888);
        // Enables dithering
        window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
    }

    protected boolean isRouteDisplayed() {
        return false;
    }

    protected void adjustContentViewSize() {
    }

    protected void setContentViewIsLinear(boolean value) {
        this.mIsContentViewLinear = value;
    }

    protected GoogleMap getMap() {
        return mMap;
    }

    @Override
    public void onMapReady(MapzenMap map) {
        this.mMapController = map.getMapController();
        this.mapzenMap = map;

        // A last known location may not exist yet when the Mapzen map becomes ready. The
        // coordinates are cast to float, which keeps about seven significant digits.
        Location location = UbiLocationClient.getInstance().getLastKnownLocation();
        if (location != null) {
            LngLat loc = new LngLat((float) location.getLongitude(),
                                    (float) location.getLatitude());
            // Eases to the position over 1000 ms, while the zoom of 15 is applied straight away.
            this.mMapController.setPositionEased(loc, 1000);
        }
        this.mMapController.setZoom(15);
        if (mMapFragment != null) {
            mMapFragment.getMapAsync(this);
        }
    }
}
