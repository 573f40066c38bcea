// Stand-in for com.google.android.maps.ItemizedOverlay (Google APIs add-on, Maps v1), which can't run here.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/** Draws each item's marker (or the default one) with its bounds placed at the item's point. */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /** Anchors the drawable's centre on the point. */
    protected static Drawable boundCenter(Drawable d) {
        int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
        d.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
        return d;
    }

    /** Anchors the drawable's bottom centre on the point. */
    protected static Drawable boundCenterBottom(Drawable d) {
        int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
        d.setBounds(-w / 2, -h, w - w / 2, 0);
        return d;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Reads the items again through size() and createItem(). */
    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Point pt = new Point();
        Projection projection = mapView.getProjection();
        for (Item item : items) {
            Drawable marker = item.marker != null ? item.marker : defaultMarker;
            if (marker != null) {
                projection.toPixels(item.point, pt);
                canvas.save();
                canvas.translate(pt.x, pt.y);
                marker.draw(canvas);
                canvas.restore();
            }
        }
    }
}
