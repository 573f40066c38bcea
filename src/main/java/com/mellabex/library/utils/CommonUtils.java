package com.mellabex.library.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Patterns;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;
import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.model.Country;
import com.mellabex.library.model.DefaultAccount;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers: values kept in the app's shared preferences, and small date, distance,
 * keyboard, phone and device helpers.
 */
public class CommonUtils {

	/**
	 * Format of the dates the server sends (bookings, ratings, configuration update date).
	 */
	private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final double EPSILON = 0.000001;

	private static final int MIN_PASSWORD_LENGTH = 5;

	/**
	 * Largest party the venue's small vehicle category (type 1) carries.
	 */
	private static final int MAX_PASSENGERS_FOR_VEHICLE_TYPE1 = 4;

	/**
	 * ISO 3166 code followed by the international dialling prefix of each listed country.
	 */
	private static final String COUNTRY_PHONE_PREFIXES = "AD376 AE971 AF93 AG1 AI1 AL355 AM374 AO244 AR54 AS1 AT43 AU61 AW297 "
			+ "AZ994 BA387 BB1 BD880 BE32 BF226 BG359 BH973 BI257 BJ229 BM1 BN673 BO591 BR55 BS1 BT975 BW267 BY375 BZ501 "
			+ "CA1 CD243 CF236 CG242 CH41 CI225 CK682 CL56 CM237 CN86 CO57 CR506 CU53 CV238 CY357 CZ420 DE49 DJ253 DK45 "
			+ "DM1 DO1 DZ213 EC593 EE372 EG20 ER291 ES34 ET251 FI358 FJ679 FK500 FM691 FO298 FR33 GA241 GB44 GD1 GE995 "
			+ "GF594 GH233 GI350 GL299 GM220 GN224 GP590 GQ240 GR30 GT502 GU1 GW245 GY592 HK852 HN504 HR385 HT509 HU36 "
			+ "ID62 IE353 IL972 IN91 IQ964 IR98 IS354 IT39 JM1 JO962 JP81 KE254 KG996 KH855 KI686 KM269 KN1 KP850 KR82 "
			+ "KW965 KY1 KZ7 LA856 LB961 LC1 LI423 LK94 LR231 LS266 LT370 LU352 LV371 LY218 MA212 MC377 MD373 ME382 "
			+ "MG261 MH692 MK389 ML223 MM95 MN976 MO853 MQ596 MR222 MS1 MT356 MU230 MV960 MW265 MX52 MY60 MZ258 NA264 "
			+ "NC687 NE227 NG234 NI505 NL31 NO47 NP977 NR674 NU683 NZ64 OM968 PA507 PE51 PF689 PG675 PH63 PK92 PL48 "
			+ "PM508 PR1 PS970 PT351 PW680 PY595 QA974 RE262 RO40 RS381 RU7 RW250 SA966 SB677 SC248 SD249 SE46 SG65 "
			+ "SI386 SK421 SL232 SM378 SN221 SO252 SR597 SS211 ST239 SV503 SY963 SZ268 TC1 TD235 TG228 TH66 TJ992 TL670 "
			+ "TM993 TN216 TO676 TR90 TT1 TV688 TW886 TZ255 UA380 UG256 US1 UY598 UZ998 VA39 VC1 VE58 VG1 VI1 VN84 "
			+ "VU678 WS685 YE967 ZA27 ZM260 ZW263";

