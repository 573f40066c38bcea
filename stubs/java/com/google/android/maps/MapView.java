// Stand-in for com.google.android.maps.MapView (Google APIs add-on, Maps v1), which can't run here.
// It draws no tiles: it keeps centre, zoom and overlays, draws the overlays, pans on a drag and offers a tap to
// the overlays (topmost first). Pixels map linearly around the centre (256 dp per 360 degrees at zoom 0).
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
    private static final int MIN_ZOOM = 1, MAX_ZOOM = 21;
    private final List<Overlay> overlays = new ArrayList<>();
    private final MapController controller = new MapController(this);
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoom = MIN_ZOOM;
    private float downX, downY, lastX, lastY;

    /**
     * Needs neither an apiKey attribute nor a MapActivity context here, unlike the real MapView,
     * which requires both.
     */
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xffe8e4dc);
    }

    public MapController getController() {
        return controller;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public int getZoomLevel() {
        return zoom;
    }

    /**
     * The argument is ignored and only a redraw follows, unlike the real MapView, which switches
     * between satellite and map imagery.
     */
    public void setSatellite(boolean on) {
        invalidate();
    }

    int setZoom(int level) {
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
        invalidate();
        return zoom;
    }

    void setCenter(GeoPoint point) {
        center = point;
        invalidate();
    }

    public Projection getProjection() {
        final double degreesPerPixel = 360.0 / (256 * Math.pow(2, zoom) * getResources().getDisplayMetrics().density);
        final double lat = center.getLatitudeE6() / 1E6, lng = center.getLongitudeE6() / 1E6;
        final double cos = Math.cos(Math.toRadians(lat));
        return new Projection() {
            @Override
            public Point toPixels(GeoPoint in, Point out) {
                Point p = out != null ? out : new Point();
                p.x = (int) Math.round(getWidth() / 2.0 + (in.getLongitudeE6() / 1E6 - lng) / degreesPerPixel);
                p.y = (int) Math.round(getHeight() / 2.0 - (in.getLatitudeE6() / 1E6 - lat) / (degreesPerPixel * cos));
                return p;
            }

            @Override
            public GeoPoint fromPixels(int x, int y) {
                return new GeoPoint((int) Math.round((lat - (y - getHeight() / 2.0) * degreesPerPixel * cos) * 1E6),
                        (int) Math.round((lng + (x - getWidth() / 2.0) * degreesPerPixel) * 1E6));
            }

            @Override
            public float metersToEquatorPixels(float meters) {
                return (float) (meters / (40075016.686 / 360.0 * degreesPerPixel));
            }
        };
    }

    /**
     * Every child fills the whole view, unlike the real MapView, which places children with
     * MapView.LayoutParams at a map point.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        for (Overlay overlay : new ArrayList<>(overlays)) {
            overlay.draw(canvas, this, false);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                setCenter(getProjection().fromPixels((int) (getWidth() / 2f - (event.getX() - lastX)),
                        (int) (getHeight() / 2f - (event.getY() - lastY))));
                break;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) < slop && Math.abs(event.getY() - downY) < slop) {
                    GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
                    List<Overlay> topFirst = new ArrayList<>(overlays);
                    for (int i = topFirst.size() - 1; i >= 0; i--) {
                        if (topFirst.get(i).onTap(p, this)) {
                            break;
                        }
                    }
                }
                break;
            default:
                break;
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
