package com.mellabex.library.utils;

import android.app.Activity;
import android.content.Intent;

import com.mellabex.library.booking.BookingDetailsv2;
import com.mellabex.library.booking.RateBooking;
import com.mellabex.library.booking.Search;
import com.mellabex.library.customer.HomeAddressActivity;
import com.mellabex.library.customer.login.controller.LoginRegisterV2Activity;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.PlaceData;

/**
 * Opens the screens that several others open, with the extras and request codes those screens
 * and their callers expect.
 */
public class ActivitySwitcher {

	/**
	 * Request codes the callers' onActivityResult look for.
	 */
	private static final int REQUEST_LOGIN = 112;
	private static final int REQUEST_BOOKING_DETAILS = 113;
	private static final int REQUEST_SEARCH = 133;

	private static final String BOOKING_EXTRA = "com.mellabex.library.model.BookingData";

	/**
	 * The login screen closes from its action bar instead of opening the menu, so the caller gets
	 * RESULT_CANCELED when the user leaves without logging in.
	 */
	public static void switchToLoginForResult(Activity from) {
		Intent intent = new Intent(from, LoginRegisterV2Activity.class);
		intent.putExtra("menu_hide_back_show", true);
		from.startActivityForResult(intent, REQUEST_LOGIN);
	}

	public static void switchToBookingDetailsForResult(Activity from, BookingData booking) {
		Intent intent = new Intent(from, BookingDetailsv2.class);
		intent.putExtra(BOOKING_EXTRA, booking);
		from.startActivityForResult(intent, REQUEST_BOOKING_DETAILS);
	}

	public static void switchToRateBookingWith(Activity from, BookingData booking) {
		Intent intent = new Intent(from, RateBooking.class);
		intent.putExtra(BOOKING_EXTRA, booking);
		from.startActivity(intent);
	}

	public static void switchToHomeAddressScreen(Activity from, PlaceData homeAddress) {
		Intent intent = new Intent(from, HomeAddressActivity.class);
		intent.putExtra(PlaceData.class.getName(), homeAddress);
		from.startActivity(intent);
	}

	/**
	 * The chosen place comes back under PlaceData.class.getName().
	 */
	public static void switchToSearchForResult(Activity from) {
		from.startActivityForResult(new Intent(from, Search.class), REQUEST_SEARCH);
	}
}
