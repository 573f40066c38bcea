/*
 * Serves the library's UI colours as ARGB ints, each read by key from the colour parameters of the
 * DynamicApplicationConfiguration singleton through getCssColour with the MellabexLib.app context.
 * Many getters just forward to another getter, so one configured key can drive several parts of
 * the screen. Three pressed or selected colours are derived as a darker shade of a base colour and
 * kept in static fields until resetShadedColors clears them. After new colour parameters are
 * applied, that reset is needed for those three to follow.
 */
package com.mellabex.library.dynamicAppConfigs;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;

import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;

/**
 * The suppression covers Resources.getColor(int), used in getColor and
 * getAddressBarBorderUnSelected, which is deprecated on newer API levels.
 */
@SuppressWarnings("deprecation")
public class DynamicColors {

	/**
	 * This field and the next cache the darker shades of the action and standard button
	 * backgrounds; 0 means not computed yet, which works because getDarkerShade always returns an
	 * opaque colour and so never 0.
	 */
	private static int mActionButtonPressedColor = 0;
	private static int mStandardButtonPressedColor = 0;

	/**
	 * This is the same 0-means-empty cache for the coloured item's darker shade.
	 */
	private static int mColouredItemSelectedColor = 0;

	/**
	 * Generic method used to return the color for the given resource id,
	 * read through Resources.getColor.
	 */
	public static int getColor(Resources resource, int colorId) {
		// Returns the resource value for colorId from the given Resources, independent of the
		// dynamic configuration.
		return resource.getColor(colorId);
	}

	// ################### Screen background start
	// ###################################// 
	public static int getScreenBackgroundColor(){
		// Like every config-backed getter here, this looks the colour up on each call, so it
		// reflects the singleton's current instance params without any caching.
		return  DynamicApplicationConfiguration.getInstance().getAppInstanceParams().getCssColour(MellabexLib.app,"screen_background_color");
	}

	// ################### Screen background end ###################################//

	// ################### Navigation Bar start ###################################//
	public static int getNavigationBarBackgroundColor() {
		// This is a plain pass-through to the config by key; the same one-call pattern repeats for
		// most keys in this class.
		return DynamicApplicationConfiguration
				.getInstance()
				.getAppInstanceParams()
				.getCssColour(MellabexLib.app, "navigation_bar_background_color");
	}

	public static int getNavigationBarIconColor() {
		return DynamicApplicationConfiguration
				.getInstance()
				.getAppInstanceParams()
				.getCssColour(MellabexLib.app, "navigation_bar_button_icon_color");
	}

	public static int getColouredItem() {
		return DynamicApplicationConfiguration
				.getInstance().getAppInstanceParams()
				.getCssColour(MellabexLib.app, "colored_item");
	}

	public static int getHomeMenuBackgroundSelected() {
		return DynamicApplicationConfiguration
				.getInstance()
				.getAppInstanceParams()
				.getCssColour(MellabexLib.app, "menu_drawer_selected_background_color");
	}

	public static int getLighterTextColor() {
		return DynamicApplicationConfiguration
				.getInstance().getAppInstanceParams()
				.getCssColour(MellabexLib.app, "lighter_text_color");
	}

	public static int getHomeMenuContentSelected() {
		return DynamicApplicationConfiguration
				.getInstance()
				.getAppInstanceParams()
				.getCssColour(MellabexLib.app, "menu_drawer_selected_text_color");
	}

	public static int getHomeMenuBackgroundUnselected() {
		return DynamicApplicationConfiguration
				.getInstance()
				.getAppInstanceParams()
				.getCssColour(MellabexLib.app, "menu_drawer_unselected_background_color");
	}

	public static int getDarkerTextColor() {
		return DynamicApplicationConfiguration
				.getInstance().getAppInstanceParams()
				.getCssColour(MellabexLib.app, "darker_text_color");
	}

	public static int getHomeMenuContentUnSelected() {
		return DynamicApplicationConfiguration
				.getInstance()
				.getAppInstanceParams()
				.getCssColour(MellabexLib.app, "menu_drawer_unselected_text_color");
	}

