/*
 * Runs the booking summary screen: it takes a BookingData and a list of vehicle types from the
 * launching intent, asks the server for a quote, shows the route, time, passengers, comments,
 * voucher and payment choices, and finally posts the booking. onResume decides through loadData
 * whether a fresh quote is needed; GetQuoteNetworkCommand reports back to
 * mGetQuoteResponseHandler, which shows the price, opens a redirect page in the WebView, or shows
 * an error. submitBooking is a chain of checks (login, phone verification, voucher warnings, card
 * choice, top-up, flight number), and most checks start another activity whose result in
 * onActivityResult calls submitBooking again. Once every check passes, a confirmation dialog runs
 * SubmitBookingTask, which may first require a card security check through
 * CreatePaymentTransactionForBookingTask. All of these steps share mBooking, mPaymentType, mCard
 * and the reload flags, so the order in which they are set matters.
 */
package com.mellabex.library.booking;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.booking.views.OptionsRow;
import com.mellabex.library.booking.views.VehiclePicker;
import com.mellabex.library.company.CompanyListv2;
import com.mellabex.library.customer.CustomerSummary;
import com.mellabex.library.customer.login.controller.LoginRegisterV2Activity;
import com.mellabex.library.data.DBHelper;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;
import com.mellabex.library.location.MyLocation;
import com.mellabex.library.model.Booking;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.JourneyOptionalData;
import com.mellabex.library.model.MeteredPricing;
import com.mellabex.library.model.PaymentData;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.model.Quote;
import com.mellabex.library.model.VehicleTypeData;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.networkutils.commands.GetQuoteNetworkCommand;
import com.mellabex.library.otheractivities.Terms;
import com.mellabex.library.payment.CardSecurityCheck;
import com.mellabex.library.payment.PaymentCardsList;
import com.mellabex.library.payment.PaymentsProfile;
import com.mellabex.library.payment.TopUpAccount;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CurrencyUtils;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.utils.MellabexServerCommunications;
import com.mellabex.library.utils.Validation;
import com.mellabex.library.viewsutils.DateDisplay;
import com.mellabex.library.viewsutils.MyProgressDialog;
import com.mellabex.library.viewsutils.UIUtils;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.buttons.UbiStandardButton;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.iconviews.UbiIconTextView;
import com.mellabex.library.viewsutils.textviews.UbiColouredTextView;
import com.mellabex.library.viewsutils.textviews.UbiDialogTextView;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

public class Summary extends UbiActivity{
	/**
	 * Appended as it stands to the redirect URL in handleBookingRedirect. It begins with "&", so
	 * it only adds parameters to a query string that is already present in the URL.
	 */
	private final static String REDIRECT_URL_ANALYTICS = "&utm_source=TaxiBookingApp&utm_medium=Android&utm_campaign=InResort";
	/**
	 * Request codes passed to startActivityForResult. onActivityResult tells the returning screens
	 * apart by these values, together with Validation.ACTIVITY_EDIT_PROFILE.
	 */
	private final static int ACTIVITY_PLACE_EDIT = 1, ACTIVITY_COMMENTS = 2, ACTIVITY_LOGIN = 3, ACTIVITY_CARD = 4, ACTIVITY_TOPUP = 5, ACTIVITY_PASSENGER = 6, SECURITY_CHECK = 7;
	private BookingData mBooking = null;
	private UbiIconTextView mLuggageITV, mPassengerITV;
	/**
	 * Working copy of the passenger count. getQuote and SubmitBookingTask write it back into
	 * mBooking, so it must be updated whenever the booking's count changes, as the options Done
	 * listener does.
	 */
	private int mPassengers = 1;
	private MyProgressDialog mProgressDialog = null;
	private RelativeLayout mLlPassengerSelection;
	private UbiActionButton mSubmitBookingB = null;
	/**
	 * mDoNotReload is set before returning from a child screen so that the next onResume skips
	 * loadData, and onResume clears it again. mBookingNow is true from submitBooking until
	 * SubmitBookingTask finishes, and it stops onResume from requesting a new quote. mFirstLoad is
	 * true only until the end of the first onResume. mNoRating mutes the rating listener in
	 * showPassengers_old.
	 */
	private boolean mBookingConfirmed = false, mFirstLoad = false, mSecurityChecked = false, mNoRating = false, mDoNotReload = false, mActive = false, mFromMap = false, mBookingNow = false, mShowVehiclesSearch = false, mBackgroundVehicleSearch = false;
	/**
	 * Card chosen in PaymentCardsList. While it is null and the payment type is card,
	 * submitBooking sends the user to pick a card. Error paths reset it to null after
	 * removeStoredCVV, which reads it.
	 */
	private PaymentData mCard = null;
	private RelativeLayout mQuoteRL;
	private UbiTextView mQuoteTV, mTermsAndConditionsTV, mMeteredBaseFareTV, mMeteredPerMinTV, mMeteredPerDistanceTV;
	private UbiIconTextView mCashButton = null, mPrepaidButton = null, mCardButton = null, mAccountButton = null, mMeteredCashB, mMeteredCardB, mMeteredAccountB;
	/**
	 * mSecuredTransactionId is filled from the payment transaction response and sent with the
	 * booking once mSecurityChecked is true. mPaymentType holds one of the PAYMENT_* values. Its
	 * start value 0 equals PAYMENT_CASH, which showQuote treats as "not chosen yet" and replaces
	 * with the first payment type the booking offers.
	 */
	private int mSecuredTransactionId = 0, mPaymentType = 0;
	/**
	 * QUOTE_TEXT_ROTATE_TIME is the delay in milliseconds between changes of the "getting quote"
	 * message.
	 */
	private final int PAYMENT_CASH = 0, PAYMENT_PREPAID = 1, PAYMENT_CARD = 2, PAYMENT_ACCOUNT = 3, QUOTE_TEXT_ROTATE_TIME = 3000;
	/**
	 * mIsGettingQuote runs from getQuote until the quote response arrives; the message rotation
	 * stops once it is false. mPaymentTypeCheckDone records that the card-or-prepaid question has
	 * been answered, so submitBooking does not ask it again.
	 */
	private boolean mIsGettingQuote = false, mPaymentTypeCheckDone = false;
	/**
	 * Set from the TopUpAccount result. SubmitBookingTask parses it as an integer and sends it as
	 * partialPaymentTransactionId; if parsing fails, the error is only logged.
	 */
	private String mTransactionId;
	private VehiclePicker mVehiclePicker;
	private List<VehicleTypeData> mVehicleTypes = null;
	/**
	 * Passed to the vehicle picker tabs and to the service level info dialog.
	 */
	private List<String[]> mServiceLevelsInfo = new ArrayList<>();
	/**
	 * Time of the last message rotation. It lets a second rotation chain see that a rotation
	 * happened too recently and stop.
	 */
	private long mTimeQuoteRotate;
	/**
	 * Created once in onCreate and reused. getQuote cancels any run still in progress before
	 * starting a new one, so only the latest request reports back.
	 */
	private GetQuoteNetworkCommand mGetQuoteNetworkCommand = null;
	private final Validation mValidation = new Validation(this);
	private LinearLayout mMeteredPricingContainerLL;
	private boolean mShouldProfileButtonBeShown = true;
	private boolean mShouldInfoButtonBeShown = false;
	private View mOptionsV = null;

	private OptionsRow mPassengerCountV = null;
	private OptionsRow mLuggageCountV = null;

	/**
	 * Saves the picker values. The passenger value goes into both mBooking and mPassengers,
	 * because getQuote later copies mPassengers into the booking and would otherwise overwrite the
	 * choice. The luggage value is written to both the large luggage field and the selected
	 * luggage field, and then the two summary labels are refreshed.
	 */
	private OnClickListener optionsPopUpDoneOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			mBooking.setJourneyPassengers(mPassengerCountV.getOptionValue());
			mPassengers = mBooking.getJourneyPassengers();

			mBooking.setLargeLuggage(mLuggageCountV.getOptionValue());
			mBooking.setmSelectedLugguage(mLuggageCountV.getOptionValue());
			mBooking.setLargeLuggage(mLuggageCountV.getOptionValue());
			hideOptionsPickerWithAnimation();


