/*
 * Holds one postal address with coordinates and a few flags, and passes it between Android
 * components as a Parcel or as a JSON string. Instances are built from geocoding JSON results,
 * from postcode lookup JSON, from a JSON string or from a Parcel, while the static helpers turn
 * Android Address objects and geocoding fields into text. Display strings are built from the
 * non-empty address fields joined by ", ". Equality, hash code and toString all come from
 * getFullAddress, so coordinates and ids play no part in them. writeToParcel and the Parcel
 * constructor must handle the fields in the same order.
 */
package com.mellabex.library.model;

import android.content.Context;
import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceData implements Parcelable{
	/**
	 * Used both to join address parts and to split formattedAddress, and its two characters are
	 * what the substring(0, length - 2) trims in getFullAddressWithoutPostcodeAndCity remove.
	 */
	private static final String SEP = ", ";
	private int mId;
    private String mName;
    private String mBuildingDetails;
    private String mPOI; 
    private String mStreetNumber;
    private String mStreet;
    private String mCity;
    private String mPostcode;
    private String mCountry;
    private String mCountryFullName;
    /**
     * Boxed, and starting at 0.0 so that writeToParcel, isAtCoordinate and toJSONString have a
     * value on a fresh instance; writeToParcel and isAtCoordinate unbox them, so callers must not
     * set null.
     */
    private Double mLatitude=0.0;
    private Double mLongitude=0.0;
    private boolean mIsRecent;
    private boolean mIsGoogleSearchResult;
    private boolean mIsObdaVelSearchResult;
    private int mType;        
    private int mPlaceId;
    private int mLocationId;
    private String googlePlaceId;
    /**
     * Starts as "" but can become null through setPlaceTypes or a Parcel that carried null.
     */
    private String mPlaceTypes = "";
    
    
    
    public PlaceData(){
        // Every other int field starts at 0 and every String field at null, so getters can return
        // null until a parser or setter fills them.
        mType = -1; 
    }

   
    /**
     * Reads the fields in exactly the order writeToParcel writes them. mType is set to -1 first
     * and then overwritten by the parcelled value. A field added to one method must be added at
     * the same position in the other, or every later read gets the wrong data.
     */
    public PlaceData(Parcel in){
        mType =-1;
    	mId = in.readInt(); 
    	mName = in.readString();
    	mBuildingDetails = in.readString();
    	mPOI = in.readString();
    	mStreetNumber = in.readString();
    	mStreet = in.readString();
    	mCity = in.readString();
    	mPostcode = in.readString();
    	mCountry = in.readString();
    	mCountryFullName = in.readString();
    	mLatitude = in.readDouble();
    	mLongitude = in.readDouble();        
        mType = in.readInt();               
        mPlaceId = in.readInt();
        mLocationId = in.readInt();        
        mPlaceTypes = in.readString();                        
        // The length must match the four booleans written in writeToParcel, because
        // Parcel.readBooleanArray throws when the stored length differs from the array passed in.
        boolean[] myBooleanArr = new boolean[4];        
        in.readBooleanArray(myBooleanArr);
        mIsRecent = myBooleanArr[0];
        mIsGoogleSearchResult= myBooleanArr[1];                
        mIsObdaVelSearchResult = myBooleanArr[2];
        isFavourite = myBooleanArr[3];
        // distance and googlePlaceId come after the boolean array, matching the tail of
        // writeToParcel.
        distance = in.readDouble();
        googlePlaceId = in.readString();
    }
    
    public int getId(){
        return mId;
    }
    
    public void setId(int id){
        this.mId = id;
    }
    
    public String getName(){
        return mName;
    }
    
    public void setName(String name){
        this.mName = name;
    }
    
    public String getStreet(){
        return mStreet;
    }
    
    public void setStreet(String street){
        this.mStreet = street;
    }
    
    public String getStreetNumber(){
        return mStreetNumber;
    }
    
    public void setStreetNumber(String streetNumber){
        this.mStreetNumber = streetNumber;
    }
    
    public String getCity(){
        return mCity;
    }
    
    public void setCity(String city){
        this.mCity = city;
    }
    
    public String getCountry(){
        return mCountry;
    }
    
    public void setCountry(String country){
        this.mCountry = country;
    }

    public String getCountryFullName() {
        return mCountryFullName;
    }

    public void setCountryFullName(String mCountryFullName) {
        this.mCountryFullName = mCountryFullName;
    }

    public String getPostcode(){
        return mPostcode;
    }
    
    public void setPostcode(String postcode){
        this.mPostcode = postcode;
    }
    
    public Double getLatitude(){
        return mLatitude;
    }
    
    public void setLatitude(Double latitude){
        this.mLatitude = latitude;
    }
    
    public Double getLongitude(){
        return mLongitude;
    }
    
    public void setLongitude(Double longitude){
        this.mLongitude = longitude;
    }

    
    public boolean isRecent(){
        return mIsRecent;
    }
    
    public void setRecent(boolean recent){
        this.mIsRecent = recent;
    }
    
    public boolean isGoogleSearchResult(){
        return mIsGoogleSearchResult;
    }
    
    public void setGoogleSearchResult(boolean googleResult){
        this.mIsGoogleSearchResult = googleResult;
    }
    
    public boolean isObdaVelSearchResult(){
        return mIsObdaVelSearchResult;
    }
    
    public void setObdaVelSearchResult(boolean obdaVelResult){
        this.mIsObdaVelSearchResult = obdaVelResult;
    }
    
    public int getType(){
        return this.mType;
        
    }
    
    public void setType(int t){
        this.mType=t;
    }
    
    public String getPlaceTypes(){
    	return this.mPlaceTypes;
    }
    
    public void setPlaceTypes(String s){
    	this.mPlaceTypes = s;
    }
    
    public String getBuildingDetails(){
    	return mBuildingDetails;
    }
    
    public void setBuildingDetails(String s){
    	this.mBuildingDetails = s;
    }
    
    public String getPOI(){
    	return mPOI;
    }
    
    public void setPOI(String s){
    	this.mPOI = s;
    }

    public int getPlaceId() {
        return mPlaceId;
    }

    public void setPlaceId(int mPlaceId) {
        this.mPlaceId = mPlaceId;
    }
    
    

    public int getLocationId() {
        return mLocationId;
    }

    public void setLocationId(int mLocationId) {
        this.mLocationId = mLocationId;
    }

    
    
    /**
     * Declared here but part of the Parcel layout, so it travels with the rest of the fields; it
     * is not part of the JSON form.
     */
    private boolean isFavourite = false;

	/**
	 * Only carried through the Parcel; toJSONString, equals and the address strings ignore it.
	 */
	private double distance;;

    
    public boolean isFavourite() {
        return isFavourite;
    }

    public void setIsFavourite(boolean isFavourite) {
        this.isFavourite = isFavourite;
    }

    
    
    
    
    
    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }
    
    
    
    
    
    
    
    public String getGooglePlaceId() {
		return googlePlaceId;
	}

	public void setGooglePlaceId(String googlePlaceId) {
		this.googlePlaceId = googlePlaceId;
	}

	/**
	 * Appends each part only when it is non-null and non-empty. The street number is followed by a
	 * space, not SEP, so it joins the street. Example: building "Flat 2", number "10", street
	 * "High St", city "Leeds" and an empty postcode give "Flat 2, 10 High St, Leeds, ", so the
	 * trailing separator stays when the postcode is missing. equals, hashCode and toString all
	 * depend on this string.
	 */
	public String getFullAddress(){
    	return 
		      ((mPOI!=null && mPOI.length() > 0)?mPOI+SEP:"")+
		      ((mBuildingDetails!=null && mBuildingDetails.length() > 0)?mBuildingDetails+SEP:"")+
		      ((mStreetNumber!=null && mStreetNumber.length()>0)?mStreetNumber+" ":"")+
		      ((mStreet!=null && mStreet.length()>0)?mStreet+SEP:"")+
		      ((mCity!=null && mCity.length()>0)?mCity+SEP:"")+
		      ((mPostcode!=null && mPostcode.length()>0)?mPostcode:"");
    }
	
	/**
	 * Builds the same prefix as getFullAddress, without city and postcode, and then trims a
	 * dangling ", " only when both the street number and the street are empty.
	 */
	public String getFullAddressWithoutPostcodeAndCity(){
    	String a =
		      ((mPOI!=null && mPOI.length() > 0)?mPOI+SEP:"")+
		      ((mBuildingDetails!=null && mBuildingDetails.length() > 0)?mBuildingDetails+SEP:"")+
		      ((mStreetNumber!=null && mStreetNumber.length()>0)?mStreetNumber+" ":"")+
		      ((mStreet!=null && mStreet.length()>0)?mStreet:"");
		// Example: building "Flat 2" with no number or street gives "Flat 2, ", which becomes
		// "Flat 2". With POI "Museum" as well it gives "Museum, Flat 2, ", which becomes "Museum,
		// Flat 2".
		if(mBuildingDetails!=null && mBuildingDetails.length() >0 && (mStreetNumber == null || mStreetNumber.length() == 0) && (mStreet==null || mStreet.length() == 0))
			if(a.length() > 2)
				a = a.substring(0,a.length() -2);
		// endsWith guards against cutting twice when the building rule has already removed the
		// separator. POI "Museum" alone gives "Museum, ", which becomes "Museum".
		if(mPOI!=null && mPOI.length() >0 && (mStreetNumber == null || mStreetNumber.length() == 0) && (mStreet==null || mStreet.length() == 0))
			if(a.endsWith(SEP))
				a = a.substring(0,a.length() -2);
		return a;
    }
	
	/**
	 * Same layout as getFullAddress, but building details and street number are left out.
	 */
	public String getFullAddressWithoutRefineDetails(){
    	return 
		      ((mPOI!=null && mPOI.length() > 0)?mPOI+SEP:"")+
		      ((mStreet!=null && mStreet.length() >0 )?mStreet+SEP:"")+
		      ((mCity!=null && mCity.length() >0)?mCity+SEP:"")+
		      ((mPostcode!=null && mPostcode.length() >0 )?mPostcode:"");
    }
	
	/**
	 * Each part is skipped when it is null or empty, and a missing postcode leaves a trailing ",
	 * ".
	 */
	public String getAddressStreetCityPostcode(){
    	return 
		      ((mStreet!=null && mStreet.length()>0)?mStreet+SEP:"")+
		      ((mCity!=null && mCity.length()>0)?mCity+SEP:"")+
		      ((mPostcode!=null && mPostcode.length()>0)?mPostcode:"");
    }
	public String getAddressCityPostcode(){
    	return 
		      ((mCity!=null && mCity.length()>0)?mCity+SEP:"")+
		      ((mPostcode!=null && mPostcode.length()>0)?mPostcode:"");
    }
	
	
	
	public String getFullAddressLine1() { // "BuildingDetails, Number street" or "POI" or "Number street"
    	return ((mBuildingDetails!=null && !mBuildingDetails.equals("")) || (mPOI!=null && !mPOI.equals("")))?
    	            (((mBuildingDetails!=null && !mBuildingDetails.equals("")))?
    	                (mBuildingDetails+SEP+
    	                ((mStreetNumber!=null && mStreetNumber.length()>0)?mStreetNumber+" ":"")+
    	                ((mStreet!=null && mStreet.length() > 0)?mStreet:"")):
    	            mPOI):
    	            (((mStreetNumber!=null && mStreetNumber.length()>0)?mStreetNumber+" ":"")+
    	            ((mStreet!=null && mStreet.length()>0)?mStreet:""));
	}
	
	public String getFullAddressLine2() {  // "Number street, City, Postcode"
	    return ((mBuildingDetails!=null && !mBuildingDetails.equals("")) || (mPOI!=null && !mPOI.equals(""))) ?
    		    ((((mStreetNumber!=null && mStreetNumber.length()>0)?mStreetNumber+" ":"")+
        	    ((mStreet!=null && mStreet.length()>0)?mStreet+SEP:"")+
		        ((mCity!=null && mCity.length()>0)?mCity+SEP:"")+
		        ((mPostcode!=null && mPostcode.length()>0)?mPostcode:""))) :
        	    (((mCity!=null && mCity.length()>0)?mCity+SEP:"")+
		        ((mPostcode!=null && mPostcode.length()>0)?mPostcode:""));
	    
	}
	
	
	public boolean isComplete(Context context){
		// With the forced postcode option on and a country full name other than "United Kingdom", or no
		// country, the postcode is not required. Otherwise it is part of every rule. A place is
		// complete with street, city and either building details or a street number, or with a POI
		// and city, or with building details and city.
		if(DynamicApplicationConfiguration.getInstance().getAppConfigParams().isForcePostCodeForAddressEnabled() && 
				(mCountry == null || mCountryFullName == null || !mCountryFullName.equals("United Kingdom"))){
           // Because && binds tighter than ||, each alternative described above forms its own
           // conjunction.
           return
               (((mStreet!=null && mStreet.length()>0)) &&
		        ((mCity!=null && mCity.length()>0)) &&
		        (((mBuildingDetails!=null && mBuildingDetails.length() > 0)) || ((mStreetNumber!=null && mStreetNumber.length() > 0))) ||
		        ((mPOI!=null && mPOI.length()>0) && 
				((mCity!=null && mCity.length()>0))) ||
			    ((mBuildingDetails!=null && mBuildingDetails.length()>0) &&
				((mCity!=null && mCity.length()>0)))
				);
		}else{
		    return
		    (((mStreet!=null && mStreet.length()>0)) &&
			 ((mCity!=null && mCity.length()>0)) &&
			 ((mPostcode!=null && mPostcode.length()>0)) &&
			 (((mBuildingDetails!=null && mBuildingDetails.length() > 0)) || ((mStreetNumber!=null && mStreetNumber.length() > 0))) ||
			 ((mPOI!=null && mPOI.length()>0) && 
			 ((mCity!=null && mCity.length()>0)) &&
			 ((mPostcode!=null && mPostcode.length()>0))) ||
		     ((mBuildingDetails!=null && mBuildingDetails.length()>0) &&
			 ((mCity!=null && mCity.length()>0)) &&
			 ((mPostcode!=null && mPostcode.length()>0)))
			 );
		}
	}
	
	/**
	 * A non-empty POI is accepted before the configuration is read. Otherwise either street or
	 * building details, together with a city, are enough, with a postcode also required unless the
	 * same forced-postcode condition as in isComplete holds. Unlike isComplete, a street without a
	 * number or building details passes.
	 */
	public boolean isValid(Context context){
		if(mPOI!=null && mPOI.length()>0)
			return true;
		if(DynamicApplicationConfiguration.getInstance().getAppConfigParams().isForcePostCodeForAddressEnabled() && 
				(mCountry == null || mCountryFullName == null || !mCountryFullName.equals("United Kingdom"))){
		    return
			    (((mStreet!=null && mStreet.length()>0)) &&
			    ((mCity!=null && mCity.length()>0))) || 
			    (((mBuildingDetails!=null && mBuildingDetails.length() > 0)) &&
			    ((mCity!=null && mCity.length()>0))) || 
			    ((mPOI!=null && mPOI.length()>0) && 
				((mCity!=null && mCity.length()>0)));
		}else{
		    return
			     (((mStreet!=null && mStreet.length()>0)) &&
			     ((mCity!=null && mCity.length()>0)) &&
			     ((mPostcode!=null && mPostcode.length()>0))) || 
			      (((mBuildingDetails!=null && mBuildingDetails.length() > 0)) &&
			     ((mCity!=null && mCity.length()>0)) &&
			     ((mPostcode!=null && mPostcode.length()>0))) ||
			      ((mPOI!=null && mPOI.length()>0) && 
			     ((mCity!=null && mCity.length()>0)) &&
	             ((mPostcode!=null && mPostcode.length()>0)));
		}
 	}
	
	/*
	 * Whether the address has neither a city nor a postcode.
	 */
	public boolean isEmpty(){
		// A place with only a street, POI or building details still counts as empty.
		return 
			((mCity == null || mCity.length() == 0) && (mPostcode == null || mPostcode.length() == 0));
	}
	
	/*
	 * This Method Will return city details from the simple geocode api result
	 */
	public static String getCityDetailsFromGeocodeAddress(Address adr){
		// Builds the parts, each followed by ", ", and then cuts at the last comma. Example:
		// locality "Leeds", sub-admin area "West Yorkshire" and admin area "England" give "Leeds,
		// West Yorkshire, England, ", which becomes "Leeds, West Yorkshire, England". With no
		// parts the result is "".
		String city ="";
		// Add address line to the city details but do not add the street
		if(adr.getMaxAddressLineIndex() > 2){
			if(adr.getThoroughfare()!=null){
				if(!adr.getAddressLine(1).contains(adr.getThoroughfare()) &&
						!adr.getThoroughfare().contains(adr.getAddressLine(1))){
					city+= adr.getAddressLine(1)+", ";
				}
			} else {
				city+= adr.getAddressLine(1)+", "; 
			}

		}
		// When either name contains the other, only the locality is written. Example: locality
		// "Leeds" with sub-admin area "City of Leeds" gives just "Leeds".
		if(adr.getSubAdminArea() != null && adr.getLocality() !=null){
			if(adr.getSubAdminArea().contains(adr.getLocality()) ||
					adr.getLocality().contains(adr.getSubAdminArea())){
				city+=adr.getLocality()+", ";
			} else {
				city+=adr.getLocality()+", "+adr.getSubAdminArea()+", "; 
			}
		} else if(adr.getLocality() !=null){
			city+=adr.getLocality()+", ";
		} else if(adr.getSubAdminArea() !=null){
			city+=adr.getSubAdminArea()+", ";
		}
		// The admin area is compared only with the locality, not with the sub-admin area. When the
		// locality is null, the admin area is added whenever it is present.
		if(adr.getLocality() !=null && adr.getAdminArea() !=null){
			if(!adr.getAdminArea().contains(adr.getLocality()) &&
					!adr.getLocality().contains(adr.getAdminArea())){
				city+=adr.getAdminArea()+", "; 
			}
		} else if(adr.getAdminArea() !=null){
			city+=adr.getAdminArea()+", ";
		}
		if(city.contains(",")){
			city = city.substring(0, city.lastIndexOf(','));
		}
			
		return city;
	}
	
	/*
	 * This Method Will return address details from the simple geocode api result
	 */
	public static String getAddressDetailsFromGeocodeAddress(Address adr){
		String address ="";
		if(adr.getThoroughfare() != null && adr.getAddressLine(0)!=null &&
				!adr.getAddressLine(0).contains(adr.getThoroughfare())){
			address += adr.getAddressLine(0);
		}
		return address;
		
	}

	/*
	 * This Method Will return Street details from the simple geocode api result
	 */
	public static String getStreetDetailsFromGeocodeAddress(Address adr){
		// The feature name is put before the street when neither contains the other. Example:
		// feature "10" with thoroughfare "High St" gives "10 High St", while feature "High St"
		// gives just "High St". Without a thoroughfare the result is "" even when a feature name
		// exists.
		String streetDetails="";
		if(adr.getThoroughfare() != null && adr.getFeatureName() !=null &&
				!adr.getFeatureName().contains(adr.getThoroughfare()) &&
						!adr.getThoroughfare().contains(adr.getFeatureName())){
			streetDetails = adr.getFeatureName()+" "+adr.getThoroughfare();
		} else if(adr.getThoroughfare() != null){
			streetDetails = adr.getThoroughfare();
		} 		
		return streetDetails;
		
	}
	
	/*
	 * This Method Will return building details from the premises or the
	 * point of interest found by the google API
	 */
	
	public static String getAddressDetailsFromGoogleAPI(String formattedAddress, String premises, String POI){
		// Non-empty premises are returned unchanged. Otherwise a non-empty POI is returned, and
		// failing that "". formattedAddress must be non-null for the split.
		String resultPremises = premises;
		// An empty formattedAddress splits into one empty element, so index 0 always exists.
		String[] splitAddress = formattedAddress.split(SEP);
		String firstPartOfAddress= splitAddress[0];
		if(premises == null || premises.equals("")){
			if(POI != null && !POI.equals("")){
				resultPremises = POI;
			} else {
				resultPremises = "";
				if(premises!= null && !premises.equals("") && 
						firstPartOfAddress != null && !firstPartOfAddress.equals("") &&
								firstPartOfAddress.contains(premises)){
					resultPremises = firstPartOfAddress;
				}
			}
		}
		return resultPremises;
	}
	
	
	public static String getCityFromGoogleAPI(String formattedAddress,
			String street, String localityAreaTag, String adminAreaTag,
			String subAdminAreaTag, String sublocalityArea,
			String postalTownArea) {
		// Takes the first non-empty value in the order sub-admin area, sublocality, postal town,
		// locality. processGoogleAPIResults passes the administrative_area_level_3 value as
		// subAdminAreaTag, so that value wins when present.
		String city = "";
		String temp = "";
		if(subAdminAreaTag != null && !subAdminAreaTag.equals("")){
			temp = subAdminAreaTag;
		} else if(sublocalityArea != null && !sublocalityArea.equals("")){
			temp = sublocalityArea;
		} else if(postalTownArea != null && !postalTownArea
				.equals("") ){
			temp = postalTownArea;
		} else if(localityAreaTag != null && !localityAreaTag
				.equals("")){
			temp = localityAreaTag;
		}
		if(temp.length() > 0){
			city = temp;
		} else {
			// Fallback used when none of the tags are set. With more than three comma-separated
			// parts, the second-to-last part is used, so "Flat 2, 1 High St, Leeds, UK" gives
			// "Leeds". With three parts or fewer, city stays "".
			String[] splitAddress = formattedAddress.split(SEP);
			if(splitAddress.length > 3)
				city = splitAddress[splitAddress.length-2];
		}
		return city;
	}
	
	 public static List<PlaceData> processGoogleAPIResults(JSONObject jsonResult, boolean streetRequired) throws JSONException{
		 // Returns an empty list when "results" is missing or cannot be read as a string. Each
		 // element of the results array becomes one PlaceData filled from its address components,
		 // formatted address, types and geometry. JSONException from parsing the array or its
		 // elements reaches the caller.
		 List<PlaceData> list = new ArrayList<PlaceData>();
		 if(jsonResult.has("results")){ 
			 String results="";
			 try{
				 results = jsonResult.getString("results");
			 }catch (Exception e) {
				    
				 	Logger.LOG("UbiC/PlaceData", "processGoogleAPIResults: 0 results");
	                return list;
	            
			 }
	         String formattedAddress ="";
	         String localityAreaTag = "";
             String administrativeAreaLevel2Tag = "";
             String subAdministrativeAreaLevel2Tag = "";
			 String premisesTag = "";
             String pointOfInterestTag = "";
             String sublocalityArea = "";
             String postalTownArea= "";
	        JSONArray resultsA = new JSONArray(results);
		        // Analyse each result
 		        for(int i=0;i<resultsA.length();i++){
              	  	PlaceData placeD = new PlaceData();
					boolean isStreet=false;
					// Resets every tag for each result so that values from the previous result do
					// not carry over into this one.
					formattedAddress = "";
					localityAreaTag = "";
					administrativeAreaLevel2Tag = "";
					subAdministrativeAreaLevel2Tag = "";
					premisesTag = "";
					pointOfInterestTag = "";
					sublocalityArea = "";
					postalTownArea = "";
					JSONObject currentResult = resultsA.getJSONObject(i);
					if(currentResult.has("address_components")){
						JSONArray currentResultAddress = new JSONArray(currentResult.getString("address_components"));
						for(int j=0;j<currentResultAddress.length();j++){
							JSONObject currentResultAddressElement = currentResultAddress.getJSONObject(j);
							if(currentResultAddressElement.has("types")){
								// Types are matched by substring on the JSON text of the whole
								// types array, so the first matching branch wins. The order
								// matters: "sublocality" is tested before "locality" because it
								// contains that word.
								String currentResultAElType =currentResultAddressElement.getString("types");
								// POSTCODE
								if(currentResultAElType.contains("postal_code")){
									if(currentResultAddressElement.has("long_name")){
										String pc = currentResultAddressElement.getString("long_name");
										placeD.setPostcode(pc);
									}
								// SUBLOCALITY AREA
								} else if(currentResultAElType.contains("sublocality")){
									if(currentResultAddressElement.has("long_name")){
										String sl = currentResultAddressElement.getString("long_name");
		                                sublocalityArea = sl;
									}
								
								// COUNTRY
								} else if(currentResultAElType.contains("country")){
									if(currentResultAddressElement.has("short_name")){
										String s = currentResultAddressElement.getString("short_name");
										placeD.setCountry(s);
									}
									if(currentResultAddressElement.has("long_name")){
									    String c = currentResultAddressElement.getString("long_name");
									    placeD.setCountryFullName(c);
                                    }
									
								// CITY
								} else if(currentResultAElType.contains("locality")){
									if(currentResultAddressElement.has("long_name")){
										String l = currentResultAddressElement.getString("long_name");
										 localityAreaTag = l; 										
									}
                                // POSTAL TOWN AREA
                                } else if(currentResultAElType.contains("postal_town")){
                                    if(currentResultAddressElement.has("long_name")){
                                        String pt = currentResultAddressElement.getString("long_name");
                                         postalTownArea = pt; 
                                    }
								// ROUTE (STREET NAME)
								} else if(currentResultAElType.contains("route")){
									if(currentResultAddressElement.has("long_name")){
										String str = currentResultAddressElement.getString("long_name");
										placeD.setStreet(str);
										isStreet = true;
									}
								// STREET NUMBER
								} else if(currentResultAElType.contains("street_number")){
									if(currentResultAddressElement.has("long_name")){
										String sn = currentResultAddressElement.getString("long_name");
										placeD.setStreetNumber(sn);
									}
								// PREMISES (ESTABLISHMENT)
								} else if(currentResultAElType.contains("establishment")){
									if(currentResultAddressElement.has("long_name")){
										String pr = currentResultAddressElement.getString("long_name");
										premisesTag = pr;
									}
								// POINT OF INTEREST
								} else if(currentResultAElType.contains("point_of_interest")){
									if(currentResultAddressElement.has("long_name")){
										String poi = currentResultAddressElement.getString("long_name");
										pointOfInterestTag = poi;
									}
                                // ADMINISTRATIVE AREA LEVEL 2
                                } else if(currentResultAElType.contains("administrative_area_level_2")){
                                    if(currentResultAddressElement.has("long_name")){
                                        String aa2 = currentResultAddressElement.getString("long_name");
                                        administrativeAreaLevel2Tag = aa2;
                                    }
                                } else if(currentResultAElType.contains("administrative_area_level_3")){
                                    if(currentResultAddressElement.has("long_name")){
                                        String aa3 = currentResultAddressElement.getString("long_name");
                                        subAdministrativeAreaLevel2Tag = aa3;
                                    }
                                }

                            }
	                     } 
					}
					
					if(currentResult.has("formatted_address")){
						String s = currentResult.getString("formatted_address");
						formattedAddress = s;
					}

					if(currentResult.has("types")){
						
						String type = currentResult.getString("types");
						// A bare town result, with no premises, POI, street or postcode, gets its
						// locality name as POI, which on its own makes isValid true. The
						// "locality" substring also matches a "sublocality" type.
						if(currentResult.getString("types").contains("locality") && 
								premisesTag.equals("") &&
								pointOfInterestTag.equals("")&&
								(placeD.getStreet() == null || placeD.getStreet().equals("")) &&
								(placeD.getPostcode() == null || placeD.getPostcode().equals(""))){
							placeD.setPOI(localityAreaTag);
						}
						placeD.setPlaceTypes(type);
					}
					// Runs after all components are read, because it needs the premises and POI
					// tags gathered in the loop.
					placeD.setBuildingDetails(getAddressDetailsFromGoogleAPI(formattedAddress, premisesTag, pointOfInterestTag));
					placeD.setCity(getCityFromGoogleAPI(formattedAddress,placeD.getStreet(),localityAreaTag, administrativeAreaLevel2Tag, subAdministrativeAreaLevel2Tag, sublocalityArea, postalTownArea));
					
				    // lat and lng come from geometry.location, and when they are missing the
				    // coordinates stay 0.0.
				    if(currentResult.has("geometry")){
			            String geo = currentResult.getString("geometry");
						JSONObject geoJSON = new JSONObject(geo);
						if(geoJSON.has("location")){
							String loc = geoJSON.getString("location");
							JSONObject locJSON = new JSONObject(loc);
							if(locJSON.has("lat"))
								placeD.setLatitude(locJSON.getDouble("lat"));
							if(locJSON.has("lng"))
								placeD.setLongitude(locJSON.getDouble("lng"));
						}
					}
				    placeD.setGoogleSearchResult(true);
				    
					// With streetRequired, the first result that has a route component is added
					// alone and the loop stops, and results without a route are dropped. The list
					// is empty if no result has a route. Without streetRequired, every result is
					// added in order.
					if(streetRequired && isStreet){
						list.add(placeD);
						break;
					} else  {
						if(!streetRequired){
						list.add(placeD);
						}
						
					}
				
          }
		 }
		 return list;
	 }

	 public static List<PlaceData> processPostcodeAPIResults(JSONObject jsonResult) throws JSONException{	 
		 // Street, town and postcode come from "data" and are shared by one PlaceData per
		 // premise_data entry. mCountryFullName stays null, so with the forced-postcode option
		 // these places take the branch where the postcode is optional. Without premise_data the
		 // list is empty even when "ok" is true.
		 List<PlaceData> list = new ArrayList<PlaceData>();
		 String street=null;
		 String city=null;
		 String postcode=null;
		 String country="United Kingdom";
		 if(jsonResult.has("ok")){
		       // getBoolean throws JSONException when "ok" is not a boolean. A false value yields
		       // an empty list.
		       Boolean ok = jsonResult.getBoolean("ok");
		       if(ok && jsonResult.has("data")){
		    	   JSONObject data = new JSONObject(jsonResult.getString("data"));
		    	   if(data.has("address_1")){
		    		   street = data.getString("address_1");
		    	   }
		    	   if(data.has("town")){
		    		   city = data.getString("town");
		    	   }
		    	   if(data.has("postcode")){
		    		   postcode = data.getString("postcode");
		    	   }
		    	   if(data.has("premise_data")){
		    		   JSONArray premises = new JSONArray(data.getString("premise_data"));
		    		   for(int i = 0; i< premises.length();i++){
		    			   String poi=null;
		    			   String streetNumber=null;
		    			   JSONObject premise = premises.getJSONObject(i);
		    			   if(premise.has("org")){
		    				   // org and building are trimmed and joined. Example: org "Parish
		    				   // Hall" with building "North Lodge" gives "Parish Hall, North
		    				   // Lodge", and a building alone is used as is.
		    				   poi =premise.getString("org").trim();
		    			   }
		    			   if(premise.has("building")){
		    				   if(poi != null && !poi.equals("")){
		    				       poi = poi +SEP+premise.getString("building").trim();
		    				   }else {
		    					   poi =premise.getString("building").trim(); 
		    				   }
		    			   }
		    			   if(premise.has("number")){
		    				   streetNumber =premise.getString("number");
		    			   }
		    			   PlaceData place = new PlaceData();
		    			   // Building details stay null when both org and building are absent or
		    			   // empty.
		    			   if(poi != null && !poi.equals(""))
		    				   place.setBuildingDetails(poi);
		    			   place.setCity(city);
		    			   place.setCountry(country);
		    			   place.setPostcode(postcode);
		    			   place.setStreet(street);
		    			   place.setStreetNumber(streetNumber);
		    			   place.setGoogleSearchResult(true);
		    			   list.add(place);
		    		   }
		    	   } 
		       }
		 } else {
			 // A response without "ok" returns the same empty list, after logging.
			 Logger.LOG("DEBUG", "No postcode results found");
			 return list;
		 }
 		return list;
	 }
	 
		/**
		 * The order here defines the Parcel layout the constructor reads back. Latitude and
		 * longitude are unboxed here.
		 */
		public void writeToParcel(Parcel out, int flags) {
	    	out.writeInt(mId);
	    	out.writeString(mName);
	    	out.writeString(mBuildingDetails);
	    	out.writeString(mPOI);
	    	out.writeString(mStreetNumber);
	    	out.writeString(mStreet);
	    	out.writeString(mCity);
	    	out.writeString(mPostcode);
	    	out.writeString(mCountry);
                out.writeString(mCountryFullName);
	    	out.writeDouble(mLatitude);
	    	out.writeDouble(mLongitude);
	    	out.writeInt(mType);
	    	out.writeInt(mPlaceId);
	    	out.writeInt(mLocationId);
	    	out.writeString(mPlaceTypes);
	    	// All four flags go as one array, which the constructor reads back into a four-element
	    	// array in the same order.
	    	out.writeBooleanArray(new boolean[] { mIsRecent,mIsGoogleSearchResult,mIsObdaVelSearchResult,isFavourite});
                out.writeDouble(distance);
                out.writeString(googlePlaceId);
		}	

	    /**
	     * Android uses this static field to rebuild PlaceData objects and arrays from a Parcel.
	     */
	    public static final Parcelable.Creator<PlaceData> CREATOR
	    = new Parcelable.Creator<PlaceData>() {
	        public PlaceData createFromParcel(Parcel in) {
	            return new PlaceData(in);
	        }

	        public PlaceData[] newArray(int size) {
	            return new PlaceData[size];
	        }
	    };
		
		/*
		 * Convenience method: compares the coordinates of both places
		 */
		
		public boolean isAtSameLocationAsPlace(PlaceData place){
		    // A null place is never at the same location. Its coordinates are unboxed to build the
		    // LatLng.
		    if(place == null)
		        return false;
		    LatLng l = new LatLng(place.getLatitude(),place.getLongitude());
		    return isAtCoordinate(l);
		}
        public boolean isAtCoordinate(LatLng l) {
            boolean atCoordinate=false;
            if(l != null){
                // Each axis must differ by strictly less than 0.000001 degrees, about 0.11 m of
                // latitude. Example: 51.5 and 51.5000005 differ by 0.0000005 and match. A null
                // LatLng gives false.
                double diffThreshold = 0.000001;
                boolean latitudeMatches= false, longitudeMatches = false;
                if(Math.abs(l.latitude - mLatitude) < diffThreshold)
                    latitudeMatches = true;
                if(Math.abs(l.longitude - mLongitude) < diffThreshold)
                    longitudeMatches = true;
                if(latitudeMatches && longitudeMatches)
                    atCoordinate = true;
            }
            return atCoordinate;
            
        }
		
	    @Override
	    public int describeContents() {
	        return 0;
	    }
	    
	    @Override
	    public boolean equals(Object o){
	    	boolean equal = false;
	    	// Compares only getFullAddress, ignoring case, so coordinates, ids and flags are
	    	// ignored. Two places whose address fields are all empty compare equal.
	    	if(o!=null && o instanceof PlaceData){
	    		String p2Fulladdress = ((PlaceData)o).getFullAddress();
	    		equal = getFullAddress().equalsIgnoreCase(p2Fulladdress);
	    	}
    	return equal;	    	
	    }
	    
	    @Override
	    public int hashCode(){
	    	// Characters are folded the same way equalsIgnoreCase compares them.
	    	String a = getFullAddress();
	    	// Uses the same 31-based polynomial as String.hashCode but on folded characters, so
	    	// places that equals treats as equal get the same hash.
	    	int h = 0;
	    	for(int i = 0; i < a.length(); i++)
	    		h = 31 * h + Character.toLowerCase(Character.toUpperCase(a.charAt(i)));
	    	return h;
	    }
	    
	    public String toJSONString(){
	    	// Returns "" when building the JSON fails, for example on a NaN or infinite
	    	// coordinate, after logging the error.
	    	String result="";
	    	try{
	    	JSONObject jsonObject=new JSONObject();	    	    	
	    	// A null postcode is left out. Id, name, country
	    	// full name, place types and flags are not written.
	    	jsonObject.put("place_postcode", getPostcode());
	    	jsonObject.put("place_city", getCity());
	    	jsonObject.put("place_country", getCountry());
	    	jsonObject.put("place_poi", getPOI());
	    	jsonObject.put("place_building_details", getBuildingDetails());
			jsonObject.put("place_street", getStreet());
			jsonObject.put("place_street_number", getStreetNumber());	    	
			// The boxed coordinates are put as numbers, and createFromJSONString reads them back
			// with getDouble.
			jsonObject.put("place_latitude", getLatitude());
			jsonObject.put("place_longitude", getLongitude());			
			result= jsonObject.toString();
	    	}catch (JSONException e) {	  
	    		Logger.LOG_E("PlaceData: toJSONString",e);
	    	}	    	
	    	return result;
	    }
	    
	    
	    /**
	     * Only keys that are present are applied, so missing keys keep the current values. On
	     * malformed JSON nothing changes; if a later value is unreadable, the fields set before it
	     * keep their new values.
	     */
	    public void createFromJSONString(String json){
	      	try{
	      	JSONObject jsonObject= new JSONObject(json);
	    	if(jsonObject.has("place_latitude"))
				setLatitude(new Double(jsonObject.getDouble("place_latitude")));
	    	if(jsonObject.has("place_longitude"))
				setLongitude(new Double(jsonObject.getDouble("place_longitude")));
    		    	 	
	    	if(jsonObject.has("place_postcode"))
	    		setPostcode(jsonObject.getString("place_postcode"));
	    	if(jsonObject.has("place_city"))
	    		setCity(jsonObject.getString("place_city"));
	    	if(jsonObject.has("place_country"))
	    		setCountry(jsonObject.getString("place_country"));
	    	if(jsonObject.has("place_poi"))
	    		setPOI(jsonObject.getString("place_poi"));
	    	if(jsonObject.has("place_building_details"))
				setBuildingDetails(""+ jsonObject.getString("place_building_details"));
	       	if(jsonObject.has("place_street"))
				setStreet(""+ jsonObject.getString("place_street"));
	       	if(jsonObject.has("place_street_number"))
				setStreetNumber(""+ jsonObject.getString("place_street_number"));

	      	} catch (JSONException e) {
				Logger.LOG_E("PlaceData: toJSONString", e);
			}
	    }

	    @Override
	    public String toString(){
	    	// The same string equals uses, so two places that print the same ignoring case are
	    	// equal.
	    	return getFullAddress();
	    }
}
