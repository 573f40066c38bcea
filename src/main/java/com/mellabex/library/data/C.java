package com.mellabex.library.data;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Constants and built-in defaults of the library.
 */
public class C {

	public static final String HTTP_HEADER_CONTENT_TYPE_JSON = "application/json";

	/**
	 * Read permissions asked at Facebook login; the e-mail becomes the user name.
	 */
	public static final List<String> FB_PERMISSIONS = Arrays.asList("public_profile", "email");

	/**
	 * Default of a boolean configuration that has no bool resource of its name: off.
	 */
	public static boolean getDefaultConfigBoolean(String configName) {
		return false;
	}

	/**
	 * Default of a text configuration that has no string resource of its name: empty.
	 */
	public static String getDefaultConfigString(String configName) {
		return "";
	}

	public static class Country {

		/**
		 * English names of all countries, in alphabetical order.
		 */
		public static final String[] COUNTRIES = countryNames();

		private static String[] countryNames() {
			String[] codes = Locale.getISOCountries();
			String[] names = new String[codes.length];
			for (int i = 0; i < codes.length; i++) {
				names[i] = new Locale("", codes[i]).getDisplayCountry(Locale.ENGLISH);
			}
			Arrays.sort(names);
			return names;
		}
	}
}
