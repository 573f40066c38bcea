package com.mellabex.library.model;

/**
 * One review of a company: its text, its rating on a scale of 0 to 10 and its date as text.
 */
public class RatingData {

    private String comment;
    private float rating;
    private String date;

    public RatingData(String comment, float rating, String date) {
        this.comment = comment;
        this.rating = rating;
        this.date = date;
    }

    public String getcomment() {
        return comment;
    }

    public float getrating() {
        return rating;
    }

    public String getdate() {
        return date;
    }
}
