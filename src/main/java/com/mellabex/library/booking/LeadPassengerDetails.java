/*
 * Edits who the lead passenger is for a booking made on someone else's behalf. onCreate reads the
 * BookingData parcel from the intent and closes at once if there is none. initUI binds and
 * pre-fills the form. submit validates the fields and returns the updated booking under the same
 * extra key with RESULT_OK. When the booking is already for another person, a second button
 * switches it back to the signed-in customer. Back returns RESULT_CANCELED.
 */
package com.mellabex.library.booking;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.buttons.UbiStandardButton;
import com.mellabex.library.viewsutils.textviews.UbiDialogTextView;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

public class LeadPassengerDetails extends UbiActivity {

    private UbiActionButton     mSubmit;
    private UbiStandardButton   mSubmitDefault;
    
    private UbiEditText         mFirst, mLast, mCode, mNumber;

    private BookingData         mBooking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Disables the window's enter and exit animations for this screen.
        getWindow().setWindowAnimations(0);
        
        setContentView(R.layout.b_lead_passenger_details);
        
        try {
            // The same extra key is used when the result is sent back, so the caller reads the
            // booking the way it wrote it.
            mBooking = getIntent().getParcelableExtra("com.mellabex.library.model.BookingData");
        } catch (Exception e) {
            // If unparcelling throws, the failure is reported and the activity closes without
            // setting a result.
            new SystemReport(this, e, "UbiC/LeadPassengerDetails", SystemReport.SEVERE);
            Logger.LOG("UbiC/LeadPassengerDetails", "No booking could be retrieved from the intent");

            finish();
            return;
        }

        // A missing extra also closes the screen, because initUI and submit both dereference
        // mBooking.
        if (mBooking == null) {
            finish();
            return;
        }

        initUI();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        UbiAnalytics.getInstance().trackScreen("Lead Passenger Details");
    }

    private void initUI() {
        mSubmit = (UbiActionButton) findViewById(R.id.submit);
        mSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submit();
            } // end onClick method
        });

        mFirst = (UbiEditText) findViewById(R.id.firstName);
        mLast = (UbiEditText) findViewById(R.id.lastName);
        mCode = (UbiEditText) findViewById(R.id.phoneCode);
        mNumber = (UbiEditText) findViewById(R.id.phoneNumber);

        // This is only a default, and it is overwritten below when the booking already names
        // another passenger.
        mCode.setText(Customer.getPhoneNumberCountryCode()); // default to the current customer's country code

        // Only an existing other-customer booking is pre-filled and gets the revert button. A
        // fresh form starts empty apart from the code.
        if(mBooking.isForOtherCustomer()) {
            mFirst.setText(mBooking.getOtherCustomerFirstName());
            mLast.setText(mBooking.getOtherCustomerLastName());
            mCode.setText(mBooking.getOtherCustomerPhoneCode());
            mNumber.setText(mBooking.getOtherCustomerPhone());

            mSubmitDefault = (UbiStandardButton) findViewById(R.id.submitDefault);
            mSubmitDefault.setVisibility(View.VISIBLE);
            mSubmitDefault.setText(getResources().getString(R.string.b_lpd_select_default) + " " + Customer.getDisplayName());
            mSubmitDefault.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Only the flag is cleared. The other-customer names and phone stay in the
                    // booking but are no longer marked as in use.
                    mBooking.setForOtherCustomer(false);

                    Intent iData = new Intent();
                    iData.putExtra("com.mellabex.library.model.BookingData", mBooking);
                    setResult(RESULT_OK, iData);

                    finish();
                } // end onClick method
            });
        }

        // In that configuration the title view is hidden.
        if(MellabexLib.is118()) setUp118Fonts();
    }
    
    private void setUp118Fonts() {
    	UbiTextView title = (UbiTextView) findViewById(R.id.txtTitle);
    	title.setVisibility(View.GONE);
    }
    
    private void submit() {
        // Collects one newline-prefixed label per empty field, in the order first name, code,
        // phone. For example, an empty code and phone append two lines.
        String toBeAdded = "";
        boolean someFieldMissing = false;

        // Whitespace-only input counts as empty. Last name is never checked, so it may be returned
        // blank.
        if(mFirst.getText().toString().trim().equals("")) {
            toBeAdded += "\n" + getResources().getString(R.string.b_lpd_first);
            someFieldMissing = true;
        }

        if(mCode.getText().toString().trim().equals("")) {
            toBeAdded += "\n" + getResources().getString(R.string.b_lpd_code);
            someFieldMissing = true;
        }

        if(mNumber.getText().toString().trim().equals("")) {
            toBeAdded += "\n" + getResources().getString(R.string.b_lpd_phone);
            someFieldMissing = true;
        }

        if(someFieldMissing) {
            showMessageToUser(getResources().getString(R.string.b_lpd_missing_title),
                              getResources().getString(R.string.b_lpd_missing_message) + toBeAdded);
        } else {
            // Values are stored trimmed, matching the trimmed checks above.
            mBooking.setOtherCustomerFirstName(mFirst.getText().toString().trim());
            mBooking.setOtherCustomerLastName(mLast.getText().toString().trim());
            mBooking.setOtherCustomerPhoneCode(mCode.getText().toString().trim());
            mBooking.setOtherCustomerPhone(mNumber.getText().toString().trim());
            mBooking.setForOtherCustomer(true);

            Intent iData = new Intent();
            iData.putExtra("com.mellabex.library.model.BookingData", mBooking);
            setResult(RESULT_OK, iData);

            finish();
        }
    }

    /**
     * Shows a one-button dialog with the given title and message on the dynamic dialog background
     * colour. The button only dismisses it.
     */
    private void showMessageToUser(String title,
                                   String message) {
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(title);
        dialog.setContentView(R.layout.error_one_button);

        UbiDialogTextView messageTV = (UbiDialogTextView) dialog.findViewById(R.id.message);
        messageTV.setText(message);

        ScrollView contentBack = (ScrollView) dialog.findViewById(R.id.mainSV);
        contentBack.setBackgroundColor(DynamicColors.getDialogMessageBackgroundColor());

        UbiActionButton yes = (UbiActionButton) dialog.findViewById(R.id.yes);

        yes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        }); // end onClick method

        // Any exception from show is caught and ignored, so the user simply stays on the form.
        try {
            dialog.show();
        } catch (Exception error) {}
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Cancelling returns no data, so the booking edits made here are not passed back.
        setResult(RESULT_CANCELED);
        finish();
    }

}
