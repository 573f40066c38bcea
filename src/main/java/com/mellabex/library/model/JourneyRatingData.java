/*
 * Holds one journey rating: a comment, creation date, complaint flag, an overall score and three
 * per-criterion scores. fromJson fills these from a server JSON object and sets each field only
 * when its key is present, so fields missing from the JSON keep whatever value they had before the
 * call. The per-criterion scores come from a nested list whose entries are matched by name to
 * driver, vehicle or punctuality.
 */
package com.mellabex.library.model;

import com.mellabex.library.utils.CommonUtils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JourneyRatingData {

    private String mComments;
    private Date mDateCreated;
    private boolean mComplaint;
    private int mRating;
    private int mDriverRating;
    private int mCarRating;
    private int mPunctualityRating;

    public String getComments() {
        return mComments;
    }

    public void setComments(String comments) {
        this.mComments = comments;
    }

    public Date getDateCreated() {
        return mDateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.mDateCreated = dateCreated;
    }

    public boolean isComplaint() {
        return mComplaint;
    }

    public void setComplaint(boolean isComplaint) {
        this.mComplaint = isComplaint;
    }

    public int getRating() {
        return mRating;
    }

    public void setRating(int rating) {
        this.mRating = rating;
    }

    public int getDriverRating() {
        return mDriverRating;
    }

    public void setDriverRating(int driverRating) {
        this.mDriverRating = driverRating;
    }

    public int getCarRating() {
        return mCarRating;
    }

    public void setCarRating(int carRating) {
        this.mCarRating = carRating;
    }

    public int getPunctualityRating() {
        return mPunctualityRating;
    }

    public void setPunctualityRating(int punctualityRating) {
        this.mPunctualityRating = punctualityRating;
    }

    /**
     * Text values are trimmed before use. A non-numeric mainValue throws NumberFormatException,
     * and any fields set before that point keep their new values.
     */
    public void fromJson(JSONObject json_data) throws ParseException, JSONException {
        if (json_data.has("comments")) {
            setComments(json_data.getString("comments").trim());
        }
        if (json_data.has("dateCreated")) {
            setDateCreated(CommonUtils.getDate(json_data.getString("dateCreated").trim()));
        }
        if (json_data.has("mainValue")) {
            // mainValue arrives as text and is rounded to the nearest whole number, so "4.5"
            // becomes 5 and "3.4" becomes 3.
            setRating(Math.round(Float.valueOf(json_data.getString("mainValue").trim())));
        }
        if (json_data.has("isComplaint")) {
            setComplaint(json_data.getBoolean("isComplaint"));
        }

        if (json_data.has("ratingCriterias")) {
            // The criteria container is read as text and parsed again into an object, and its
            // ratingCriteria list is handled the same way.
            JSONObject critearia = new JSONObject(json_data.getString("ratingCriterias"));
            if (critearia.has("ratingCriteria")) {
                JSONArray jsonCritearias = new JSONArray(critearia.getString("ratingCriteria"));
                for (int i = 0; i < jsonCritearias.length(); i++) {
                    JSONObject json_item = jsonCritearias.getJSONObject(i);

                    // The flags are reset for each entry, so an entry with a missing or unknown
                    // criteriaName sets no score.
                    boolean isDriverRating = false;
                    boolean isCarRating = false;
                    boolean isPunctualityRating = false;
                    if (json_item.has("criteriaName")) {
                        if (json_item.getString("criteriaName").equals("driver")) {
                            isDriverRating = true;
                        } else if (json_item.getString("criteriaName").equals("vehicle")) {
                            isCarRating = true;
                        } else if (json_item.getString("criteriaName").equals("punctuality")) {
                            isPunctualityRating = true;
                        }
                    }
                    if (json_item.has("criteriaValue")) {
                        if (isDriverRating) {
                            // The cast truncates rather than rounds, unlike mainValue, so 4.7
                            // becomes 4. If a criterion name appears twice, the later entry's
                            // value wins.
                            setDriverRating((int) json_item.getDouble("criteriaValue"));
                        } else if (isCarRating) {
                            setCarRating((int) json_item.getDouble("criteriaValue"));
                        } else if (isPunctualityRating) {
                            setPunctualityRating((int) json_item.getDouble("criteriaValue"));
                        }
                    }
                }
            }
        }
    }
}
