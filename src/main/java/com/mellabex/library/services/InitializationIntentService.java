/*
 * Runs the app's start-up work on the IntentService worker thread each time the service is
 * started, then announces completion with a broadcast. High-priority steps run first (push
 * registration, dynamic configuration download, customer details), then low-priority steps that
 * read the state those set up (login status, the referral flag and publisher params). Each group
 * has its own try/catch, so an exception skips only the rest of that group, and the completion
 * broadcast is still sent. Within a group, steps run strictly in order.
 */
package com.mellabex.library.services;

import android.app.IntentService;
import android.content.Intent;

import com.mellabex.library.booking.BookingUtils;
import com.mellabex.library.data.C;
import com.mellabex.library.data.Cache;
import com.mellabex.library.dynamicAppConfigs.DynamicApplicationConfigurationUpdateCommand;
import com.mellabex.library.location.MyLocation;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.push.UbiGCMClient;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.MellabexServerCommunications;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class InitializationIntentService extends IntentService {

	public InitializationIntentService() {
		// The name given to the superclass is used for the worker thread that runs onHandleIntent.
		super("InitializationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Logger.LOG("InitializationIntentService", "Starting...");

		// High-priority work goes first so the dynamic configuration read later (referral flag,
		// publisher params) has already been fetched when possible.
		executeHighPriorityTasks();
		executeLowPriorityTasks();

		// This is reached even when either group failed, because both catch their own exceptions.
		sendInitializationCompletionBroadcast();

		Logger.LOG("InitializationIntentService", "DONE");
	}

	private void executeHighPriorityTasks() {
		try {

			// If push registration throws, the configuration and customer downloads below are
			// skipped for this run.
			UbiGCMClient.registerForPushNotificationsNew(this);
			downloadApplicationConfigurations();
			Customer.downloadCustomerDetailsFromServer();

		} catch (Exception e) {
			Logger.LOG_E("InitializationIntentService/executeHighPriorityTasks", e);
		}
	}

	private void executeLowPriorityTasks() {
		try {

			if (Customer.isLoggedIn()) {
				MellabexServerCommunications.downloadAndSaveBookingList();
				// Parses the list that the previous call saved, so the order of these two calls
				// matters.
				ArrayList<BookingData> bookingData = BookingUtils.parseBookingListResponse(this, CommonUtils.getBookingListJSON());
				Cache.saveBookingListData(bookingData);
			}

			MellabexServerCommunications.checkReferralReward();

			// clear the locally stored referral message at start up
			CommonUtils.setReferralInformationMessage("");
			if (DynamicApplicationConfiguration.getInstance().getAppConfigParams().isReferralEnabled()) {
				MellabexServerCommunications.getReferralInformationMessage();
			}

			// check the current booking
			MellabexServerCommunications.checkCurrentBooking();

			downloadUbiParams();

			{
				DynamicApplicationConfiguration.getInstance().getPublisherParams().verifyPublisherParams();
			}

			{
				// chat global dynamic data, so fetch it
				MellabexServerCommunications.fetchAndSaveChatPrimaryUrl();

				// The primary chat URL is fetched for everyone, but contact details only for a
				// logged-in customer.
				if (Customer.isLoggedIn()) {
					MellabexServerCommunications.fetchAndSaveChatContactDetails();
				}
			}

		} catch (Exception e) {
			Logger.LOG_E("InitializationIntentService/executeLowPriorityTasks", e);
		}
	}

	private void downloadApplicationConfigurations() throws Exception {
		DynamicApplicationConfigurationUpdateCommand.fetchDataFromServer(this);
	}

	private void downloadUbiParams() throws IOException, JSONException {
		// Skips the download for a customer with an empty first name or who is not logged in.
		if (Customer.getFirstName().equals("")) {
			// user not properly registered
			return ;
		}

		if (!Customer.isLoggedIn()) {
			// user not logged in
			return;
		}

		// if last downloaded is more than 5 days, then download again
		Date now = new Date();
		// The limit is 1000*60*60*24*5 = 432,000,000 ms, which fits in an int. For example, a
		// value stored 6 days ago gives 518,400,000 ms, which is larger, so the value is fetched
		// again.
		if (now.getTime() - MyLocation.getUbiSafeParamLastUpdated() > (1000 * 60 * 60 * 24 * 5)) {
			// get it again
		} else {
			// do not get it again
			return;
		}

		String url = "https://api.taxiplatform.example/setting/appParameter/?paramName=customer_track_minutes_before_pick_up";
		MyHttpResponse result = HTTPUtils.doHTTPGetRequest(url, C.HTTP_HEADER_CONTENT_TYPE_JSON);

		// Only a 200 response with a non-empty body is parsed. Otherwise the stored value and
		// timestamp stay as they were, so the next start retries.
		if (result != null && result.getStatusCode() == 200 && result.getContent() != null && !result.getContent().equals("")) {
			JSONObject jObj = new JSONObject(result.getContent());

			if (jObj.has("parameterValue")) {
				// getInt throws JSONException for a non-numeric value. That aborts the remaining
				// low-priority steps (publisher check, chat data) through the caller's catch.
				int param = jObj.getInt("parameterValue");
				MyLocation.setUbiSafeParam(param);
				MyLocation.setUbiSafeParamLastUpdated(new Date().getTime());
			}
		}
	}

	private void sendInitializationCompletionBroadcast() {
		// Receivers listen for this action string to learn that initialization has ended.
		Intent intent = new Intent("com.mellabex.library.INIT_COMPLETED");
		sendBroadcast(intent);
	}
}
