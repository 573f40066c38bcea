/*
 * Shows one booking's details inside a BookingDetailsv2 activity, fills the layout from the
 * activity's BookingData, and keeps it current while the fragment is resumed. onActivityCreated
 * must run first: it takes the activity's data into mBooking and calls initUI, which reads that
 * field. onResume schedules a server fetch after 5 s; each fetch that returns data replaces
 * mBooking, calls initUI again and broadcasts the status, then schedules the next fetch for as
 * long as the handler field is set. onPause clears that handler and cancels both background tasks,
 * which ends the loop. Radio and temperature choices come back from selector activities and are
 * posted to the server, and cancel or return-journey actions are passed on to the host activity.
 */
package com.mellabex.library.booking.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellabex.library.R;
import com.mellabex.library.UbiFragment;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.booking.BookingDetailsv2;
import com.mellabex.library.booking.BookingOption;
import com.mellabex.library.booking.options.BookingOptionRadioStationSelectorActivity;
import com.mellabex.library.booking.options.BookingOptionTemperatureSelectorActivity;
import com.mellabex.library.businessLogic.BusinessLogic;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.networkutils.commands.CancelBookingNetworkCommand;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CurrencyUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MellabexServerCommunications;
import com.mellabex.library.viewsutils.DateDisplay;
import com.mellabex.library.viewsutils.IconFontUtils;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.iconviews.UbiIconTextView;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class BookingInfoV3 extends UbiFragment
{
    /**
     * Request codes let onActivityResult tell the two selector activities apart; they only need to
     * differ from each other.
     */
    private static final int INTENT_RADIO_STATION_REQUEST_CODE = 1;
    private static final int INTENT_TEMPERATURE_REQUEST_CODE = 2;
    /**
     * Used both as the progress bar's maximum and as the count at which ProgressUpdater wraps back
     * to zero, so the two always agree.
     */
    private static final int TOTAL_WAITING_TIME_MS = 20000;
    /**
     * Fallback temperature when the booking has no requested_temperature option; the button shows
     * it with a °C suffix, e.g. "18°C".
     */
    public static final String DEFAULT_TEMPERATURE_BOOKING_OPTION = "18";
    /**
     * Delay before the first fetch after onResume and between the end of one fetch and the start
     * of the next.
     */
    private static final int BOOKING_DETAILS_FETCH_INTERVAL_MS = 5000;
    private TextView mBookingIdTV;
    private TextView mPickupAddressTV;
    private TextView mDropoffAddressTV;
    private UbiIconTextView mJourneyTimeITV;
    private UbiIconTextView mFlightDetailsTV;
    private TextView mJourneyDistanceTV;
    private TextView mVehicleType;
    private UbiIconTextView mPassengerITV;
    private UbiIconTextView mLuggageITV;
    private UbiTextView mNotesTV;
    private UbiActionButton mRadioOptionB;
    private UbiActionButton mTemperatureOptionB;
    private TextView mFareTV;
    private UbiTextView mSupplierTV;
    private UbiTextView mStatusTV;
    private ProgressBar mWaitingStatusProgresPB;
    /**
     * Starts as the host activity's mData and is replaced by each non-null fetch result; this
     * class never writes the new object back to the activity's field.
     */
    private BookingData mBooking;
    private UbiIconTextView mPaymentTypeITV;
    /**
     * Non-null only between onResume and onPause, and onPostExecute reads it to decide whether to
     * schedule another fetch.
     */
    private Handler mBookingDetailsFetchHandler = null;
    private BookingDetailsAsyncTask mBookingDetailsFetcherAsyncTask = null;
    private ProgressUpdater mWaitingForBookingProgressUpdater = null;
    private String mSelectedBookingOptionRadioStation;
    private String mSelectedBookingOptionTemperature;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("newlog", "onCreateView: BookingInfov3");
        View view = inflater.inflate(R.layout.b_bookinginfo_v3, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Casting means this fragment can only be hosted by BookingDetailsv2; the data must
        // already be there because initUI reads it right away.
        mBooking = ((BookingDetailsv2) getActivity()).mData;

        initUI();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A Handler created here is bound to the main thread, so the posted Runnable and the
        // AsyncTask start both happen on the UI thread, as AsyncTask requires.
        mBookingDetailsFetchHandler = new Handler();
        mBookingDetailsFetchHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBookingDetailsFetcherAsyncTask = new BookingDetailsAsyncTask();
                // The first fetch runs on the thread pool; later fetches, started from
                // onPostExecute, use execute() and the default executor.
                mBookingDetailsFetcherAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, BOOKING_DETAILS_FETCH_INTERVAL_MS);

    }

    @Override
    public void onPause() {
        super.onPause();

        // Setting the handler to null is what stops polling: a fetch that still completes after
        // this sees null in onPostExecute and does not schedule another.
        if (mBookingDetailsFetchHandler != null) {
            mBookingDetailsFetchHandler.removeCallbacksAndMessages(null);
            mBookingDetailsFetchHandler = null;
        }

        if (mWaitingForBookingProgressUpdater != null) {
            mWaitingForBookingProgressUpdater.cancel(true);
            mWaitingForBookingProgressUpdater = null;
        }

        if (mBookingDetailsFetcherAsyncTask != null) {
            // cancel(true) means onPostExecute is not called for this task, so a result that
            // arrives late is dropped instead of redrawing a paused fragment.
            mBookingDetailsFetcherAsyncTask.cancel(true);
            mBookingDetailsFetcherAsyncTask = null;
        }
    }

    /**
     * Returns the value of the first option named preferred_radio_station, ignoring case. If there
     * is no option list or no matching entry, it falls back to the first item of the
     * radio_stations array, or "" if that array is empty.
     */
    private String getSelectedRadioBookingOption() {
        ArrayList<BookingOption> bookingOptions = mBooking.getBookingOptions();
        String radioStations[];

        if (bookingOptions != null) {
            for (BookingOption bookingOption : bookingOptions) {
                if (bookingOption.getName().equalsIgnoreCase("preferred_radio_station")) {
                    return bookingOption.getValue();
                }
            }
        } else {
            radioStations = getActivity().getResources().getStringArray(R.array.radio_stations);

            return (radioStations != null && radioStations.length > 0) ? radioStations[0] : "";
        }

        radioStations = getActivity().getResources().getStringArray(R.array.radio_stations);

        return (radioStations != null && radioStations.length > 0) ? radioStations[0] : "";

    }

    /**
     * Same lookup as the radio option, for requested_temperature; on a null list or no match the
     * result is "18".
     */
    private String getSelectedTemperatureBookingOption() {
        ArrayList<BookingOption> bookingOptions = mBooking.getBookingOptions();

        if (bookingOptions != null) {
            for (BookingOption bookingOption : bookingOptions) {
                if (bookingOption.getName().equalsIgnoreCase("requested_temperature")) {
                    return bookingOption.getValue();
                }
            }
        } else {
            return DEFAULT_TEMPERATURE_BOOKING_OPTION;
        }

        return DEFAULT_TEMPERATURE_BOOKING_OPTION;
    }

    /**
     * Maps the server's numeric status to a display string, where several ids share one label
     * (e.g. 1 and 2 both give bd_status_booked). Any id not listed returns "", which leaves the
     * status text blank.
     */
    private String getStatusForStatusId(int status)
    {
        String ret = "";

        if(status == 0){
            ret = getResources().getString(R.string.bd_status_new);
        }else if((status == 1) || (status == 2)){
            ret = getResources().getString(R.string.bd_status_booked);
        }else if(status == 3){
            ret = getResources().getString(R.string.bd_status_executed);
        }else if((status == 6) || (status == 73) || (status == 74)){
            ret = getResources().getString(R.string.bd_status_billed);
        }else if(status == 71){
            ret = getResources().getString(R.string.bd_status_refunded_by_company);
        }else if(status == 72){
            ret = getResources().getString(R.string.bd_status_refunded_by_admin);
        }else if(status == 4){
            ret = getResources().getString(R.string.bd_status_cancelled_by_user);
        }else if(status == 44){
            ret = getResources().getString(R.string.bd_status_cancelled_by_account);
        }else if(status == 31){
            ret = getResources().getString(R.string.bd_status_no_show);
        }else if(status == 45){
            ret = getResources().getString(R.string.bd_status_cancelled_by_company);
        }else if(status == 46){
            ret = getResources().getString(R.string.bd_status_cancelled_by_admin);
        }else if(status == 5){
            ret = getResources().getString(R.string.bd_status_expired);
        }

        return ret;
    }

    /**
     * DecimalFormat "0.0" keeps one decimal place and always shows a leading digit, e.g. 12.36
     * becomes "12.4" and 0.5 stays "0.5".
     */
    private static String roundToOneDecimalPlaces(double distance){
        DecimalFormat df = new DecimalFormat("0.0");
        return df.format(distance);
    }

    /**
     * Runs once on creation and again after every successful fetch, so every step must be safe to
     * repeat: views are found again, listeners replaced and texts overwritten. Views are looked up
     * through the activity rather than this fragment's root, so the ids must be unique in the
     * activity's whole layout.
     */
    private void initUI()
    {
        mBookingIdTV = (TextView) getActivity().findViewById(R.id.b_bookinginfo_v3_bookingid_tv);
        mPickupAddressTV = (TextView)getActivity().findViewById(R.id.b_bookinginfo_v3_pickupaddressTV);
        mDropoffAddressTV = (TextView)getActivity().findViewById(R.id.b_bookinginfo_v3_dropoffaddressTV);
        mJourneyTimeITV = (UbiIconTextView)getActivity().findViewById(R.id.b_bookinginfo_v3_time_itv);
        mFlightDetailsTV = (UbiIconTextView)getActivity().findViewById(R.id.b_bookinginfo_v3_flight_details_itv);
        mJourneyDistanceTV = (TextView)getActivity().findViewById(R.id.b_bookinginfo_v3_distance_itv);
        mVehicleType = (TextView) getActivity().findViewById(R.id.b_bookinginfo_v3_vehicle_type_utv);
        mPassengerITV = (UbiIconTextView)getActivity().findViewById(R.id.b_bookinginfo_v3_passenger_count_itv);
        mLuggageITV = (UbiIconTextView)getActivity().findViewById(R.id.b_bookinginfo_v3_luggage_count_itv);
        mNotesTV = (UbiTextView) getActivity().findViewById(R.id.b_bookinginfo_v3_notes_utv);
        mRadioOptionB = (UbiActionButton) getActivity().findViewById(R.id.b_bookinginfo_v3_radio_option_b);
        mTemperatureOptionB = (UbiActionButton) getActivity().findViewById(R.id.b_bookinginfo_v3_temperature_option_b);
        mFareTV = (TextView) getActivity().findViewById(R.id.b_bookinginfo_v3_fare_tv);
        mPaymentTypeITV = (UbiIconTextView)getActivity().findViewById(R.id.b_bookinginfo_v3_payment_type_itv);
        mSupplierTV = (UbiTextView) getActivity().findViewById(R.id.b_bookinginfo_v3_supplier_tv);
        mStatusTV = (UbiTextView)getActivity().findViewById(R.id.b_bookinginfo_v3_status_tv);
        mWaitingStatusProgresPB = (ProgressBar) getActivity().findViewById(R.id.b_bookinginfo_v3_status_progress_pb);
        // The maximum is set before any progress is posted, so ProgressUpdater's values 1..20000
        // fill the bar across its full width.
        mWaitingStatusProgresPB.setMax(TOTAL_WAITING_TIME_MS);

        mBookingIdTV.setText(getString(R.string.cd_title_only) + " #" + mBooking.getId());
        mPickupAddressTV.setText(mBooking.getFrom().getFullAddress());
        mDropoffAddressTV.setText(mBooking.getTo().getFullAddress());

        String date = DateDisplay.getFormattedDateShort(mBooking.getDate(), getActivity());
        String time = DateDisplay.getTimeWithoutDate(mBooking.getDate());
        mJourneyTimeITV.setText(date + ", " + time);
        mJourneyTimeITV.setBackgroundDrawable(DynamicDrawables.getBookingDetailsTimeBackground(getResources()));
        mJourneyTimeITV.setTextColor(DynamicColors.getIconTextColor());

        if (mBooking.getFlightNo() != null && !mBooking.getFlightNo().equalsIgnoreCase("")) {
            mFlightDetailsTV.setVisibility(View.VISIBLE);
            mFlightDetailsTV.setText(mBooking.getFlightNo());
        } else {
            // INVISIBLE instead of GONE keeps the flight row's space, so the layout does not shift
            // when a refresh adds or removes a flight number.
            mFlightDetailsTV.setVisibility(View.INVISIBLE);
        }

        // A distance of zero or below sets no text, so the view keeps whatever it showed before:
        // its layout text, or the last refresh's value.
        if(mBooking.getJourneyDistance() > 0.0){
            mJourneyDistanceTV.setText(roundToOneDecimalPlaces(mBooking.getJourneyDistance()) + " km");
        }

        mVehicleType.setText(mBooking.getVehicleType().getName());
        mPassengerITV.setText(mBooking.getJourneyPassengers() + "");
        mLuggageITV.setText(mBooking.getmSelectedLugguage() + "");
        mNotesTV.setText(mBooking.getComments());

        mTemperatureOptionB.setTypeface(IconFontUtils.getIconFontTypeface());
        mRadioOptionB.setTypeface(IconFontUtils.getIconFontTypeface());

        // Selections are read from the booking only when it carries an option list; otherwise both
        // buttons get the disabled background and a " - " placeholder, and the selection fields
        // keep their earlier values. A refresh overwrites a local pick with whatever the server
        // now returns.
        if (mBooking.getBookingOptions() != null) {
            mSelectedBookingOptionRadioStation = getSelectedRadioBookingOption();
            mSelectedBookingOptionTemperature = getSelectedTemperatureBookingOption();
            mRadioOptionB.setText(IconFontUtils.getMusicIcon() + " " + mSelectedBookingOptionRadioStation);
            mTemperatureOptionB.setText(IconFontUtils.getSnowFlakeIcon() + " " + mSelectedBookingOptionTemperature + "\u00B0C");
            mTemperatureOptionB.setBackgroundDrawable(DynamicDrawables.getButtonAction(getResources()));
            mRadioOptionB.setBackgroundDrawable(DynamicDrawables.getButtonAction(getResources()));
        } else {
            mTemperatureOptionB.setBackgroundDrawable(DynamicDrawables.getDisabledButtonBackground(getResources()));
            mRadioOptionB.setBackgroundDrawable(DynamicDrawables.getDisabledButtonBackground(getResources()));
            mTemperatureOptionB.setText(IconFontUtils.getSnowFlakeIcon() + " - ");
            mRadioOptionB.setText(IconFontUtils.getMusicIcon() + " - ");
        }

        LinearLayout preferencesV = (LinearLayout) getActivity().findViewById(R.id.b_bookinginfo_v3_preferences_ll);
        // The whole preferences block and each button are shown or hidden separately by
        // BusinessLogic flags, so one option can be hidden while the other stays visible.
        if (BusinessLogic.isBookingOptionsEnabled()) {
            preferencesV.setVisibility(View.VISIBLE);
        } else {
            preferencesV.setVisibility(View.GONE);
        }

        if (BusinessLogic.isBookingOptionRadioStationEnabled()) {
            mRadioOptionB.setVisibility(View.VISIBLE);
        } else {
            mRadioOptionB.setVisibility(View.GONE);
        }

        if (BusinessLogic.isBookingOptionTemperatureEnabled()) {
            mTemperatureOptionB.setVisibility(View.VISIBLE);
        } else {
            mTemperatureOptionB.setVisibility(View.GONE);
        }

        // Metered pricing is shown only for a metered fare whose status is neither 3 nor 6; in
        // those two statuses, and for any other fare type, the stored price is shown instead. A
        // metered booking with no pricing object leaves the fare text unchanged.
        if(mBooking.getFareType().equalsIgnoreCase("metered") &&
                mBooking.getStatusId() != 3 &&
                mBooking.getStatusId() != 6) {
            if (mBooking.getMeteredPricing() != null) {
                if (mBooking.getMeteredPricing().isFromExternalMeter()) {
                    mFareTV.setText(getString(R.string.b_su_metered_fare));
                } else {

                    String formattedPickupPrice = CurrencyUtils.getFormattedCurrencyWithSymbol(
                            mBooking.getMeteredPricing().getPickupPrice(),
                            mBooking.getCurrency());
                    String formattedPricePerMin = CurrencyUtils.getFormattedCurrencyWithSymbol(
                            mBooking.getMeteredPricing().getPricePerMin(),
                            mBooking.getCurrency());
                    String distanceUnit = mBooking.getMeteredPricing().getDistanceUnit();
                    double priceForDistanceUnit = mBooking.getMeteredPricing().getPricePerDistance();
                    // For a "mi" unit the per-distance price is multiplied by 1.609 before
                    // formatting, e.g. 2.00 becomes 3.218 and is shown as that amount "/mi".
                    if(distanceUnit.equals("mi")) priceForDistanceUnit *= 1.609;

                    String formattedPricePerDistance = CurrencyUtils.getFormattedCurrencyWithSymbol(
                            priceForDistanceUnit, mBooking.getCurrency());
                    // Builds text such as "£3.00 + £1.50/km + £0.20/min" from pickup price,
                    // distance price and per-minute price, each formatted with the booking's
                    // currency.
                    String price = formattedPickupPrice + " + " + formattedPricePerDistance + "/" + distanceUnit +
                            " + " + formattedPricePerMin + "/min";
                    mFareTV.setText(price);
                }
            }
        }else {
            if(mBooking.getPrice() != null) mFareTV.setText(mBooking.getFormattedPrice(mBooking.getPrice()));
        }

        TextView supplierLabelTV = (TextView) getActivity().findViewById(R.id.b_bookinginfo_v3_supplier_label_tv);

        // The phone goes on its own line under the company name so Linkify below can find it; with
        // no company name the label and value are both hidden.
        if (mBooking.getCompanyName() != null) {
            if (mBooking.getCompanyPhone() != null){
                mSupplierTV.setText(mBooking.getCompanyName() + "\n" + mBooking.getCompanyPhone());
            } else {
                mSupplierTV.setText(mBooking.getCompanyName());
            }

            supplierLabelTV.setVisibility(View.VISIBLE);
            mSupplierTV.setVisibility(View.VISIBLE);
        } else {
            supplierLabelTV.setVisibility(View.GONE);
            mSupplierTV.setVisibility(View.GONE);
        }

        // make sure the phone number is hyperlinked in the mSupplierTV
        Linkify.addLinks(mSupplierTV, Linkify.PHONE_NUMBERS);

        mStatusTV.setText(getStatusForStatusId(mBooking.getStatusId()));
        mWaitingStatusProgresPB.setProgressDrawable(DynamicDrawables.getHorizontalProgressBarDrawable(getResources()));

        // Status 0 shows an endless progress bar. The updater is only started when none is
        // running, so repeated initUI calls do not stack tasks, and any other status stops and
        // clears it.
        if (mBooking.getStatusId() == 0) {
            mWaitingStatusProgresPB.setVisibility(View.VISIBLE);

            if (mWaitingForBookingProgressUpdater == null) {
                mWaitingForBookingProgressUpdater = new ProgressUpdater();
                AsyncTaskExecutor.execute(mWaitingForBookingProgressUpdater);
            }
        } else {
            mWaitingStatusProgresPB.setVisibility(View.INVISIBLE);

            if (mWaitingForBookingProgressUpdater != null) {
                mWaitingForBookingProgressUpdater.cancel(true);
                mWaitingForBookingProgressUpdater = null;
            }
        }
        Log.d("msnew", "initUI: "+mBooking.getPaymentType());
        // Card and cash are matched explicitly; any other payment type, including unknown values,
        // is displayed as account.
        if (mBooking.getPaymentType() == BookingData.PAYMENT_CARD) {
            mPaymentTypeITV.setIcon(getString(R.string.icon_font_card_profile));
            mPaymentTypeITV.setText(getString(R.string.card));
        } else if (mBooking.getPaymentType() == BookingData.PAYMENT_CASH){
            mPaymentTypeITV.setIcon(getString(R.string.icon_font_money));
            mPaymentTypeITV.setText(getString(R.string.cash));
        }else {
            mPaymentTypeITV.setIcon(getString(R.string.icon_font_card_account));
            mPaymentTypeITV.setText(getString(R.string.account));
        }
        mRadioOptionB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), BookingOptionRadioStationSelectorActivity.class);
                // The current selection is passed so the selector can start on it, and the result
                // comes back to onActivityResult under request code 1.
                intent.putExtra("selected_radio_station", mSelectedBookingOptionRadioStation);
                startActivityForResult(intent, INTENT_RADIO_STATION_REQUEST_CODE);
            }
        });

        mTemperatureOptionB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), BookingOptionTemperatureSelectorActivity.class);
                intent.putExtra("selected_temperature", mSelectedBookingOptionTemperature);
                startActivityForResult(intent, INTENT_TEMPERATURE_REQUEST_CODE);
            }
        });

        LinearLayout bottomButtonsLayout = (LinearLayout) getActivity().findViewById(R.id.b_bookinginfo_v3_bottom_buttons_ll);
        bottomButtonsLayout.setBackgroundColor(DynamicColors.getNavigationBarBackgroundColor());

        UbiActionButton bookReturnB = (UbiActionButton)getActivity().findViewById(R.id.b_bookinginfo_v3_book_return_b);
        bookReturnB.setBackgroundDrawable(DynamicDrawables.getButtonAction(getResources()));
        UbiActionButton cancelBookingB = (UbiActionButton) getActivity().findViewById(R.id.b_bookinginfo_v3_cancel_booking_b);
        cancelBookingB.setBackgroundDrawable(DynamicDrawables.getButtonAction(getResources()));

        bookReturnB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BookingDetailsv2) getActivity()).bookReturnJourney();
            }
        });

        cancelBookingB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling asks for confirmation first; only the confirm callback sends the
                // network command, which reports to the activity's own cancel response handler.
                DialogUtils.showTwoButtonDialog(getActivity(),
                        getResources().getString(R.string.app_name),
                        getResources().getString(R.string.bd_cancel_b) + " ?",
                        new DialogResponseHandlerInterface() {
                            @Override public void onConfirmationSelection(Object data) {
                                new CancelBookingNetworkCommand().execute(getActivity(), ((BookingDetailsv2) getActivity()).mCancelBookingResponseHandler, mBooking);
                            }

                            @Override public void onCancellationSelection() {

                            }
                        });
            }
        });

        // Changing options and cancelling are allowed only for statuses 0, 1 and 2; in every other
        // status both option buttons are disabled and the cancel button is removed from the
        // layout.
        if (mBooking.getStatusId() == 0 || mBooking.getStatusId() == 1 || mBooking.getStatusId() == 2) {
            mTemperatureOptionB.setEnabled(true);
            mRadioOptionB.setEnabled(true);
            cancelBookingB.setVisibility(View.VISIBLE);
        } else {
            mTemperatureOptionB.setEnabled(false);
            mRadioOptionB.setEnabled(false);
            cancelBookingB.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == INTENT_RADIO_STATION_REQUEST_CODE) {
            // A result is accepted only with RESULT_OK and a non-null Intent, so backing out of
            // the selector changes nothing.
            if (resultCode == Activity.RESULT_OK && data != null) {
                mSelectedBookingOptionRadioStation = data.getStringExtra("selected_radio_station");
                mRadioOptionB.setText(IconFontUtils.getMusicIcon() + " " + mSelectedBookingOptionRadioStation);
                mRadioOptionB.setBackgroundDrawable(DynamicDrawables.getButtonAction(getResources()));
                // The new value updates the button and is sent to the server but is not added to
                // mBooking's option list, so the next refresh shows it only once the server
                // returns it.
                sendBookingOptionToServer(generateRadioStationsBookingOptionServerParam());
            }
        } else if (requestCode == INTENT_TEMPERATURE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                mSelectedBookingOptionTemperature = data.getStringExtra("selected_temperature");
                mTemperatureOptionB.setText(IconFontUtils.getSnowFlakeIcon() + " " + mSelectedBookingOptionTemperature + "\u00B0C");
                mTemperatureOptionB.setBackgroundDrawable(DynamicDrawables.getButtonAction(getResources()));
                sendBookingOptionToServer(generateTemperatureBookingOptionServerParam());
            }
        }
    }

    /**
     * Posts on a plain background thread because the call does network I/O; the result is not
     * read, so a failed send is not reported to the user.
     */
    private void sendBookingOptionToServer(final String bookingOptionParam) {
        new Thread() {
            @Override
            public void run() {
                MellabexServerCommunications.sendBookingOptionToServer(mBooking.getId() + "", bookingOptionParam);
            }
        }.start();
    }

    /**
     * Builds a single option object such as {"name":"preferred_radio_station","value":"<station>"}
     * as a string for the server call.
     */
    private String generateRadioStationsBookingOptionServerParam() {
        JSONObject json = new JSONObject();

        try {
            json.put("name", "preferred_radio_station");
            json.put("value", mSelectedBookingOptionRadioStation);
        } catch (JSONException e) {
            Logger.LOG_E(BookingInfoV3.class.getSimpleName() + "/preferred_radio_station", e);
        }

        return json.toString();
    }

    /**
     * Same format as the radio option, using requested_temperature as the name and the chosen
     * temperature as the value.
     */
    private String generateTemperatureBookingOptionServerParam() {
        JSONObject json = new JSONObject();

        try {
            json.put("name", "requested_temperature");
            json.put("value", mSelectedBookingOptionTemperature);
        } catch (JSONException e) {
            Logger.LOG_E(BookingInfoV3.class.getSimpleName() + "/preferred_radio_station", e);
        }

        return json.toString();
    }

    /**
     * Animates the waiting bar by counting up on a background thread and publishing each count;
     * onProgressUpdate applies it on the UI thread.
     */
    private class ProgressUpdater extends AsyncTask<Void, Integer, Void>
    {
        @Override
        protected Void doInBackground(Void... params) {
            int i = 0;

            while (!isCancelled()) {
                // The counter is incremented before publishing, so values run 1..20000; when 20000
                // has been posted it resets to 0 and the next post is 1, restarting the bar from
                // empty.
                publishProgress(++i);

                try {
                    // A 1 ms sleep per step makes one full sweep take at least about 20 seconds,
                    // depending on how long each sleep actually lasts.
                    Thread.sleep(1);
                } catch (InterruptedException ex) {}

                if (i == TOTAL_WAITING_TIME_MS) {
                    i = 0;
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            mWaitingStatusProgresPB.setProgress(values[0]);
        }
    }

    /**
     * One polling round: the fetch runs off the UI thread, then the result is applied and the next
     * round is scheduled on the UI thread.
     */
    private class BookingDetailsAsyncTask extends AsyncTask<Void, Void, BookingData>
    {
        @Override
        protected BookingData doInBackground(Void... params) {
            // The id from the current booking is sent as a string, and the returned object is used
            // in place of the old one.
            BookingData booking = MellabexServerCommunications.getBookingDetails(Integer.toString(mBooking.getId()));
            return booking;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(BookingData booking) {
            super.onPostExecute(booking);

            // A null result, e.g. a failed request, keeps the old data and screen but still lets
            // the next round be scheduled below.
            if (booking != null) {
                mBooking = booking;

                initUI();

                // Other components are told the current status on every successful fetch, whether
                // or not the status changed.
                Intent intent = new Intent("com.mellabex.library.booking.BOOKING_STATUS_CHANGED");
                intent.putExtra("booking_status", mBooking.getStatusId());

                MellabexLib.app.getApplicationContext().sendBroadcast(intent);
            }

            // Polling continues only while the fragment is resumed; the task field is cleared
            // first so onPause does not cancel a task that has already finished.
            if (mBookingDetailsFetchHandler != null) {
                mBookingDetailsFetcherAsyncTask = null;
                mBookingDetailsFetchHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mBookingDetailsFetcherAsyncTask = new BookingDetailsAsyncTask();
                        mBookingDetailsFetcherAsyncTask.execute();
                    }
                }, BOOKING_DETAILS_FETCH_INTERVAL_MS);
            }
        }
    }
}
