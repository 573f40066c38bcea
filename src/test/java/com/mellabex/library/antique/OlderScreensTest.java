/*
 * Checks that antique.FindCompany still loads companies, shows them as map pins and leads to their
 * details both from a pin's popup and from CompanyList. Host launches the screen with no extras
 * and pumps the looper until loading ends; the assertions read the static
 * FindCompany.cabCompanyList and the screen's public map and popup fields.
 */
package com.mellabex.library.antique;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.mellabex.library.Host;
import com.mellabex.library.R;
import com.mellabex.library.company.AddNewCompany;
import com.mellabex.library.company.CompanyDetails;
import com.mellabex.library.viewsutils.CabItemizedOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The older screens a caller starts by intent: they still do their work against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

    /** antique.FindCompany: companies around the map's centre as pins; a pin and the list lead to the details. */
    @Test
    public void findCompanyOnTheMap() {
        Host host = new Host();
        FindCompany map = host.launch(FindCompany.class, null);
        // Loading is over once the loading layout is gone; only then are the list and overlays
        // read.
        host.runUntil("the companies", () -> map.findViewById(R.id.lnrLoading).getVisibility() == View.GONE, 15000);
        // cabCompanyList is static, so this count reads whatever this load stored.
        assertEquals(4, FindCompany.cabCompanyList.size());
        assertEquals("Capital Cabs", FindCompany.cabCompanyList.get(0).getCompanyName());
        // The dialog open after loading is answered through its more button before the overlays
        // are counted.
        ShadowDialog.getLatestDialog().findViewById(R.id.more).performClick();
        int pins = 0;
        // Only CabItemizedOverlay instances count as pins; any other overlay on the map is
        // skipped.
        for (Overlay o : map.myMapView.getOverlays()) {
            if (o instanceof CabItemizedOverlay) pins++;
        }
        assertEquals(4, pins);

        // a tap on Thames Taxis' pin, then its popup's "next"
        MapView mv = map.myMapView;
        // GeoPoint takes micro-degrees: 51.5049 becomes 51504900 and -0.096 becomes -96000, and
        // toPixels turns that point into screen pixels.
        Point p = mv.getProjection().toPixels(new GeoPoint((int) (51.5049 * 1E6), (int) (-0.096 * 1E6)), null);
        // A down and an up at one place and time form a tap, aimed 4 pixels above the projected
        // point.
        mv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y - 4, 0));
        mv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y - 4, 0));
        host.run(200);
        View popup = map.popup.getContentView();
        assertEquals("Thames Taxis", ((TextView) popup.findViewById(R.id.txtName)).getText().toString());
        popup.findViewById(R.id.imvNext).performClick();
        CompanyDetails details = host.waitFor(CompanyDetails.class, 5000);
        assertEquals("Thames Taxis", ((TextView) details.findViewById(R.id.txtCompanyName)).getText().toString());
        details.finish();

        // the list button: the same companies, a row to its details, the footer to a new one
        host.waitFor(FindCompany.class, 5000).findViewById(R.id.btnList).performClick();
        CompanyList list = host.waitFor(CompanyList.class, 5000);
        host.run(200);
        ListView rows = (ListView) list.findViewById(R.id.lstCabComanies);
        // Five rows for four companies: index 4 is the footer that opens AddNewCompany further
        // down.
        assertEquals(5, rows.getAdapter().getCount());
        Host.tapRow(rows, 2);
        details = host.waitFor(CompanyDetails.class, 5000);
        assertEquals("Westway Cars", ((TextView) details.findViewById(R.id.txtCompanyName)).getText().toString());
        assertEquals("+442079460222", ((TextView) details.findViewById(R.id.txtPhone)).getText().toString());
        details.finish();
        Host.tapRow(rows, 4);
        host.waitFor(AddNewCompany.class, 5000);
    }
}
