/*
 * Checks the date rules in DateDisplay and BookingData, and BookingData's JSON in both directions,
 * under Robolectric without starting any screen. The first test pins down the ASAP boundary, how
 * late a pickup time may be and the earliest time for booking later. The second checks which
 * fields toJsonForBooking sends and how fromJson reads a booking from the server. Both tests start
 * from the journey built by the private helper and then change parts of it.
 */
package com.mellabex.library.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.JourneyOptionalData;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.model.VehicleTypeData;
import com.mellabex.library.viewsutils.DateDisplay;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** The rules a booking rests on: ASAP against later times, and the booking's JSON both ways. */
@RunWith(RobolectricTestRunner.class)
public class BookingRulesTest {

    /**
     * One minute in milliseconds.
     */
    private static final long MIN = 60000;

    @Test
    public void asapIsUnderTenMinutesAheadAndLaterKeepsItsTimeAboveTheNotice() throws Exception {
        Date now = new Date();
        // The ASAP window is strict: 10 minutes minus 1 ms ahead counts, exactly 10 minutes does
        // not, and an hour in the past counts.
        assertTrue(DateDisplay.isDateASAP(new Date(now.getTime() + 10 * MIN - 1), now));
        assertFalse(DateDisplay.isDateASAP(new Date(now.getTime() + 10 * MIN), now));
        assertTrue(DateDisplay.isDateASAP(new Date(now.getTime() - 60 * MIN), now));

        // a pickup a few seconds late still passes; one over a minute late does not; no time never
        assertTrue(BookingData.isDateAcceptable(new Date(System.currentTimeMillis() - 50000)));
        // 50 seconds in the past is accepted and 70 seconds is not, so the limit lies between
        // them.
        assertFalse(BookingData.isDateAcceptable(new Date(System.currentTimeMillis() - 70000)));
        assertFalse(BookingData.isDateAcceptable(null));

        // book later: never earlier than now plus the notice, otherwise the chosen time itself
        Date inAnHour = new Date(System.currentTimeMillis() + 60 * MIN);
        // An hour ahead is past the 15-minute notice, so the very same Date object comes back.
        assertSame(inAnHour, DateDisplay.getDateForBookLater(inAnHour, 15));
        // Five minutes ahead is inside the 15-minute notice, so it is raised to now plus 15
        // minutes. The 2000 ms delta covers the time between the two clock reads.
        long soon = DateDisplay.getDateForBookLater(new Date(System.currentTimeMillis() + 5 * MIN), 15).getTime();
        assertEquals(System.currentTimeMillis() + 15 * MIN, soon, 2000);
        // A null time is treated like one that is too early: now plus the notice.
        assertEquals(System.currentTimeMillis() + 15 * MIN, DateDisplay.getDateForBookLater(null, 15).getTime(), 2000);
        assertEquals(System.currentTimeMillis() + 8 * MIN, DateDisplay.getASAPDate(8).getTime(), 2000);

        // the booking request says ASAP only for an ASAP time
        BookingData b = journey();
        // 5 minutes ahead is under the 10-minute ASAP limit, so isAsap is sent as true.
        b.setDateF(new Date(System.currentTimeMillis() + 5 * MIN));
        assertTrue(b.toJsonForBooking().getBoolean("isAsap"));
        b.setDateF(inAnHour);
        JSONObject later = b.toJsonForBooking();
        // For a later time isAsap is left out rather than sent as false, and the date goes as text
        // in a yyyy-MM-ddTHH:mm:ssZ pattern.
        assertFalse(later.has("isAsap"));
        assertTrue(later.getString("date").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
    }

    @Test
    public void bookingJsonCarriesTheJourneyAndReadsTheServersBooking() throws Exception {
        BookingData b = journey();
        b.setDateF(new Date(System.currentTimeMillis() + 60 * MIN));
        JSONObject sent = b.toJsonForBooking();
        // Every value checked here comes from journey(): quote 77, the pickup's building details,
        // the optional flight and notes, category 2, three passengers and the voucher.
        assertEquals(77, sent.getInt("quoteId"));
        assertEquals("Flat 2", sent.getString("originAddressDetails"));
        assertEquals("BA123", sent.getString("flightNumber"));
        assertEquals("Ring twice", sent.getString("pickupNotes"));
        assertEquals(2, sent.getInt("vehicleCategoryId"));
        assertEquals(3, sent.getInt("numPassengers"));
        assertEquals("RIDE3", sent.getString("voucherCode"));
        // Because forOtherCustomer is set, the other customer's first name goes inside a nested
        // customer object.
        assertEquals("Sam", sent.getJSONObject("customer").getString("firstName"));
        // no destination (0,0): its coordinates are left out; no voucher, no other passenger: neither is sent
        b.setTo(new PlaceData());
        b.setVoucherCode("");
        b.setForOtherCustomer(false);
        JSONObject bare = b.toJsonForBooking();
        // A PlaceData left at its defaults sits at 0,0, so both destination coordinates are left
        // out.
        assertFalse(bare.has("destinationLatitude") || bare.has("destinationLongitude"));
        assertFalse(bare.has("voucherCode") || bare.has("customer"));

        BookingData read = new BookingData();
        // The server's values arrive with mixed types, such as id and numPassengers as strings and
        // statusId as a number. The assertions below show that fromJson reads both kinds.
        read.fromJson(new JSONObject("{\"id\":\"1005\",\"statusId\":1,\"numPassengers\":\"3\",\"date\":\"2030-01-02 10:30:00\","
                + "\"originAddress\":\"Downing Street\",\"destinationAddressDetails\":\"Flat 2\",\"destinationLatitude\":51.5238,"
                + "\"paymentType\":{\"id\":\"prepaid\"},\"vehicleCategory\":{\"id\":2,\"name\":\"Estate\",\"capacityPassengers\":4},"
                + "\"driver\":{\"id\":202},\"creatorCustomerId\":1001}"));
        assertEquals(1005, read.getId());
        assertEquals(1, read.getStatusId().intValue());
        assertEquals(3, read.getJourneyPassengers().intValue());
        // originAddress fills the pickup's street, while destinationAddressDetails and
        // destinationLatitude fill the destination.
        assertEquals("Downing Street", read.getFrom().getStreet());
        assertEquals("Flat 2", read.getTo().getBuildingDetails());
        assertEquals(51.5238, read.getTo().getLatitude(), 0);
        assertEquals(BookingData.PAYMENT_PREPAID, read.getPaymentType());
        assertEquals(2, read.getVehicleType().getId());
        // A driver object makes hasDriver true, and creatorCustomerId becomes the customer id.
        assertTrue(read.hasDriver());
        assertEquals(1001, read.getCustomerId());
        // The same object is read again, and the payment type id "voucher" maps to PAYMENT_CASH.
        read.fromJson(new JSONObject("{\"paymentType\":{\"id\":\"voucher\"}}"));
        assertEquals(BookingData.PAYMENT_CASH, read.getPaymentType());
    }

    /** From Downing Street (building details) to Baker Street in an estate for three, with a voucher and a guest. */
    private static BookingData journey() {
        BookingData b = new BookingData();
        PlaceData from = new PlaceData();
        from.setStreet("Downing Street");
        from.setBuildingDetails("Flat 2");
        from.setLatitude(51.5034);
        from.setLongitude(-0.1276);
        PlaceData to = new PlaceData();
        to.setStreet("Baker Street");
        to.setLatitude(51.5238);
        to.setLongitude(-0.1586);
        b.setFrom(from);
        b.setTo(to);
        b.setQuoteId(77);
        // Only id 2 of this vehicle type is checked, as the vehicleCategoryId that is sent.
        b.setVehicleType(new VehicleTypeData(2, "Estate", 0, 4, 4, 3, false, 1, "Standard"));
        b.setJourneyPassengers(3);
        JourneyOptionalData optional = new JourneyOptionalData();
        optional.setFlightNo("BA123");
        optional.setPickupNotes("Ring twice");
        b.setJourneyOptionalData(optional);
        b.setVoucherCode("RIDE3");
        b.setOtherCustomerFirstName("Sam");
        // With this flag set, the first name above goes out in the customer object. The second
        // test clears the flag to show it is then left out.
        b.setForOtherCustomer(true);
        return b;
    }
}
