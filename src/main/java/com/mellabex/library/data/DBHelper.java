/*
 * Keeps the app's local SQLite store: favourite and recent places, saved journeys, cab company
 * lists, a point-of-interest cache, queued error reports, encrypted card security codes and
 * key/value preferences. One helper and its writable database live in static fields that
 * getInstance creates, and every other method runs against that shared handle, so getInstance must
 * run before any of them. onCreate builds all seven tables on a fresh install, and onUpgrade
 * applies schema changes in version order on an older one. Each table section writes model objects
 * through ContentValues and reads rows back by walking a Cursor by column index into new model
 * objects, closing the cursor before it returns.
 */
package com.mellabex.library.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mellabex.library.model.CompanyData;
import com.mellabex.library.model.JourneyData;
import com.mellabex.library.model.PaymentData;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.utils.LocaleUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MessageCipher;
import com.mellabex.library.utils.SystemReport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Single shared SQLite helper whose instance methods all work through the static mDb handle rather
 * than asking the helper for a database on each call.
 */
public class DBHelper extends SQLiteOpenHelper
{
	/**
	 * Shared instance handed out by getInstance; it is rebuilt whenever it or mDb is null.
	 */
	private static DBHelper mDBHelper = null;
	/**
	 * Writable database opened once in getInstance and used by every instance method without a
	 * null check, so calling one before getInstance throws a NullPointerException.
	 */
	private static SQLiteDatabase mDb = null; 
	
	/**
	 * The synchronized lock stops two threads from both seeing null and building two helpers with
	 * two open handles. The helper is rebuilt if either static field is null, so both are always
	 * replaced together.
	 */
	public static synchronized DBHelper getInstance(Context context)
	{
		if(mDBHelper == null || mDb == null) {
			mDBHelper = new DBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
			// Opening for writing is what makes SQLiteOpenHelper run onCreate on a new file, or
			// onUpgrade when the stored version is lower than DATABASE_VERSION.
			mDb = mDBHelper.getWritableDatabase();
		}
		return mDBHelper;
	}
	// local database and version number
    public static final String DATABASE_NAME = "mellaBex";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version as
     * oldVersion, so every schema change needs a matching step there as well as a change to the
     * CREATE string that onCreate uses.
     */
    public static final int DATABASE_VERSION = 15;

    // Key used to encrypt stored CVV values
    private static final String CVV_CIPHER_KEY = "YOUR_16_CHAR_KEY";

    // Table names
    private static final String TABLE_LOCATION = "ubi_search_favorite";
    private static final String TABLE_BOOKING = "ubi_book_favorite";
    private static final String TABLE_COMPANY = "ubi_companylist";
    private static final String TABLE_REPORTS_QUEUE = "ubi_report";
    private static final String TABLE_POI = "ubi_poi";
    private static final String TABLE_CVV = "ubi_cvv";
    private static final String TABLE_PREF = "ubi_prefs";
    