	public static int getMyAccountRowBackground() {
		return DynamicApplicationConfiguration
				.getInstance()
				.getAppInstanceParams()
				.getCssColour(MellabexLib.app, "my_account_row_background_color");
	}

	public static int getMyAccountRowText() {
		return DynamicApplicationConfiguration
				.getInstance()
				.getAppInstanceParams()
				.getCssColour(MellabexLib.app, "my_account_row_text_color");
	}

	public static int getFareDetailsBackground() {
		return DynamicApplicationConfiguration
				.getInstance()
				.getAppInstanceParams()
				.getCssColour(MellabexLib.app, "fare_details_background_color");
	}

	public static int getFareDetailsText() {
		return DynamicApplicationConfiguration
				.getInstance()
				.getAppInstanceParams()
				.getCssColour(MellabexLib.app, "fare_details_text_color");
	}

	public static int getBookingDetailsBackground() {
		return DynamicApplicationConfiguration
				.getInstance()
				.getAppInstanceParams()
				.getCssColour(MellabexLib.app, "booking_details_background");
	}

	public static int getBookingDetailsText() {
		return DynamicApplicationConfiguration
				.getInstance()
				.getAppInstanceParams()
				.getCssColour(MellabexLib.app, "booking_details_text_color");
	}

	public static int getDisabledButtonColor() {
		return DynamicApplicationConfiguration
				.getInstance()
				.getAppInstanceParams()
				.getCssColour(MellabexLib.app, "disabled_button_background_color");
	}

	public static int getDisabledButtonTitleColor() {
		return DynamicApplicationConfiguration
				.getInstance()
				.getAppInstanceParams()
				.getCssColour(MellabexLib.app, "disabled_button_text_and_icon_color");
	}

	// ################### Navigation Bar end ###################################//

	// ################### Action Buttons start ###################################//
	/**
	 * This method will return the color for action button when the button is in
	 * the selected state or pressed state. The default pressed color will be
	 * darker shade of normal button color (Selected color)
	 */
	public static int getActionButtonBackgroundSelectedColor() {
		// A cached shade wins; otherwise the base background is darkened and stored.
		if (mActionButtonPressedColor != 0) {
			return mActionButtonPressedColor;
		}
		int mColor = getActionButtonBackgroundUnSelectedColor();
		if (mColor != 0) {
			// This is only assigned when the base is non-zero, so a base of 0 (fully transparent
			// black) is never cached and is looked up again on the next call.
			mActionButtonPressedColor = getDarkerShade(mColor);
		}
		// The result may be 0 here, the same value as an unset cache.
		return mActionButtonPressedColor;

	}

	public static int getActionButtonBackgroundUnSelectedColor() {
		return DynamicApplicationConfiguration
				.getInstance().getAppInstanceParams()
				.getCssColour(MellabexLib.app, "action_button_background_color");
	}

	/**
	 * The stroke shares the text and icon colour, so changing action_button_text_and_icon_color
	 * changes both.
	 */
	public static int getActionButtonStrokeColor() {
		return getActionButtonTextAndIconColor();
	}

	public static int getActionButtonTextAndIconColor() {
		return DynamicApplicationConfiguration
				.getInstance()
				.getAppInstanceParams()
				.getCssColour(MellabexLib.app, "action_button_text_and_icon_color");
	}

	public static int getIconTextColor() {
		return DynamicApplicationConfiguration
				.getInstance()
				.getAppInstanceParams()
				.getCssColour(MellabexLib.app, "icon_text_color");
	}
	
	public static int getIconTextBackgroundColor() {
		int iconTextBackground = DynamicApplicationConfiguration
				.getInstance()
				.getAppInstanceParams()
				.getCssColour(MellabexLib.app, "icon_text_background_color");
		

		// As an int, -1 is the same value as opaque white 0xFFFFFFFF, so a configured pure white
		// also comes back as Color.GRAY.
		if(iconTextBackground==-1){
			return Color.GRAY;
		}else{
			return  iconTextBackground;
		}
		
	}

	public static int getPassLuggButtonBackgroundColor() {
		return DynamicApplicationConfiguration
				.getInstance()
				.getAppInstanceParams()
				.getCssColour(MellabexLib.app, "passenger_lugg_button_background_color");
	}

