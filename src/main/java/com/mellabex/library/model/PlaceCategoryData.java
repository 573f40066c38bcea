/*
 * Groups places into named categories and builds those groups from server JSON that lists saved
 * locations or places. processMellaBexLocationsResult turns each JSON item into a PlaceData and
 * takes its category name and id from the item's category fields and its recent, favourite or home
 * flags. It then appends the place to the category with the same name and creates that category
 * the first time the name appears. Passing in an existing list merges the new items into it, and
 * the same list is returned. The small negative constants are reserved ids, and three of them mark
 * the recent, favourite and home groups.
 */
package com.mellabex.library.model;

import android.content.Context;

import com.mellabex.library.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceCategoryData {

    private int mId;
    private String mName;
    private List<PlaceData> mPlaces;
    public static final int RECENT_ID = -1;
    public static final int FAV_ID = -2;
    public static final int HOME_ID = -3;
    public static final int MYLOC_ID = -4;
    public static final int MYPLACES_ID = -5;
    public static final int PLACES_ID = -6;
    /**
     * These ids are hash-style values, unlike the small negative reserved ids above. Ids built in
     * processMellaBexLocationsResult come from String.hashCode() and can be any int.
     */
    public static final int AIRPORT_ID = 672986283;
    public static final int TRAIN_ID = -258814244;
    public static final int OFFICE_ID = -1935922468;

    public PlaceCategoryData(int id, String name) {
        mId = id;
        mName = name;
        mPlaces = new ArrayList<PlaceData>();
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public List<PlaceData> getPlaces() {
        return mPlaces;
    }

    /**
     * The list is recreated if setPlaces left it null, so adding still works after
     * setPlaces(null).
     */
    public void addPlace(PlaceData place) {
        if (mPlaces == null) {
            mPlaces = new ArrayList<PlaceData>();
        }
        mPlaces.add(place);
    }

    public void setPlaces(List<PlaceData> places) {
        mPlaces = places;
    }

    /**
     * Synchronized on the class, so concurrent calls run one at a time, which matters when they
     * share a categories list.
     */
    public static synchronized List<PlaceCategoryData> processMellaBexLocationsResult(List<PlaceCategoryData> categories, Context context, JSONObject json_data, boolean userLocations) throws JSONException {
        List<PlaceCategoryData> result;
        if (categories == null) {
            result = new ArrayList<PlaceCategoryData>();
        } else {
            result = categories;
        }

        // With neither key present nothing is parsed, and the input list, or a new empty one, is
        // returned unchanged.
        if (!json_data.has("location") && !json_data.has("place")) {
            return result;
        }

        JSONArray list;
        // If both keys exist, "location" wins, and the same test later decides whether ids are
        // stored as location ids or place ids.
        if (json_data.has("location")) {
            list = new JSONArray(json_data.getString("location"));
        } else {
            list = new JSONArray(json_data.getString("place"));
        }

        for (int i = 0; i < list.length(); i++) {
            PlaceData pd = new PlaceData();
            pd.setGoogleSearchResult(false);
            JSONObject json_item = list.getJSONObject(i);

            String type = "";
            int typeId = 0;

            if (json_item.has("id")) {
                if (json_data.has("location")) {// A list of saved locations
                    pd.setLocationId(json_item.getInt("id"));
                } else {// A list of places
                    pd.setPlaceId(json_item.getInt("id"));
                }
            }
            if (json_item.has("addressDetails")) {
                pd.setBuildingDetails(json_item.getString("addressDetails"));
            }
            if (json_item.has("poi")) {
                pd.setPOI(json_item.getString("poi"));
            }
            // poiName is applied after poi, so it wins when both are present.
            if (json_item.has("poiName")) {
                pd.setPOI(json_item.getString("poiName"));
            }
            if (json_item.has("streetNumber")) {
                pd.setStreetNumber(json_item.getString("streetNumber"));
            }
            if (json_item.has("street")) {
                pd.setStreet(json_item.getString("street"));
            }
            if (json_item.has("city")) {
                pd.setCity(json_item.getString("city"));
            }
            if (json_item.has("postcode")) {
                pd.setPostcode(json_item.getString("postcode"));
            }
            if (json_item.has("country")) {
                pd.setCountry(json_item.getString("country"));
            }
            // typeId is the hash of the category text, so it can be any int, including a negative
            // one.
            if (json_item.has("category")) {
                type = json_item.getString("category");
                typeId = type.hashCode();
            }
            // placeCategory changes the id but not the name used for grouping, and setId also
            // stamps that hash onto the place itself.
            if (json_item.has("placeCategory")) {
                JSONObject category = json_item.getJSONObject("placeCategory");
                String categoryName = category.getString("name");
                typeId = categoryName.hashCode();
                pd.setId(typeId);
            }
            // The flags are checked in the order recent, favourite, home, and each one overwrites
            // both name and id, so an item that is both recent and home lands in the home group.
            if (json_item.has("isRecent")) {
                boolean isRecent = json_item.getBoolean("isRecent");
                if (isRecent) {
                    type = context.getResources().getString(R.string.b_s_recent);
                    typeId = RECENT_ID;
                }
            }
            if (json_item.has("isFavourite")) {
                boolean isFavourite = json_item.getBoolean("isFavourite");
                if (isFavourite) {
                    type = context.getResources().getString(R.string.b_s_favourite);
                    typeId = FAV_ID;
                }
            }
            if (json_item.has("isHome")){
                boolean isHome = json_item.getBoolean("isHome");
                if (isHome) {
                    type = context.getResources().getString(R.string.b_s_home);
                    typeId = HOME_ID;
                }
            }
            if (json_item.has("latitude")) {
                pd.setLatitude(json_item.getDouble("latitude"));
            }
            if (json_item.has("longitude")) {
                pd.setLongitude(json_item.getDouble("longitude"));
            }
            if (json_item.has("distance")) {
                pd.setDistance(json_item.getDouble("distance"));
            }

            // Matching uses the trimmed name only, not the id, and stops at the first match. An
            // item whose name stays empty joins the group with the empty name.
            int index = -1;

            for (int j = 0; j < result.size(); j++) {
                if (result.get(j).getName().equals(type.trim())) {
                    index = j;
                    break;
                }
            }

            if (index == -1) {
                // A new category takes the id of the item that created it. Later items with the
                // same name but another id join it without changing that id.
                PlaceCategoryData category = new PlaceCategoryData(typeId, type.trim());
                category.addPlace(pd);
                result.add(category);
            } else {
                result.get(index).addPlace(pd);
            }
        }

        return result;
    }


}
