package com.mellabex.library.services;

import android.app.IntentService;
import android.content.Intent;

import com.mellabex.library.booking.BookingUtils;
import com.mellabex.library.data.Cache;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MellabexServerCommunications;

import java.util.ArrayList;

/**
 * Refreshes the stored and cached booking list in the background, e.g. after a booking or a
 * rating changed it on the server.
 */
public class BookingListDownloaderService extends IntentService {

	public BookingListDownloaderService() {
		super("BookingListDownloaderService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// Same steps as the start-up refresh in InitializationIntentService.
			if (Customer.isLoggedIn()) {
				MellabexServerCommunications.downloadAndSaveBookingList();
				ArrayList<BookingData> bookingData = BookingUtils.parseBookingListResponse(this, CommonUtils.getBookingListJSON());
				Cache.saveBookingListData(bookingData);
			}
		} catch (Exception e) {
			Logger.LOG_E("BookingListDownloaderService/onHandleIntent", e);
		}
	}
}
