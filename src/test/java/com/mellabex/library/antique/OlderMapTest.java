package com.mellabex.library.antique;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mellabex.library.Host;
import com.mellabex.library.R;
import com.mellabex.library.booking.Map;
import com.mellabex.library.booking.Summary;
import com.mellabex.library.booking.views.VehiclePicker;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.VehicleTypeData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** booking.Map, started by its intent: pick-up and drop-off on the old map, on to Summary. */
@RunWith(RobolectricTestRunner.class)
public class OlderMapTest {

    @Test
    public void pickUpAndDropOffOnTheMap() {
        Host host = new Host();
        Map pickup = host.launch(Map.class, null);
        TextView popup = (TextView) pickup.findViewById(R.id.popupText);
        // the centre (the fix) reverse-geocoded, and the coverage's vehicles for it
        host.runUntil("the pick-up address", () -> popup.getText().toString().equals("25 Charing Cross Road")
                && ((TextView) pickup.findViewById(R.id.vehicleText)).getText().toString().startsWith("Saloon"), 15000);
        assertEquals(View.GONE, pickup.findViewById(R.id.messageRL).getVisibility());

        // PlaceEdit: a house number or a building is required, then the popup shows them
        PlaceEdit edit = (PlaceEdit) pickup.findViewById(R.id.placeEditView);
        pickup.findViewById(R.id.popupEdit).performClick();
        assertTrue(edit.isVisible());
        EditText number = (EditText) edit.findViewById(R.id.streetNumber);
        EditText building = (EditText) edit.findViewById(R.id.buildingDetails);
        assertEquals("25", number.getText().toString());
        number.setText(" ");
        edit.getDoneButton().performClick();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.message).getVisibility());
        number.setText("27");
        building.setText("Flat 3");
        edit.getDoneButton().performClick();
        assertTrue(!edit.isVisible());
        assertEquals("Flat 3, 27 Charing Cross Road", popup.getText().toString());

        // confirming the pick-up opens the map again for the drop-off
        pickup.findViewById(R.id.actionLL).performClick();
        host.runUntil("the drop-off map", () -> host.top() instanceof Map && host.top() != pickup, 5000);
        Map dropoff = (Map) host.top();
        TextView popup2 = (TextView) dropoff.findViewById(R.id.popupText);
        host.runUntil("the drop-off start", () -> popup2.getText().toString().equals("25 Charing Cross Road"), 15000);
        // a drag moves the centre; once the map rests, the new centre is looked up
        View map = dropoff.findViewById(R.id.mapView);
        long t = 0;
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 100, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 160, 250, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 162, 400, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 162, 400, 0));
        String looking = dropoff.getString(R.string.b_v_spp_gettingaddress); // shown while the lookup runs
        host.runUntil("the new centre's address", () -> {
            frame(dropoff);
            String shown = popup2.getText().toString();
            return !shown.equals("25 Charing Cross Road") && !shown.equals(looking);
        }, 15000);
        String to = popup2.getText().toString();
        assertNotEquals("25 Charing Cross Road", to);

        dropoff.findViewById(R.id.actionLL).performClick();
        Summary summary = host.waitFor(Summary.class, 10000);
        BookingData booking = summary.getIntent().getParcelableExtra("com.mellabex.library.model.BookingData");
        assertEquals("27", booking.getFrom().getStreetNumber());
        assertEquals("Flat 3", booking.getFrom().getBuildingDetails());
        assertEquals(to, booking.getTo().getFullAddressWithoutPostcodeAndCity());
        assertTrue(summary.getIntent().getBooleanExtra("from_map", false));
        // vehicles of a service level without a tab: the picker hides its tabs and lists none
        VehiclePicker picker = (VehiclePicker) dropoff.findViewById(R.id.vehiclePickerView);
        picker.setActiveTab(1, false);
        picker.showAvailableVehicles(List.of(new VehicleTypeData(9, "Minibus", 0, 8, 4, 4, false, 4, "Group")));
        assertEquals(View.GONE, picker.findViewById(R.id.service1).getVisibility());
        assertEquals(0, ((ListView) picker.findViewById(R.id.vehicleTypesList)).getAdapter().getCount());
    }

    /** What a device does each frame: the screen is drawn (the map view learns whether it still scrolls). */
    private static void frame(android.app.Activity a) {
        View v = a.getWindow().getDecorView();
        v.draw(new Canvas(Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888)));
    }
}
