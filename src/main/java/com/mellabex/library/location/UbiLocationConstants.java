package com.mellabex.library.location;

/**
 * Both intervals below are 0 s, so 1000 * 0 = 0 ms.
 */
public class UbiLocationConstants {

	/**
	 * Number of milliseconds per second
	 */
	private static final int MILLISECONDS_PER_SECOND = 1000;

	/**
	 * Update interval for location requesting in seconds (not milliseconds!).
	 */
	public static final int UPDATE_INTERVAL_IN_SECONDS = 0;

	/**
	 * Update interval for location requesting in milliseconds
	 */
	public static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND
			* UPDATE_INTERVAL_IN_SECONDS;

	/**
	 * The fastest update interval in seconds (not milliseconds!).
	 */
	public static final int FASTEST_INTERVAL_IN_SECONDS = 0;

	/**
	 * The fastest update interval in milliseconds
	 */
	public static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND
			* FASTEST_INTERVAL_IN_SECONDS;

	/**
	 * Default accuracy in MyLocation before any fix is stored.
	 */
	public static final float ACCURACY_DEFAULT = 1000; // 1km
	/**
	 * Means never updated. The shared age then equals the current epoch time.
	 */
	public static final long UPDATED_DEFAULT = 0; // UNIX epoch
	
	// Kilometers to miles:
	public static final double MILES_COEFF = 1.609;
	public static final String MILES_UNIT = "mi";
	
	// Default Horse guards Rd:
	public static final String DEFAULT_STREET = "Horse Guards Rd";
	/**
	 * Address defaults used until geocoded values are stored. The street number defaults to an
	 * empty string in MyLocation.
	 */
	public static final String DEFAULT_CITY = "London";
	public static final String DEFAULT_COUNTRY = "UK";
	public static final String DEFAULT_COUNTRY_FULL = "United Kingdom";
	public static final String DEFAULT_POSTCODE = "SW1A 2";
	
	// ---------------------------------------------------------------
	
	  public static int DEFAULT_RADIUS = 150;

	 /**
	   * Half of the default radius
	   */
	  public static int MAX_DISTANCE = DEFAULT_RADIUS / 2;

	 /**
	   * 15 minutes in milliseconds
	   */
	  public static long MAX_TIME = 1000 * 60 * 15;
	
}