    /**
     * Private so that instances come only from getInstance.
     */
    private DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) 
    {
        super(context, name, factory, version);      
    }
    
    /**
     * Full current schema of the place table, used by onCreate and as the fallback in the version
     * 5 and 7 upgrade steps. SQLite accepts type names such as varchar2, string and double and
     * maps them to its own type affinities.
     */
    private static final String TABLE_LOCATION_CREATE =
                "CREATE TABLE " + TABLE_LOCATION + " (id integer primary key, name varchar2, details varchar2, " +
                "poi varchar2, street varchar2, street_number varchar2, city varchar2, country varchar2, postcode varchar2, " +
                "recent integer, latitude double, longitude double);";

    /**
     * The journey table stores the from and to addresses side by side. Coordinates go into varchar
     * columns and are read back with getDouble. booking_booking_id holds the journey's own id,
     * separate from the local id key.
     */
    private static final String TABLE_BOOKING_CREATE =
                "CREATE TABLE " + TABLE_BOOKING + " (id integer primary key, name varchar, fromdetails varchar2, " +
                "frompoi varchar2, fromstreet varchar2, fromstreet_number varchar2, fromcity varchar2, fromcountry varchar2, frompostcode varchar2, " +
                "todetails varchar2, topoi varchar2, tostreet varchar2, tostreet_number varchar2, tocity varchar2, tocountry varchar2, " +
                "topostcode varchar2, passenger varchar, toLat varchar, toLong varchar, fromLat varchar, fromLong varchar, " +
                "servicebitmask varchar2, flightno varchar2, comments varchar2, largeluggage varchar2, booking_booking_id integer, smallluggage varchar2);";

    /**
     * Latitude, longitude, distance and priority are stored as text and parsed back in
     * getCabCompanyList. type holds the list a row belongs to, with 0 meaning favourites, and
     * cdate holds the insert time in milliseconds.
     */
    private static final String TABLE_COMPANY_CREATE =
                "CREATE TABLE " + TABLE_COMPANY + " (ID integer primary key, companyID varchar, companyName varchar, " +
                "companyAddress1 varchar, companyAddress2 varchar, companyCity varchar, companyState varchar, " +
                "companyCountry varchar, companyLatitude varchar, companyLongitude varchar, companyPostcode varchar, " +
                "companyType varchar, companyWebsite varchar, distance varchar, licenseAuthority varchar, licenseNumber varchar, " +
                "orderEmail varchar, orderPhone varchar, paymentTypesBitmask varchar, priority varchar, rowFromWeb varchar, " +
                "servicesBitmask varchar, carSizesBitmask varchar, carTypesBitmask varchar, type integer, cdate double, rating integer, numRating integer);";
    
    /**
     * No primary key here: addCVV keeps one row per profile by looking for an existing row before
     * it inserts.
     */
    private static final String TABLE_CVV_CREATE =
            "CREATE TABLE " + TABLE_CVV + " (cvv_profile_id integer, cvv_value string);";
    
    /**
     * Because pref_key is the primary key, addPref's replace-on-conflict insert overwrites the
     * earlier value of the same key.
     */
    private static final String TABLE_PREF_CREATE =
            "CREATE TABLE " + TABLE_PREF + " (pref_key text primary key, pref_value text);";

    /**
     * Queue of error reports. created holds epoch milliseconds.
     */
    private static final String TABLE_REPORTS_QUEUE_CREATE =
                "CREATE TABLE " + TABLE_REPORTS_QUEUE + " (id integer primary key, version integer, level integer, title string, message string, details string, created long);";
    
    /**
     * POI cache table. poi_id is assigned by SQLite on each insert.
     */
    private static final String TABLE_POI_CREATE = "CREATE TABLE " + TABLE_POI + " (poi_id integer primary key, poi_name string, poi_city string, poi_code string, poi_postcode string, poi_type integer, poi_latitude double, poi_longitude double);";
    
    /**
     * Column names of the report queue table, used by getReports and addReportToQueue.
     */
    public static final String REPORT_ID= "id";
	public static final String REPORT_VERSION = "version";
	public static final String REPORT_LEVEL = "level";
	public static final String REPORT_TITLE = "title";
	public static final String REPORT_MESSAGE = "message";
	public static final String REPORT_DETAILS = "details";
	public static final String REPORT_CREATED = "created";
	
	// Columns for ubi_search_favorite
	public static final String LOCATION_ID= "id";
	public static final String LOCATION_NAME= "name";
	public static final String LOCATION_POI = "poi";
	public static final String LOCATION_STREET = "street";
	public static final String LOCATION_CITY = "city";
	public static final String LOCATION_COUNTRY = "country";
	public static final String LOCATION_POSTCODE = "postcode";
	public static final String LOCATION_LATITUDE = "latitude";
	public static final String LOCATION_LONGITUDE = "longitude";
	public static final String LOCATION_RECENT = "recent";
	public static final String LOCATION_STREET_NUMBER = "street_number";
	public static final String LOCATION_DETAILS = "details";
	
	// Columns for ubi_book_favorite
	public static final String BOOKING_ID= "id";
	public static final String BOOKING_NAME= "name";
	public static final String BOOKING_FROMPOI = "frompoi";
	public static final String BOOKING_TOPOI = "topoi";
	public static final String BOOKING_FROMSTREET = "fromstreet";
	public static final String BOOKING_TOSTREET = "tostreet";
	public static final String BOOKING_FROMSTREET_NUMBER = "fromstreet_number";
	public static final String BOOKING_TOSTREET_NUMBER = "tostreet_number";
	public static final String BOOKING_FROMCITY = "fromcity";
	public static final String BOOKING_TOCITY = "tocity";
	public static final String BOOKING_FROMCOUNTRY = "fromcountry";
	public static final String BOOKING_TOCOUNTRY = "tocountry";
	public static final String BOOKING_FROMPOSTCODE = "frompostcode";
	public static final String BOOKING_TOPOSTCODE = "topostcode";
	public static final String BOOKING_FROMDETAILS = "fromdetails";
	public static final String BOOKING_TODETAILS = "todetails";
	public static final String BOOKING_PASSENGER = "passenger";
	public static final String BOOKING_TOLAT = "toLat";
	public static final String BOOKING_TOLONG = "toLong";
	public static final String BOOKING_FROMLAT = "fromLat";
	public static final String BOOKING_FROMLONG = "fromLong";
	public static final String BOOKING_SERVICEBITMASK = "servicebitmask";
	public static final String BOOKING_FLIGHTNO = "flightno";
	public static final String BOOKING_COMMENTS = "comments";
	public static final String BOOKING_LARGELUGGAGE = "largeluggage";
	public static final String BOOKING_SMALLLUGGAGE = "smallluggage";
	public static final String BOOKING_BOOKING_ID = "booking_booking_id";
	
	//Columns for ubi_companylist
	public static final String COMPANY_ID = "ID";
	public static final String COMPANY_COMPANYID = "companyID";
	public static final String COMPANY_COMPANYNAME = "companyName";
	public static final String COMPANY_COMPANYADDRESS1 = "companyAddress1";
	public static final String COMPANY_COMPANYADDRESS2 = "companyAddress2";
	public static final String COMPANY_COMPANYCITY = "companyCity";
	public static final String COMPANY_COMPANYSTATE = "companyState";
	public static final String COMPANY_COMPANYCOUNTRY = "companyCountry";
	public static final String COMPANY_COMPANYLATITUDE = "companyLatitude";
	public static final String COMPANY_COMPANYLONGITUDE = "companyLongitude";
	public static final String COMPANY_COMPANYPOSTCODE = "companyPostcode";
	public static final String COMPANY_COMPANYTYPE = "companyType";
	public static final String COMPANY_COMPANYWEBSITE = "companyWebsite";
	public static final String COMPANY_DISTANCE = "distance";
	public static final String COMPANY_LICENSEAUTHORITY = "licenseAuthority";
	public static final String COMPANY_LICENSENUMBER = "licenseNumber";
	public static final String COMPANY_ORDEREMAIL = "orderEmail";
	public static final String COMPANY_ORDERPHONE = "orderPhone";
	public static final String COMPANY_PAYMENTTYPESBITMASK = "paymentTypesBitmask";
	public static final String COMPANY_PRIORITY = "priority";
	public static final String COMPANY_ROWFROMWEB = "rowFromWeb";
	public static final String COMPANY_SERVICESBITMASK = "servicesBitmask";
	public static final String COMPANY_CARSIZESBITMASK = "carSizesBitmask";
	public static final String COMPANY_CARTYPESBITMASK = "carTypesBitmask";
	public static final String COMPANY_TYPE = "type";
	public static final String COMPANY_CDATE = "cdate";
	public static final String COMPANY_RATING = "rating";
	public static final String COMPANY_NUMRATING = "numRating";
	
	//Columns for ubi_cvv
	public static final String CVV_PROFILE_ID = "cvv_profile_id";
	public static final String CVV_VALUE = "cvv_value";
	
	//Columns for ubi_poi
	public static final String POI_ID = "poi_id";
	public static final String POI_NAME = "poi_name";
	public static final String POI_CITY = "poi_city";
	public static final String POI_CODE = "poi_code";
	public static final String POI_POSTCODE = "poi_postcode";
	public static final String POI_LATITUDE = "poi_latitude";
	public static final String POI_LONGITUDE = "poi_longitude";
	public static final String POI_TYPE = "poi_type";
	
	//columns for ubi_prefs
	public static final String PREF_KEY = "pref_key";
	public static final String PREF_VALUE = "pref_value";
	public static final String PREF_PROFILE_ID = "pref_profile_id";
	
    /**
     * Called only when the database file has no schema yet. All seven tables are created with
     * their current columns, so none of the onUpgrade steps apply to a fresh install.
     */
    @Override
    public void onCreate(SQLiteDatabase db) 
    {
    	db.execSQL(TABLE_LOCATION_CREATE);
    	db.execSQL(TABLE_BOOKING_CREATE);
    	db.execSQL(TABLE_COMPANY_CREATE);
    	db.execSQL(TABLE_REPORTS_QUEUE_CREATE);
    	db.execSQL(TABLE_POI_CREATE);
    	db.execSQL(TABLE_CVV_CREATE);
    	db.execSQL(TABLE_PREF_CREATE);
    }

    /**
     * Each step runs when the stored version is below its number and the target is at or above it,
     * so one call can apply several steps in order. Example: oldVersion 7 to 15 runs the steps for
     * 8, 10, 11, 12, 13, 14 and 15 and skips the steps for 5, 6, 7 and 9.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {
    	if(oldVersion < 5 && newVersion >= 5) {
    		// If an ALTER throws, the catch runs the full CREATE statement instead, which gives a
    		// table that already has every current column.
    		try {
    			db.execSQL("ALTER TABLE " + TABLE_LOCATION + " ADD COLUMN details varchar2");
    			db.execSQL("ALTER TABLE " + TABLE_LOCATION + " ADD COLUMN poi varchar2");
    		} catch (Exception e) {
    			db.execSQL(TABLE_LOCATION_CREATE);
    		}
    		try {
    			db.execSQL("ALTER TABLE " + TABLE_BOOKING + " ADD COLUMN fromdetails varchar2");
    			db.execSQL("ALTER TABLE " + TABLE_BOOKING + " ADD COLUMN frompoi varchar2");
    			db.execSQL("ALTER TABLE " + TABLE_BOOKING + " ADD COLUMN todetails varchar2");
    			db.execSQL("ALTER TABLE " + TABLE_BOOKING + " ADD COLUMN topoi varchar2");
    		} catch (Exception e) {
    			db.execSQL(TABLE_BOOKING_CREATE);
    		}
    	}
    	// Report queue table added at version 6.
    	if(oldVersion < 6 && newVersion >= 6) {
    		db.execSQL(TABLE_REPORTS_QUEUE_CREATE);
    	}
    	if(oldVersion < 7 && newVersion >= 7) {
    		try {
    			db.execSQL("ALTER TABLE " + TABLE_LOCATION + " ADD COLUMN recent integer"); 			
    		} catch (Exception e) {
    			db.execSQL(TABLE_LOCATION_CREATE);
    		}
    	}
    	if(oldVersion < 8 && newVersion >= 8) {
    		db.execSQL(TABLE_POI_CREATE);
    	}
    	// Only a database stored at exactly version 8 needs this column. Starting below 8, the
    	// step above creates the POI table from the current statement, which already includes
    	// poi_postcode.
    	if(oldVersion == 8 && newVersion >= 9) {
    		db.execSQL("ALTER TABLE " + TABLE_POI + " ADD COLUMN poi_postcode string");
    	}
    	// Unlike the version 5 and 7 steps, these ALTERs have no catch, so an SQL error here
    	// propagates out of onUpgrade.
    	if(oldVersion < 10 && newVersion >= 10) {
    		db.execSQL("ALTER TABLE " + TABLE_LOCATION + " ADD COLUMN street_number varchar2"); 	
    	}
    	if(oldVersion < 11 && newVersion >= 11) {
    		db.execSQL("ALTER TABLE " + TABLE_BOOKING + " ADD COLUMN fromstreet_number varchar2");
    		db.execSQL("ALTER TABLE " + TABLE_BOOKING + " ADD COLUMN tostreet_number varchar2");
    	}
    	if(oldVersion < 12 && newVersion >= 12) {
    		db.execSQL("ALTER TABLE " + TABLE_BOOKING + " ADD COLUMN booking_booking_id integer");
    	}
    	// This step adds only the booking columns that are still missing, because ALTER TABLE ADD
    	// COLUMN fails on a column that already exists. They can already be present from steps 11
    	// and 12, or from the full CREATE in the version 5 fallback.
    	if(oldVersion < 13 && newVersion >= 13) {
    		boolean BOOKING_BOOKING_IDFound = false;
    		boolean BOOKING_FROMSTREET_NUMBERFound = false;
    		// WHERE 0 matches no rows, but the cursor still reports every column name of the
    		// table.
    		Cursor c = db.rawQuery("SELECT * FROM " + TABLE_BOOKING + " WHERE 0", null);
    		try {
    			String columnNames[] = c.getColumnNames();
    			for(int i=0; i<columnNames.length; i++) {
    				if(columnNames[i].equals("booking_booking_id")) {
    					BOOKING_BOOKING_IDFound = true;
    				}
    				if(columnNames[i].equals("fromstreet_number")) {
    					BOOKING_FROMSTREET_NUMBERFound = true;
    				}
    			}
    		} finally {
    			// Closing in finally releases the cursor even if reading the column names throws.
    			c.close();
    		}
    		// The two street-number columns are always added together, so checking only the from
    		// column is enough to decide both.
    		if(!BOOKING_FROMSTREET_NUMBERFound) {
    			db.execSQL("ALTER TABLE " + TABLE_BOOKING + " ADD COLUMN fromstreet_number varchar2");
    			db.execSQL("ALTER TABLE " + TABLE_BOOKING + " ADD COLUMN tostreet_number varchar2");
    		}
    		if(!BOOKING_BOOKING_IDFound) {
    			db.execSQL("ALTER TABLE " + TABLE_BOOKING + " ADD COLUMN booking_booking_id integer");
    		}
    	}
    	if(oldVersion < 14 && newVersion >= 14) {
    		db.execSQL(TABLE_CVV_CREATE);
    	}
    	// This step has no lower bound on oldVersion, so it runs on every upgrade whose target is
    	// 15 or above.
    	if(newVersion >= 15) {
    		db.execSQL(TABLE_PREF_CREATE);
    	}
    }
    
    /**
     * Reports on the shared static handle, not on a database opened by this call.
     */
    public boolean isOpen()
    {
    	return mDb.isOpen();
    }
    
    /*
     * ubi_prefs Table
     */
    /*
     * Add a new preference to local database, replacing any existing value
     */
    public void addPref(String key, String value) {
    	ContentValues initialValues = new ContentValues();
    	initialValues.put(PREF_KEY, key);
		initialValues.put(PREF_VALUE, value);
		
		mDb.insertWithOnConflict(TABLE_PREF, null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);
    }
    /*
     * get the value of a preference, or an empty string if it is not stored
     */
    public String getPrefValue(String key) {
    	String result = "";
    	Cursor c = mDb.query(TABLE_PREF, // table
    			new String[] { PREF_KEY, PREF_VALUE }, // column names
    			PREF_KEY+"=?", // select
    			new String[] { key }, // actual criteria
    			null, // groupby
    			null, // having
    			null); // orderby
    	// pref_key is the primary key, so the count is at most 1 and the first row is the only
    	// row.
    	if(c != null && c.getCount()>0) {
    		Logger.LOG("DATABASE", "PREF COUNT FOR " + key + " = " + c.getCount());
    		//get first row
    		c.moveToFirst();
    		//get value from row
    		result = c.getString(c.getColumnIndex(PREF_VALUE));
    	}
    	if(c != null && !c.isClosed()) {
    		c.close();
    	}
    	return result;
    }
    /*
     * ubi_cvv Table
     */
    
    public void addCVV(Context context, PaymentData pp) {
    	if(pp != null) {
	    	ContentValues initialValues = new ContentValues();
			initialValues.put(CVV_PROFILE_ID, pp.getProfileId());
			String stringCVV = "";
			MessageCipher cypher = new MessageCipher();
			try {
				// Concatenating with an empty string turns the CVV into text before it is
				// encrypted.
				stringCVV = cypher.encrypt(pp.getCVV()+"", CVV_CIPHER_KEY);
			} catch (Exception e) {
				new SystemReport(context, e, "DBHelper", SystemReport.SEVERE);
			}
			initialValues.put(CVV_VALUE, stringCVV);
			
			// getCVV decrypts the stored value, but only whether it returns null matters here.
			PaymentData existing = getCVV(context, pp);
			if(existing == null) {
				mDb.insert(TABLE_CVV, null, initialValues);
			} else {
				mDb.update(TABLE_CVV, initialValues, CVV_PROFILE_ID+" = "+pp.getProfileId(), null);
			}
    	}
    }
    
    /**
     * Deletes every CVV row for the profile id. A null argument is ignored.
     */
    public void deleteCVV(PaymentData pp) {
    	if(pp != null) {
	    	mDb.delete(TABLE_CVV, CVV_PROFILE_ID+" = "+pp.getProfileId(), null);
    	}
    }
    
    /**
     * Returns null for a null argument, when no row matches, or when the row does not have exactly
     * two columns. Otherwise it builds a new PaymentData from the profile id in column 0 and the
     * decrypted CVV in column 1. If several rows match, only the first is read.
     */
    public PaymentData getCVV(Context context, PaymentData pp) {
    	PaymentData result = null;
    	if(pp != null) {
	    	String SQL = "SELECT * FROM "+TABLE_CVV+" WHERE "+CVV_PROFILE_ID+" = "+pp.getProfileId();
	    	Cursor c = mDb.rawQuery(SQL, null);
	    	
	    	if(c!=null) {
	        	if(c.getCount()>0) {
	        		c.moveToFirst();
	        		// The column count guard depends on the table's two columns in declaration
	        		// order: profile id at index 0, encrypted value at index 1.
	        		if(c.getColumnCount() == 2) {
	        			result = new PaymentData(c.getInt(0));
	        			String cryptCVV = c.getString(1);
	        			int cvv = 0;
	        			MessageCipher cipher = new MessageCipher();
						try {
							// trim removes surrounding whitespace that parseInt would reject. If
							// decryption or parsing throws, the error is reported and the CVV
							// stays 0.
							cvv = Integer.parseInt(cipher.decrypt(cryptCVV, CVV_CIPHER_KEY).trim());
						} catch (Exception e) {
							new SystemReport(context, e, "DBHelper", SystemReport.SEVERE);
						}
	        			
	        			result.setCVV(cvv);
	        			
	            		if(!c.isClosed()) {
	        				c.close();
	        			}
	        		} else {
	        			if(!c.isClosed()) {
	        				c.close();
	        			}
	        		}
	        	} else {
	        		if(!c.isClosed()) {
	        			c.close();
	        		}
	        	}
	        } 
    	}
        return result;
    }
    
    /*
     * ubi_poi Table
     */
    /*
     * Add a POI to local database 
     */
    public void addPOI(String name, String city, String code, String postcode, double lat, double longi, int type) {
    	ContentValues initialValues = new ContentValues();
		initialValues.put(POI_NAME, name);
		initialValues.put(POI_CITY, city);
		initialValues.put(POI_CODE, code);
		initialValues.put(POI_POSTCODE, postcode);
		initialValues.put(POI_TYPE, type);
		initialValues.put(POI_LATITUDE, lat);
		initialValues.put(POI_LONGITUDE, longi);
		
		mDb.insert(TABLE_POI, null, initialValues);
    }
    /*
     * get all POI locations from database 
     */
    public ArrayList<PlaceData> getPOILocations() {
    	//create array of POI 
    	ArrayList<PlaceData> list = new ArrayList<PlaceData>();
    	//query all POIs
    	String SQL = "SELECT * FROM "+TABLE_POI;
    	Cursor c = mDb.rawQuery(SQL, null);
    	if(c != null && c.getCount() > 0) {
    		//get columns ids
    		int idIndex = c.getColumnIndex(POI_ID);
    		int nameIndex = c.getColumnIndex(POI_NAME);
    		int cityIndex = c.getColumnIndex(POI_CITY);
    		int codeIndex = c.getColumnIndex(POI_CODE);
    		int postcodeIndex = c.getColumnIndex(POI_POSTCODE);
    		int latIndex = c.getColumnIndex(POI_LATITUDE);
    		int longIndex = c.getColumnIndex(POI_LONGITUDE);
    		int typeIndex = c.getColumnIndex(POI_TYPE);
    		//loop through all rows
    		for(int i=0;i<c.getCount();i++) {
    			//move to target row
    			c.moveToPosition(i);
    			PlaceData data = new PlaceData();
    			//get value from row by index and store it in arrayList 
    			data.setId(c.getInt(idIndex));
    			data.setPOI(c.getString(nameIndex));
    			data.setCity(c.getString(cityIndex));
    			data.setBuildingDetails(c.getString(codeIndex));
    			data.setPostcode(c.getString(postcodeIndex));
    			data.setLatitude(c.getDouble(latIndex));
    			data.setLongitude(c.getDouble(longIndex));
    			data.setType(c.getInt(typeIndex));
    			
    			list.add(data);
    		}
    	}
    	if(c != null && !c.isClosed()) {
			c.close();
		}
    	return list;
    }
    /*
     * Delete all POIs from local database 
     */
    public void deleteAllPOIs() {
    	// A null where clause deletes every row of the POI table.
    	mDb.delete(TABLE_POI, null, null);
    }
    /*
     * ubi_companylist Table
     */
    public void addCabCompany(CompanyData comp, int listType) {
    	// A company with a non-blank companyId is stored with all its fields. Otherwise only name,
    	// order phone, rating and rating count are stored and companyID stays NULL. Both forms
    	// always get the list type and the insert time. Each call inserts a new row, so the same
    	// company can appear several times in a list.
    	ContentValues initialValues = new ContentValues();
    	if(comp.getCompanyId()!=null&&!comp.getCompanyId().equals(null)&&!comp.getCompanyId().trim().equals("")){
	    	initialValues.put(COMPANY_COMPANYID, comp.getCompanyId());
			initialValues.put(COMPANY_COMPANYNAME, comp.getCompanyName());
			initialValues.put(COMPANY_COMPANYADDRESS1, comp.getCompanyAddress1());
			initialValues.put(COMPANY_COMPANYADDRESS2, comp.getCompanyAddress2());
			initialValues.put(COMPANY_COMPANYCITY, comp.getCompanyCity());
			initialValues.put(COMPANY_COMPANYSTATE, comp.getCompanyState());
			initialValues.put(COMPANY_COMPANYCOUNTRY, comp.getCompanyCountry());
			initialValues.put(COMPANY_COMPANYLATITUDE, comp.getCompanyLatitude());
			initialValues.put(COMPANY_COMPANYLONGITUDE, comp.getCompanyLongitude());
			initialValues.put(COMPANY_COMPANYPOSTCODE, comp.getCompanyPostcode());
			initialValues.put(COMPANY_COMPANYTYPE, comp.getCompanyType());
			initialValues.put(COMPANY_COMPANYWEBSITE, comp.getCompanyWebsite());
			// Distance and priority are written as text with Double.toString and Integer.toString,
			// and getCabCompanyList parses them back.
			initialValues.put(COMPANY_DISTANCE, Double.toString(comp.getDistance()));
			initialValues.put(COMPANY_LICENSEAUTHORITY, comp.getLicenseAuthority());
			initialValues.put(COMPANY_LICENSENUMBER, comp.getLicenseNumber());
			initialValues.put(COMPANY_ORDEREMAIL, comp.getOrderEmail());
			initialValues.put(COMPANY_ORDERPHONE, comp.getOrderPhone());
			initialValues.put(COMPANY_PAYMENTTYPESBITMASK, comp.getPaymentTypesBitmask());
			initialValues.put(COMPANY_PRIORITY, Integer.toString(comp.getPriority()));
			initialValues.put(COMPANY_ROWFROMWEB, comp.getRowFromWeb());
			initialValues.put(COMPANY_SERVICESBITMASK, comp.getServicesBitmask());
			initialValues.put(COMPANY_CARSIZESBITMASK, comp.getCarSizesBitmask());
			initialValues.put(COMPANY_CARTYPESBITMASK, comp.getCarTypesBitmask());
			initialValues.put(COMPANY_RATING, comp.getrating());
			initialValues.put(COMPANY_NUMRATING, comp.getnumRating());
    	}else{
    		initialValues.put(COMPANY_COMPANYNAME, comp.getCompanyName());
			initialValues.put(COMPANY_ORDERPHONE, comp.getOrderPhone());
			initialValues.put(COMPANY_RATING, comp.getrating());
			initialValues.put(COMPANY_NUMRATING, comp.getnumRating());
    	}
    	initialValues.put(COMPANY_TYPE, listType);
    	// Insert time in epoch milliseconds. It sorts the list newest first and is the source of
    	// the display date.
    	long longDate = System.currentTimeMillis();
    	initialValues.put(COMPANY_CDATE, longDate);
		mDb.insert(TABLE_COMPANY, null, initialValues);
    	
    }
    
    /**
     * Returns rows of one list type, newest first. A row with a non-blank companyID becomes a full
     * CompanyData. Otherwise companyId is set to an empty string and only name, phone, rating and
     * rating count are filled. Every entry also gets a display date built from cdate and a
     * favourite flag.
     */
    public ArrayList<CompanyData> getCabCompanyList(int listType) {
    	ArrayList<CompanyData> list = new ArrayList<CompanyData>();
    	String SQL = "SELECT * FROM "+TABLE_COMPANY+" WHERE "+COMPANY_TYPE+" = "+listType
    			+" ORDER BY "+COMPANY_CDATE+" DESC";
    	Cursor c = mDb.rawQuery(SQL, null);
    	if(c != null && c.getCount() > 0) {
    		//get columns ids
    		int idIndex = c.getColumnIndex(COMPANY_COMPANYID);
    		int nameIndex = c.getColumnIndex(COMPANY_COMPANYNAME);
    		int address1Index = c.getColumnIndex(COMPANY_COMPANYADDRESS1);
    		int address2Index = c.getColumnIndex(COMPANY_COMPANYADDRESS2);
    		int cityIndex = c.getColumnIndex(COMPANY_COMPANYCITY);
    		int stateIndex = c.getColumnIndex(COMPANY_COMPANYSTATE);
    		int countryIndex = c.getColumnIndex(COMPANY_COMPANYCOUNTRY);
    		int postcodeIndex = c.getColumnIndex(COMPANY_COMPANYPOSTCODE);
    		int latIndex = c.getColumnIndex(COMPANY_COMPANYLATITUDE);
    		int longIndex = c.getColumnIndex(COMPANY_COMPANYLONGITUDE);
    		int companyTypeIndex = c.getColumnIndex(COMPANY_COMPANYTYPE);
    		int websiteIndex = c.getColumnIndex(COMPANY_COMPANYWEBSITE);
    		int distanceIndex = c.getColumnIndex(COMPANY_DISTANCE);
    		int licenseAuthorityIndex = c.getColumnIndex(COMPANY_LICENSEAUTHORITY);
    		int licenseNumberIndex = c.getColumnIndex(COMPANY_LICENSENUMBER);
    		int orderEmailIndex = c.getColumnIndex(COMPANY_ORDEREMAIL);
    		int orderPhoneIndex = c.getColumnIndex(COMPANY_ORDERPHONE);
    		int ratingIndex = c.getColumnIndex(COMPANY_RATING);
    		int numRatingIndex = c.getColumnIndex(COMPANY_NUMRATING);
    		int paymentTypesBitmaskIndex = c.getColumnIndex(COMPANY_PAYMENTTYPESBITMASK);
    		int priorityIndex = c.getColumnIndex(COMPANY_PRIORITY);
    		int rowFromWebIndex = c.getColumnIndex(COMPANY_ROWFROMWEB);
    		int servicesBitmaskIndex = c.getColumnIndex(COMPANY_SERVICESBITMASK);
    		int carSizesBitmaskIndex = c.getColumnIndex(COMPANY_CARSIZESBITMASK);
    		int carTypesBitmaskIndex = c.getColumnIndex(COMPANY_CARTYPESBITMASK);
    		int listTypeIndex = c.getColumnIndex(COMPANY_TYPE);
    		int cDateIndex = c.getColumnIndex(COMPANY_CDATE);
    		
    		for(int i=0;i<c.getCount();i++) {
    			c.moveToPosition(i);
    			CompanyData data = new CompanyData();
    			// SELECT * returns the columns in table order, so column 0 is the integer ID key.
    			data.setId(c.getInt(0));
    			
    			if(c.getString(idIndex) != null && !c.getString(idIndex).equals(null) && !c.getString(idIndex).trim().equals("")){
	    			data.setCompanyId(c.getString(idIndex));
	    			data.setCompanyName(c.getString(nameIndex));
	    			data.setCompanyAddress1(c.getString(address1Index));
	    			data.setCompanyAddress2(c.getString(address2Index));
	    			data.setCompanyCity(c.getString(cityIndex));
	    			data.setCompanyState(c.getString(stateIndex));
	    			data.setCompanyCountry(c.getString(countryIndex));
	    			// These coordinate parses are not caught, unlike distance and priority below,
	    			// so a null or non-numeric coordinate makes the method throw.
	    			data.setCompanyLatitude(Double.parseDouble(c.getString(latIndex)));
	    			data.setCompanyLongitude(Double.parseDouble(c.getString(longIndex)));
	    			data.setCompanyPostcode(c.getString(postcodeIndex));
	    			data.setCompanyType(c.getString(companyTypeIndex));
	    			data.setCompanyWebsite(c.getString(websiteIndex));
	    			// A failed parse is ignored and leaves the CompanyData default for distance,
	    			// and likewise for priority below.
	    			try {
	    				data.setDistance(Double.parseDouble(c.getString(distanceIndex)));
	    			} catch (Exception e) { }
	    			data.setLicenseAuthority(c.getString(licenseAuthorityIndex));
	    			data.setLicenseNumber(c.getString(licenseNumberIndex));
	    			data.setOrderEmail(c.getString(orderEmailIndex));
	    			data.setOrderPhone(c.getString(orderPhoneIndex));
	    			data.setPaymentTypesBitmask(c.getString(paymentTypesBitmaskIndex));
	    			try {
	    				data.setPriority(Integer.parseInt(c.getString(priorityIndex)));
	    			} catch (Exception e) { }
	    			data.setRowFromWeb(c.getString(rowFromWebIndex));
	    			data.setServicesBitmask(c.getString(servicesBitmaskIndex));
	    			data.setCarSizesBitmask(c.getString(carSizesBitmaskIndex));
	    			data.setCarTypesBitmask(c.getString(carTypesBitmaskIndex));
	    			data.setrating(c.getInt(ratingIndex));
	    			data.setnumRating(c.getInt(numRatingIndex));
    			}else{
    				data.setCompanyId("");
	    			data.setCompanyName(c.getString(nameIndex));
	    			data.setOrderPhone(c.getString(orderPhoneIndex));
	    			data.setrating(c.getInt(ratingIndex));
	    			data.setnumRating(c.getInt(numRatingIndex));
    			}
    			
    			data.setListType(c.getInt(listTypeIndex));
    			// The calendar uses the app locale and the device's default time zone to split the
    			// stored time into fields.
    			Calendar cal = Calendar.getInstance(LocaleUtils.getAppLocale());
    			// cdate was written as a long but is declared double, so it is read as a double
    			// and cast back to milliseconds.
    			cal.setTimeInMillis((long)c.getDouble(cDateIndex));
    			int year = cal.get(Calendar.YEAR);
    			// Calendar.MONTH counts from 0, so adding 1 gives 1 to 12, which matches the Date
    			// comparison below.
    			int month = cal.get(Calendar.MONTH) + 1;
    			int day = cal.get(Calendar.DAY_OF_MONTH);
    			// Calendar.HOUR is the 12-hour field with range 0 to 11, so 0 is shown as 12 and
    			// 12:05 PM displays as "12:05 PM".
    			int hour = cal.get(Calendar.HOUR);
    			if(hour == 0) hour = 12;
    			int minute = cal.get(Calendar.MINUTE);
    			int ampm = cal.get(Calendar.AM_PM);
    			String dispDate;
    			// The current time, read with the old Date getters: getYear counts from 1900 and
    			// getMonth from 0, which explains the offsets in the comparisons.
    			Date cDate = new Date();
    			// For a row from today, only the time is shown. Example: 14:07 gives hour 2,
    			// minute 7, PM, so the text is "02:07 PM".
    			if(year == (cDate.getYear() + 1900) &&
    					month == cDate.getMonth() + 1 &&
    						day == cDate.getDate()) {
    				if(hour > 9) dispDate = hour+""; else dispDate = "0"+hour;
    				dispDate += (minute > 9) ? ":"+minute : ":0"+minute;
    				dispDate += (ampm == 0) ? " AM": " PM";
    			} else {
    				// The same year and month with a day number one lower is shown as "Yesterday".
    				if((year == (cDate.getYear() + 1900)) &&
    						month == cDate.getMonth() + 1 &&
    							day == (cDate.getDate()-1)) {
    					dispDate = "Yesterday";
    				} else {
    					// Any other day is shown as zero-padded day/month/year with a 12-hour
    					// time. Example: day 5, month 3, 9:30 in the morning gives "05/03/"
    					// followed by the year and " 09:30 AM".
    					if(day > 9 ) dispDate = day+""; else dispDate = "0"+day;
        				if(month > 9 ) dispDate += "/"+month; else dispDate += "/0"+month;
        				dispDate += "/"+year;
        				if(hour > 9 ) dispDate += " "+hour; else dispDate += " 0"+hour;
        				if(minute > 9 ) dispDate += ":"+minute; else dispDate += ":0"+minute;
        				if(ampm==0) dispDate += " AM"; else dispDate += " PM";
    				}
    			}
    			data.setCallDate(dispDate);
    			if(listType == 0) data.setFavorite(true);
    			// Outside the favourites list, the favourite flag comes from whether a type-0 row
    			// shares this company id.
    			else data.setFavorite(isCabInFavorite(data.getCompanyId()));
    			list.add(data);
    		}
    		// Closing here makes the isClosed check below skip this cursor. That check only closes
    		// a cursor that had no rows.
    		c.close();
    		
    	}
    	if(c != null && !c.isClosed()) {
			c.close();
		}
    	return list;
    }
    
    /**
     * Favourites are the company rows with type 0. Returns true if at least one such row has this
     * companyID. The id is bound as an argument, and String.valueOf turns a null id into the text
     * "null".
     */
    public boolean isCabInFavorite(String companyID) {
    	Cursor c = null;
    	try {
    		String SQL = "SELECT * FROM "+TABLE_COMPANY+" where "+COMPANY_COMPANYID+" = ? AND "+COMPANY_TYPE+" = 0";
    		c = mDb.rawQuery(SQL, new String[] { String.valueOf(companyID) });
			if (c != null && c.getCount() > 0) {
				return true;
			} 
			return false;
		} catch (SQLException e) {
			// The caught exception is replaced by a new SQLException without its message or cause,
			// and the finally block still closes the cursor.
			throw new SQLException();
		} finally {
			if(c != null && !c.isClosed()) {
				c.close();
			}
		}
    }

    
    public void removeCabFromFavorite(String companyID) {
		// Deletes every type-0 row with this id, including duplicates added by repeated
		// addCabCompany calls. Rows of other list types are left alone.
		mDb.delete(TABLE_COMPANY, COMPANY_COMPANYID+" = ? AND "+COMPANY_TYPE+" = 0", new String[] { String.valueOf(companyID) });
	}
    
    
    /*
     * ubi_search_favorite Table
     */
    /**
     * Save a place as favorite unless it is a recent place, the same place
     * is already saved, or another favorite has the same name.
     * Returns false only when the name is already taken.
     */
    public boolean addToFavoriteLocation(Context context, PlaceData place, boolean recent)
    {
    	// When recent is true the whole body is skipped and true is returned without storing
    	// anything. When the same address is already saved, nothing is inserted and the result is
    	// still true. Example: a favourite named "Home" exists at another address, and a new place
    	// named "Home" returns false.
    	boolean addToFavorite = true;
    	if(!recent && isFavoriteLocationExist(context, place, recent) <= -1) {
    		// The name check covers every row in the table, recent ones included.
    		String SQL = "SELECT * FROM "+TABLE_LOCATION+" WHERE name=?";
    		Cursor c = mDb.rawQuery(SQL, new String[] { String.valueOf(place.getName()) });
    		if(c!=null && c.getCount()>0) {
    			c.close();
    			addToFavorite = false;
    		} else {
		    	ContentValues initialValues = new ContentValues();
		    	initialValues.put(LOCATION_NAME, place.getName());
		    	initialValues.put(LOCATION_DETAILS, place.getBuildingDetails());
		    	initialValues.put(LOCATION_POI, place.getPOI());
		    	initialValues.put(LOCATION_STREET_NUMBER, place.getStreetNumber());
				initialValues.put(LOCATION_STREET, place.getStreet());
				initialValues.put(LOCATION_CITY, place.getCity());
				initialValues.put(LOCATION_COUNTRY, place.getCountry());
				initialValues.put(LOCATION_POSTCODE, place.getPostcode());
				initialValues.put(LOCATION_LATITUDE, place.getLatitude());
				initialValues.put(LOCATION_LONGITUDE, place.getLongitude());
				// This branch is reached only when recent is false, so the value stored here is 0.
				if(recent) initialValues.put(LOCATION_RECENT, 1);
				else initialValues.put(LOCATION_RECENT, 0);
				
				mDb.insert(TABLE_LOCATION, null, initialValues);
			    // This close runs on the path that inserts. The name-taken path closes the cursor
			    // before it sets the flag.
			    c.close();
    		}
    	}
    	return addToFavorite;
    }
    
    /**
     * Return the favorite locations saved in DB
     * @param favsOnly if true, recent locations are left out
     */
    public ArrayList<PlaceData> getFavLocationList(boolean favsOnly)
    {
    	ArrayList<PlaceData> list = new ArrayList<PlaceData>();
    	String SQL = "SELECT * FROM "+TABLE_LOCATION;
    	Cursor c = mDb.rawQuery(SQL, null);
    	if(c != null && c.getCount() > 0) {
    		//get columns ids
    		int idIndex = c.getColumnIndex(LOCATION_ID);
    		int nameIndex = c.getColumnIndex(LOCATION_NAME);
    		int detailsIndex = c.getColumnIndex(LOCATION_DETAILS);
    		int poiIndex = c.getColumnIndex(LOCATION_POI);
    		int streetNumberIndex = c.getColumnIndex(LOCATION_STREET_NUMBER);
    		int streetIndex = c.getColumnIndex(LOCATION_STREET);
    		int cityIndex = c.getColumnIndex(LOCATION_CITY);
    		int countryIndex = c.getColumnIndex(LOCATION_COUNTRY);
    		int postcodeIndex = c.getColumnIndex(LOCATION_POSTCODE);
    		int latIndex = c.getColumnIndex(LOCATION_LATITUDE);
    		int longIndex = c.getColumnIndex(LOCATION_LONGITUDE);
    		int recentIndex = c.getColumnIndex(LOCATION_RECENT);
    		
    		for(int i=0;i<c.getCount();i++) {
    			c.moveToPosition(i);
    			PlaceData data = new PlaceData();
    			data.setId(c.getInt(idIndex));
    			data.setName(c.getString(nameIndex));
    			data.setBuildingDetails(c.getString(detailsIndex));
    			data.setPOI(c.getString(poiIndex));
    			data.setStreetNumber(c.getString(streetNumberIndex));
    			data.setStreet(c.getString(streetIndex));
    			data.setCity(c.getString(cityIndex));
    			data.setCountry(c.getString(countryIndex));
    			data.setPostcode(c.getString(postcodeIndex));
    			data.setLatitude(c.getDouble(latIndex));
				data.setLongitude(c.getDouble(longIndex));
    			if(c.getInt(recentIndex) == 1) data.setRecent(true);
    			else data.setRecent(false);
    			if(!data.isRecent()) {
    				list.add(data);
    			} else if(!favsOnly) {
    				list.add(data);
    			}
    		}
    	}
    	if(c != null && !c.isClosed()) {
			c.close();
		}
    	return list;
    }
    
    /**
     * Remove a location from favorites
     * @param id
     */
    public void removeFavoriteLocation(int id)
    {
    	// Deletes by the local integer id that getFavLocationList puts into PlaceData.
    	mDb.delete(TABLE_LOCATION, LOCATION_ID+" = "+id, null);
    }
    
    /**
     * Check if a location exists in favorite list or not
     * if it exists method will return local DB id
     * if not method will return -1
     * @param place
     * @param recent
     */
    public int isFavoriteLocationExist(Context context, PlaceData place, boolean recent)
    {
    	Cursor c = null;
    	try
    	{
    		String SQL = "SELECT * FROM "+TABLE_LOCATION+" where "+LOCATION_STREET+" = ?"
    				+ " AND "+LOCATION_CITY+" = ?"
    				+ " AND "+LOCATION_COUNTRY+" = ?"
    				+ " AND "+LOCATION_STREET_NUMBER+" = ?"
    				+ " AND "+LOCATION_DETAILS+" = ?"
    				+ " AND "+LOCATION_POSTCODE+" = ?"
    				+ " AND "+LOCATION_RECENT+" = "+(recent ? "1":"0")+"";
    		c = mDb.rawQuery(SQL, new String[] {
    				String.valueOf(place.getStreet()),
    				String.valueOf(place.getCity()),
    				String.valueOf(place.getCountry()),
    				String.valueOf(place.getStreetNumber()),
    				String.valueOf(place.getBuildingDetails()),
    				String.valueOf(place.getPostcode()) });

    		if (c != null && c.getCount() > 0) {
    			c.moveToFirst();
    			// Column 0 is the id primary key, because SELECT * follows table order.
    			int result = c.getInt(0);
    			c.close();
    			return result;
    		} else {
    			return -1;
    		}
    	} catch (SQLException e) {
    		new SystemReport(context, e, "DBHelper", SystemReport.SEVERE);
    		throw new SQLException();
    	} finally {
    		if(c != null && !c.isClosed()) {
    			c.close();
    		}
    	}
    }
    
    /*
     * ubi_book_favorite Table
     */
    /**
     * Save a booking as favorite
     * @param booking
     * @return false if a favorite booking with the same name exists
     */
    public boolean addToFavoriteBooking(JourneyData booking)
    {
    	
    	boolean addToFav = true;
    	String SQL = "SELECT * FROM "+TABLE_BOOKING+" WHERE name=?";
    	Cursor c = mDb.rawQuery(SQL, new String[] { String.valueOf(booking.getJourneyName()) });
    	if(c!=null && c.getCount()>0) {
    		c.close();
    		addToFav = false;
    	} else {
	    	ContentValues initialValues = new ContentValues();
	    	// The journey's own id goes into booking_booking_id, which is the column
	    	// isBookingInFavourite searches. The local id key is generated and is the one
	    	// getFavoriteBookingList returns.
	    	initialValues.put(BOOKING_BOOKING_ID, booking.getId());
	    	initialValues.put(BOOKING_NAME, booking.getJourneyName());
	    	
	    	initialValues.put(BOOKING_FROMDETAILS, booking.getFrom().getBuildingDetails());
	    	initialValues.put(BOOKING_FROMPOI, booking.getFrom().getPOI());
	    	initialValues.put(BOOKING_FROMSTREET_NUMBER, booking.getFrom().getStreetNumber());
			initialValues.put(BOOKING_FROMSTREET, booking.getFrom().getStreet());
			initialValues.put(BOOKING_FROMCITY, booking.getFrom().getCity());
			initialValues.put(BOOKING_FROMCOUNTRY, booking.getFrom().getCountry());
			initialValues.put(BOOKING_FROMPOSTCODE, booking.getFrom().getPostcode());
			
			initialValues.put(BOOKING_TODETAILS, booking.getTo().getBuildingDetails());
			initialValues.put(BOOKING_TOPOI, booking.getTo().getPOI());
			initialValues.put(BOOKING_TOSTREET_NUMBER, booking.getTo().getStreetNumber());
			initialValues.put(BOOKING_TOSTREET, booking.getTo().getStreet());
			initialValues.put(BOOKING_TOCITY, booking.getTo().getCity());
			initialValues.put(BOOKING_TOCOUNTRY, booking.getTo().getCountry());
			initialValues.put(BOOKING_TOPOSTCODE, booking.getTo().getPostcode());
			
			initialValues.put(BOOKING_PASSENGER, booking.getPassenger());
			
			initialValues.put(BOOKING_TOLAT, booking.getTo().getLatitude());
			initialValues.put(BOOKING_TOLONG, booking.getTo().getLongitude());
			initialValues.put(BOOKING_FROMLAT, booking.getFrom().getLatitude());
			initialValues.put(BOOKING_FROMLONG, booking.getFrom().getLongitude());
			
			initialValues.put(BOOKING_SERVICEBITMASK, booking.getServiceBitmask());
			initialValues.put(BOOKING_FLIGHTNO, booking.getFlightNo());
			initialValues.put(BOOKING_COMMENTS, booking.getComments());
			initialValues.put(BOOKING_LARGELUGGAGE, booking.getLargeLuggage());
			initialValues.put(BOOKING_SMALLLUGGAGE, booking.getSmallLuggage());
			
			mDb.insert(TABLE_BOOKING, null, initialValues);
			if(c != null && !c.isClosed()) {
				c.close();
			}
			
    	}
    	
    	return addToFav;
    }
    
    /**
     * Returns true if any saved row has this booking_booking_id. An SQLException yields false
     * instead of propagating.
     */
    public boolean isBookingInFavourite(int bookingId) {
    	boolean res = false;
    	Cursor c = null;
    	try {
    		String SQL = "SELECT * FROM "+TABLE_BOOKING+" where "+BOOKING_BOOKING_ID+" = " + bookingId;
    		c = mDb.rawQuery(SQL, null);
    		if (c != null && c.getCount() > 0) {
    			res = true;
    			c.close();
    		}
    	} catch (SQLException e) {
    		res = false;
    	} finally {
    		if (c != null && !c.isClosed()) {
    			c.close();
    		}
    	}
    	return res;
    }
    
    /**
     * Return all the favorite bookings saved in DB
     */
    public ArrayList<JourneyData> getFavoriteBookingList()
    {
    	ArrayList<JourneyData> list = new ArrayList<JourneyData>();
    	String SQL = "SELECT * FROM "+TABLE_BOOKING;
    	Cursor c = mDb.rawQuery(SQL, null);
    	if(c != null && c.getCount() > 0) {
    		//get columns ids
    		int idIndex = c.getColumnIndex(BOOKING_ID);
    		int nameIndex = c.getColumnIndex(BOOKING_NAME);
    		
    		int fromDetailsIndex = c.getColumnIndex(BOOKING_FROMDETAILS);
    		int fromPoiIndex = c.getColumnIndex(BOOKING_FROMPOI);
    		int fromStreetNumberIndex = c.getColumnIndex(BOOKING_FROMSTREET_NUMBER);
    		int fromStreetIndex = c.getColumnIndex(BOOKING_FROMSTREET);
    		int fromCityIndex = c.getColumnIndex(BOOKING_FROMCITY);
    		int fromCountryIndex = c.getColumnIndex(BOOKING_FROMCOUNTRY);
    		int fromPostcodeIndex = c.getColumnIndex(BOOKING_FROMPOSTCODE);
			int fromLatIndex = c.getColumnIndex(BOOKING_FROMLAT);
    		int fromLongIndex = c.getColumnIndex(BOOKING_FROMLONG);    					
    		
    		int toDetailsIndex = c.getColumnIndex(BOOKING_TODETAILS);
    		int toPoiIndex = c.getColumnIndex(BOOKING_TOPOI);
    		int toStreetNumberIndex = c.getColumnIndex(BOOKING_TOSTREET_NUMBER);
    		int toStreetIndex = c.getColumnIndex(BOOKING_TOSTREET);
    		int toCityIndex = c.getColumnIndex(BOOKING_TOCITY);
    		int toCountryIndex = c.getColumnIndex(BOOKING_TOCOUNTRY);
    		int toPostcodeIndex = c.getColumnIndex(BOOKING_TOPOSTCODE);
			int toLatIndex = c.getColumnIndex(BOOKING_TOLAT);
    		int toLongIndex = c.getColumnIndex(BOOKING_TOLONG);    					
    		
			
    		int passengerIndex = c.getColumnIndex(BOOKING_PASSENGER);
    		int servIndex = c.getColumnIndex(BOOKING_SERVICEBITMASK);
    		int flightIndex = c.getColumnIndex(BOOKING_FLIGHTNO);
    		int commentsIndex = c.getColumnIndex(BOOKING_COMMENTS);
    		int largeIndex = c.getColumnIndex(BOOKING_LARGELUGGAGE);
    		int smallIndex = c.getColumnIndex(BOOKING_SMALLLUGGAGE);
    		
    		for(int i=0;i<c.getCount();i++) {
    			c.moveToPosition(i);
    			JourneyData data = new JourneyData();
    			// The id set here is the local row id, which removeFavoriteBooking expects, not
    			// the stored journey id.
    			data.setId(c.getInt(idIndex));
    			data.setJourneyName(c.getString(nameIndex));
    			
    			data.getFrom().setBuildingDetails(c.getString(fromDetailsIndex));
    			data.getFrom().setPOI(c.getString(fromPoiIndex));
    			data.getFrom().setStreetNumber(c.getString(fromStreetNumberIndex));
    			data.getFrom().setStreet(c.getString(fromStreetIndex));
    			data.getFrom().setCity(c.getString(fromCityIndex));
    			data.getFrom().setCountry(c.getString(fromCountryIndex));
    			data.getFrom().setPostcode(c.getString(fromPostcodeIndex));
    			
    			data.getTo().setBuildingDetails(c.getString(toDetailsIndex));
    			data.getTo().setPOI(c.getString(toPoiIndex));
    			data.getTo().setStreetNumber(c.getString(toStreetNumberIndex));
    			data.getTo().setStreet(c.getString(toStreetIndex));
    			data.getTo().setCity(c.getString(toCityIndex));
    			data.getTo().setCountry(c.getString(toCountryIndex));
    			data.getTo().setPostcode(c.getString(toPostcodeIndex));
    			
    			data.setPassenger(c.getInt(passengerIndex));
				// Coordinates were stored as text, and getDouble lets SQLite convert numeric text
				// back to a double. The luggage columns are read with getInt in the same way.
				data.getTo().setLatitude(c.getDouble(toLatIndex));
    			data.getTo().setLongitude(c.getDouble(toLongIndex));
				data.getFrom().setLatitude(c.getDouble(fromLatIndex));
    			data.getFrom().setLongitude(c.getDouble(fromLongIndex));								
    			data.setServiceBitmask(c.getString(servIndex));
    			data.setFlightNo(c.getString(flightIndex));
    			data.setComments(c.getString(commentsIndex));
    			data.setLargeLuggage(c.getInt(largeIndex));
    			data.setSmallLuggage(c.getInt(smallIndex));
    			list.add(data);
    		}
    	}
    	if(c != null && !c.isClosed()) {
			c.close();
		}
    	return list;
    }
    
    /**
     * Remove a booking from favorites
     * @param id
     */
    public void removeFavoriteBooking(int id)
    {
    	// Deletes by the local row id, as returned in JourneyData by getFavoriteBookingList.
    	mDb.delete(TABLE_BOOKING, BOOKING_ID+" = "+id, null);
    }
    /*
     * ubi_report Table
     */
	public ArrayList<SystemReport> getReports(Context context) {
		ArrayList<SystemReport> returnValue = new ArrayList<SystemReport>();
		
		String SQL = "SELECT * FROM "+TABLE_REPORTS_QUEUE;
    	Cursor c = mDb.rawQuery(SQL, null);
    	if(c != null && c.getCount() > 0) {
    		int versionIndex = c.getColumnIndex(REPORT_VERSION);
    		int levelIndex = c.getColumnIndex(REPORT_LEVEL);
    		int titleIndex = c.getColumnIndex(REPORT_TITLE);
    		int messageIndex = c.getColumnIndex(REPORT_MESSAGE);
    		int detailsIndex = c.getColumnIndex(REPORT_DETAILS);
    		int createdIndex = c.getColumnIndex(REPORT_CREATED);
    		
    		for(int i=0;i<c.getCount();i++) {
    			c.moveToPosition(i);
    			
    			// version and level are boxed to Integer for the SystemReport constructor, and
    			// created is passed as epoch milliseconds.
    			SystemReport report = new SystemReport(context, Integer.valueOf(c.getInt(versionIndex)),
    					Integer.valueOf(c.getInt(levelIndex)), c.getString(titleIndex), c.getString(messageIndex),
    					c.getString(detailsIndex), c.getLong(createdIndex));
    			
    			returnValue.add(report);
    		}
    	}
    	if(c != null && !c.isClosed()) {
			c.close();
		}
		
		return returnValue;
	}
	
	public void addReportToQueue(SystemReport report) {
		// Stores one report. Its creation Date is written as epoch milliseconds, which getReports
		// reads back with getLong.
		ContentValues initialValues = new ContentValues();
		initialValues.put(REPORT_VERSION, report.getAppVersion());
		initialValues.put(REPORT_LEVEL, report.getLevel());
		
		initialValues.put(REPORT_TITLE, report.getTitle());
		initialValues.put(REPORT_MESSAGE, report.getMessage());
		initialValues.put(REPORT_DETAILS, report.getDetails());
		initialValues.put(REPORT_CREATED, report.getCreated().getTime());
		
		mDb.insert(TABLE_REPORTS_QUEUE, null, initialValues);
	}
	public void emptyReportsQueue() {
		// Deletes every queued report, but only when the shared handle is open. No other method
		// here makes this check.
		if(mDb.isOpen()) {
			mDb.delete(TABLE_REPORTS_QUEUE, null, null);
		}
	}
}