	/**
	 * Tells the server that the customer called a company (the company's call count goes up).
	 * The parameter is the company id.
	 */
	public static class DoSendCallLogTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... companyIds) {
			try {
				String url = "https://api.taxiservice.example/companies/" + companyIds[0] + "/callLog/";
				Logger.LOG("UbiC/DoSendCallLogTask", "URL " + url);
				MyHttpResponse response = HTTPUtils.doHTTPPostRequestWithToken(url, "");
				Logger.LOG("UbiC/DoSendCallLogTask", "status " + response.getStatusCode());
			} catch (Exception e) {
				Logger.LOG("UbiC/DoSendCallLogTask", e.toString());
			}
			return null;
		}
	}

	private static SharedPreferences prefs() {
		return MellabexLib.getSharedPrefs();
	}

	private static void putString(String key, String value) {
		prefs().edit().putString(key, value).commit();
	}

	// ------------------------------------------------- device and app

	/**
	 * Key sent in the ApiKey header: the app's own key.
	 */
	public static String getApiKey() {
		return MellabexLib.app.getString(R.string.api_key);
	}

	/**
	 * Stores the device id once; HTTPUtils sends it in the DeviceId header. A device without an
	 * Android id gets a random one.
	 */
	public static void writeDeviceID() {
		if (HTTPUtils.getDeviceId().equals("")) {
			String deviceId = Settings.Secure.getString(MellabexLib.app.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (deviceId == null) {
				deviceId = UUID.randomUUID().toString();
			}
			putString("device_id", deviceId);
		}
	}

	public static void setNotFirstTime() {
		prefs().edit().putBoolean("first_time", false).commit();
	}

	public static int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * False when Google Play services can't be used on this device.
	 */
	public static boolean checkPlayServices(Activity activity) {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
	}

	public static void hideKeyboard(Context context, IBinder windowToken) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(windowToken, 0);
	}

	// ------------------------------------------------- phone and contacts

	public static void callAPhoneNumber(String phoneNumber, Context context) {
		context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber)));
	}

	public static Boolean checkIfPhoneNumberExistsInContacts(String phoneNumber, Context context) {
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		Cursor cursor = context.getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
		if (cursor == null) {
			return false;
		}
		boolean found = cursor.moveToFirst();
		cursor.close();
		return found;
	}

	/**
	 * The booking centre number of the publisher, from the configuration.
	 */
	public static String getCompanyContactPhoneNumber() {
		return DynamicApplicationConfiguration.getInstance().getPublisherParams().getBookingCenterPhoneNumber();
	}

	/**
	 * The e-mail of the device's first account that has one, and the owner's name from the
	 * device profile, for pre-filling the registration.
	 */
	public static DefaultAccount getDefaultAccountOfPhone(Context context) {
		DefaultAccount account = new DefaultAccount();
		for (Account deviceAccount : AccountManager.get(context).getAccounts()) {
			if (Patterns.EMAIL_ADDRESS.matcher(deviceAccount.name).matches()) {
				account.setEmailAddress(deviceAccount.name);
				break;
			}
		}
		Cursor cursor = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
				new String[] { ContactsContract.Profile.DISPLAY_NAME }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst() && cursor.getString(0) != null) {
				// "Ann Marie Smith" gives first name "Ann Marie" and last name "Smith".
				String name = cursor.getString(0).trim();
				int lastSpace = name.lastIndexOf(' ');
				account.setFirstName(lastSpace < 0 ? name : name.substring(0, lastSpace));
				account.setLastName(lastSpace < 0 ? "" : name.substring(lastSpace + 1));
			}
			cursor.close();
		}
		return account;
	}

	/**
	 * Every country with its dialling prefix, sorted by English name. The id is the country's
	 * position in COUNTRY_PHONE_PREFIXES, counted from 1.
	 */
	public static ArrayList<Country> getCountryList() {
		ArrayList<Country> countries = new ArrayList<Country>();
		String[] entries = COUNTRY_PHONE_PREFIXES.split(" ");
		for (int i = 0; i < entries.length; i++) {
			String code = entries[i].substring(0, 2);
			String name = new Locale("", code).getDisplayCountry(Locale.ENGLISH);
			countries.add(new Country(i + 1, name, code, entries[i].substring(2)));
		}
		Collections.sort(countries, new Comparator<Country>() {
			@Override
			public int compare(Country a, Country b) {
				return a.getCountry_name().compareTo(b.getCountry_name());
			}
		});
		return countries;
	}

	// ------------------------------------------------- numbers, dates, distances

	public static boolean isEqual(double a, double b) {
		return Math.abs(a - b) < EPSILON;
	}

	public static boolean isNotEqual(Double a, Double b) {
		return !isEqual(a, b);
	}

	public static boolean isPasswordLengthAlrightFor(String password) {
		return password.length() >= MIN_PASSWORD_LENGTH;
	}

	/**
	 * Parses a date in the server's format, "yyyy-MM-dd HH:mm:ss".
	 */
	public static Date getDate(String serverDate) throws ParseException {
		return new SimpleDateFormat(SERVER_DATE_FORMAT, LocaleUtils.getAppLocale()).parse(serverDate);
	}

	public static String getDateString(Date date, String pattern) {
		return new SimpleDateFormat(pattern, LocaleUtils.getAppLocale()).format(date);
	}

	public static double getDistanceBetweenMeters(LatLng a, LatLng b) {
		float[] results = new float[1];
		Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, results);
		return results[0];
	}

	public static double getDistanceBetweenKM(LatLng a, LatLng b) {
		return getDistanceBetweenMeters(a, b) / 1000.0;
	}

	// ------------------------------------------------- push notifications

	public static String getNotificationRegistrationId() {
		return prefs().getString("notification_registration_id", "");
	}

	public static void setNotificationRegistrationId(String id) {
		putString("notification_registration_id", id);
	}

	/**
	 * Version code of the app that obtained the stored registration id; MIN_VALUE when none did.
	 */
	public static int getNotificationRegistrationAppVersion() {
		return prefs().getInt("notification_registration_app_version", Integer.MIN_VALUE);
	}

	public static void setNotificationRegistrationAppVersion(int version) {
		prefs().edit().putInt("notification_registration_app_version", version).commit();
	}

	public static boolean isServerNotifiedOfRegistrationId() {
		return prefs().getBoolean("server_notified_of_registration_id", false);
	}

	public static void setServerNotifiedOfRegistrationId(boolean notified) {
		prefs().edit().putBoolean("server_notified_of_registration_id", notified).commit();
	}

	// ------------------------------------------------- cached server answers ("" when none)

	public static String getBookingListJSON() {
		return prefs().getString("booking_list_json", "");
	}

	public static void saveBookingListJSON(String json) {
		putString("booking_list_json", json);
	}

	public static String getHomeAddressJSON() {
		return prefs().getString("home_address_json", "");
	}

	public static void saveHomeAddressJSON(String json) {
		putString("home_address_json", json);
	}

	public static String getPublicPlacesJSON() {
		return prefs().getString("public_places_json", "");
	}

	public static void savePublicPlacesJSON(String json) {
		putString("public_places_json", json);
	}

	public static String getUserLocationsResponseToPref() {
		return prefs().getString("user_locations_json", "");
	}

	public static void saveUserLocationsResponseToPref(String json) {
		putString("user_locations_json", json);
	}

	public static String getCurrentUserChatContactJSON() {
		return prefs().getString("chat_contact_json", "");
	}

	/**
	 * Also stores the time, which decides when the contact is fetched again.
	 */
	public static void saveCurrentUserChatContactJSON(String json) {
		prefs().edit().putString("chat_contact_json", json)
				.putLong("chat_contact_request_time", System.currentTimeMillis()).commit();
	}

	public static long getCurrentUserChatContactLastRequestTime() {
		return prefs().getLong("chat_contact_request_time", 0);
	}

	public static void saveChatPrimaryUrl(String url) {
		putString("chat_primary_url", url);
	}

	public static String getReferralInformationMessage() {
		return prefs().getString("referral_information_message", "");
	}

	public static void setReferralInformationMessage(String msg) {
		putString("referral_information_message", msg);
	}

	/**
	 * Date the configuration was last updated, in the server's format, or "0" if never. Formatted,
	 * it is given in the app locale's medium date and time style.
	 */
	public static String getApplicationConfigurationUpdatedDate(boolean formatted) {
		String date = prefs().getString("app_config_updated_date", "0");
		if (formatted && !date.equals("0")) {
			try {
				date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, LocaleUtils.getAppLocale()).format(getDate(date));
			} catch (ParseException e) {
				Logger.LOG_E("CommonUtils/getApplicationConfigurationUpdatedDate", e);
			}
		}
		return date;
	}

	/**
	 * Stores now as the configuration update date.
	 */
	public static void saveApplicationConfigurationUpdatedDate() {
		putString("app_config_updated_date", getDateString(new Date(), SERVER_DATE_FORMAT));
	}

	// ------------------------------------------------- points of the last requests ((0,0) when none)

	private static LatLng getLocation(String key) {
		return new LatLng(prefs().getFloat(key + "_lat", 0), prefs().getFloat(key + "_lng", 0));
	}

	private static void saveLocation(String key, LatLng point) {
		prefs().edit().putFloat(key + "_lat", (float) point.latitude).putFloat(key + "_lng", (float) point.longitude).commit();
	}

	public static LatLng getLastCoverageRequestLocation() {
		return getLocation("last_coverage_request");
	}

	public static void saveLastCoverageRequestLocation(LatLng p) {
		saveLocation("last_coverage_request", p);
	}

	public static LatLng getLastDriversRequestLocation() {
		return getLocation("last_drivers_request");
	}

	public static void saveLastDriversRequestLocation(LatLng p) {
		saveLocation("last_drivers_request", p);
	}

	public static LatLng getLastPoiRequestLocation() {
		return getLocation("last_poi_request");
	}

	public static void saveLastPoiRequestLocation(LatLng p) {
		saveLocation("last_poi_request", p);
	}

	// ------------------------------------------------- venue booking settings

	public static boolean isVenueBookingSwitchedON() {
		return prefs().getBoolean("venue_booking_on", false);
	}

	public static void saveVenueBookingSwitchStatus(boolean on) {
		prefs().edit().putBoolean("venue_booking_on", on).commit();
	}

	/**
	 * The venue's pick-up place; an empty place when none is stored.
	 */
	public static PlaceData getVenueOriginFromPref() {
		PlaceData place = new PlaceData();
		String json = prefs().getString("venue_origin", "");
		if (!json.equals("")) {
			place.createFromJSONString(json);
		}
		return place;
	}

	public static void saveVenueOriginToPref(PlaceData place) {
		putString("venue_origin", place.toJSONString());
	}

	/**
	 * Vehicle category of the small parties (default 1).
	 */
	public static int getVenueBookingVehicleCategoryType1() {
		return prefs().getInt("venue_vehicle_category_type1", 1);
	}

	public static void saveVenueBookingVehicleCategoryType1(int id) {
		prefs().edit().putInt("venue_vehicle_category_type1", id).commit();
	}

	/**
	 * Vehicle category of the large parties (default 4).
	 */
	public static int getVenueBookingVehicleCategoryType2() {
		return prefs().getInt("venue_vehicle_category_type2", 4);
	}

	public static void saveVenueBookingVehicleCategoryType2(int id) {
		prefs().edit().putInt("venue_vehicle_category_type2", id).commit();
	}

	/**
	 * Parties of up to four go in the type 1 category, larger ones in the type 2 category.
	 */
	public static long getVehicleCategoryTypeBasedOnNumberOfPassengers(Integer passengers) {
		if (passengers <= MAX_PASSENGERS_FOR_VEHICLE_TYPE1) {
			return getVenueBookingVehicleCategoryType1();
		}
		return getVenueBookingVehicleCategoryType2();
	}

	/**
	 * Comma-separated ids of the preferred companies ("" for none).
	 */
	public static String getVenueBookingPrefferdCompanies() {
		return prefs().getString("venue_preferred_companies", "");
	}

	public static void saveVenueBookingPrefferdCompanies(String ids) {
		putString("venue_preferred_companies", ids);
	}

	/**
	 * Account the venue books on; 0 for none.
	 */
	public static int getVenueBookingAccountId() {
		return prefs().getInt("venue_account_id", 0);
	}

	public static void saveVenueBookingAccountId(int id) {
		prefs().edit().putInt("venue_account_id", id).commit();
	}

	public static boolean isPassengerDetailsRequired() {
		return prefs().getBoolean("venue_passenger_details_required", false);
	}

	public static void saveVenueBookingPassengerDetailsRequired(boolean required) {
		prefs().edit().putBoolean("venue_passenger_details_required", required).commit();
	}
}