			mPassengerITV.setText(mBooking.getJourneyPassengers() + "");
			mLuggageITV.setText(mBooking.getmSelectedLugguage() + "");
		}
	};

	/**
	 * Attached to the dimmed backdrop: tapping outside the panel closes the popup without saving
	 * the picker values.
	 */
	private OnClickListener optionsPopUpHideClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			hideOptionsPickerWithAnimation();
		}
	};

	/**
	 * Toggles the popup. It is tracked in analytics only when opening, and closing this way also
	 * discards any unsaved picker changes.
	 */
	private OnClickListener optionsOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mOptionsV.getVisibility() == RelativeLayout.GONE) {
				showOptionsPopup();
				UbiAnalytics.getInstance().trackEvent("New Booking", "Passengers and Luggage", "Edit");
			} else {
				hideOptionsPickerWithAnimation();
			}
		}
	};


	/**
	 * The response arrives as [BookingData, Quote, MyHttpResponse], and the returned booking
	 * replaces mBooking before any check runs. The checks are tried in order: a usable quote (HTTP
	 * 200 and a positive quote id), then a Q301 redirect, then the Q401 to Q404 booking centre
	 * codes, and otherwise an error popup. Every path ends by clearing mIsGettingQuote and hiding
	 * the quoting text, which also stops the message rotation.
	 */
	private NetworkCommandResponseInterface mGetQuoteResponseHandler = new NetworkCommandResponseInterface() {

		@Override
		public void onNetworkCommandCompletedExecution(int withStatus, Object... andResponseParamsIfAny) {
			mBooking = (BookingData) andResponseParamsIfAny[0];
			Quote quote = (Quote)andResponseParamsIfAny[1];
			MyHttpResponse result = (MyHttpResponse)andResponseParamsIfAny[2];
			if(isQuoteAvailable(result)){
				showQuote(quote);
			}else if(isBookingRedirectRequired(quote, result)){
				handleBookingRedirect(quote.getRedirectUrlFromResponseParams());
			}else if(shouldBookingCenterBeDisplayed(quote, result)){
				handleDisplayBookingCentre(quote, result);
			}else{ 		
				showErrorMessageFromResponse(result);
				showScreenElementsHidingProgress();
			}
			showFlightNoRow();
			mIsGettingQuote = false;
			hideGettingQuote();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Passing 0 clears the window's animation style, so this screen appears without the usual
		// window transition.
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.b_summary);
		setSummaryActionBarTitle();
		Log.d("newms","onCreate: Summary 123");

		mGetQuoteNetworkCommand = new GetQuoteNetworkCommand();
		mFirstLoad = true;
		try{
			// Any exception in this block, including a missing booking extra (which fails at the
			// next call), is reported as severe and closes the screen before any views are wired.
			// The selected luggage is reset to 0 on every creation, which matches the luggage
			// picker being set to 0 below.
			mBooking = (BookingData) getIntent().getParcelableExtra("com.mellabex.library.model.BookingData");
			mBooking.setmSelectedLugguage(0);
			mVehicleTypes = getIntent().getParcelableArrayListExtra("com.mellabex.library.model.VehicleTypeData");
			if(getIntent().hasExtra("from_map"))
				mFromMap = getIntent().getExtras().getBoolean("from_map");

			// A vehicle type with an empty name and a pickup city means the vehicle must still be
			// resolved, so a background vehicle search starts. When not launched from the map, the
			// search also shows a progress dialog and the booking date is reset to now.
			if (mBooking != null && mBooking.getVehicleType() != null && mBooking.getVehicleType().getName().equals("") && mBooking.getFrom() != null && mBooking.getFrom().getCity() != null) {
				mBackgroundVehicleSearch = true;
				if (!mFromMap) {
					mShowVehiclesSearch = true;
					mBooking.setDateF(new Date());
				}
				AsyncTaskExecutor.execute(new GetAvailableVehicleTypeTask());
			}
		}catch(Exception e){
			new SystemReport(this, e, "UbiC/Summary", SystemReport.SEVERE);
			Logger.LOG("UbiC/Summary", "No booking could be retrieved from the intent");
			finish();
			return;
		}

		// Placed after the try block because the tab choice may read mBooking's vehicle type,
		// which only exists once the intent has been read.
		setUpNavigation();

		// A failing read falls back to one passenger.
		try{mPassengers = mBooking.getJourneyPassengers();
		}catch(Exception e){mPassengers = 1;}

		RelativeLayout rlOuter = (RelativeLayout) findViewById(R.id.rl_outer);
		rlOuter.setBackgroundColor(DynamicColors.getScreenBackgroundColor());

		mCashButton = (UbiIconTextView)findViewById(R.id.cash);
		mPrepaidButton = (UbiIconTextView)findViewById(R.id.prepaid);
		mCardButton = (UbiIconTextView)findViewById(R.id.card);
		mAccountButton = (UbiIconTextView)findViewById(R.id.btn_account);
		// Cash starts with the active text colour and card and account with the disabled colour.
		// All four buttons are then hidden until showQuote makes visible the ones this booking
		// allows.
		mCashButton.setTextSize(20);
		mCashButton.setText(getString(R.string.cash));
		mCashButton.setTextColor(DynamicColors.getActionButtonTextAndIconColor());

		mCashButton.setBackgroundDrawable(DynamicDrawables.getPaymentButtonLeftBackground(getResources()));

		mPrepaidButton.setTextSize(20);
		mCardButton.setTextSize(20);
		mCardButton.setText(getString(R.string.card));
		mCardButton.setTextColor(DynamicColors.getDisabledButtonTitleColor());
		mAccountButton.setTextSize(20);
		mAccountButton.setText(getString(R.string.account));
		mAccountButton.setTextColor(DynamicColors.getDisabledButtonTitleColor());
		mCashButton.setVisibility(View.GONE);
		mPrepaidButton.setVisibility(View.GONE);
		mCardButton.setVisibility(View.GONE);
		mAccountButton.setVisibility(View.GONE);

		mSubmitBookingB = (UbiActionButton)findViewById(R.id.submit);
		// When the user is logged in, the selected payment type is copied into the booking before
		// submitting. When not, the login screen's OK result comes back as ACTIVITY_LOGIN, and
		// onActivityResult then calls submitBooking.
		mSubmitBookingB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Customer.isLoggedIn()){
					mBooking.setPaymentType(mPaymentType);
					submitBooking();
				}else{
					Intent intent = new Intent(Summary.this, LoginRegisterV2Activity.class);
					startActivityForResult(intent, ACTIVITY_LOGIN);
				}
			}
		});

		mQuoteRL = (RelativeLayout)findViewById(R.id.quoteLL);
		mQuoteRL.setBackgroundColor(DynamicColors.getFareDetailsBackground());
		mQuoteTV = (UbiTextView)findViewById(R.id.quote);
		mQuoteTV.setTextColor(DynamicColors.getFareDetailsText());
		mTermsAndConditionsTV = (UbiTextView)findViewById(R.id.terms);
		mTermsAndConditionsTV.setVisibility(View.INVISIBLE);
		mTermsAndConditionsTV.setTextColor(DynamicColors.getFareDetailsText());

		mMeteredPricingContainerLL = (LinearLayout)findViewById(R.id.b_summary_metered_price_ll);
		mMeteredBaseFareTV = (UbiTextView)findViewById(R.id.b_summary_basefare_tv);
		mMeteredPerMinTV = (UbiTextView)findViewById(R.id.b_summary_per_minute_rate_tv);
		mMeteredPerDistanceTV = (UbiTextView)findViewById(R.id.b_summary_per_distance_tv);
		
		mMeteredCashB = (UbiIconTextView)findViewById(R.id.b_summary_cash_b);
		mMeteredCashB.setTextColor(DynamicColors.getActionButtonTextAndIconColor());
		mMeteredCashB.setText(getString(R.string.cash));
		mMeteredCashB.setTextSize(20);
		// The metered buttons only change mPaymentType and which button is selected; unlike the
		// fixed-price buttons they do not refresh any discount display.
		mMeteredCashB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPaymentType = PAYMENT_CASH;
				mMeteredCashB.setSelected(true);
				mMeteredCardB.setSelected(false);
				mMeteredAccountB.setSelected(false);
			}
		});
		mMeteredCardB = (UbiIconTextView)findViewById(R.id.b_summary_card_b);
		mMeteredCardB.setTextColor(DynamicColors.getActionButtonTextAndIconColor());
		mMeteredCardB.setText(getString(R.string.card));
		mMeteredCardB.setTextSize(20);
		mMeteredCardB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPaymentType = PAYMENT_CARD;
				mMeteredCashB.setSelected(false);
				mMeteredCardB.setSelected(true);
				mMeteredAccountB.setSelected(false);
			}
		});
		mMeteredAccountB = (UbiIconTextView)findViewById(R.id.b_summary_account_b);
		mMeteredAccountB.setTextColor(DynamicColors.getActionButtonTextAndIconColor());
		mMeteredAccountB.setText(getString(R.string.account));
		mMeteredAccountB.setTextSize(20);
		mMeteredAccountB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPaymentType = PAYMENT_ACCOUNT;
				mMeteredCashB.setSelected(false);
				mMeteredCardB.setSelected(false);
				mMeteredAccountB.setSelected(true);
			}
		});

		mMeteredCashB.setBackgroundDrawable(DynamicDrawables.getPaymentButtonLeftBackground(getResources()));

		mMeteredCashB.setVisibility(View.GONE);
		mMeteredCardB.setVisibility(View.GONE);
		mMeteredAccountB.setVisibility(View.GONE);

		// Options pop up init
		mOptionsV = findViewById(R.id.optionsV);
		mOptionsV.setOnClickListener(optionsPopUpHideClickListener);
		// Setting a listener, even null, makes the inner panel clickable, so taps inside it are
		// consumed and do not reach the backdrop listener that closes the popup.
		mOptionsV.findViewById(R.id.pickerOptionsRL).setOnClickListener(null);

		UbiActionButton btnDismiss = (UbiActionButton) mOptionsV.findViewById(R.id.optionsDoneB);
		btnDismiss.setOnClickListener(optionsPopUpDoneOnClickListener);

		mPassengerCountV = (OptionsRow) mOptionsV.findViewById(R.id.passengerRow);
		mPassengerCountV.setOptionRowType(OptionsRow.PASSENGER_TYPE);
		// The vehicle's passenger and luggage capacities cap the picker rows; without a vehicle
		// type the row's own limits stay in place. The passenger row starts at the current count,
		// or at 1 if the count is 0 or less.
		if (mBooking != null && mBooking.getVehicleType() != null) {
			mPassengerCountV.updateMaxValue(mBooking.getVehicleType().getPassengersCapacity());
		}
		mPassengerCountV.setOptionValue(mPassengers > 0 ? mPassengers : 1);

		mLuggageCountV = (OptionsRow) mOptionsV.findViewById(R.id.luggageRow);
		mLuggageCountV.setOptionRowType(OptionsRow.LUGGAGE_TYPE);
		if (mBooking != null && mBooking.getVehicleType() != null) {
			mLuggageCountV.updateMaxValue(mBooking.getVehicleType().getLargeLuggageCapacity());
		}
		mLuggageCountV.setOptionValue(0);

		mPassengerITV = (UbiIconTextView) findViewById(R.id.b_bookinginfo_v3_passenger_count_itv);
		mPassengerITV.setTextColor(DynamicColors.getColoredTextColor());
		UbiTextView plusIcon = (UbiTextView) findViewById(R.id.b_bookinginfo_v3_passenger_count_plus);
		plusIcon.setTextColor(DynamicColors.getColoredTextColor());

		mLuggageITV = (UbiIconTextView) findViewById(R.id.b_bookinginfo_v3_luggage_count_itv);
		mLuggageITV.setTextColor(DynamicColors.getColoredTextColor());

		mPassengerITV.setText(mBooking.getJourneyPassengers() + "");
		mLuggageITV.setText(mBooking.getmSelectedLugguage() + "");

		mLlPassengerSelection = (RelativeLayout) findViewById(R.id.ll_vehicle_type_update);

		RelativeLayout bottomButtonContainer = (RelativeLayout) findViewById(R.id.rl_footer);
		bottomButtonContainer.setBackgroundColor(DynamicColors.getNavigationBarBackgroundColor());

		UbiIconTextView down_arrow = (UbiIconTextView) findViewById(R.id.b_bookinginfo_v3_down_arrow);
		down_arrow.setTextColor(DynamicColors.getColoredTextColor());

		// The profile action starts hidden; showScreenElementsHidingProgress shows it once the
		// summary content is visible.
		if_FareExtraInfoIsAvailable_Then_DisplayThat();
		hideProfileButton();
	}

	/**
	 * Makes the overlay visible and then grows the picker panel from scale 0 to 1 over 150 ms. The
	 * pivot is fixed in pixels: x is the left edge of the passenger row and y is 500.
	 */
	private void showOptionsPickerWithAnimation() {
		mOptionsV.setVisibility(RelativeLayout.VISIBLE);
		Animation animation;

		AnimationSet set = new AnimationSet(true);
		animation = new ScaleAnimation(
				0.0f, 1.0f, // Start and end values for the X axis scaling
				0.0f, 1.0f, // Start and end values for the Y axis scaling
				Animation.ABSOLUTE,mLlPassengerSelection.getLeft(),Animation.ABSOLUTE, 500); // Pivot point

		set.addAnimation(animation);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setDuration(150);
		mOptionsV.setBackgroundColor(getResources().getColor(R.color.b_bdt_timer_mask_color));

		RelativeLayout optionsRL2 = (RelativeLayout) mOptionsV.findViewById(R.id.rl_picker_outer);
		optionsRL2.startAnimation(animation);
	}

	/**
	 * Re-enables the drawer button, which showOptionsPopup disabled. Because of the visibility
	 * check, calling this while the popup is already hidden does nothing else. The overlay becomes
	 * GONE only when the shrink animation ends, so the shrink can be seen.
	 */
	private void hideOptionsPickerWithAnimation() {
		enableMenuDrawerButtonOnActionBar(false);
		if (mOptionsV.getVisibility() == RelativeLayout.VISIBLE) {
			AnimationSet set = new AnimationSet(true);
			Animation animation;
			animation = new ScaleAnimation(
					1.0f, 0.0f, // Start and end values for the X axis scaling
					1.0f, 0.0f, // Start and end values for the Y axis scaling
					Animation.ABSOLUTE,mLlPassengerSelection.getLeft(),Animation.ABSOLUTE, 500); // Pivot point

			set.addAnimation(animation);
			animation.setInterpolator(new DecelerateInterpolator());
			animation.setDuration(150);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mOptionsV.setVisibility(RelativeLayout.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			RelativeLayout optionsRL1 = (RelativeLayout) mOptionsV.findViewById(R.id.rl_picker_outer);
			optionsRL1.startAnimation(animation);
		}
	}

	private void showOptionsPopup(){
		disableMenuDrawerButtonOnActionBar(false);
		showOptionsPickerWithAnimation();

	}

	/**
	 * The order of checks matters. A confirmed booking goes straight to the bookings list. A
	 * hailing booking always gets a fresh quote. Otherwise a quote is requested, unless
	 * mDoNotReload is set, only when both cities are set, or when a metered fare has a pickup
	 * city. In both cases this applies on a later resume or on a first load from the map, and
	 * never while a submission is running. For example, a first launch that did not come from the
	 * map calls loadData(false) and shows the price already in the booking.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mActive = true;
		if (mBookingConfirmed) {
			Intent intent = new Intent(this, BookingsList.class);
			startActivity(intent);
			finish();
		} else {
			if(isHailingEnabled()){
				loadData(true);
			}else if (!mDoNotReload) {
				if( ( (mFirstLoad && mFromMap) || !mFirstLoad) && mBooking.getFrom().getCity() != null && !mBooking.getFrom().getCity().equals("")
						  && mBooking.getTo().getCity() != null && !mBooking.getTo().getCity().equals("") 
						  && !mBookingNow 
						)
					loadData(true);
				else if( ( (mFirstLoad && mFromMap) || !mFirstLoad ) && mBooking.getFrom().getCity() != null && !mBooking.getFrom().getCity().equals("")  
						 && mBooking.getFareType().equalsIgnoreCase("metered")
						 && !mBookingNow ) // metered fare with only a pickup set
					loadData(true);
				else
					loadData(false);
			}
			// Cleared here so that only the one resume straight after a child screen skips the
			// reload.
			mDoNotReload = false;
		}
		mFirstLoad = false;
		UbiAnalytics.getInstance().trackScreen("Booking Summary");
	}

	@Override
	protected void onPause() {
		super.onPause();
		mActive = false;
		UbiAnalytics.getInstance().commit();
	}

	/**
	 * Each branch handles one returning screen. The place, comments and passenger screens only
	 * update mBooking; the next onResume redraws the screen and may request a new quote. Login,
	 * card, top-up, profile edit and security check results continue the interrupted submission by
	 * calling submitBooking again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTIVITY_PLACE_EDIT && resultCode == RESULT_OK) {
			BookingData booking = (BookingData) data.getParcelableExtra("com.mellabex.library.model.BookingData");
			if (booking != null)
				mBooking = booking;
			else
				Logger.LOG("UbiC/Summary", "onActivityResult: booking could not be obtained, ACTIVITY_PLACE_EDIT / PARCEL_BOOKING_DATA");
		} else if (requestCode == ACTIVITY_COMMENTS && resultCode == RESULT_OK) {
			JourneyOptionalData dataJ = (JourneyOptionalData) data.getParcelableExtra("com.mellabex.library.model.JourneyOptionalData");
			if (dataJ != null)
				mBooking.setJourneyOptionalData(dataJ);
			else
				Logger.LOG("UbiC/Summary", "onActivityResult: booking could not be obtained, ACTIVITY_COMMENTS / PARCEL_JOURNEY_OPTIONAL_DATA");
		} else if (requestCode == ACTIVITY_LOGIN && resultCode == RESULT_OK) {
			// Set before resubmitting so that the onResume that follows this result does not start
			// a quote request while the submission carries on.
			mDoNotReload = true;
			showLeadPassengerDetails();
			submitBooking();
		} else if (requestCode == ACTIVITY_CARD && resultCode == RESULT_OK) {
			try{
				mCard = (PaymentData) data.getParcelableExtra("com.mellabex.library.model.PaymentData");
			}catch(Exception e){
				Logger.LOG("Summary", "No Payment Data intent data in onActivityResult");
			}
			// Resubmits with forceVoucher true, so the voucher warnings from the first attempt are
			// not shown again.
			mDoNotReload = true;
			submitBooking(true);
		}else if(requestCode == ACTIVITY_CARD){
			removeStoredCVV();
			mCard = null;
		} else if (requestCode == ACTIVITY_TOPUP && resultCode == RESULT_OK) {
			if (mPrepaidButton != null) {
				mPrepaidButton.setText( getResources().getString(R.string.b_su_prepaid_top));
				String balance = getResources().getString(R.string.b_su_prepaid_bottom) + Customer.getCustomerBalanceFormatted();
				setTextBottom(mPrepaidButton, balance);
			}
			try{
				mTransactionId = data.getStringExtra("transactionId");
			}catch(Exception e){
				Logger.LOG("Summary", "No transaction id intent data in onActivityResult");
			}
			mDoNotReload = true;
			submitBooking(true);
		} else if (requestCode == ACTIVITY_PASSENGER && resultCode == RESULT_OK) {
			BookingData booking = (BookingData) data.getParcelableExtra("com.mellabex.library.model.BookingData");
			if (booking != null)
				mBooking = booking;
			else
				Logger.LOG("UbiC/Summary", "onActivityResult: booking could not be obtained, ACTIVITY_PASSENGER / PARCEL_BOOKING_DATA");
		} else if (requestCode == Validation.ACTIVITY_EDIT_PROFILE && resultCode == RESULT_OK) {
			submitBooking();
		}else if (requestCode == SECURITY_CHECK && resultCode == RESULT_OK) {
			mSecurityChecked = true;
			submitBooking();
		}else if (requestCode == SECURITY_CHECK ) {
			mSecurityChecked = false;
			mCard = null;
		}
	}

	/**
	 * needQuote chooses between asking the server and redrawing the price already in mBooking.
	 * Either way, every summary row is then rebuilt from mBooking.
	 */
	private void loadData(boolean needQuote) {
		initPaymentButtons();
		if(needQuote){
			Date now = new Date();
			if (mBooking.getDate() == null) {
				mBooking.setDateF(now);
			}
			// Minutes from now until the booking time, as a float. If the vehicle's notice is
			// greater than this value rounded up, the user is offered a later time. For example, a
			// notice of 30 with the booking 12.5 minutes ahead gives 30 > 13, so the dialog opens;
			// with the booking 30 minutes ahead, 30 > 30 is false and the quote is requested.
			// Hailing bookings and a notice of 0 skip the check.
			float minutesAhead = (float)((mBooking.getDate().getTime() - now.getTime())) / (float)60000; 
			if(!isHailingEnabled() && mBooking.getVehicleType().getNotice() > Math.ceil(minutesAhead) && mBooking.getVehicleType().getNotice() > 0){
				showNoticeDialog(mBooking.getVehicleType().getNotice());
			}else{
				getQuote();
			}
		}else{
			showQuote();
		}
		showLeadPassengerDetails();
		showTitle();
		showPickUp();
		showDropOff();
		showTime();
		showVehicle();
		showPassengers();
		showComments();
		showVoucher();
		showFlightNoRow();
	}

	/**
	 * Replaces the summary with the loading spinner, starts the rotating messages, and prepares a
	 * fallback time of now plus the default ETA. For example, the default of 10 minutes adds 10 ×
	 * 60 × 1000 = 600000 ms. The fallback is used only when the booking date is ASAP or not
	 * acceptable.
	 */
	private void getQuote(){
			hideScreenElementsShowingProgress();
			mIsGettingQuote = true;
			showGettingQuote();
			int defaultMinutesETA = getIntent().getIntExtra("default_eta", 10);
			// get current time
			Date date = new Date();
			// add ( default minutes ETA * 60 seconds * 1000 milliseconds ) to current time
			date.setTime(date.getTime() + (defaultMinutesETA*60*1000));
			// an unacceptable or ASAP date is replaced by the default ETA time
			if ((BookingData.isDateAcceptable(mBooking.getDate()) == false) || DateDisplay.isDateASAP(mBooking.getDate()))
				{
				mBooking.setDateF(date);	
				}
			// The passenger count is copied in before sending, so the quote is priced for the
			// count currently chosen.
			mBooking.setJourneyPassengers(mPassengers);
			mGetQuoteNetworkCommand.cancel();
			mGetQuoteNetworkCommand.execute(this, mGetQuoteResponseHandler, mBooking);
	}
	
	/**
	 * Confirming moves the booking to now plus the notice and 2 more minutes (a notice of 30 gives
	 * 32 minutes ahead), then requests the quote directly instead of going through loadData's
	 * notice check. Cancelling leaves the screen without a price or submit button.
	 */
	private void showNoticeDialog(final int notice){
		DialogUtils.showTwoButtonDialog(this, 
				getResources().getString(R.string.b_m_notice_title), 
				getResources().getString(R.string.b_m_notice_message1) + " " + notice + " " + getResources().getString(R.string.b_m_notice_message2) + " " + notice + " " + getResources().getString(R.string.b_m_notice_message3), 
				new DialogResponseHandlerInterface() {
					
					@Override
					public void onConfirmationSelection(Object arg) {
						// update time and get quote
						Date now = new Date();
						long newTime = now.getTime() + (notice+2)*60000;
						mBooking.setDateF(new Date(newTime));
						showTime();
						getQuote();
					}
					
					@Override
					public void onCancellationSelection() {
						showNoQuote();
						showNoQuoteNoticeTimeMessage(notice);
					}
				});
	}

	private void showNoQuoteNoticeTimeMessage(int notice){
		UbiTextView quoting = (UbiTextView)findViewById(R.id.quoting);
		quoting.setVisibility(View.VISIBLE);
		quoting.setText( getResources().getString(R.string.b_su_quoting_notcovered_notice));
		mQuoteRL.setVisibility(View.GONE);
		mSubmitBookingB.setVisibility(View.GONE);
	}

	/**
	 * Outside the map flow, the active tab follows the customer's service level. From the map, it
	 * follows the booking's vehicle type, which must then be set.
	 */
	private void setUpNavigation(){
			mVehiclePicker = (VehiclePicker) findViewById(R.id.vehiclePickerView);

			if(!mFromMap)
				mVehiclePicker.setActiveTab(Customer.getServiceLevelId());
			else{
				mVehiclePicker.setActiveTab(mBooking.getVehicleType().getServiceLevelId());
			}
	}

	/**
	 * Fills the lead passenger row. For a logged-in customer booking for themselves it shows their
	 * name and their number prefixed with "+" and the country code; when booking for someone else
	 * it shows the other person's stored details. Own details are written only if the name or the
	 * phone number is non-null. A tap opens LeadPassengerDetails only when the book-for-a-friend
	 * setting is on. Logged-out users get the login screen without a result callback, so the
	 * screen refreshes through onResume.
	 */
	private void showLeadPassengerDetails(){
		boolean shouldBookForFriend = DynamicApplicationConfiguration.getInstance().getAppConfigParams().isBookForFriend();
		UbiColouredTextView details = (UbiColouredTextView)findViewById(R.id.titleLeadPassenger);
		if(Customer.isLoggedIn()){
			if(!mBooking.isForOtherCustomer()){
				String firstName = Customer.getDisplayName();
				String phoneNumber = Customer.getPhoneNumber();
				String countryCode = Customer.getPhoneNumberCountryCode();
				if(firstName != null || phoneNumber != null){
					String leadPassenger = firstName + "\n" + getString(R.string.b_bdt_plus) + countryCode + phoneNumber;
					details.setText(leadPassenger);
				}
			}else{
				String firstName = mBooking.getOtherCustomerFirstName();
				String lastName = mBooking.getOtherCustomerLastName();
				String phoneNumber = mBooking.getOtherCustomerPhone();
				String phoneCountryCode = mBooking.getOtherCustomerPhoneCode();
				String leadPassenger = firstName + " " + lastName + "\n" + getString(R.string.b_bdt_plus) + phoneCountryCode + phoneNumber;
				details.setText(leadPassenger);
			}
		}else{
			details.setText(getString(R.string.tapToSet));
		}
		
		RelativeLayout leadPassengerRL = (RelativeLayout)findViewById(R.id.leadPassengerRL);
		leadPassengerRL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(Customer.isLoggedIn()){
					if(shouldBookForFriend){
						Intent intent = new Intent(Summary.this, LeadPassengerDetails.class);
						intent.putExtra("com.mellabex.library.model.BookingData", mBooking);
						startActivityForResult(intent, ACTIVITY_PASSENGER);
					}
				}else{
					Intent login = new Intent(Summary.this, LoginRegisterV2Activity.class);
					login.putExtra("menu_hide_back_show", true);
					startActivity(login);
				}
			}
		});
	}

	private void showTitle(){
	}

	/**
	 * A pickup without a city is replaced by an empty PlaceData and highlighted as "tap to set". A
	 * tap opens NewBookingV2 with isStart true, and the edited booking comes back through
	 * ACTIVITY_PLACE_EDIT.
	 */
	private void showPickUp(){
		RelativeLayout pickup = (RelativeLayout)findViewById(R.id.fromRL);
		UbiTextView title = (UbiTextView)findViewById(R.id.titleFrom); 

		if(mBooking.getFrom() != null && mBooking.getFrom().getCity()!=null){
			title.setText(mBooking.getFrom().getFullAddress());
			pickup.setBackgroundColor(getResources().getColor(R.color.transparent));
		}else{
			mBooking.setFrom(new PlaceData());
			title.setText(getResources().getString(R.string.b_su_taptoset));
			pickup.setBackgroundColor(getResources().getColor(R.color.button_yellow_top));
		}
		pickup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Summary.this, NewBookingV2.class);
				intent.putExtra("com.mellabex.library.model.BookingData", mBooking);
				intent.putExtra("for_result", true);
				intent.putExtra("isStart", true);
				startActivityForResult(intent, ACTIVITY_PLACE_EDIT);
			}
		});
		// The touch listener only changes the background for press feedback. Returning false lets
		// the click listener still fire.
		pickup.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				if (e.getAction() == MotionEvent.ACTION_DOWN)
					pickup.setBackgroundColor(getResources().getColor(R.color.blue));
				else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL)
					pickup.setBackgroundColor(getResources().getColor(R.color.white));
				return false;
			}
		});

		// Runs on every redraw of the pickup row, so the local-time lookup starts again whenever
		// loadData runs.
		checkLocalTime();
	}

	/**
	 * Works like showPickUp, but isStart false tells NewBookingV2 that the drop-off is being
	 * edited.
	 */
	private void showDropOff(){
		RelativeLayout dropoff = (RelativeLayout)findViewById(R.id.toRL);
		UbiTextView title = (UbiTextView)findViewById(R.id.titleTo);
		if(mBooking.getTo() != null && mBooking.getTo().getCity()!=null){
			title.setText(mBooking.getTo().getFullAddress());
			dropoff.setBackgroundColor(getResources().getColor(R.color.transparent));
		}else{
			mBooking.setTo(new PlaceData());
			title.setText(getResources().getString(R.string.b_su_taptoset));
			dropoff.setBackgroundColor(getResources().getColor(R.color.button_yellow_top));
		}
		dropoff.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Summary.this, NewBookingV2.class);
				intent.putExtra("com.mellabex.library.model.BookingData", mBooking);
				intent.putExtra("for_result", true);
				intent.putExtra("isStart", false);
				startActivityForResult(intent, ACTIVITY_PLACE_EDIT);
			}
		});
		dropoff.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				if (e.getAction() == MotionEvent.ACTION_DOWN)
					dropoff.setBackgroundColor(getResources().getColor(R.color.blue));
				else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL)
					dropoff.setBackgroundColor(getResources().getColor(R.color.white));
				return false;
			}
		});
	}

	/**
	 * Tapping the time row only gives press feedback; the click listener does nothing.
	 */
	private void showTime(){
		showSelectedTime();
		final RelativeLayout time = (RelativeLayout)findViewById(R.id.timeRL);
		time.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		time.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				if (e.getAction() == MotionEvent.ACTION_DOWN)
					time.setBackgroundColor(getResources().getColor(R.color.blue));
				else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL)
					time.setBackgroundColor(getResources().getColor(R.color.white));
				return false;
			}
		});
	}

	/**
	 * Marks the list entry whose id matches the booking's named vehicle type as selected. Flags
	 * are only ever set to true here, so an entry selected earlier stays selected, and
	 * showSelectedVehicle takes the first selected entry in list order.
	 */
	private void showVehicle(){

		for(int i = 0; i < mVehicleTypes.size(); i++){
			if (mBooking.getVehicleType() != null && !mBooking.getVehicleType().getName().equals("")) {
				if (mVehicleTypes.get(i).getId() == mBooking.getVehicleType().getId())
					mVehicleTypes.get(i).setSelected(true);
			}
		}
			showSelectedVehicle();

		mLlPassengerSelection.setOnClickListener(optionsOnClickListener);
		mLlPassengerSelection.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent e) {
				if (e.getAction() == MotionEvent.ACTION_DOWN)
					mLlPassengerSelection.setBackgroundColor(getResources().getColor(R.color.blue));
				else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL)
					mLlPassengerSelection.setBackgroundColor(getResources().getColor(R.color.white));
				return false;
			}
		});
	}

	/**
	 * mNoRating is raised while the bar is set up, so the setRating calls do not write into
	 * mPassengers through the listener. The count is capped at the star count, which is the
	 * vehicle capacity, or 4 when no vehicle type is set.
	 */
	private void showPassengers_old(){
		RatingBar pass = (RatingBar)findViewById(R.id.pass);
		mNoRating = true;
		pass.setNumStars(mBooking.getVehicleType() != null ? mBooking.getVehicleType().getPassengersCapacity():4);
		pass.setStepSize(1);
		if (mPassengers > pass.getNumStars())
			mPassengers = pass.getNumStars();
		pass.setRating(0);
		pass.setRating(mPassengers);
		pass.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				if (!mNoRating)
					mPassengers = (int)rating;
			}
		});
		pass.invalidate();
		mNoRating = false;
	}

	/**
	 * Reads the count back from the booking, so a later getQuote or submission sends that value.
	 */
	private void showPassengers () {
		mPassengers = mBooking.getJourneyPassengers();
	}

	/**
	 * Builds the comments row from an optional flight line and the comment text, and shows "tap to
	 * set" when both are empty. Missing journey optional data is replaced with an empty object,
	 * which the flight number check in submitBooking later relies on. A tap opens Comments, and
	 * the result comes back as ACTIVITY_COMMENTS.
	 */
	private void showComments(){
		UbiColouredTextView description = (UbiColouredTextView)findViewById(R.id.descriptionComments);

		if(mBooking.getJourneyOptionalData() != null){
			String data = "";
			if (mBooking.getJourneyOptionalData().getFlightNo() != null && !mBooking.getJourneyOptionalData().getFlightNo().equals(""))
				data += getResources().getString(R.string.b_su_flight) + " " + mBooking.getJourneyOptionalData().getFlightNo() + "\n";
			if (mBooking.getJourneyOptionalData().getComments() != null)
				data += mBooking.getJourneyOptionalData().getComments();
			if (data.equals(""))
				data = getResources().getString(R.string.b_su_taptoset);
			description.setText(data);
		}else{
			mBooking.setJourneyOptionalData(new JourneyOptionalData());
			description.setText(getResources().getString(R.string.b_su_taptoset));
		}

		final RelativeLayout comments = (RelativeLayout)findViewById(R.id.commentsRL);
		comments.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Summary.this, Comments.class);
				if(mBooking.getJourneyOptionalData() == null)
					mBooking.setJourneyOptionalData(new JourneyOptionalData());
				intent.putExtra("com.mellabex.library.model.JourneyOptionalData", mBooking.getJourneyOptionalData());
				startActivityForResult(intent, ACTIVITY_COMMENTS);
			}
		});

		comments.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				if (e.getAction() == MotionEvent.ACTION_DOWN)
					comments.setBackgroundColor(getResources().getColor(R.color.blue));
				else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL)
					comments.setBackgroundColor(getResources().getColor(R.color.transparent));
				return false;
			}
		});
	}

	/**
	 * The voucher row's visibility follows the app configuration; the code shows "tap to set" when
	 * the code is null or empty.
	 */
	private void showVoucher(){
		RelativeLayout voucherRL = (RelativeLayout)findViewById(R.id.voucherRL);
		boolean voucherCodesEnabled = DynamicApplicationConfiguration.getInstance().getAppConfigParams().isVoucherCodesEnabled();
		if(voucherCodesEnabled)
			voucherRL.setVisibility(View.VISIBLE);
		else
			voucherRL.setVisibility(View.GONE);

		UbiColouredTextView voucher = (UbiColouredTextView)findViewById(R.id.voucher);
		if(mBooking.getVoucherCode() != null && mBooking.getVoucherCode().length() > 0)
			voucher.setText(mBooking.getVoucherCode());
		else
			voucher.setText(getResources().getString(R.string.b_su_taptoset));

		voucherRL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showVoucherCodeDialog();
			}
		});
		voucherRL.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					voucherRL.setBackgroundColor(getResources().getColor(R.color.blue));
				else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
					voucherRL.setBackgroundColor(getResources().getColor(R.color.transparent));
				return false;
			}
		});
	}

	/**
	 * Both answers requote through loadData(true): confirming applies the entered code, and
	 * cancelling clears it to "". Either way the discounts on screen match the code in effect.
	 */
	private void showVoucherCodeDialog(){
		DialogUtils.showVoucherCodeDialog(this, mBooking.getVoucherCode(), new DialogResponseHandlerInterface() {
			@Override
			public void onConfirmationSelection(Object code) {
				mBooking.setVoucherCode((String)code);
				loadData(true);
			}
			@Override
			public void onCancellationSelection() {
				mBooking.setVoucherCode("");
				loadData(true);
			}
		});
	}

	/**
	 * A missing date is filled with the current time before it is formatted.
	 */
	private void showSelectedTime(){
		if(mBooking.getDate() == null)
			mBooking.setDateF(new Date());
		UbiTextView time = (UbiTextView)findViewById(R.id.time);
		time.setText(DateDisplay.getFormattedDateOneLine(mBooking.getDate(), this));
	}

	/**
	 * Returns with nothing changed when no vehicle types are known. Otherwise it hides the summary
	 * body and shows the picker on the booking's service level tab. It also hides the profile
	 * action, and hides the info action when the vehicle info setting is on.
	 */
	private void showVehiclePicker(){
		if(mVehicleTypes == null || mVehicleTypes.size() == 0 )
			return;
		setVehiclePickerActionBarTitle();
		((LinearLayout)findViewById(R.id.bodyLL)).setVisibility(View.GONE);
		if(mBooking.getVehicleType() != null)
			mVehiclePicker.setActiveTab(mBooking.getVehicleType().getServiceLevelId());
		mVehiclePicker.showTabsLabels(mServiceLevelsInfo);
		mVehiclePicker.showAvailableVehicles(mVehicleTypes);
		
		if (DynamicApplicationConfiguration.getInstance().getAppConfigParams().isVehicleInfoButton()) {
			hideInfoButton();
		}
		
		hideProfileButton();
	}

	private void showServiceLevelInfoDialog() {
		DialogUtils.showServiceLevelInfoDialog(this, mServiceLevelsInfo);
	}

	/**
	 * Closing the picker restores the body, applies the selected vehicle and requests a new quote,
	 * because prices depend on the vehicle.
	 */
	public void hideVehiclePicker(){
		mVehiclePicker.hide();
		((LinearLayout)findViewById(R.id.bodyLL)).setVisibility(View.VISIBLE);
		showSelectedVehicle();
		loadData(true);
		hideInfoButton();
		showProfileButton();
		setSummaryActionBarTitle();
	}

	/**
	 * The first selected list entry becomes the booking's vehicle. If none is selected, the
	 * booking gets an empty VehicleTypeData, so later code can read it without a null check.
	 */
	private void showSelectedVehicle(){
		if (mBooking.getVehicleType() == null)
			showNoSetVehicle();
		boolean vehicleFound = false;
			for(int i = 0; i < mVehicleTypes.size(); i++){
				if(mVehicleTypes.get(i).isSelected()){
					mBooking.setVehicleType(mVehicleTypes.get(i));
					vehicleFound = true;
					break;
				}
			}
		if (!vehicleFound)
			showNoSetVehicle();
		else {
			showPassengers();
			if (mBooking.getVehicleType() == null)
				showNoSetVehicle();
		}
	}

	private void showNoSetVehicle(){
		mBooking.setVehicleType(new VehicleTypeData());
	}

	/**
	 * Shows the first message, hides the price and submit button, and starts the spinner. A
	 * runnable posted on the main thread begins the rotation after 3000 ms, but only if the quote
	 * is still pending by then.
	 */
	private void showGettingQuote(){
		final String[] textToShow = {getResources().getString(R.string.b_su_quoting1), getResources().getString(R.string.b_su_quoting2), getResources().getString(R.string.b_su_quoting3), getResources().getString(R.string.b_su_quoting4)};
		UbiTextView quoting = (UbiTextView)findViewById(R.id.quoting);
		quoting.setText(textToShow[0]);
		quoting.setVisibility(View.VISIBLE);
		mQuoteRL.setVisibility(View.GONE);
		mSubmitBookingB.setVisibility(View.GONE);
		Handler h = new Handler();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (mIsGettingQuote)
					updateShowGettingQuote(textToShow);
			}
		};
		h.postDelayed(r, QUOTE_TEXT_ROTATE_TIME);
		ProgressBar spin = (ProgressBar)findViewById(R.id.progressBar);
		spin.setVisibility(View.VISIBLE);
	}

	private void hideGettingQuote(){
		UbiTextView quoting = (UbiTextView)findViewById(R.id.quoting);
		quoting.setVisibility(View.GONE);
		ProgressBar spin = (ProgressBar)findViewById(R.id.progressBar);
		spin.setVisibility(View.GONE);
	}

	/**
	 * Finds the index of the message currently shown, moves to the next one and wraps around. With
	 * four messages, index 3 becomes 4 and wraps to 0, and text that matches none of them leads to
	 * the second message. The next step runs only if the screen is active, the quote is pending
	 * and at least 2990 ms have passed since the last rotation. That time check stops the older of
	 * two overlapping chains.
	 */
	private void updateShowGettingQuote(final String[] textToShow){
		mTimeQuoteRotate = System.currentTimeMillis();
		UbiTextView quoting = (UbiTextView)findViewById(R.id.quoting);
		int index = 0;
		for(int i = 0; i < textToShow.length; i++){
			if(quoting.getText().equals(textToShow[i])){
				index = i;
				break;
			}
		}
		index++;
		if(index >= textToShow.length)
			index = 0;
		quoting.setText(textToShow[index]);
		Handler h = new Handler();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (mIsGettingQuote && mActive
						&& System.currentTimeMillis() - mTimeQuoteRotate > (QUOTE_TEXT_ROTATE_TIME - 10))
					updateShowGettingQuote(textToShow);
			}
		};
		h.postDelayed(r, QUOTE_TEXT_ROTATE_TIME);
	}

	/**
	 * A discount value of 0 or more is a price for that payment type, and -1 means the voucher
	 * does not apply to it. If no discount is 0 or more, the method returns with every discount
	 * view hidden. Otherwise it shows the price for the current type and the saving as maxPrice
	 * minus that price; for example, max 20.00 with a card discount of 17.50 shows 17.50 and a
	 * saving of 2.50. Account payments use the cash discount, and any other type falls to the
	 * prepaid branch.
	 */
	private void showDiscountQuote(){
		hideDiscountQuote();

		boolean applicableVoucherFound = false;

		if(mBooking!=null && mBooking.getCashDiscount()!=null && mBooking.getCashDiscount()>=0)
			applicableVoucherFound = true;
		if(mBooking.getCardDiscount()!=null && mBooking.getCardDiscount()>=0)
			applicableVoucherFound = true;
		if(mBooking.getPrepaidDiscount()!=null && mBooking.getPrepaidDiscount()>=0)
			applicableVoucherFound = true;

		if(!applicableVoucherFound)
			return;
		LinearLayout quoteDiscountLL = (LinearLayout)findViewById(R.id.quoteDiscountLL);
		UbiTextView quoteDiscount = (UbiTextView)findViewById(R.id.quoteDiscount);
		UbiTextView discount = (UbiTextView)findViewById(R.id.discount);
		quoteDiscount.setTextColor(DynamicColors.getFareDetailsText());
		discount.setTextColor(DynamicColors.getColoredTextColor());
		mQuoteTV.setVisibility(View.INVISIBLE);
		quoteDiscountLL.setVisibility(View.VISIBLE);
		quoteDiscount.setVisibility(View.VISIBLE);
		discount.setVisibility(View.VISIBLE);


		if(mPaymentType == PAYMENT_CASH){
			if(mBooking.getCashDiscount()!=null && mBooking.getCashDiscount()>=0){
				quoteDiscount.setText(mBooking.getFormattedPrice(mBooking.getCashDiscount()));
				discount.setText(getResources().getString(R.string.b_su_discount)+ mBooking.getFormattedPrice(mBooking.getMaxPrice()-mBooking.getCashDiscount()));
			}else{
				quoteDiscount.setText(mBooking.getFormattedQuote());
				discount.setText(getResources().getString(R.string.b_su_discount_no_cash));
			}
		}else if(mPaymentType == PAYMENT_CARD){
			if(mBooking.getCardDiscount()!=null && mBooking.getCardDiscount()>=0){
				quoteDiscount.setText(mBooking.getFormattedPrice(mBooking.getCardDiscount()));
				discount.setText(getResources().getString(R.string.b_su_discount)+ mBooking.getFormattedPrice(mBooking.getMaxPrice()-mBooking.getCardDiscount()));
			}else{
				quoteDiscount.setText(mBooking.getFormattedQuote());
				discount.setText(getResources().getString(R.string.b_su_discount_no_card));
			}
		}else if(mPaymentType == PAYMENT_ACCOUNT){
			if(mBooking.getCashDiscount()!=null && mBooking.getCashDiscount()>=0){
				quoteDiscount.setText(mBooking.getFormattedPrice(mBooking.getCashDiscount()));
				discount.setText(getResources().getString(R.string.b_su_discount)+ mBooking.getFormattedPrice(mBooking.getMaxPrice()-mBooking.getCashDiscount()));
			}else{
				quoteDiscount.setText(mBooking.getFormattedQuote());
				discount.setText(getResources().getString(R.string.b_su_discount_no_cash));
			}
		}else{
			if(mBooking.getPrepaidDiscount()!=null && mBooking.getPrepaidDiscount()>=0){
				quoteDiscount.setText(mBooking.getFormattedPrice(mBooking.getPrepaidDiscount()));
				discount.setText(getResources().getString(R.string.b_su_discount)+ mBooking.getFormattedPrice(mBooking.getMaxPrice()-mBooking.getPrepaidDiscount()));
			}else{
				quoteDiscount.setText(mBooking.getFormattedQuote());
				discount.setText(getResources().getString(R.string.b_su_discount_no_prepaid));
			}
		}


		mSubmitBookingB.setVisibility(View.VISIBLE);
		quoteDiscount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Summary.this, Terms.class);
				startActivity(intent);
			}
		});
		mQuoteRL.setVisibility(View.VISIBLE);
	}

	private void hideDiscountQuote(){
		LinearLayout quoteDiscountLL = (LinearLayout)findViewById(R.id.quoteDiscountLL);
		UbiTextView quoteError = (UbiTextView)findViewById(R.id.quoteError);
		UbiTextView quoteDiscount = (UbiTextView)findViewById(R.id.quoteDiscount);
		UbiTextView discount = (UbiTextView)findViewById(R.id.discount);
		quoteDiscountLL.setVisibility(View.GONE);
		quoteError.setVisibility(View.GONE);
		quoteDiscount.setVisibility(View.GONE);
		discount.setVisibility(View.GONE);
	}

	private void showQuote(){
		showQuote(null);
	}

	/**
	 * For metered fares, this first sets up the metered buttons for whichever mix of cash, card
	 * and account the booking allows; the first button available in that order is selected.
	 * mPaymentType is changed only while it still holds the cash default, so a card-only booking
	 * switches to card. If none of the three is offered, no metered button is shown.
	 */
	private void showQuote(Quote quote){
		//Handle Metered
		if(mBooking.getFareType().equalsIgnoreCase("metered")){
			if(mBooking.hasCash() && mBooking.hasCard() && mBooking.hasAccount()){			//Cash, Card, Acc
				mMeteredCashB.setVisibility(View.VISIBLE);
				mMeteredCardB.setVisibility(View.VISIBLE);
				mMeteredAccountB.setVisibility(View.VISIBLE);
				mMeteredCashB.setBackgroundDrawable(DynamicDrawables.getPaymentButtonLeftBackground(getResources()));
				mMeteredCardB.setBackgroundDrawable(DynamicDrawables.getPaymentButtonMiddleBackground(getResources()));
				mMeteredAccountB.setBackgroundDrawable(DynamicDrawables.getPaymentButtonRightBackground(getResources()));
				mMeteredCashB.setSelected(true);
				mMeteredCashB.setClickable(true);
				mMeteredCashB.setEnabled(true);
				mMeteredCardB.setSelected(false);
				mMeteredCardB.setClickable(true);
				mMeteredCardB.setEnabled(true);
				mMeteredAccountB.setSelected(false);
				mMeteredAccountB.setClickable(true);
				mMeteredAccountB.setEnabled(true);
				if(mPaymentType == PAYMENT_CASH)
					mPaymentType = PAYMENT_CASH;
			}else if(mBooking.hasCash() && !mBooking.hasCard() && !mBooking.hasAccount()){  //Cash
				mMeteredCashB.setVisibility(View.VISIBLE);
				mMeteredCashB.setBackgroundDrawable(DynamicDrawables.getPaymentButtonSingleBackground(getResources()));
				mMeteredCashB.setSelected(true);
				mMeteredCashB.setClickable(true);
				mMeteredCashB.setEnabled(true);
				if(mPaymentType == PAYMENT_CASH)
					mPaymentType = PAYMENT_CASH;
			}else if(!mBooking.hasCash() && mBooking.hasCard() && !mBooking.hasAccount()){  //Card
				mMeteredCardB.setVisibility(View.VISIBLE);
				mMeteredCardB.setBackgroundDrawable(DynamicDrawables.getPaymentButtonSingleBackground(getResources()));
				mMeteredCardB.setSelected(true);
				mMeteredCardB.setClickable(true);
				mMeteredCardB.setEnabled(true);
				if(mPaymentType == PAYMENT_CASH)
					mPaymentType = PAYMENT_CARD;
			}else if(!mBooking.hasCash() && !mBooking.hasCard() && mBooking.hasAccount()){  //Acc
				mMeteredAccountB.setVisibility(View.VISIBLE);
				mMeteredAccountB.setBackgroundDrawable(DynamicDrawables.getPaymentButtonSingleBackground(getResources()));
				mMeteredAccountB.setSelected(true);
				mMeteredAccountB.setClickable(true);
				mMeteredAccountB.setEnabled(true);
				if(mPaymentType == PAYMENT_CASH)
					mPaymentType = PAYMENT_ACCOUNT;
			}else if( mBooking.hasCash() && mBooking.hasCard() && !mBooking.hasAccount()){  //Cash & Card
				mMeteredCashB.setVisibility(View.VISIBLE);
				mMeteredCashB.setBackgroundDrawable(DynamicDrawables.getPaymentButtonLeftBackground(getResources()));
				mMeteredCashB.setSelected(true);
				mMeteredCashB.setClickable(true);
				mMeteredCashB.setEnabled(true);
				mMeteredCardB.setVisibility(View.VISIBLE);
				mMeteredCardB.setBackgroundDrawable(DynamicDrawables.getPaymentButtonRightBackground(getResources()));
				mMeteredCardB.setClickable(true);
				mMeteredCardB.setEnabled(true);
				if(mPaymentType == PAYMENT_CASH)
					mPaymentType = PAYMENT_CASH;
			}else if(!mBooking.hasCash() && mBooking.hasCard() && mBooking.hasAccount()){  //Card & Account
				mMeteredCardB.setVisibility(View.VISIBLE);
				mMeteredCardB.setBackgroundDrawable(DynamicDrawables.getPaymentButtonLeftBackground(getResources()));
				mMeteredCardB.setSelected(true);
				mMeteredCardB.setClickable(true);
				mMeteredCardB.setEnabled(true);
				mMeteredAccountB.setVisibility(View.VISIBLE);
				mMeteredAccountB.setBackgroundDrawable(DynamicDrawables.getPaymentButtonRightBackground(getResources()));
				mMeteredAccountB.setClickable(true);
				mMeteredAccountB.setEnabled(true);
				if(mPaymentType == PAYMENT_CASH)
					mPaymentType = PAYMENT_CARD;
			}else if(mBooking.hasCash() && !mBooking.hasCard() && mBooking.hasAccount()){  //Cash & Account
				mMeteredCashB.setVisibility(View.VISIBLE);
				mMeteredCashB.setBackgroundDrawable(DynamicDrawables.getPaymentButtonLeftBackground(getResources()));
				mMeteredCashB.setSelected(true);
				mMeteredCashB.setClickable(true);
				mMeteredCashB.setEnabled(true);
				mMeteredAccountB.setVisibility(View.VISIBLE);
				mMeteredAccountB.setBackgroundDrawable(DynamicDrawables.getPaymentButtonRightBackground(getResources()));
				mMeteredAccountB.setClickable(true);
				mMeteredAccountB.setEnabled(true);
				if(mPaymentType == PAYMENT_CASH)
					mPaymentType = PAYMENT_CASH;
			}
		}
		// Hidden by default; displayMeteredFareDetails shows it again when the quote includes
		// metered pricing.
		mMeteredPricingContainerLL.setVisibility(View.INVISIBLE);

		// Hailing and plain metered quotes go through the same steps. A price from an external
		// meter shows only the generic metered message; otherwise the base fare, per-minute and
		// per-distance rates appear above that message. In both cases the submit button is shown.
		if(isHailingEnabled() && quote != null && mBooking.getFareType().equalsIgnoreCase("metered")){
			MeteredPricing meteredPricing = quote.getMeteredPricing();
			if(meteredPricing != null){
				mTermsAndConditionsTV.setVisibility(View.INVISIBLE);
				showScreenElementsHidingProgress();
				if(meteredPricing.isFromExternalMeter()){
					displayHailingMessageAsQuote();
					showSubmitBookingButton();
					return;
				}
				displayMeteredFareDetails(meteredPricing);
				showScreenElementsHidingProgress();
			}
			displayHailingMessageAsQuote();
			showSubmitBookingButton();
		}else if( quote != null && mBooking.getFareType().equalsIgnoreCase("metered")){
			MeteredPricing meteredPricing = quote.getMeteredPricing();
			if(meteredPricing != null){
				mTermsAndConditionsTV.setVisibility(View.INVISIBLE);
				showScreenElementsHidingProgress();
				if(meteredPricing.isFromExternalMeter()){
					displayHailingMessageAsQuote();
					showSubmitBookingButton();
					return;
				}
				displayMeteredFareDetails(meteredPricing);
				showScreenElementsHidingProgress();
			}
			displayHailingMessageAsQuote();
			showSubmitBookingButton();
		}else if(mBooking.getMinPrice()==null){
			hideDiscountQuote();
			showNoQuote();
			showNoQuoteMessage();
		}else{
			mTermsAndConditionsTV.setVisibility(View.VISIBLE);

			// The prepaid button gets a two-line label. Logged-out users see a prompt as the
			// second line, and logged-in users see their current balance.
			String balance = Customer.getCustomerBalanceFormatted();

			mPrepaidButton.setText(getResources().getString(R.string.b_su_prepaid_top));
			if(!Customer.isLoggedIn()){
				setTextBottom(mPrepaidButton,getResources().getString(R.string.b_su_prepaid_bottom));
			}else{
				setTextBottom(mPrepaidButton,getResources().getString(R.string.b_su_prepaid_balance) + " " + balance);
			}
			
			// Available types are collected in the fixed order cash, prepaid, card, account, and
			// their position decides the button shapes. For example, with cash and card, cash gets
			// the left shape and card the right one. When the type is still the cash default, it
			// becomes the first available type, so a booking offering only card and account starts
			// on card.
			ArrayList <Integer> types = new ArrayList<>();
			if(mBooking.hasCash()){
				types.add(PAYMENT_CASH);
				mCashButton.setVisibility(View.VISIBLE);
				mCashButton.setClickable(true);
			}
			if(mBooking.hasPrepaid()){
				types.add(PAYMENT_PREPAID);
				mPrepaidButton.setVisibility(View.VISIBLE);
				mPrepaidButton.setClickable(true);
			}
			if(mBooking.hasCard()){
				types.add(PAYMENT_CARD);
				mCardButton.setVisibility(View.VISIBLE);
				mCardButton.setClickable(true);
			}
			if(mBooking.hasAccount()){
				types.add(PAYMENT_ACCOUNT);
				mAccountButton.setVisibility(View.VISIBLE);
				mAccountButton.setClickable(true);
			}

			if(types.size() > 0){
				if(mPaymentType == PAYMENT_CASH){
					mPaymentType = types.get(0);
				}
				if(types.size() == 1){
					setSingleDrawable(types.get(0));
				}else if(types.size() == 2){
					setLeftDrawable(types.get(0));
					setRightDrawable(types.get(1));
				}else if(types.size() == 3){
					setLeftDrawable(types.get(0));
					setMiddleDrawable(types.get(1));
					setRightDrawable(types.get(2));
				}else if(types.size() == 4){
					setLeftDrawable(types.get(0));
					setMiddleDrawable(types.get(1));
					setMiddleDrawable(types.get(2));
					setRightDrawable(types.get(3));
				}
				// Marks the first available button. The block below then sets the selection from
				// mPaymentType, which wins when the user chose another type earlier.
				setDefaultSelection(types.get(0));
			}

			// Each payment button selects itself, recolours all four buttons and calls
			// showDiscountQuote, because the discounted price depends on the payment type.
			mCashButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mCashButton.setSelected(true);
					mPrepaidButton.setSelected(false);
					mCardButton.setSelected(false);
					mAccountButton.setSelected(false);
					mPaymentType = PAYMENT_CASH;
					showDiscountQuote();
					mCashButton.setTextColor(DynamicColors.getActionButtonTextAndIconColor());
					mPrepaidButton.setTextColor(DynamicColors.getDisabledButtonTitleColor());
					mCardButton.setTextColor(DynamicColors.getDisabledButtonTitleColor());
					mAccountButton.setTextColor(DynamicColors.getDisabledButtonTitleColor());
				}
			});
			
			mPrepaidButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mCashButton.setSelected(false); 
					mPrepaidButton.setSelected(true);
					mCardButton.setSelected(false);
					mAccountButton.setSelected(false);
					mPaymentType = PAYMENT_PREPAID;
					showDiscountQuote();
					mCashButton.setTextColor(DynamicColors.getDisabledButtonTitleColor());
					mPrepaidButton.setTextColor(DynamicColors.getActionButtonTextAndIconColor());
					mCardButton.setTextColor(DynamicColors.getDisabledButtonTitleColor());
					mAccountButton.setTextColor(DynamicColors.getDisabledButtonTitleColor());
				}
			});
			
			mCardButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mCashButton.setSelected(false);
					mPrepaidButton.setSelected(false);
					mCardButton.setSelected(true);
					mAccountButton.setSelected(false);
					mPaymentType = PAYMENT_CARD;
					showDiscountQuote();
					mCashButton.setTextColor(DynamicColors.getDisabledButtonTitleColor());
					mPrepaidButton.setTextColor(DynamicColors.getDisabledButtonTitleColor());
					mCardButton.setTextColor(DynamicColors.getActionButtonTextAndIconColor());
					mAccountButton.setTextColor(DynamicColors.getDisabledButtonTitleColor());
				}
			});

			mAccountButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mCashButton.setSelected(false);
					mPrepaidButton.setSelected(false);
					mCardButton.setSelected(false);
					mAccountButton.setSelected(true);
					mPaymentType = PAYMENT_ACCOUNT;
					showDiscountQuote();
					mCashButton.setTextColor(DynamicColors.getDisabledButtonTitleColor());
					mPrepaidButton.setTextColor(DynamicColors.getDisabledButtonTitleColor());
					mCardButton.setTextColor(DynamicColors.getDisabledButtonTitleColor());
					mAccountButton.setTextColor(DynamicColors.getActionButtonTextAndIconColor());
				}
			});
			
			if(mPaymentType == PAYMENT_CASH){
				mCashButton.setSelected(true);
				mPrepaidButton.setSelected(false);
				mCardButton.setSelected(false);
				mAccountButton.setSelected(false);
			}else if(mPaymentType == PAYMENT_PREPAID){
				mCashButton.setSelected(false);
				mPrepaidButton.setSelected(true);
				mCardButton.setSelected(false);
				mAccountButton.setSelected(false);
			}else if(mPaymentType == PAYMENT_CARD){
				mCashButton.setSelected(false);
				mPrepaidButton.setSelected(false);
				mCardButton.setSelected(true);
				mAccountButton.setSelected(false);
			}else if(mPaymentType == PAYMENT_ACCOUNT){
				mCashButton.setSelected(false);
				mPrepaidButton.setSelected(false);
				mCardButton.setSelected(false);
				mAccountButton.setSelected(true);
			}

			// For logged-out users this replaces the prepaid listener set above. Choosing prepaid
			// then opens the login dialog instead of only switching the selection.
			if(!Customer.isLoggedIn()){
				// prepaid payment needs a logged in customer
				mPrepaidButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mCashButton.setSelected(false);
						mPrepaidButton.setSelected(true);
						mCardButton.setSelected(false);
						mPaymentType = PAYMENT_PREPAID;
						showLoginForAccountDialog();
					}
				});
			}
			// Fixed point-to-point fares with any applicable discount show the discount view.
			// Other fares read the minimum price: -1 shows "not covered", 0 shows a quote error,
			// and any other value shows the price. A server error message with a price clears the
			// voucher code and redraws the voucher row.
			UbiTextView quoteError = (UbiTextView)findViewById(R.id.quoteError);
			if(mBooking.getFareType().equalsIgnoreCase("fixed_point_to_point") && ((mBooking.getCashDiscount()!=null && mBooking.getCashDiscount()>=0) || (mBooking.getCardDiscount()!=null && mBooking.getCardDiscount()>=0)  || (mBooking.getPrepaidDiscount()!=null && mBooking.getPrepaidDiscount()>=0))){
				showDiscountQuote();
				mQuoteTV.setVisibility(View.INVISIBLE);
			}else{
				hideDiscountQuote();
				mQuoteTV.setVisibility(View.VISIBLE);
				if(mBooking.getMinPrice().doubleValue() == -1)
					showNoQuoteMessage();
				else if(mBooking.getMinPrice().doubleValue() == 0){
					showErrorQuoteMessage();
				}else{
					if(mBooking.getErrorMessage()!=null && !mBooking.getErrorMessage().equals("")){
						quoteError.setText(mBooking.getErrorMessage());
						quoteError.setVisibility(View.VISIBLE);
						mBooking.setVoucherCode("");
						showVoucher();
					}
					mSubmitBookingB.setVisibility(View.VISIBLE);
					mQuoteRL.setVisibility(View.VISIBLE);
					mQuoteTV.setText(mBooking.getFormattedQuote());
				}
			}
			mQuoteTV.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Summary.this, Terms.class);
					startActivity(intent);
				}
			});
			showScreenElementsHidingProgress();
		}
	}

	/**
	 * Sets the stand-alone button shape on the button for the given payment type; values outside
	 * the four types leave all backgrounds unchanged. The three helpers below work the same way
	 * for the left, middle and right shapes.
	 */
	private void setSingleDrawable(int type) {
		switch(type){
			case PAYMENT_CASH:
				mCashButton.setBackgroundDrawable(DynamicDrawables.getPaymentButtonSingleBackground(getResources()));
				break;
			case PAYMENT_PREPAID:
				mPrepaidButton.setBackgroundDrawable(DynamicDrawables.getPaymentButtonSingleBackground(getResources()));
				break;
			case PAYMENT_CARD:
				mCardButton.setBackgroundDrawable(DynamicDrawables.getPaymentButtonSingleBackground(getResources()));
				break;
			case PAYMENT_ACCOUNT:
				mAccountButton.setBackgroundDrawable(DynamicDrawables.getPaymentButtonSingleBackground(getResources()));
				break;
			default:
				break;
		}
	}

	private void setLeftDrawable(int type) {
		switch(type){
			case PAYMENT_CASH:
				mCashButton.setBackgroundDrawable(DynamicDrawables.getPaymentButtonLeftBackground(getResources()));
				break;
			case PAYMENT_PREPAID:
				mPrepaidButton.setBackgroundDrawable(DynamicDrawables.getPaymentButtonLeftBackground(getResources()));
				break;
			case PAYMENT_CARD:
				mCardButton.setBackgroundDrawable(DynamicDrawables.getPaymentButtonLeftBackground(getResources()));
				break;
			case PAYMENT_ACCOUNT:
				mAccountButton.setBackgroundDrawable(DynamicDrawables.getPaymentButtonLeftBackground(getResources()));
				break;
			default:
				break;
		}
	}

	private void setMiddleDrawable(int type) {
		switch(type){
			case PAYMENT_CASH:
				mCashButton.setBackgroundDrawable(DynamicDrawables.getPaymentButtonMiddleBackground(getResources()));
				break;
			case PAYMENT_PREPAID:
				mPrepaidButton.setBackgroundDrawable(DynamicDrawables.getPaymentButtonMiddleBackground(getResources()));
				break;
			case PAYMENT_CARD:
				mCardButton.setBackgroundDrawable(DynamicDrawables.getPaymentButtonMiddleBackground(getResources()));
				break;
			case PAYMENT_ACCOUNT:
				mAccountButton.setBackgroundDrawable(DynamicDrawables.getPaymentButtonMiddleBackground(getResources()));
				break;
			default:
				break;
		}
	}

	private void setRightDrawable(int type) {
		switch(type){
			case PAYMENT_CASH:
				mCashButton.setBackgroundDrawable(DynamicDrawables.getPaymentButtonRightBackground(getResources()));
				break;
			case PAYMENT_PREPAID:
				mPrepaidButton.setBackgroundDrawable(DynamicDrawables.getPaymentButtonRightBackground(getResources()));
				break;
			case PAYMENT_CARD:
				mCardButton.setBackgroundDrawable(DynamicDrawables.getPaymentButtonRightBackground(getResources()));
				break;
			case PAYMENT_ACCOUNT:
				mAccountButton.setBackgroundDrawable(DynamicDrawables.getPaymentButtonRightBackground(getResources()));
				break;
			default:
				break;
		}
	}

	/**
	 * Only sets the given button to selected and does not clear the others.
	 */
	private void setDefaultSelection(int type) {
		switch(type){
			case PAYMENT_CASH:
				mCashButton.setSelected(true);
				break;
			case PAYMENT_PREPAID:
				mPrepaidButton.setSelected(true);
				break;
			case PAYMENT_CARD:
				mCardButton.setSelected(true);
				break;
			case PAYMENT_ACCOUNT:
				mAccountButton.setSelected(true);
				break;
			default:
				break;
		}
	}

	private void showErrorQuoteMessage(){
		UbiTextView quoting = (UbiTextView)findViewById(R.id.quoting);
		quoting.setVisibility(View.VISIBLE);
		quoting.setText( getResources().getString(R.string.b_su_quoting_error));
		mQuoteRL.setVisibility(View.GONE);
		mSubmitBookingB.setVisibility(View.GONE);
	}

	private void showNoQuoteMessage(){
		UbiTextView quoting = (UbiTextView)findViewById(R.id.quoting);
		quoting.setVisibility(View.VISIBLE);
		quoting.setText( getResources().getString(R.string.b_su_quoting_notcovered));
		mQuoteRL.setVisibility(View.GONE);
		mSubmitBookingB.setVisibility(View.GONE);
	}

	/**
	 * Hides the quoting text but still sets its content, so a later call that makes it visible
	 * shows the not-covered message.
	 */
	private void showNoQuote(){
		UbiTextView quoting = (UbiTextView)findViewById(R.id.quoting);
		quoting.setVisibility(View.GONE);
		quoting.setText( getResources().getString(R.string.b_su_quoting_notcovered));
		mQuoteRL.setVisibility(View.GONE);
		mSubmitBookingB.setVisibility(View.GONE);
	}
	/**
	 * Unlike the other message helpers, this one keeps the submit button visible, so the booking
	 * can be made without a price.
	 */
	private void showNoQuoteButAllowBookingMessage(){
		UbiTextView quoting = (UbiTextView)findViewById(R.id.quoting);
		quoting.setVisibility(View.VISIBLE);
		quoting.setText( PlaceHolderString.getString(getResources(), R.string.b_su_quoting_no_price_format));
		mQuoteRL.setVisibility(View.GONE);
		mSubmitBookingB.setVisibility(View.VISIBLE);
	}

	/**
	 * Confirming retries getQuote; cancelling leaves the error message on screen.
	 */
	private void showErrorGettingQuotePopup(){
		showErrorQuoteMessage();
		DialogUtils.showTwoButtonDialog(this, getResources().getString(R.string.b_su_quoting_error_title), getResources().getString(R.string.b_su_quoting_error_message), new DialogResponseHandlerInterface() {
			@Override
			public void onConfirmationSelection(Object arg) {
				getQuote();
			}
			@Override
			public void onCancellationSelection() {
				// nothing
			}
		});

	}

	/**
	 * Shows the server's own message, and either button closes the screen.
	 */
	private void showErrorGettingQuotePopup(String message){
		showErrorQuoteMessage();

		DialogUtils.showMessageDialog(this, getResources().getString(R.string.b_su_quoting_error_title), message, new DialogResponseHandlerInterface() {
			@Override
			public void onConfirmationSelection(Object arg) {
				finish();
			}
			@Override
			public void onCancellationSelection() {
				finish();
			}
		});

	}

	/**
	 * Confirming opens the company list; cancelling restores the plain not-covered state.
	 */
	private void showNoQuotePopup(){
		showNoQuoteMessage();
		mSubmitBookingB.setVisibility(View.GONE);
		DialogUtils.showTwoTallButtonDialog(this, 
				getResources().getString(R.string.b_su_quoting_notcovered_journey_title), 
				getResources().getString(R.string.b_su_quoting_notcovered_journey_message), 
				getResources().getString(R.string.b_su_quoting_notcovered_journey_no), 
				getResources().getString(R.string.b_su_quoting_notcovered_journey_yes), new DialogResponseHandlerInterface() {
					@Override
					public void onConfirmationSelection(Object arg) {
						Intent intent = new Intent(Summary.this, CompanyListv2.class);
						Summary.this.startActivity(intent);
					}
					@Override
					public void onCancellationSelection() {
						showNoQuote();
						showNoQuoteMessage();
					}
				});
	}

	/**
	 * Confirming does nothing, so the booking stays unsubmitted. Cancelling clears the voucher and
	 * resubmits with forceVoucher true, so this warning is skipped on the next pass.
	 */
	private void showVoucherPrompt(String type) {
		DialogUtils.showTwoButtonDialogWithCustomButtonTitles(
				this, 
				getResources().getString(R.string.b_su_discount_warning_title), 
				getResources().getString(R.string.b_su_discount_warning_message1) + " " + type + " " + getResources().getString(R.string.b_su_discount_warning_message2), 
				getResources().getString(R.string.b_su_discount_warning_book), 
				getResources().getString(R.string.cancel), 
				new DialogResponseHandlerInterface() {
					@Override
					public void onConfirmationSelection(Object arg) {
						// nothing
					}
					@Override
					public void onCancellationSelection() {
						mBooking.setVoucherCode("");
						showVoucher();
						submitBooking(true);
					}
				});
	}

	/**
	 * enoughFunds only chooses which message is shown. Confirming switches to prepaid and
	 * resubmits; cancelling keeps card and resubmits with forceVoucher true. Both answers set
	 * mPaymentTypeCheckDone, so submitBooking does not ask again.
	 */
	private void showAccountPaymentPrompt(boolean enoughFunds){
		String message;
		if(enoughFunds){
			message = getResources().getString(R.string.b_su_card_prompt_message1);
		}else{
			message = getResources().getString(R.string.b_su_card_prompt_message2);
		}
		DialogUtils.showTwoButtonDialogWithCustomButtonTitles(
				this, 
				getResources().getString(R.string.b_su_card_prompt_title), 
				message, 
				getResources().getString(R.string.b_su_card_prompt_card), 
				getResources().getString(R.string.b_su_card_prompt_account), 
				new DialogResponseHandlerInterface() {
					@Override
					public void onConfirmationSelection(Object arg) {
						mPaymentTypeCheckDone = true;
						mPaymentType = PAYMENT_PREPAID;
						mCardButton.setSelected(false);
						mCashButton.setSelected(false);
						mPrepaidButton.setSelected(true);
						mCashButton.setTextColor(DynamicColors.getDisabledButtonTitleColor());
						mPrepaidButton.setTextColor(DynamicColors.getActionButtonTextAndIconColor());
						mCardButton.setTextColor(DynamicColors.getDisabledButtonTitleColor());

						submitBooking();
					}
					@Override
					public void onCancellationSelection() {
						mPaymentTypeCheckDone = true;
						submitBooking(true);
					}
				});
	}

	/**
	 * A custom dialog for prepaid payment without a login. Cancel redraws the quote. New user
	 * opens TopUpAccount on its register tab, and login opens PaymentsProfile on its login tab.
	 * Both are started without a result, so the screen refreshes through onResume.
	 */
	private void showLoginForAccountDialog(){
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(getResources().getString(R.string.b_su_prepaid_login_title));
		dialog.setContentView(R.layout.b_account_login);
		UbiDialogTextView messageTV = (UbiDialogTextView) dialog.findViewById(R.id.message);
			messageTV.setText(PlaceHolderString.getString(getResources(), R.string.b_su_prepaid_login_message_format));
		ScrollView contentBack = (ScrollView) dialog.findViewById(R.id.mainSV);
		contentBack.setBackgroundColor(DynamicColors.getDialogMessageBackgroundColor());
		UbiStandardButton cancel = (UbiStandardButton) dialog.findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				showQuote();
			}
		});
		UbiActionButton newUser = (UbiActionButton) dialog.findViewById(R.id.newUser);
		newUser.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(Summary.this, TopUpAccount.class);
				intent.putExtra("register_tab", true);
				intent.putExtra("quote_button", true);
				startActivity(intent);
			}
		});
		UbiActionButton login = (UbiActionButton) dialog.findViewById(R.id.login);
		
		login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(Summary.this, PaymentsProfile.class);
				intent.putExtra("login_tab", true);
				intent.putExtra("quote_button", true);
				startActivity(intent);
			}
		});
		dialog.show();
	}

	public void submitBooking(){
		submitBooking(false);
	}

	/**
	 * The first branch that matches wins, so the order of the checks is part of the behaviour. An
	 * ASAP date is first fixed to a concrete time from the default ETA. Voucher warnings appear
	 * only when a code is set, forceVoucher is false and the discount for the chosen type is -1.
	 * When every check passes, the booking is not sent yet: a confirmation dialog is shown first.
	 */
	public void submitBooking(boolean forceVoucher){
		
		mBookingNow = true;
		
		if(DateDisplay.isDateASAP(mBooking.getDate())){
			int defaultMinutesETA = getIntent().getIntExtra("default_eta", 10);
			mBooking.setDateF(DateDisplay.getASAPDate(defaultMinutesETA));
		}
		   
		if(!Customer.isLoggedIn()){ 		
			Intent intent = new Intent(this, LoginRegisterV2Activity.class);
			startActivityForResult(intent, ACTIVITY_LOGIN);
		}else if(Customer.requiresVerificationBeforeBooking() && !Customer.isPhoneNumberVerified()){
			// Starts sending the phone validation code through the Validation helper; no booking
			// is sent in this call.
			AsyncTaskExecutor.execute(mValidation.new DoSendValidationCodeTask(), "");
			
		}else if(!forceVoucher && mBooking.getVoucherCode() != null && !mBooking.getVoucherCode().equals("") && mPaymentType == PAYMENT_CASH && mBooking.getCashDiscount() != null && mBooking.getCashDiscount() == -1){
			showVoucherPrompt( getResources().getString(R.string.cash) );
		}else if(!forceVoucher && mBooking.getVoucherCode() != null && !mBooking.getVoucherCode().equals("") && mPaymentType == PAYMENT_CARD && mBooking.getCardDiscount() != null && mBooking.getCardDiscount() == -1){
			showVoucherPrompt( getResources().getString(R.string.card) );
		}else if(!forceVoucher && mBooking.getVoucherCode() != null && !mBooking.getVoucherCode().equals("") && mPaymentType == PAYMENT_PREPAID && mBooking.getPrepaidDiscount() != null && mBooking.getPrepaidDiscount() == -1){
			showVoucherPrompt( getResources().getString(R.string.prepaid) );
		}else if(mPaymentType == PAYMENT_CARD && Customer.getCustomerBalance() > 0 && mCard == null && !mPaymentTypeCheckDone && mBooking.hasPrepaid()){
			if(mBooking.getPrepaidDiscount()!=null && mBooking.getPrepaidDiscount()>=0){
				showAccountPaymentPrompt(Customer.getCustomerBalance() >= mBooking.getPrepaidDiscount());
			}else{
				showAccountPaymentPrompt(Customer.getCustomerBalance() >= mBooking.getMaxPrice());
			}
		}else if(mPaymentType == PAYMENT_CARD && mCard == null){
			Intent intent = new Intent(Summary.this, PaymentCardsList.class);
			intent.putExtra("quoteCurrency", mBooking.getCurrency());
			startActivityForResult(intent, ACTIVITY_CARD);
		}else if(mPaymentType == PAYMENT_PREPAID && (mBooking.getPrepaidDiscount() == null || mBooking.getPrepaidDiscount() < 0) && Customer.getCustomerBalance() < mBooking.getMaxPrice()){
			Intent intent = new Intent(this, TopUpAccount.class);
			intent.putExtra("booking_topup", mBooking.getMaxPrice().doubleValue() - Customer.getCustomerBalance());
			startActivityForResult(intent, ACTIVITY_TOPUP);
		}else if(mPaymentType == PAYMENT_PREPAID && mBooking.getPrepaidDiscount()!=null && mBooking.getPrepaidDiscount()>0 && Customer.getCustomerBalance()<mBooking.getPrepaidDiscount()){
			Intent intent = new Intent(this, TopUpAccount.class);
			intent.putExtra("booking_topup", mBooking.getPrepaidDiscount().doubleValue() - Customer.getCustomerBalance());
			startActivityForResult(intent, ACTIVITY_TOPUP);
		}else{

			// When the flight number check is on, airport bookings must have text in the flight
			// number field; empty text shows a message and stops. Otherwise the number is stored
			// in the journey optional data that showComments created during loadData.
			if (DynamicApplicationConfiguration.getInstance().getAppConfigParams().isForceFlightNumberCheckEnabled() && mBooking.isAirportBooking()) {
				UbiEditText flightNoET = (UbiEditText) findViewById(R.id.b_su_flight_noET);

				flightNoET.setBackgroundColor(DynamicColors.getScreenBackgroundColor());

				String flightNo = flightNoET.getText() + "";
				boolean isFlightValid = flightNo != null && !flightNo.equalsIgnoreCase("");
				if (!isFlightValid) {
					DialogUtils.showMessageDialog(this, DynamicApplicationConfiguration.getInstance().getPublisherParams().getCompanyName(),
							getString(R.string.b_su_airport_booking_message));
					return;
				} else {
					JourneyOptionalData optional = mBooking.getJourneyOptionalData();
					optional.setFlightNo(flightNo);
					mBooking.setJourneyOptionalData(optional);
				}
			}
			String message = formConfirmationMessage();

			showMessageToUser (getString(R.string.b_su_confirm_booking),message);
		}
	}

	/**
	 * The dialog cannot be cancelled. mProgressDialog is shared with the other progress helpers,
	 * so each call replaces the reference that the tasks later dismiss.
	 */
	private void showSubmittingBooking(){
		mProgressDialog = new MyProgressDialog(this);
		mProgressDialog.showTitle(getResources().getString(R.string.waitWhileProcessing));
		mProgressDialog.showMessage(getResources().getString(R.string.pdg_submit_booking));
		mProgressDialog.setNotCancellable();
		mSubmitBookingB.setVisibility(View.GONE);
	}

	private void showGettingVehicles(){
		mProgressDialog = new MyProgressDialog(this);
		mProgressDialog.showTitle(getResources().getString(R.string.waitWhileLoading));
		mProgressDialog.showMessage(getResources().getString(R.string.pdg_vehicles));
	}

	private void showMessageToUser(String title, String message, final boolean showQuote, final boolean toConfirmed){
		showMessageToUser(title, message, showQuote, toConfirmed, false);
	}
	
	/**
	 * On confirmation, showQuote takes priority, then moving to the bookings list, then logging
	 * out and reopening login for a result. On cancellation, the bookings list and the quote
	 * redraw are handled independently of each other.
	 */
	private void showMessageToUser(String title, String message, final boolean showQuote, final boolean toConfirmed , final boolean toLoginRegister){
		DialogUtils.showMessageDialog(this, title, message, new DialogResponseHandlerInterface() {
			@Override
			public void onConfirmationSelection(Object arg) {
				if(showQuote)
					showQuote();
				else if(toConfirmed){
					Intent intent = new Intent(Summary.this, BookingsList.class);
					startActivity(intent);
					finish();
				}
				else if(toLoginRegister){
					// the user has to register/login now
					Customer.logout();
					Intent intent = new Intent(Summary.this, LoginRegisterV2Activity.class);
					startActivityForResult(intent, ACTIVITY_LOGIN);
				}
			}
			@Override
			public void onCancellationSelection() {
				if(toConfirmed){
					Intent intent = new Intent(Summary.this, BookingsList.class);
					startActivity(intent);
					finish();
				}
				if(showQuote)
					showQuote();
			}
		});
	}

	private void showAuthorisingTransaction(){
		mProgressDialog = new MyProgressDialog(this);
		mProgressDialog.showTitle(getResources().getString(R.string.waitWhileProcessing));
		mProgressDialog.showMessage(getResources().getString(R.string.pdg_authorising_transaction));
		mSubmitBookingB.setVisibility(View.GONE);
	}

	/**
	 * doInBackground returns "" on success, a message text for handled failures, and null for
	 * unhandled errors. onPostExecute chooses its reaction by comparing that string.
	 */
	public class SubmitBookingTask extends AsyncTask<Void, Integer, String>{
		@Override
		protected void onPreExecute() {
			showSubmittingBooking();
		}

		@Override
		protected String doInBackground(Void... params) {
			String message = null;
			try{
				// an unset passenger count defaults to 1
				if(mPassengers == 0)
					mPassengers = 1;
				// A count of 0 is sent as 1. The payment fields depend on the type: card details
				// are added only when a card is chosen, and any type other than prepaid, account
				// or card with a card is sent as cash.
				mBooking.setJourneyPassengers(mPassengers);
				JSONObject jObjParam = mBooking.toJsonForBooking();
				if (mPaymentType == PAYMENT_CARD && mCard != null) {
					jObjParam.put("paymentTypeId","card_or_epayment");
					jObjParam.put("paymentProfileId", mCard.getProfileId());
					jObjParam.put("cv2", mCard.getCVV());
				} else if (mPaymentType == PAYMENT_PREPAID) {
					jObjParam.put("paymentTypeId","prepaid");
				} else if (mPaymentType == PAYMENT_ACCOUNT){
					jObjParam.put("paymentTypeId", "on_account");
				}else{
					jObjParam.put("paymentTypeId","cash");
				}
				if (mTransactionId != null && !mTransactionId.equals("")) {
					try{
						jObjParam.put("partialPaymentTransactionId", Integer.parseInt(mTransactionId));
					}catch(Exception e){
						Logger.LOG("UbiC/B.Summary", mPaymentType + "SubmitBookingTask/doInBackground: " + e.toString());
					}
				}
				if (mSecurityChecked) {
					jObjParam.put("paymentTransactionId", mSecuredTransactionId);
					jObjParam.put("securityChecked", true);
				}
				
				jObjParam.put("fareTypeId", mBooking.getFareType());
				// noPrice is sent as the text "true" or "false", not as a JSON boolean. The
				// account id from shared preferences is added only when it is 0 or more, -1 being
				// the default when none is stored.
				if (isHailingEnabled()) {
					jObjParam.put("noPrice", "true");
				} else {
					jObjParam.put("noPrice", "false");
				}
				
				int accountId = MellabexLib.getSharedPrefs().getInt("selected_account_id", -1);
				if (accountId >= 0) {
					jObjParam.put("accountId", MellabexLib.getSharedPrefs().getInt("selected_account_id", -1));
				}
				
				// the card security code is kept out of the log
				JSONObject loggedParam = new JSONObject(jObjParam.toString());
				// The copy was parsed from the request's text, so removing cv2 here leaves the
				// request that is sent unchanged.
				loggedParam.remove("cv2");
				Logger.LOG_H("BOOK",loggedParam.toString());
				MyHttpResponse result = HTTPUtils.doHTTPPostRequestWithTokenLongTimeout("https://api.booking-service.example/book/", jObjParam.toString());
				Logger.LOG("booking result", "code: " + result.getStatusCode() + ", content: " + result.getContent());
				// A 421 status is turned into the security-check message. Non-empty content with a
				// "text" field is a server message, and any other content is parsed as the created
				// booking. Empty content leaves the message null, which onPostExecute treats as a
				// general error.
				if (result != null && result.getStatusCode() == 421) {
					message = getString(R.string.b_su_need_security_check_before_booking);
				}else if(result != null && !result.getContent().trim().equals("")){
					JSONObject jsonData = new JSONObject(result.getContent());
					if(jsonData.has("text"))
						message = jsonData.getString("text").trim();
					else {
						Booking booking = Booking.createFromJSON(result.getContent());
						mBooking.setId(booking.getBookingId());
						mBooking.setStatusId(booking.getStatusId());
						mBooking.setAsap(booking.isAsap());
						UbiAnalytics.getInstance().trackBooking(mBooking);
						message = "";
					}
				}
			} catch(ClientProtocolException e) {
				new SystemReport(Summary.this, e, "B.Summary", SystemReport.WARNING);
				Logger.LOG("UbiC/B.Summary", "SubmitBookingTask/doInBackground: " + e.toString());
			} catch(IOException e) {
				Logger.LOG("UbiC/B.Summary", "SubmitBookingTask/doInBackground: " + e.toString());
				message = getString(R.string.b_su_no_internet);
			} catch(Exception e) {
				new SystemReport(Summary.this, e, "B.Summary", SystemReport.WARNING);
				Logger.LOG("UbiC/B.Summary", "SubmitBookingTask/doInBackground: " + e.toString());
			}
			return message;
		}

		/**
		 * Branches compare the result with localised strings. A server "text" equal to one of
		 * those strings, or containing the authenticated-users string, therefore takes that
		 * branch. Every path except success clears mDoNotReload again, so the next onResume can
		 * requote.
		 */
		@Override
		protected void onPostExecute(String result) {
			
			mBookingNow = false;
			
			try{
				mDoNotReload = true;
				mProgressDialog.dismiss();
			} catch(Exception e){e.printStackTrace();}
			if(result != null && result.equals("")){  //Success
				bookingSuccessfullySubmitted();
			} 
			else if (result!=null && result.equals(getString(R.string.b_su_need_security_check_before_booking))) {
				// A security check is needed, so a payment transaction is created; its result
				// leads to the CardSecurityCheck screen.
				AsyncTaskExecutor.execute(new CreatePaymentTransactionForBookingTask());
				mDoNotReload = false;
			}
			else if(result != null && result.equals(getString(R.string.b_su_no_internet))){  //No Internet connection
				showMessageToUser(getResources().getString(R.string.b_su_booking_error_title), getResources().getString(R.string.b_su_booking_error), true, false);
				mDoNotReload = false;
			}else if(result != null && result.contains(getString(R.string.b_su_authenticated_users))) {  //login required
				showMessageToUser(getResources().getString(R.string.b_su_booking_error_title), result, false, false, true);
				mDoNotReload = false;
			}
			else if(result != null){  //General error
				showMessageToUser(getResources().getString(R.string.b_su_booking_error_title), result, true, false);
				mDoNotReload = false;
				// A general booking error also removes the stored security code and drops the
				// card, so the next attempt asks for a card again.
				removeStoredCVV();
				mCard = null;
			}else{  //General error
				showMessageToUser(getResources().getString(R.string.b_su_booking_error_title), getResources().getString(R.string.b_su_booking_error), true, false);
				mDoNotReload = false;
			}
		}
	}

	/**
	 * Refreshes the customer details after a successful booking; failures are only logged.
	 */
	private class DownloadCustomerDetailsTask extends AsyncTask<Void, Integer, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			try {				
				Customer.downloadCustomerDetailsFromServer();
			} catch(Exception e) {
				Logger.LOG("UbiC/Summary", "DownloadCustomerDetailsTask: " + e.toString());
			}
			return null;
		}
	}

	/**
	 * Results are coded as arrays: null for an unexpected error, ["1"] for a network failure,
	 * ["200","1"] when the secure status is missing or not "OK", ["200", md, pareq, termUrl,
	 * acsUrl, udid] when a check is needed, and [code, content] for any other status. Missing
	 * response fields become empty strings. The amount sent comes from getDiscountedPrice.
	 */
	private class CreatePaymentTransactionForBookingTask extends AsyncTask<Void, Integer, String[]>{
		@Override
		protected void onPreExecute() {
			showAuthorisingTransaction();
		}

		@Override
		protected String[] doInBackground(Void... params) {
			try{
				Logger.LOG("DEBUG", "Calling transaction API as security check is required");
				JSONObject jObjParam = mBooking.toJsonForBooking();
				jObjParam.put("paymentProfileId", mCard.getProfileId());
				jObjParam.put("amount", getDiscountedPrice());
				MyHttpResponse response = HTTPUtils.doHTTPPostRequestWithTokenLongTimeout("https://api.booking-service.example/paymentTransactions/", jObjParam.toString());
				Logger.LOG("Transaction result", "code: " + response.getStatusCode() + ", content: " + response.getContent());
				String[] results;
				if(response.getStatusCode()==200 && response.getContent() != null){
					JSONObject json = new JSONObject(response.getContent());
					String pareq = "", md = "", termUrl = "", acsUrl = "", udid = "";
					if(json.has("pareq"))
						pareq = json.getString("pareq");
					if(json.has("md"))
						md = json.getString("md");
					if(json.has("termUrl"))
						termUrl = json.getString("termUrl");
					if(json.has("acsurl"))
						acsUrl = json.getString("acsurl");
					if(json.has("udid"))
						udid = json.getString("udid");
					if(json.has("securestatus")){
						if(!json.getString("securestatus").equals("OK"))
							return new String[]{"200", "1"};
						if(json.has("paymentTransactionId"))
							mSecuredTransactionId = Integer.parseInt(json.getString("paymentTransactionId"));
					}else
						return new String[]{"200", "1"};
					results = new String[]{"200", md, pareq  , termUrl, acsUrl, udid};
				}else{
					results = new String[]{"" + response.getStatusCode(), response.getContent()};
				}
				return results;
			}catch(IOException ioe){
				Logger.LOG("UbiC/NewPaymentCard", "AuthorisePaymentProfileTask" + ioe.toString());
				return new String[]{"1"};
			}catch(Exception e){
				new SystemReport(Summary.this, e, "B.NewPaymentCard", SystemReport.SEVERE);
				Logger.LOG("UbiC/NewPaymentCard", "AuthorisePaymentProfileTask" + e.toString());
				return null;
			}
		}

		@Override
		protected void onPostExecute(String[] result) {
			try{
				mDoNotReload = true;
				mProgressDialog.dismiss();
			} catch(Exception e){e.printStackTrace();}
			if(result == null){  // General error
				showMellaBexServerError();
			}else if(result[0].equals("1")){  // No internet connection
				showInternetError();
			}else if(result[0].equals("200")){  // Security check response
				// The second element "1" means another card or payment method is needed. Otherwise
				// the five security fields, the card profile and the transaction id are passed on
				// to CardSecurityCheck.
				if(result[1].equals("1"))  // diff card or cash needed
					useAnotherCard();
				else {
					Intent intent = new Intent(Summary.this, CardSecurityCheck.class);
					intent.putExtra("MD",						result[1]);
					intent.putExtra("PaReq",					result[2]);
					intent.putExtra("TermUrl",					result[3]);
					intent.putExtra("acsurl",					result[4]);
					intent.putExtra("udid",						result[5]);
					intent.putExtra("profile",		mCard.getProfileId()+"");
					intent.putExtra("transactionId", mSecuredTransactionId);
					startActivityForResult(intent, SECURITY_CHECK);
				}
			}else if(result[0].equals("403")){  // Payment error
				// A 403 shows the server's "text" message. If the body has no "text" field or
				// cannot be parsed, the generic server error is shown.
				try{
					JSONObject jobj = new JSONObject(result[1]);
					if(jobj.has("text")){
						String message = jobj.getString("text");
						showMessageToUser(getResources().getString(R.string.b_su_booking_error_title), message, true, false);
					}else
						showMellaBexServerError();
				}
				catch(Exception e) {
					new SystemReport(Summary.this, e, "P.NewPaymentCard", SystemReport.SEVERE);
					Logger.LOG("UbiC/NewPaymentCard", "AuthorisePaymentProfileTask" + e.toString());
					showMellaBexServerError();
				}
			}else{ // General error
				showMellaBexServerError();
			}
		}
	}

	/**
	 * Saving the pickup and drop-off as favourites may fail without stopping the flow. The
	 * customer details refresh runs in the background, the journey is saved, and the thank-you
	 * screen gets the booking before this screen closes.
	 */
	private void bookingSuccessfullySubmitted(){
		try{
			DBHelper.getInstance(this).addToFavoriteLocation(this, mBooking.getFrom(), true);
			DBHelper.getInstance(this).addToFavoriteLocation(this, mBooking.getTo(), true);
		}catch(Exception e){new SystemReport(this, e, "Map", SystemReport.SEVERE); e.printStackTrace();}
		mDoNotReload = true;
		mBookingConfirmed = true;
		AsyncTaskExecutor.execute(new DownloadCustomerDetailsTask());
		BookingData.saveCurrentJourneyNew(mBooking);
		Intent intent = new Intent(this, BeforeThanksForBookingActivity.class);
		intent.putExtra("com.mellabex.library.model.BookingData", mBooking);
		startActivity(intent);
		finish();
	}

	private void useAnotherCard(){
		mCard = null;
		mDoNotReload = false;
		showMessageToUser(getResources().getString(R.string.b_su_booking_error_title), getResources().getString(R.string.b_su_security_error_message), true, false);
	}

	/**
	 * Uses the discount for the chosen type only when it is greater than 0; otherwise it uses the
	 * maximum price. For example, a card discount of 17.5 gives 17.5, and a discount of -1 or 0
	 * gives maxPrice. Account payments use the cash discount.
	 */
	private Double getDiscountedPrice(){
		if(mPaymentType == PAYMENT_CARD){
			if(mBooking.getCardDiscount()!=null && mBooking.getCardDiscount()>0){
				return mBooking.getCardDiscount();
			}
		}else if(mPaymentType == PAYMENT_PREPAID){
			if(mBooking.getPrepaidDiscount()!=null && mBooking.getPrepaidDiscount()>0){
				return mBooking.getPrepaidDiscount();
			}
		}else if(mPaymentType == PAYMENT_CASH){
			if(mBooking.getCashDiscount()!=null && mBooking.getCashDiscount()>0){
				return mBooking.getCashDiscount();
			}
		}else if(mPaymentType == PAYMENT_ACCOUNT){
			if(mBooking.getCashDiscount()!=null && mBooking.getCashDiscount()>0){
				return mBooking.getCashDiscount();
			}
		}
		return mBooking.getMaxPrice();
	}

	private void showMellaBexServerError(){
		showMessageToUser(getResources().getString(R.string.err_mellabex_title), getResources().getString(R.string.err_mellabex), true, false);
	}

	private void showInternetError(){
		showMessageToUser(getResources().getString(R.string.err_no_connection_title), getResources().getString(R.string.err_no_connection), true, false);
	}

	/**
	 * Failures are printed and reported but not rethrown, so callers carry on.
	 */
	private void removeStoredCVV(){
		try {							
			DBHelper.getInstance(this).deleteCVV(mCard);
		} catch(Exception e) {e.printStackTrace(); new SystemReport(this, e, "PaymentCardsList", SystemReport.SEVERE);}
	}

	private class GetCurrentTimeAtPickupTask extends AsyncTask<Void, Integer, Calendar>{
		@Override
		protected Calendar doInBackground(Void... params) {
			try {
				// Asks the server for the local time at the pickup only when its country, latitude
				// and longitude are all set; otherwise, or on an error reported as a warning, it
				// returns null.
				if(mBooking != null && mBooking.getFrom() != null && mBooking.getFrom().getCountry() != null && mBooking.getFrom().getLatitude() != null && mBooking.getFrom().getLongitude() != null)
					return MellabexServerCommunications.getLocationLocalTime(mBooking.getFrom().getCountry(), mBooking.getFrom().getLatitude(), mBooking.getFrom().getLongitude());
			} catch(Exception e) {
				Logger.LOG("UbiC/B.Summary", "GetCurrentTimeAtPickupTask: " + e.toString());
				new SystemReport(Summary.this, e, "Booking.Summary", SystemReport.WARNING);
			}
			return null;
		}
		@Override
		protected void onPostExecute(Calendar result) {
		}
	}

	/**
	 * The lookup runs only when the pickup country differs from the country of the device's
	 * current location.
	 */
	private void checkLocalTime(){
		if(mBooking != null && mBooking.getFrom() != null && mBooking.getFrom().getCountry() != null && MyLocation.getLocationCountry() != null && !mBooking.getFrom().getCountry().equals(MyLocation.getLocationCountry()))
			AsyncTaskExecutor.execute(new GetCurrentTimeAtPickupTask());
	}

	/**
	 * The progress dialog appears only for a visible search. Without it, mProgressDialog may be
	 * null or belong to another dialog, which is why the dismiss is wrapped in a try. A background
	 * search applies the selected vehicle and requotes only if it was visible; otherwise the
	 * vehicle picker opens. mShowVehiclesSearch is always cleared at the end.
	 */
	private class GetAvailableVehicleTypeTask extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			if (mShowVehiclesSearch)
				showGettingVehicles();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try{
				mProgressDialog.dismiss();
			} catch(Exception e){e.printStackTrace();}
			if(!result){
				showMessageToUser(getResources().getString(R.string.b_su_getting_vehicle_error_title), getResources().getString(R.string.b_su_getting_vehicle_error), true, false );
			} else if (!mBackgroundVehicleSearch) {
				showVehiclePicker();
			} else {
				mBackgroundVehicleSearch = false;
				showSelectedVehicle();
				if (mShowVehiclesSearch)
					loadData(true);
			}
			mShowVehiclesSearch = false;
		}
	}

	/**
	 * The "no" answer restores the submit button, and confirming runs SubmitBookingTask; this
	 * dialog is the last step of submitBooking.
	 */
	private void showMessageToUser (String title,String body){
		DialogUtils.showTwoButtonDialogWithCustomButtonTitles(this, title,
				body, 																
				getString(R.string.error_no), 										
				getString(R.string.confirm),											
				false, 																
				new DialogResponseHandlerInterface() {

					@Override
					public void onCancellationSelection() {
						showSubmitBookingButton();
					}

					@Override
					public void onConfirmationSelection(Object arg) {
						AsyncTaskExecutor.execute(new SubmitBookingTask());
					}
				});
	}

	/**
	 * Lists pickup, drop-off (left out for hailing), time and passenger count, where 0 is shown as
	 * 1. Lines are separated by the newline string resource.
	 */
	private String formConfirmationMessage(){
		String summaryOfBooking="";

		summaryOfBooking += getString(R.string.rb_from) + " : " + mBooking.getFrom().getFullAddressWithoutPostcodeAndCity();

		summaryOfBooking += getString(R.string.b_su_newlines);

		if (!isHailingEnabled()) {
			summaryOfBooking += getString(R.string.rb_to) + " : " +  mBooking.getTo().getFullAddressWithoutPostcodeAndCity();
			summaryOfBooking += getString(R.string.b_su_newlines);
		}

		summaryOfBooking += getString(R.string.rb_time) + " : " + DateDisplay.getFormattedDateOneLine( mBooking.getDate() , this);

		summaryOfBooking += getString(R.string.b_su_newlines);

		int numPassengers = mBooking.getJourneyPassengers();
		if (numPassengers == 0) {
			numPassengers = 1;
		}
		summaryOfBooking += getString(R.string.b_su_no_of_passengers) + " : " +  numPassengers;

		summaryOfBooking += getString(R.string.b_su_newlines);

		return summaryOfBooking;
	}

	/**
	 * Wraps the button's current text and the message in font markup from string resources and
	 * parses it with Html.fromHtml. String.valueOf then keeps only the parsed text, without
	 * styling. Because the current text is reused, callers reset the text first; otherwise
	 * repeated calls would nest the labels.
	 */
	private void setTextBottom(UbiIconTextView whichPaymentButton,String testMessage)
	{
		if(whichPaymentButton != null)
		{

			String dataFromTextView = ( whichPaymentButton.getText() ).toString();
			whichPaymentButton.setText(
					String.valueOf(Html.fromHtml(getString(R.string.b_su_big_font_start) + dataFromTextView + getString(R.string.b_su_big_font_end )+
							getString(R.string.b_su_linebreak)  + getString(R.string.b_su_small_font_start) +  testMessage + getString(R.string.b_su_small_font_end ) )
							));
		}
	}

	/**
	 * The menu is inflated only once. The single action item shows the profile icon, or the info
	 * icon when the profile flag is off, or is hidden when neither flag is set.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		if (menu.findItem(R.id.action_action) == null) {
			inflater.inflate(R.menu.actionbar_menu, menu);
		}
		MenuItem actionMenu = menu.findItem(R.id.action_action);
		actionMenu.setVisible(true);

		if(mShouldProfileButtonBeShown) {
			actionMenu.setTitle(R.string.b_su_profile);
			setUpActionButton(actionMenu, R.string.icon_font_user_profile);
		} else if (mShouldInfoButtonBeShown) {
			actionMenu.setTitle("");
			setUpActionButton(actionMenu, R.string.icon_font_info);
		} else {
			actionMenu.setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		if(item.getItemId() == R.id.action_action) {
			if (mShouldProfileButtonBeShown) {
				if (Customer.isLoggedIn()) {
					Intent profile = new Intent(this, CustomerSummary.class);
					profile.putExtra("menu_hide_back_show", true);
					profile.putExtra("exit_on_complete", true);
					startActivity(profile);
				} else {
					Intent login = new Intent(this, LoginRegisterV2Activity.class);
					login.putExtra("menu_hide_back_show", true);
					startActivity(login);
				}
			} else if (mShouldInfoButtonBeShown) {
				showServiceLevelInfoDialog();
			}
		} else if (item.getItemId() == android.R.id.home && mVehiclePicker.isVisible()) {
			// While the vehicle picker is open, the home button closes it instead of using the
			// default navigation.
			hideVehiclePicker();
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * A visible WebView steps back through its own history before the screen closes, and an open
	 * vehicle picker closes without leaving the screen.
	 */
	@Override
	public void onBackPressed() {
		WebView webView = (WebView) findViewById(R.id.summaryWebView);
		if(webView != null && webView.getVisibility() == View.VISIBLE) {
			if (webView.canGoBack()) {
				webView.goBack();
				return;
			}
			finish();
		} else {
			if(mVehiclePicker.isVisible()) {
				hideVehiclePicker();
				return;
			}
			finish();
		}
		super.onBackPressed();
	}

	/**
	 * Each of these setters flips a flag and invalidates the menu, so onPrepareOptionsMenu runs
	 * again and applies it.
	 */
	private void showProfileButton(){
		mShouldProfileButtonBeShown = true;
		ActivityCompat.invalidateOptionsMenu(this);
	}

	private void hideProfileButton(){
		mShouldProfileButtonBeShown = false;
		ActivityCompat.invalidateOptionsMenu(this);
	}

	private void showInfoButton(){
		mShouldInfoButtonBeShown = true;
		ActivityCompat.invalidateOptionsMenu(this);
	}

	private void hideInfoButton(){
		mShouldInfoButtonBeShown = false;
		ActivityCompat.invalidateOptionsMenu(this);
	}

	/**
	 * The message ends with the pickup's street, city and postcode.
	 */
	private void showAreaNotCoveredDialog() {
		DialogUtils.showMessageDialog(
				this,
				getResources().getString(R.string.b_su_quoting_notcovered_journey_title),
				getResources().getString(R.string.b_su_quoting_notcovered_message1) + " " + mBooking.getFrom().getAddressStreetCityPostcode() + " ."
		);
	}

	private boolean isHailingEnabled() {
		return mBooking.isHailing();
	}


	private void initPaymentButtons(){
		hidePaymentButtons();
	}

	private void hidePaymentButtons(){

	}

	private void displayHailingMessageAsQuote(){
		mQuoteRL.setVisibility(View.VISIBLE);
		mQuoteTV.setText(getString(R.string.b_su_metered_fare));
	}

	/**
	 * Shows the base fare, per-minute and per-distance rates as two-line texts in the booking
	 * currency. When the unit is "mi", the per-distance price is multiplied by 1.609 before
	 * formatting (2.00 becomes 3.218), while the label still shows the unit from the pricing.
	 */
	private void displayMeteredFareDetails(MeteredPricing meteredPricing){

		mAccountButton.setVisibility(View.GONE);
		
		mMeteredPricingContainerLL.setVisibility(View.VISIBLE);
		Spannable baseFareDetails = getTwoLineMessage(CurrencyUtils.getFormattedCurrencyWithSymbol(meteredPricing.getPickupPrice(), mBooking.getCurrency()), 1.8f, getString(R.string.b_summary_basefare), 0.5f);
		Spannable perMinDetails = getTwoLineMessage(CurrencyUtils.getFormattedCurrencyWithSymbol(meteredPricing.getPricePerMin(), mBooking.getCurrency()), 1.0f, "/" + getString(R.string.b_summary_minute), 0.5f);
		
		double pricePerDistance = meteredPricing.getPricePerDistance();
		
		if (meteredPricing.getDistanceUnit() != null && meteredPricing.getDistanceUnit().equals("mi")) {
			pricePerDistance *= 1.609;
		}
 		
		Spannable perDistanceDetails = getTwoLineMessage(CurrencyUtils.getFormattedCurrencyWithSymbol(pricePerDistance, mBooking.getCurrency()), 1.0f, 
				"/" + meteredPricing.getDistanceUnit(), 0.5f);
		mMeteredBaseFareTV.setText(baseFareDetails, TextView.BufferType.SPANNABLE);
		mMeteredPerMinTV.setText(perMinDetails, TextView.BufferType.SPANNABLE);
		mMeteredPerDistanceTV.setText(perDistanceDetails, TextView.BufferType.SPANNABLE);
	}

	private void showSubmitBookingButton(){
		mSubmitBookingB.setVisibility(View.VISIBLE);
	}

	/**
	 * Both checks need the app configuration switch and the booking's own flag to be true.
	 */
	private boolean isCreditCardPaymentAllowed(){
		boolean creditCard = DynamicApplicationConfiguration.getInstance().getAppConfigParams().isCreditCardPaymentsEnabled();
		return creditCard && mBooking.hasCard();
	}

	private boolean isPrepaidAccountPaymentAllowed(){
		boolean account = DynamicApplicationConfiguration.getInstance().getAppConfigParams().isAccountPaymentsEnabled();
		return account && mBooking.hasPrepaid();
	}

	/**
	 * The row shows only when the flight number check is on and the booking is an airport booking,
	 * and submitBooking checks the same two conditions.
	 */
	private void showFlightNoRow() {
		if ( DynamicApplicationConfiguration.getInstance().getAppConfigParams().isForceFlightNumberCheckEnabled() && mBooking != null && mBooking.isAirportBooking()) {
			RelativeLayout flightNoRL = (RelativeLayout) findViewById(R.id.b_su_flightNoRL);
			flightNoRL.setVisibility(View.VISIBLE);
			UbiTextView line = (UbiTextView)findViewById(R.id.flightNoSeparator);
			line.setVisibility(View.VISIBLE);
		} else {
			hideFlightNoRow();
		}
	}

	private void hideFlightNoRow() {
		RelativeLayout flightNoRL = (RelativeLayout) findViewById(R.id.b_su_flightNoRL);
		flightNoRL.setVisibility(View.GONE);
		UbiTextView line = (UbiTextView)findViewById(R.id.flightNoSeparator);
		line.setVisibility(View.GONE);
	}

	private void setSummaryActionBarTitle() {
		setActionBarTitle(getResources().getString(R.string.b_su_subtitle));
	}

	private void setVehiclePickerActionBarTitle() {
		setActionBarTitle(getResources().getString(R.string.b_m_action_vehicle));
	}

	/**
	 * The view is hidden when the resource string is empty. Hardware acceleration is turned off
	 * for this view before it is shown.
	 */
	private void if_FareExtraInfoIsAvailable_Then_DisplayThat() {

		UbiTextView fareExtraInfoTV = (UbiTextView) findViewById(R.id.fareExtraInfoTV);

		UIUtils.disableHardwareAccelerationFor(fareExtraInfoTV);

		String fareExtraInfo = getString(R.string.fare_extra_information);
		if (fareExtraInfo == null || fareExtraInfo.equals("")) {
			fareExtraInfoTV.setVisibility(View.GONE);
		}
		else{
			fareExtraInfoTV.setBackgroundDrawable(DynamicDrawables.getBoxWhiteActionButtonBorder(getResources()));
			fareExtraInfoTV.setPadding(20, 5, 5, 5);
			fareExtraInfoTV.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * When the quote says a booking centre should be displayed, nothing is shown here; otherwise
	 * the server's error is shown.
	 */
	private void handleDisplayBookingCentre(Quote quote, MyHttpResponse result){
		if(!quote.isDisplayBookingCentre()){
			showErrorMessageFromResponse(result);
		}
	}

	private void showErrorMessageFromResponse(MyHttpResponse result){
		String message = getErrorMessage(result);
		if(message != null && !message.equalsIgnoreCase("")){
			showErrorGettingQuotePopup(message);
		}else{
			showErrorGettingQuotePopup();
		}
	}

	/**
	 * Returns the "text" field of the response body, or "" when the response is null, the body is
	 * not JSON or the field is missing.
	 */
	private String getErrorMessage(MyHttpResponse result){
		if(result == null)
			return "";
		String message = "";
		try{
			JSONObject obj = new JSONObject(result.getContent());
			if(obj.has("text")){
				message = obj.getString("text");
			}
		}catch(Exception e){
			e.printStackTrace();
			message = "";
		}
		return message;
	}

	/**
	 * True only for an HTTP 200 answer whose quote code is Q401, Q402, Q403 or Q404, in any letter
	 * case.
	 */
	private boolean shouldBookingCenterBeDisplayed(Quote quote, MyHttpResponse result){
		boolean rtn = false;
		if(quote == null || result == null || 200 != result.getStatusCode())
			return false;
		String quoteResponseCode = quote.getServerResponseCode();
		if(quoteResponseCode.equalsIgnoreCase("Q401") || 
				quoteResponseCode.equalsIgnoreCase("Q402") || 
				quoteResponseCode.equalsIgnoreCase("Q403") || 
				quoteResponseCode.equalsIgnoreCase("Q404")){
			rtn = true;
		}
		return rtn;
	}

	/**
	 * An empty redirect URL shows the retry popup, restores the summary and reports the problem.
	 * Otherwise the page opens in the WebView with JavaScript on, and RedirectWebViewClient
	 * switches the screen between the spinner and the page.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void handleBookingRedirect(String url){
		if(url == null || url.equals("")){
			showErrorGettingQuotePopup();
			showScreenElementsHidingProgress();
			new SystemReport(this, "Quote Response", SystemReport.SEVERE,
					"Quote response for code Q301 doesnt contain a redirect URL",
					"Quote response for code Q301 doesnt contain a redirect URL");
			Logger.LOG("UbiC/Summary", "Quote response for code Q301 doesnt contain a redirect URL");
			return;
		}

		WebView redirectWV = (WebView) findViewById(R.id.summaryWebView);
		redirectWV.setWebViewClient(new RedirectWebViewClient(this));
		redirectWV.setWebChromeClient(new WebChromeClient());
		redirectWV.getSettings().setJavaScriptEnabled(true);
		redirectWV.loadUrl(url + Summary.REDIRECT_URL_ANALYTICS);
	}

	/**
	 * True only for an HTTP 200 answer carrying the Q301 code; a null or empty code returns false.
	 */
	private boolean isBookingRedirectRequired(Quote quote, MyHttpResponse result){
		boolean rtn = false;
		if(quote == null || result == null || 200 != result.getStatusCode())
			return false;
		String quoteResponseCode = quote.getServerResponseCode();
		if(quoteResponseCode == null || quoteResponseCode.equals("")){
			return false;
		}
		if(quoteResponseCode.equalsIgnoreCase("Q301")){
			rtn = true;
		}
		return rtn;
	}	

	/**
	 * Reads mBooking after the response handler has already replaced it with the returned booking,
	 * so the quote id checked is the server's.
	 */
	private boolean isQuoteAvailable(MyHttpResponse result){
		return result != null && mBooking != null  && 200 == result.getStatusCode() && mBooking.getQuoteId()>0;
	}

	/**
	 * Keeps every link inside this WebView. It shows the spinner while a page loads and the page
	 * once it finishes. A loading error opens the message popup, which closes the screen. On an
	 * SSL error the load is cancelled and a dialog with only a cancel button is shown.
	 */
	private class RedirectWebViewClient extends WebViewClient {

		private final Context context;

		public RedirectWebViewClient(Context context){
			this.context = context;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			hideScreenElementsShowingProgress();
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			showWebViewHidingProgress();
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showErrorGettingQuotePopup(description);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
			handler.cancel();
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.error_ssl_invalid_certificate_message);
			builder.setTitle(R.string.error_ssl_invalid_certificate_title);

			builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			final AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Three screen states: loading (spinner only), web (WebView only) and normal (scroll view and
	 * footer). Only the normal state shows the profile action.
	 */
	private void hideScreenElementsShowingProgress(){
		LinearLayout footerLL = (LinearLayout) findViewById(R.id.footerLL);
		footerLL.setVisibility(View.GONE);
		ScrollView scrollView = (ScrollView)findViewById(R.id.summaryTopLevelSV);
		scrollView.setVisibility(View.GONE);
		WebView webView = (WebView)findViewById(R.id.summaryWebView);
		webView.setVisibility(View.GONE);
		ProgressBar progress = (ProgressBar)findViewById(R.id.summaryLoadingCenterPB);
		progress.setVisibility(View.VISIBLE);
		hideProfileButton();
	}

	private void showWebViewHidingProgress(){
		WebView webView = (WebView)findViewById(R.id.summaryWebView);
		webView.setVisibility(View.VISIBLE);
		LinearLayout footerLL = (LinearLayout) findViewById(R.id.footerLL);
		footerLL.setVisibility(View.GONE);
		ScrollView scrollView = (ScrollView)findViewById(R.id.summaryTopLevelSV);
		scrollView.setVisibility(View.GONE);
		ProgressBar progress = (ProgressBar)findViewById(R.id.summaryLoadingCenterPB);
		progress.setVisibility(View.GONE);
		hideProfileButton();
	}

	private void showScreenElementsHidingProgress(){
		LinearLayout footerLL = (LinearLayout) findViewById(R.id.footerLL);
		footerLL.setVisibility(View.VISIBLE);
		ScrollView scrollView = (ScrollView)findViewById(R.id.summaryTopLevelSV);
		scrollView.setVisibility(View.VISIBLE);
		ProgressBar progress = (ProgressBar)findViewById(R.id.summaryLoadingCenterPB);
		progress.setVisibility(View.GONE);
		WebView webView = (WebView)findViewById(R.id.summaryWebView);
		webView.setVisibility(View.GONE);
		showProfileButton();
	}

	/**
	 * Joins the two lines with "\n" and colours each one. The second span starts one character
	 * after the first line, skipping the newline: for "5.00" (4 characters) the first span covers
	 * 0 to 4 and the second starts at 5.
	 */
	private Spannable getTwoLineMessage(String firstLine, float firstLineRelativeFontSize, String secondLine, float secondLineRelativeFontSize) {
		int firstLineColor = DynamicColors.getFareDetailsText();
		int secondLineColor = DynamicColors.getFareDetailsText();

		StringBuilder message = new StringBuilder();
		message.append(firstLine + "\n");
		message.append(secondLine);

		Spannable messageSpannable = new SpannableString(message.toString());

		messageSpannable.setSpan(new ForegroundColorSpan(firstLineColor), 0, firstLine.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		messageSpannable.setSpan(new ForegroundColorSpan(secondLineColor), firstLine.length() + 1, message.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		return messageSpannable;
	}
}