	public static int getPassLuggButtonTextColor() {
		return DynamicApplicationConfiguration
				.getInstance()
				.getAppInstanceParams()
				.getCssColour(MellabexLib.app, "passenger_lugg_button_text_color");
	}

	public static int getNewBookingVehicleNameSelectedColor() {
		return DynamicApplicationConfiguration
				.getInstance()
				.getAppInstanceParams()
				.getCssColour(MellabexLib.app, "new_booking_vehicle_name_selected");
	}

	public static int getNewBookingVehicleNameNormalColor() {
		return DynamicApplicationConfiguration
				.getInstance()
				.getAppInstanceParams()
				.getCssColour(MellabexLib.app, "new_booking_vehicle_name_normal");
	}

	public static int getBookingTabBckgroundNormal() {
		return DynamicApplicationConfiguration
				.getInstance()
				.getAppInstanceParams()
				.getCssColour(MellabexLib.app, "booking_tab_background_normal");
	}

	public static int getBookingTabBckgroundSelected() {
		return DynamicApplicationConfiguration
				.getInstance()
				.getAppInstanceParams()
				.getCssColour(MellabexLib.app, "booking_tab_background_selected");
	}

	public static int getBookingTabTextColorNormal() {
		return DynamicApplicationConfiguration
				.getInstance()
				.getAppInstanceParams()
				.getCssColour(MellabexLib.app, "booking_tab_textcolor_normal");
	}

	public static int getBookingTabTextColorSelected() {
		return DynamicApplicationConfiguration
				.getInstance()
				.getAppInstanceParams()
				.getCssColour(MellabexLib.app, "booking_tab_textcolour_selected");
	}

	// //////////////////// Action Buttons end
	// //////////////////////////////////////

	// ###############################//
	// //////////// Standard Buttons start ################ //
	// ############################### //

	public static int getStandardButtonBackgroundSelectedColor() {
		// This uses the same lazy darkening as the action button shade, keyed on
		// standard_button_background_color; the result is also what
		// getUnSelectedSegmentBackgroundColor returns.
		if (mStandardButtonPressedColor != 0) {
			return mStandardButtonPressedColor;
		}
		int mColor = getStandardButtonBackgroundUnSelectedColor();
		if (mColor != 0) {
			// The result is opaque and so non-zero; from here on the early return serves it until
			// resetShadedColors runs.
			mStandardButtonPressedColor = getDarkerShade(mColor);
		}
		return mStandardButtonPressedColor;
	}

	public static int getStandardButtonBackgroundUnSelectedColor() {
		return DynamicApplicationConfiguration
				.getInstance().getAppInstanceParams()
				.getCssColour(MellabexLib.app, "standard_button_background_color");
	}

	/**
	 * Reads a config key named white, not the white colour resource that
	 * getAddressBarBorderUnSelected uses.
	 */
	public static int getStandardButtonBackgroundUnSelectedColorWhite() {
		return DynamicApplicationConfiguration.getInstance()
				.getAppInstanceParams()
				.getCssColour(MellabexLib.app, "white");
	}
	
	/**
	 * Reads the same key as getStandardButtonTextAndIconColor, so the stroke and the text always
	 * match.
	 */
	public static int getStandardButtonStrokeColor() {
		return DynamicApplicationConfiguration
				.getInstance()
				.getAppInstanceParams()
				.getCssColour(MellabexLib.app, "standard_button_text_and_icon_color");
	}

	public static int getStandardButtonTextAndIconColor() {
		return DynamicApplicationConfiguration
				.getInstance()
				.getAppInstanceParams()
				.getCssColour(MellabexLib.app, "standard_button_text_and_icon_color");
	}

