/*
 * Represents a stored or new payment card and turns server payment-profile JSON into a list of
 * cards to choose from. processPaymentProfilesResults builds that list, which always ends with a
 * NEW_CARD placeholder, and marks the first profile it reads as selected.
 * processNewPaymentProfilesResult reads the reply to adding a card and keeps only an id and a
 * security-check flag. Card-entry fields such as the four number groups, the name and the address
 * stay in memory only, because parceling carries just the profile id and the CVV.
 */
package com.mellabex.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellabex.library.MellabexLib;
import com.mellabex.library.utils.LocaleUtils;
import com.mellabex.library.utils.SystemReport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentData implements Parcelable {

    private int mProfileId;
    private int mCustomerId;
    private int mCardType;
    private int mNumber1;
    private int mNumber2;
    private int mNumber3;
    private int mNumber4;
    private String mNumber;
    private String mFirstName;
    private String mLastName;
    private int mExpiryMonth;
    private int mExpiryYear;
    private int mCVV;
    private boolean mSelected;
    private boolean mNeedsSecurityCheck;
    private PaymentAddressData mAddress;

    /**
     * Profile id of the placeholder entry that stands for entering a new card. The list built from
     * server results keeps this entry last.
     */
    public final static int NEW_CARD = -1;

    public int getProfileId() {
        return mProfileId;
    }

    public int getCVV() {
        return mCVV;
    }

    /**
     * expiryMonthYear packs month and year as MMYY, so 1225 gives month 12 and year 25, and -1
     * gives month 0 and year -1. number is the visible tail of the card number, shown after a
     * masked prefix.
     */
    public PaymentData(int profileId, int cardType, int expiryMonthYear, String number) {
        mProfileId = profileId;
        mCardType = cardType;
        mExpiryMonth = expiryMonthYear/100;
        mExpiryYear = expiryMonthYear - mExpiryMonth*100;
        mNumber = "xxxx xxxx xxxx " + number;
    }

    public int getCardType() {
        return mCardType;
    }

    /**
     * With month 12, year 25 and tail "1234", this gives "12/25  xxxx xxxx xxxx 1234", with two
     * spaces between the date and the number.
     */
    public String getFormattedInformationForDisplay() {
        return mExpiryMonth + "/" + mExpiryYear + "  " + mNumber;
    }

    public void setCVV(int cvv) {
        mCVV = cvv;
    }

    public void setProfileId(int id) {
        mProfileId = id;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public PaymentData() {}

    public PaymentData(int profileId) {
        mProfileId = profileId;
    }

    public void setNumber(int number1, int number2, int number3, int number4) {
        mNumber1 = number1;
        mNumber2 = number2;
        mNumber3 = number3;
        mNumber4 = number4;
    }

    /**
     * The four groups are joined as decimal text with no separators, so 4111, 1111, 1111 and 1111
     * give "4111111111111111".
     */
    public String getNewCardNumber() {
        return "" + mNumber1 + mNumber2 + mNumber3 + mNumber4;
    }

    public void setName(String first, String last) {
        mFirstName = first;
        mLastName = last;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setExpiryDate(int month, int year) {
        mExpiryMonth = month;
        mExpiryYear = year;
    }

    /**
     * Month and year are joined with no separator, so month 12 and year 25 give "1225".
     */
    public String getExpiryDate() {
        return "" + mExpiryMonth + mExpiryYear;
    }

    public void setAddress(PaymentAddressData address) {
        mAddress = address;
    }

    public PaymentAddressData getAddress() {
        return mAddress;
    }

    public String getAddressDisplay() {
        return mAddress==null?"":mAddress.getAddress();
    }

    public boolean needsSecurityCheck() {
        return mNeedsSecurityCheck;
    }

    public void setNeedsSecurityCheck(boolean needsSecurityCheck) {
        mNeedsSecurityCheck = needsSecurityCheck;
    }

    public int getCustomerId() {
        return mCustomerId;
    }

    public void setCustomerId(int customerId) {
        mCustomerId = customerId;
    }

    public static List<PaymentData> processPaymentProfilesResults(JSONObject json_data) throws JSONException {
        List<PaymentData> result;
        result = new ArrayList<>();
        // The placeholder goes in first and every profile is later inserted just before it, so the
        // placeholder stays last and the profiles keep server order. With no profile data the list
        // holds only the placeholder.
        result.add(new PaymentData(NEW_CARD, 0, 0, ""));
        if (json_data==null || !json_data.has("paymentProfile")) {
            return result;
        }
        try {
            // The value is parsed as an array of profiles. If that parse, or any read inside the
            // loop, throws JSONException, the catch below reads the value as a single profile
            // object instead.
            JSONArray jsonResults = new JSONArray(json_data.getString("paymentProfile"));
            for (int i = 0; i < jsonResults.length(); i++) {
                JSONObject json_item = jsonResults.getJSONObject(i);

                int id = -1;
                int expiry = -1;
                String number = "";
                String type = "";
                int customerId = -1;

                if (json_item.has("id")) {
                    id = json_item.getInt("id");
                }
                if (json_item.has("customerId")){
                    customerId = json_item.getInt("customerId");
                }
                if (json_item.has("cardExpiry")) {
                    expiry = Integer.parseInt(json_item.getString("cardExpiry"));
                }
                if (json_item.has("name")) {
                    number = json_item.getString("name");
                }
                if (json_item.has("cardType")) {
                    type = json_item.getString("cardType").trim().toLowerCase(LocaleUtils.getAppLocale());
                }
                // Any card type other than "visa" after trimming and lower-casing, a missing type
                // included, maps to 1, and "visa" maps to 0. A missing id or expiry stays -1.
                PaymentData pd = new PaymentData(id, type.equals("visa")? 0:1, expiry, number);
                pd.setCustomerId(customerId);
                // Only the first array entry is marked selected.
                if (i==0) {
                    pd.setSelected(true);
                }
                // A profile whose customer id differs from the logged-in customer's is reported at
                // SEVERE level and left out of the result.
                if (pd.getCustomerId() != Integer.parseInt(Customer.getCustomerId())) {
                    // This is not the payment profile we are looking for...
                    new SystemReport(MellabexLib.app, "PaymentData", SystemReport.SEVERE, "The payment profile isn't for the logged in customer", "Logged in customer: " + Customer.getFirstName() + " " + Customer.getLastName() + " with id " + Customer.getCustomerId() + ", payment profile received is payment profile with id " + pd.getProfileId() + " for customer with id " + pd.getCustomerId());
                    // Stop reading the remaining profiles
                    i += 1000;
                } else {
                    result.add(result.size() - 1, pd);
                }
            }
        } catch (org.json.JSONException e) { // "paymentProfile" was not an array, so read it as a single profile object
            // The single-object form reads no customer id, so that id stays 0, and its profile is
            // always marked selected.
            JSONObject json_item = new JSONObject(json_data.getString("paymentProfile"));

            int id = -1;
            int expiry = -1;
            String number = "";
            String type = "";

            if (json_item.has("id")) {
                id = json_item.getInt("id");
            }
            if (json_item.has("cardExpiry")) {
                expiry = Integer.parseInt(json_item.getString("cardExpiry"));
            }
            if (json_item.has("name")) {
                number = json_item.getString("name");
            }
            if (json_item.has("cardType")) {
                type = json_item.getString("cardType").trim().toLowerCase(LocaleUtils.getAppLocale());
            }
            PaymentData pd = new PaymentData(id, type.equals("visa")? 0:1, expiry, number);
            pd.setSelected(true);
            result.add(result.size() - 1, pd);
        }

        return result;
    }
    /**
     * Reads the reply to creating a profile. The result carries only the new id, which is -1 when
     * absent, and whether a security check is needed, which is false when absent.
     */
    public static PaymentData processNewPaymentProfilesResult(JSONObject json_data) throws JSONException {
        int id = -1;
        boolean needsCheck = false;

        if (json_data.has("id")) {
            id = json_data.getInt("id");
        }
        if (json_data.has("securityCheckEnabled")) {
            needsCheck = json_data.getBoolean("securityCheckEnabled");
        }
        PaymentData pd = new PaymentData(id);
        pd.setNeedsSecurityCheck(needsCheck);
        return pd;
    }

    /**
     * Only the profile id and the CVV are restored, in the order writeToParcel writes them, and
     * every other field takes its default value.
     */
    public PaymentData(Parcel in) {
        mProfileId = in.readInt();
        mCVV = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mProfileId);
        out.writeInt(mCVV);
    }

    /** Static field used to regenerate object, individually or as arrays */
    public static final Parcelable.Creator<PaymentData> CREATOR = new Parcelable.Creator<PaymentData>() {
        public PaymentData createFromParcel(Parcel pc) {
            return new PaymentData(pc);
        }
        public PaymentData[] newArray(int size) {
            return new PaymentData[size];
        }
    };
}
