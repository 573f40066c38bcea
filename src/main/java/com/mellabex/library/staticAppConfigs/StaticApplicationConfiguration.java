package com.mellabex.library.staticAppConfigs;

/**
 * Fields in an interface are implicitly public static final. Constant values are inlined into the
 * classes that use them, so changing one requires recompiling those classes.
 */
public interface StaticApplicationConfiguration {
	
	/**
	 * Server url, which in most cases will be same as SERVER_URL_SSL
	 */
	String SERVER_URL 					= "http://api.dev.taxiplatform.example/";
	
	/**
	 * Server url, which in most cases will be same as SERVER_URL
	 */
	String SERVER_URL_SSL 				= "https://api.dev.taxiplatform.example/";
    
	/**
	 * Options available
	 * "DEV" : development mode
	 * "" : production mode
	 */
	String MODE 						= "DEV";
	
	int company_id = 0;
	
	boolean is_startup_register_screen_shown = true;
	
	/**
	 * true : colors will be downloaded from server dynamically
	 * false : colors will be stored in colors.xml
	 */
	boolean is_color_from_server = true;
	
	/**************************************************************************************************
	 * ==> ==> ==> background features <== <== <==
	 **************************************************************************************************/
	
	/**
	 * true : traces app usage in app
	 */
	boolean is_google_analytics_enabled = true;
	
	boolean is_mixpanel_enabled = false;
	
	boolean is_ubi_system_report_enabled = false;
	
	/**
	 * true : logs will be written to logcat
	 */
	boolean logcat_logging = true;

	/**************************************************************************************************
	 * ==> ==> ==> Action Bar items <== <== <==
	 **************************************************************************************************/
	
	boolean ACTION_BAR_LOGO_CENTER = false;
	
	/**
	 * true : instead of icon large white logo will be displayed
	 * false : launcher icon will be displayed
	 */
	boolean should_logo_be_displayed_in_top_bar_instead_of_launcher_icon = false;
	
	/**************************************************************************************************
	 * ==> ==> ==> custom appearance <== <== <==
	 **************************************************************************************************/
	
	boolean is_improve_listing_enabled = false;
	
	boolean is_prepaid_account_enabled = false;
	
	/***
	 * true : support COMPANY & STATION
	 * false : only support STATION
	 */
	boolean is_service_level_selectable = false;
	
	/**
	 * This is required only for old "Book Now" screen and no way related to dynamic color palette variant
	 * true : if user has no pseudo ActionBar enabled, global setting otherwise
	 */
	boolean is_pseudo_actionbar_enabled_for_new_booking_screen = true; 
	
	/**
	 * true : nearby taxis will be showed on map pick up screen
	 */
	boolean is_nearby_taxis_shown_on_map = true;
	
	boolean is_home_address_feature_used = false;
	
	/**
	 * Used in show location
	 * all of the free searchers will search everywhere including even those not using mellabex centralised system
	 */
	boolean enable_search_everywhere = true;
	
	/**
	 * login screen will have credit card image at bottom
	 */
	boolean is_credit_card_enabled = true;
	
	/**
	 * Name of custom font inserted in assets
	 */
	String custom_font_name = "custom_font.ttf";
	
	/**
	 * true : premium price are shown
	 */
	boolean find_a_company_show_premium_enabled = false;
	
	String facebook_icon = "http://www.taxibrand.example/wp-content/uploads/2013/07/facebookIcon.png";
	
	boolean is_credit_card_payments_force_address = true;
	
	/**
	 * Enable card scanning
	 */
	boolean is_cardio_card_scanning_enabled = true;
	
	/**
	 * Minimum number of chars required for password string
	 */
	String min_number_of_password_chars = "5";
	
	boolean new_booking_details_enabled = false;

	boolean new_thanks_for_booking_enabled = true;
	
	boolean show_vehicle_info_button = true;
	
	boolean show_passengers_number_on_vehicle_button_on_pick_up_screen = true;
	
	boolean is_search_favorites_enabled = true;
	/**
	 * SlackAPI.postToBackend does not read this flag itself, so callers must check it before
	 * posting.
	 */
	boolean is_slack_api_enabled = true;
	boolean force_postcode_for_address = true;
	boolean is_one_currency_deducted_for_credit_card_verification = false;
	boolean is_facebook_publisher_install = false;
	boolean latest_version_check_enabled = false;
	boolean is_menu_footer_logo_enabled = false;
	/**
	 * Kilometres: 10 km is 10,000 m. Do not mix this with the metre-based value below.
	 */
	int DISTANCE_BEYOND_WHICH_PUBLIC_POIS_SHOULD_BE_DOWNLOADED_AGAIN_KM = 10;
	/**
	 * Metres, unlike the kilometre value above: 50 means 0.05 km.
	 */
	int DISTANCE_BEYOND_WHICH_DRIVERS_SHOULD_BE_DOWNLOADED_AGAIN_METER = 50;
	
	String NEW_RELIC_TOKEN = "";
	boolean new_relic_enabled = false;
	
	boolean ENABLE_APP_AS_XAPP = false;
	
}