	// //////////////////////////////////////////////////////
	// ###############################//
	// //////////// Standard Buttons end ################ //
	// ###############################//
	// ###############################//
	// //////////// Colored Items start ################ //
	// ###############################//
	/**
	 * Default value is darker shade value for the given coloured item selected
	 */
	public static int getColoredItemSelected() {
		// Darkens colored_item once and caches it; getColoredItemUnSelected,
		// getPaymentButtonSelected, getAddressBarBorderSelected and getScreenTitleTextColor all
		// return the undarkened base instead.
		if (mColouredItemSelectedColor != 0) {
			return mColouredItemSelectedColor;
		}
		int mColor = getColouredItem();
		if (mColor != 0) {
			mColouredItemSelectedColor = getDarkerShade(mColor);
		}
		return mColouredItemSelectedColor;

	}

	public static int getColoredItemUnSelected() {
		return getColouredItem();
	}

	public static int getColoredTextColor() {
		return DynamicApplicationConfiguration
				.getInstance().getAppInstanceParams()
				.getCssColour(MellabexLib.app, "colored_text_color");
	}
	

	// ################### Coloured Items end ###################//
	// ################### Address bar start ###################//

	public static int getAddressbarBackgroundColor() {
		return DynamicApplicationConfiguration
				.getInstance()
				.getAppInstanceParams()
				.getCssColour(MellabexLib.app,"address_bar_background_color");
	}

	public static int getAddressbarTextColor() {
		return DynamicApplicationConfiguration
				.getInstance().getAppInstanceParams()
				.getCssColour(MellabexLib.app,"address_bar_text_color");
	}
	// ###############################//
	// /////////// Address bar end ########################//
	// ###############################//

	// ###############################//
	// /////////// Vehicle Selector start ################//
	// ###############################//

	public static int getVehicleSelectorSelectedCircleColor() {
		return DynamicApplicationConfiguration
				.getInstance().getAppInstanceParams()
				.getCssColour(MellabexLib.app,"new_booking_vehicle_circle_selected");
	}

	public static int getVehicleSelectorNormalCircleColor() {
		return DynamicApplicationConfiguration
				.getInstance()
				.getAppInstanceParams()
				.getCssColour(MellabexLib.app,"new_booking_vehicle_circle_normal");
	}

	public static int getVehicleSelectorBackgroundColor() {
		return DynamicApplicationConfiguration
				.getInstance()
				.getAppInstanceParams()
				.getCssColour(MellabexLib.app,"new_booking_vehicle_selector_background_color");
	}

	public static int getVehicleSelectorNormalVehicleColor() {
		return DynamicApplicationConfiguration
				.getInstance().getAppInstanceParams()
				.getCssColour(MellabexLib.app,"new_booking_vehicle_image_normal");
	}

	public static int getVehicleSelectorSelectedVehicleColor() {
		return DynamicApplicationConfiguration
				.getInstance().getAppInstanceParams()
				.getCssColour(MellabexLib.app,"new_booking_vehicle_image_selected");
	}

	// ###############################//
	// /////////// Vehicle Selector end ################//
	// ###############################//

	// ###############################//
	// /////////// Segmented Controllers start //////////
	// ###############################//

	// //////// Segment Basic Background Color Start ////////
	public static int getSelectedSegmentBackgroundColor() {
		// The selected segment reuses the undarkened action button background, while the
		// unselected segment uses the darkened standard button shade.
		return getActionButtonBackgroundUnSelectedColor();
	}

	/**
	 * Text color
	 */
	public static int getSelectedContentBackgroundColor() {
		// Selected segment text uses the darker text colour, the same one used for address bar
		// border content.
		return getDarkerTextColor();
	}

	// //////// Segment Basic Background Color Ends ////////

	// //////// Segment UnSelected Color Start ////////
	public static int getUnSelectedSegmentBackgroundColor() {
		// Goes through the cached shade, so it keeps the old value until resetShadedColors runs.
		return getStandardButtonBackgroundSelectedColor();
	}

	/**
	 * Text color
	 */
	public static int getUnSelectedContentBackgroundColor() {
		// Unselected segment text uses the lighter text colour, which edit text fields also use.
		return getLighterTextColor();
	}

	// //////// Segment UnSelected Color Ends ////////
	// ###############################//
	// /////////// Segmented Controllers End //////////
	// ###############################//

	// ###################################//
	// ///// Address bar border start /////////////
	// ###################################//
	public static int getAddressBarBorderSelected() {
		return getColoredItemUnSelected();
	}

