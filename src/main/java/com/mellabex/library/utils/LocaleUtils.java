package com.mellabex.library.utils;

import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;

import java.util.Locale;

public class LocaleUtils {

	/**
	 * Gets and returns the current locale used for the application.
	 */
	public static Locale getAppLocale() {
		return new Locale(MellabexLib.app.getResources().getString(R.string.locale_language_code), 
				MellabexLib.app.getResources().getString(R.string.locale_country_code));
	}
	
}
