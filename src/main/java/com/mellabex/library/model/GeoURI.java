/*
 * Turns an Android Uri into either a coordinate pair or a free-text address, and exposes the
 * results through getters. The constructor stores the Uri before calling extract, because extract
 * picks its branch through isQueryOfTypeOne, which reads that stored field. A geo link, or an http
 * link with a daddr parameter, yields latitude and longitude. A scheme-specific part containing
 * "0,0?" is read as an address query instead. Values that are not parsed stay at 0.0 or the empty
 * string.
 */
package com.mellabex.library.model;

import android.net.Uri;

import com.mellabex.library.utils.Logger;

import java.util.List;

public class GeoURI {

    private String mAddress = "";
    private double mLatitude = 0.0;
    private double mLongitude = 0.0;
    private Uri mUri;

    public GeoURI(Uri uri) {
        mUri = uri;
        extract(uri);
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    /**
     * True for a non-null Uri whose scheme-specific part lacks "0,0?". "geo:0,0?q=Main St" gives
     * false and is read as an address.
     */
    public boolean isQueryOfTypeOne() {
        return (mUri != null && mUri.getSchemeSpecificPart().indexOf("0,0?") == -1);
    }

    public String getAddress() {
        return mAddress;
    }

    private void extract(final Uri data) {

        if (isQueryOfTypeOne()) {

            final String geo = data.getSchemeSpecificPart();
            String scheme = data.getScheme();

            if (geo != null && scheme != null && scheme.equals("geo")) {

                //
                // We have a geo link
                //

                int latIndex = geo.indexOf(',');
                // The first comma must come after at least one character, so "geo:,5" leaves both
                // values at 0.0.
                if (latIndex > 0) {

                    int lonIndex = geo.indexOf(',', latIndex + 1);
                    int altIndex = geo.indexOf(';', latIndex + 1);
                    int paramIndex = geo.indexOf('?', latIndex + 1);

                    // The search starts after the first comma, so -1 is the only non-positive
                    // result. Each earlier end marker then shrinks paramIndex, so the longitude
                    // ends at whichever comes first of a second comma, a semicolon or a question
                    // mark. For "51.5,-0.12;u=35?z=10" the latitude is "51.5" and the longitude is
                    // "-0.12".
                    if (paramIndex <= 0) {
                        paramIndex = geo.length();
                    }

                    if (altIndex > 0 && altIndex < paramIndex) {
                        paramIndex = altIndex;
                    }

                    if (lonIndex > 0 && lonIndex < paramIndex) {
                        paramIndex = lonIndex;
                    }

                    try {
                        mLatitude = Double.parseDouble(geo.substring(0, latIndex).trim());
                        // An out-of-range value resets only that coordinate to 0.0; the other
                        // keeps its parsed value.
                        if (mLatitude > 90.0 || mLatitude < -90.0) {
                            mLatitude = 0.0;
                        }
                        mLongitude = Double.parseDouble(geo.substring(latIndex + 1, paramIndex).trim());
                        if (mLongitude > 180.0 || mLongitude < -180.0) {
                            mLongitude = 0.0;
                        }
                    } catch (NumberFormatException ex) {
                        Logger.LOG_E("GeoUri/Extract", ex);

                        mLatitude = 0.0;
                        mLongitude = 0.0;
                    }
                }
            } else if (geo != null && scheme != null && scheme.equals("http")) {
                try {
                    // The first daddr value must split into two parts. "51.5" alone throws on
                    // datas[1], which is caught below and resets both coordinates.
                    List<String> params = data.getQueryParameters("daddr");
                    if (params != null && params.size() > 0) {
                        String[] datas = params.get(0).split(",");
                        mLatitude = Double.parseDouble(datas[0]);
                        mLongitude = Double.parseDouble(datas[1]);
                    }
                } catch (Exception e) {
                    Logger.LOG_E("GeoUri/Extract", e);
                    mLatitude = 0.0;
                    mLongitude = 0.0;
                }
            }
        } else {

            Logger.LOG("GeoUri/Extract", "URI CONTAINS AN ADDRESS");

            // The address is everything after the first "q=", including any later parameters;
            // "q=Main St" gives "Main St".
            String query = data.getQuery();
            if (query.contains("q=")) {
                query = query.substring(query.indexOf("q=") + 2);
                Logger.LOG("GeoUri/Extract", "ADDRESS = " + query);
                mAddress = query;
            }
        }
    }
}