	public static int getAddressBarBorderUnSelected() {
		// This is the only colour here taken from app resources rather than the config, so it
		// stays fixed when the colour parameters change.
		return MellabexLib.app.getResources().getColor(R.color.white);
	}

	public static int getAddressBarBorderContent() {
		return getDarkerTextColor();
	}

	// ###################################//
	// ///// Address bar border End /////////////
	// ###################################//

	// ###################################//
	// ///// Payment button border start /////////////
	// ###################################//
	public static int getPaymentButtonUnSelected() {
		// An unselected payment button takes the disabled button background.
		return getDisabledButtonColor();
	}

	public static int getPaymentButtonSelected() {
		return getColoredItemUnSelected();
	}

	// ###################################//
	// ///// Payment button border end /////////////
	// ###################################//

	// ###################################//
	// ///// Top separator color start /////////////
	// ###################################//
	public static int getTopSeparatorColor() {
		return DynamicApplicationConfiguration
				.getInstance()
				.getAppInstanceParams()
				.getCssColour(MellabexLib.app, "top_separator_color");
	}

	/**
	 * List selectors reuse the top separator colour, so both change with top_separator_color.
	 */
	public static int getListSelectorColor() {
		return getTopSeparatorColor();
	}

	// ###################################//
	// ///// Top separator color end /////////////
	// ###################################//

	// ###################################//
	// ///// Dialog Messages start /////////////
	// ###################################//

	public static int getDialogMessageBackgroundColor() {
		// Dialogs reuse the standard button colours: its background key for the background, and
		// its text and icon key for the text.
		return getStandardButtonBackgroundUnSelectedColor();
	}

	public static int getDialogMessageTextColor() {
		return getStandardButtonTextAndIconColor();
	}

	// ###################################//
	// ///// Dialog Messages end /////////////
	// ###################################//

	// ### Auxiliary methods start ###

	public static int getEditTextTextColor() {
		return getLighterTextColor();
	}

	public static int getScreenTitleTextColor() {
		return getColouredItem();
	}

	/**
	 * This method returns the darker shade for the given color.
	 */
	private static int getDarkerShade(int color) {
		// Works on the red, green and blue channels only and drops the alpha. For example,
		// 0xFF3366CC gives 51, 102 and 204; each compound multiply by 0.75 truncates back to int,
		// giving 38, 76 and 153, so the result is Color.rgb(38, 76, 153) = 0xFF264C99.
		int r = Color.red(color);
		int b = Color.blue(color);
		int g = Color.green(color);
		r *= 0.75;
		b *= 0.75;
		g *= 0.75;
		// Color.rgb sets alpha to 255, so the shade is opaque even when the input was translucent,
		// and it is never 0.
		return Color.rgb(r, g, b);
	}

	// ### Auxiliary methods end ###

	/**
	 * Clears the cached darker shades so they are computed again
	 */

	public static void resetShadedColors() {
		// Zero marks each cache empty, so the next call to the matching getter derives the shade
		// again from the current base colour.
		mActionButtonPressedColor = 0;
		mStandardButtonPressedColor = 0;
		mColouredItemSelectedColor = 0;
	}

	public static ColorStateList getNewBookingPseudoTabTextColor(){
		// Rows are tried top down and the first matching state set wins, and a negated attribute
		// id requires that state to be absent. A pressed view therefore gets the selected colour
		// even when it is not selected.
		ColorStateList colorlist = new ColorStateList(
			    new int[][] {
			            new int[] {android.R.attr.state_pressed },
			            new int[] { android.R.attr.state_selected},
			            new int[] {-android.R.attr.state_selected},
			            new int[] {-android.R.attr.state_enabled},
			    },
			    new int[] {
			    		getBookingTabTextColorSelected(),
			    		getBookingTabTextColorSelected(),
			    		getBookingTabTextColorNormal(),
			    		getBookingTabTextColorNormal()
			    }
			);
		// A new list is built on every call with the tab text colours read at that moment, so a
		// list kept by a view does not follow later config changes.
		return colorlist;
	}
}
