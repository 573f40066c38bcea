/*
 * Supplies one lazily loaded Typeface from the app's assets and text values from the app's string
 * resources, with one fixed resource per getter. The strings carry no font of their own. To draw
 * them with the loaded font, a view must also be given the result of getIconFontTypeface().
 */
package com.mellabex.library.viewsutils;

import android.graphics.Typeface;

import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;

/**
 * Loads the icon typeface and returns strings from icon_font_* resources. Every method goes
 * through MellabexLib.app, which must be set before the first call.
 */
public class IconFontUtils {

	/**
	 * This field is public and mutable. It stays null until the first getIconFontTypeface() call,
	 * and any code that assigns it changes what later calls return.
	 */
	public static Typeface FONT = null;
	
	/**
	 * Loads the asset named by MellabexLib.ICON_FONT_FILE_NAME on the first call and returns the
	 * same Typeface on later calls.
	 */
	public static Typeface getIconFontTypeface() {
		if (FONT == null){
			FONT = Typeface.createFromAsset(MellabexLib.app.getAssets(), MellabexLib.ICON_FONT_FILE_NAME);
		}
		return FONT;
	}
	
	public static String getMusicIcon(){
		// Each getter looks up its resource on every call against the app's current configuration,
		// so localized or overridden values are used; nothing is cached.
		return MellabexLib.app.getString(R.string.icon_font_music);
	}

	public static String getSnowFlakeIcon(){
		return MellabexLib.app.getString(R.string.icon_font_snow);
	}
	
	public static String getUserProfileIcon(){
		return MellabexLib.app.getString(R.string.icon_font_user_profile);
	}
	
	public static String getRefreshIcon(){
		return MellabexLib.app.getString(R.string.icon_font_refresh);
	}
	
	public static String getMyLocationIcon(){
		// getMyLocationIcon reads icon_font_my_location, while getMyLocation further down reads
		// icon_font_search_my_location; the two are separate resources.
		return MellabexLib.app.getString(R.string.icon_font_my_location);
	}
	
	public static String getPassLuggIcon(){
		return MellabexLib.app.getString(R.string.icon_font_pass_lugg);
	}
	
	public static String getLuggageIcon(){
		return MellabexLib.app.getString(R.string.icon_font_luggage);
	}
	
	public static String getZoomInIcon(){
		return MellabexLib.app.getString(R.string.icon_font_zoomin);
	}
	
	public static String getZoomOutIcon(){
		return MellabexLib.app.getString(R.string.icon_font_zoomout);
	}
	
	public static String getCancelIcon(){
		return MellabexLib.app.getString(R.string.icon_font_cancel);
		
	}
	
	public static String getRightArrowIcon(){
		return MellabexLib.app.getString(R.string.icon_font_right_arrow);
	}
	
	public static String getPhoneIcon(){
		return MellabexLib.app.getString(R.string.icon_font_phone);
	}
	
	public static String getEmailIcon(){
		return MellabexLib.app.getString(R.string.icon_font_email);
	}
	
	public static String getPasswordIcon(){
		return MellabexLib.app.getString(R.string.icon_font_password);
	}
	
	public static String getSearchAirport(){
		// The getSearch getters drop the Icon suffix from their names but work the same way,
		// reading icon_font_search resources.
		return MellabexLib.app.getString(R.string.icon_font_search_airport);
	}
	
	public static String getSearchBusStation(){
		return MellabexLib.app.getString(R.string.icon_font_search_bus_station);
	}
	
	public static String getSearchBusinessPark(){
		return MellabexLib.app.getString(R.string.icon_font_search_business_park);
	}
	
	public static String getSearchHospital(){
		return MellabexLib.app.getString(R.string.icon_font_search_hospital);
	}
	
	public static String getSearchShoppingCenter(){
		return MellabexLib.app.getString(R.string.icon_font_search_shopping_center);
	}
	
	public static String getSearchStadium(){
		return MellabexLib.app.getString(R.string.icon_font_search_stadium);
	}
	
	public static String getSearchTrainStation(){
		return MellabexLib.app.getString(R.string.icon_font_search_train_station);
	}
	
	public static String getSearchDefaultIcon(){
		return MellabexLib.app.getString(R.string.icon_font_search_default_icon);
	}
	
	public static String getSearchMuseum(){
		return MellabexLib.app.getString(R.string.icon_font_search_museum);
	}
	
	public static String getSearchUniversity(){
		return MellabexLib.app.getString(R.string.icon_font_search_university);
	}
	
	public static String getSearchRecents(){
		return MellabexLib.app.getString(R.string.icon_font_search_recents);
	}
	
	public static String getSearchHomeAddress(){
		return MellabexLib.app.getString(R.string.icon_font_search_home_address);
	}
	
	public static String getSearchFavorites(){
		// This getter reads icon_font_search_favourites_red, not a resource named only for
		// favourites.
		return MellabexLib.app.getString(R.string.icon_font_search_favourites_red);
	}
	
	public static String getMyLocation(){
		return MellabexLib.app.getString(R.string.icon_font_search_my_location);
	}
	
	public static String getMyPlaces(){
		return MellabexLib.app.getString(R.string.icon_font_search_my_places);
	}
	
	public static String getPlaces(){
		return MellabexLib.app.getString(R.string.icon_font_search_places);
	}
	
	public static String getPlane(){
		return MellabexLib.app.getString(R.string.icon_font_search_plane);
	}
	
	public static String getMagnifierGlass(){
		return MellabexLib.app.getString(R.string.icon_font_magnifier_glass);
	}
	
	public static String getOffice(){
		return MellabexLib.app.getString(R.string.icon_font_office);
	}
	
	public static String getClock(){
		return MellabexLib.app.getString(R.string.icon_font_clock);
	}
	
	public static String getCard(){
		// getCard and getAccount read icon_font_card_profile and icon_font_card_account, and
		// getCash reads icon_font_money, so the method names and the resource keys differ.
		return MellabexLib.app.getString(R.string.icon_font_card_profile);
	}
	
	public static String getAccount(){
		return MellabexLib.app.getString(R.string.icon_font_card_account);
	}
	
	public static String getCash(){
		return MellabexLib.app.getString(R.string.icon_font_money);
	}
	
	public static String getChat(){
		return MellabexLib.app.getString(R.string.icon_font_chat);
	}
	
	
}
