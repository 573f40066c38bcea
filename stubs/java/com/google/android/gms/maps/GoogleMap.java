// Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services Maps SDK), which can't run here.
// It draws no tiles; it keeps the camera, markers, settings and listeners the code gives it, and maps
// screen pixels to coordinates linearly around the camera target (256 dp per 360 degrees at zoom 0).
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private FrameLayout view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int padLeft, padTop, padRight, padBottom;
    private boolean myLocationEnabled;
    private LocationSource locationSource;
    private boolean sourceActive;
    private InfoWindowAdapter infoWindowAdapter;
    private View infoWindow;
    private OnCameraChangeListener cameraChangeListener;
    private float touchX, touchY;

    GoogleMap() {
    }

    /** Shows the map in the fragment's view; a drag on it pans the camera while scroll gestures are on. */
    void attach(FrameLayout view) {
        this.view = view;
        view.setOnTouchListener((v, event) -> onTouch(event));
    }

    /**
     * Ignored: no tiles are drawn, so the map type changes nothing.
     */
    public void setMapType(int type) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        updateLocationSource();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** The source is active while the my-location layer is on; a replaced source is deactivated first. */
    public void setLocationSource(LocationSource source) {
        if (sourceActive) {
            locationSource.deactivate();
            sourceActive = false;
        }
        locationSource = source;
        updateLocationSource();
    }

    private void updateLocationSource() {
        if (locationSource != null && myLocationEnabled != sourceActive) {
            sourceActive = myLocationEnabled;
            if (sourceActive) {
                // The listener handed to the source drops every fix, where the real map would draw
                // the my-location dot.
                locationSource.activate(location -> { });
            } else {
                locationSource.deactivate();
            }
        }
    }

    /**
     * Only fit reads these; unlike the real map, padding moves neither the camera's centre point
     * nor the projection.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        padLeft = left;
        padTop = top;
        padRight = right;
        padBottom = bottom;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.move.apply(this));
    }

    /** Moves at once: the stand-in has no frames to animate through. */
    public void animateCamera(CameraUpdate update) {
        setCamera(update.move.apply(this));
    }

    private void setCamera(CameraPosition position) {
        camera = new CameraPosition(position.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom)));
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public Projection getProjection() {
        return new Projection(new VisibleRegion(toLatLng(0, 0), toLatLng(width(), height())));
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, this::showInfoWindow);
        markers.add(marker);
        return marker;
    }

    /**
     * Not kept by the map, so clear() does not remove it as the real map's clear does.
     */
    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options);
    }

    public void clear() {
        markers.clear();
        if (infoWindow != null) {
            view.removeView(infoWindow);
            infoWindow = null;
        }
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Puts the adapter's window (or, failing that, its contents) over the map's centre. */
    private void showInfoWindow(Marker marker) {
        if (infoWindow != null) {
            view.removeView(infoWindow);
            infoWindow = null;
        }
        if (infoWindowAdapter != null && view != null) {
            View window = infoWindowAdapter.getInfoWindow(marker);
            infoWindow = window != null ? window : infoWindowAdapter.getInfoContents(marker);
            if (infoWindow != null) {
                view.addView(infoWindow, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
        }
    }

    /** Camera for the bounds: their centre, at the largest zoom that fits them in the padded view. */
    CameraPosition fit(LatLngBounds bounds, int padding) {
        LatLng sw = bounds.southwest, ne = bounds.northeast;
        LatLng centre = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
        // Before layout this falls back to the screen size, where the real newLatLngBounds with
        // padding throws when the map has no size yet.
        double w = Math.max(1, width() - padLeft - padRight - 2 * padding);
        double h = Math.max(1, height() - padTop - padBottom - 2 * padding);
        double perDegree = 256 * density() / 360.0;
        double zoomW = log2(w / (perDegree * (ne.longitude - sw.longitude)));
        double zoomH = log2(h * Math.cos(Math.toRadians(centre.latitude)) / (perDegree * (ne.latitude - sw.latitude)));
        return new CameraPosition(centre, (float) Math.min(MAX_ZOOM, Math.min(zoomW, zoomH)));
    }

    private boolean onTouch(MotionEvent event) {
        if (!uiSettings.scrollGestures) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            LatLng target = toLatLng(width() / 2f - (event.getX() - touchX), height() / 2f - (event.getY() - touchY));
            setCamera(new CameraPosition(target, camera.zoom));
        }
        touchX = event.getX();
        touchY = event.getY();
        return true;
    }

    private LatLng toLatLng(float x, float y) {
        double degreesPerPixel = 360.0 / (256 * Math.pow(2, camera.zoom) * density());
        LatLng t = camera.target;
        return new LatLng(t.latitude - (y - height() / 2f) * degreesPerPixel * Math.cos(Math.toRadians(t.latitude)),
                t.longitude + (x - width() / 2f) * degreesPerPixel);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    /** Size of the map view; before it is laid out, the screen's. */
    private int width() {
        return view != null && view.getWidth() > 0 ? view.getWidth() : resources().getDisplayMetrics().widthPixels;
    }

    private int height() {
        return view != null && view.getHeight() > 0 ? view.getHeight() : resources().getDisplayMetrics().heightPixels;
    }

    private float density() {
        return resources().getDisplayMetrics().density;
    }

    private Resources resources() {
        return view != null ? view.getResources() : Resources.getSystem();
    }
}
