/*
 * Lets a customer rate a booking on driver, vehicle and punctuality, with comments and an optional
 * complaint flag, or view a rating already given. onCreate reads the BookingData from the intent
 * and builds the screen. Each onResume runs DoGetRatingTask, which fetches any saved rating, fills
 * the bars, comments and complaint box, and decides whether the rating may still be changed.
 * Submitting runs DoSubmitRatingTask, which posts a JSON body built from the bars and shows a
 * result dialog. Both tasks share mProgressDialog, and mActive, set in onResume and cleared in
 * onPause, decides whether showMessage may display anything.
 */
package com.mellabex.library.booking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.data.C;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.JourneyRatingData;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.services.BookingListDownloaderService;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.MyProgressDialog;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.buttons.UbiButton;
import com.mellabex.library.viewsutils.buttons.UbiStandardButton;
import com.mellabex.library.viewsutils.textviews.UbiDialogTextView;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class RateBooking extends UbiActivity {
	private BookingData mBooking;
	private UbiEditText mComments;
	private RatingBar mDriverRating, mVehicleRating, mPunctualityRating;
	/**
	 * Unrounded mean of the three bars, written in submitRatingASync on the background thread and
	 * read in DoSubmitRatingTask.onPostExecute to decide whether the share option is offered.
	 */
	private float mAverageRating;
	private CheckBox mComplaintCB;

	private MyProgressDialog mProgressDialog;
	private Handler mHandler = null;
	/**
	 * True only between onResume and onPause; showMessage drops its dialog while this is false.
	 */
	private boolean mActive = false;
	/**
	 * Mirrors the complaint checkbox through its listener; also set directly when a loaded rating
	 * is a complaint.
	 */
	private boolean mComplaint = false;
	/**
	 * Cleared by DoGetRatingTask when a saved rating exists and the booking is too old; checked
	 * before any submit.
	 */
	private boolean mCanUpdateRating = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setWindowAnimations(0); //to remove the transition animation

		setContentView(R.layout.b_rate_booking);

		setActionBarTitle(getResources().getString(R.string.rb_title));

		mHandler = new Handler();
		
		try{
			// getParcelableExtra returns null when the extra is absent, so initUI then throws on
			// mBooking; the catch reports it and shows the loading error instead of crashing.
			mBooking = getIntent().getParcelableExtra("com.mellabex.library.model.BookingData");

			initUI();

		} catch(Exception e){
			new SystemReport(this, e, "MyBookingDetails", SystemReport.SEVERE);
			showMessage(getString(R.string.rb_loading_error), getString(R.string.rb_loading_error_message));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mActive = true;

		// Runs on every resume, so saved server values overwrite whatever the bars held before.
		AsyncTaskExecutor.execute(new DoGetRatingTask(), new Void[0]);

		UbiAnalytics.getInstance().trackScreen("Rate Booking");
	}


	@Override
	protected void onPause() {
		super.onPause();
		mActive = false;
	}

	private void initUI(){
		mComments = (UbiEditText)findViewById(R.id.comments);

		//set the header
		UbiTextView company = (UbiTextView)findViewById(R.id.company);
		company.setText(mBooking.getCompanyName());
		UbiTextView from = (UbiTextView)findViewById(R.id.from);
		UbiTextView to = (UbiTextView)findViewById(R.id.to);
		from.setText((mBooking.getFullFromAddress()));
		to.setText(mBooking.getFullToAddress());
		UbiTextView date = (UbiTextView)findViewById(R.id.date);
		date.setText(CommonUtils.getDateString(mBooking.getDate(),"EEE dd-MMM-yy HH:mm"));


		mDriverRating = (RatingBar)findViewById(R.id.ratingOne);
		mVehicleRating = (RatingBar)findViewById(R.id.ratingTwo);
		mPunctualityRating = (RatingBar)findViewById(R.id.ratingThree);

		// All three bar listeners do the same thing: re-evaluate whether the complaint option
		// should be visible.
		mDriverRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener(){

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				checkRatingsForComplaint();
			}

		});
		mVehicleRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener(){

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				checkRatingsForComplaint();
			}

		});
		mPunctualityRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener(){

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				checkRatingsForComplaint();
			}

		});

		mComplaintCB = (CheckBox)findViewById(R.id.complaintTick);
		mComplaintCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mComplaint = isChecked;
			}
		});

		UbiActionButton submit = (UbiActionButton)findViewById(R.id.submit); 
		submit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// An unrated RatingBar reports 0, so all three criteria must be rated before the
				// update lock and the upload are considered.
				if(mDriverRating.getRating() == 0 || mVehicleRating.getRating() == 0 || mPunctualityRating.getRating() == 0){
					showMessage(getResources().getString(R.string.rb_please_rate_title), getResources().getString(R.string.rb_please_rate));
				} else if(!mCanUpdateRating){
					showMessage(getResources().getString(R.string.rb_cannot_update_title), getResources().getString(R.string.rb_cannot_update));
				} else{
					AsyncTaskExecutor.execute(new DoSubmitRatingTask(), new Void[0]);
				}
			}
		});

		UbiButton help = (UbiButton)findViewById(R.id.help); 
		help.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showMessage(getResources().getString(R.string.rb_help_title), getResources().getString(R.string.rb_help));
			}
		});


		// A booking that already has a rating is shown read-only: submit and help are hidden and
		// the bars, checkbox and comments stop taking input.
		if(mBooking.hasRating()){
			submit.setVisibility(View.GONE);
			help.setVisibility(View.GONE);
			mDriverRating.setIsIndicator(true);
			mVehicleRating.setIsIndicator(true);
			mPunctualityRating.setIsIndicator(true);
			mComplaintCB.setClickable(false);
			mComments.setEnabled(false);
			
		} 
		
		// Start from empty bars; DoGetRatingTask fills them in once the saved rating arrives.
		mDriverRating.setRating(0);
		mVehicleRating.setRating(0);
		mPunctualityRating.setRating(0);
		
		if (!mBooking.hasDestination(this)) {
			LinearLayout destinationLL = (LinearLayout) findViewById(R.id.b_rate_booking_to_ll);
			destinationLL.setVisibility(View.GONE);
		} else {
			LinearLayout destinationLL = (LinearLayout) findViewById(R.id.b_rate_booking_to_ll);
			destinationLL.setVisibility(View.VISIBLE);
		}
			
	}

	private void checkRatingsForComplaint(){
		// The complaint option appears when any bar is exactly 1: ratings 1, 4, 5 show it; 2, 2, 2
		// hide it and clear the checkbox.
		if(mDriverRating.getRating() == 1 || mVehicleRating.getRating() == 1 || mPunctualityRating.getRating() == 1){
			showComplaint();
		} else{
			hideComplaint();
		}
	}

	private void showComplaint(){
		LinearLayout complaint = (LinearLayout)findViewById(R.id.complaintLL);
		complaint.setVisibility(View.VISIBLE);
	}

	private void hideComplaint(){
		// Unchecking fires the checkbox listener, so mComplaint also becomes false when the option
		// is hidden.
		mComplaintCB.setChecked(false);
		LinearLayout complaint = (LinearLayout)findViewById(R.id.complaintLL);
		complaint.setVisibility(View.GONE);
	}

	private JourneyRatingData getRatingASync(){             
		JourneyRatingData rating = null;

		try{
			MyHttpResponse response = HTTPUtils.doHTTPGetRequest("https://api.ridebook.example/ratings/forBooking/" + mBooking.getId(), C.HTTP_HEADER_CONTENT_TYPE_JSON);
			Logger.LOG("ubiC/RateBooking", "getRatingASync status is " + response.getStatusCode());

			// Only a 200 builds a rating; any other status or exception leaves null, which
			// onPostExecute treats as no saved rating.
			if(response.getStatusCode() == 200){ //success 
				rating = new JourneyRatingData();
				rating.fromJson(new JSONObject(response.getContent()));
			} 

		} catch (IOException ioe) { 
			//Nothing to do here - handled in onPost
			Logger.LOG("UbiC/RateBooking",ioe.toString());
		} catch (Exception e) { 
			new SystemReport(this, e, "RateBooking", SystemReport.SEVERE);
			Logger.LOG("UbiC/RateBooking",e.toString());
		}  

		return rating;
	}

	/**
	 * Always returns a response: an IOException becomes status -1 and any other exception -2, and
	 * onPostExecute maps these to failure messages.
	 */
	private MyHttpResponse submitRatingASync(){             
		MyHttpResponse response;

		try{

			JSONObject jsonParam = new JSONObject();

			jsonParam.put ("bookingId", mBooking.getId());
			jsonParam.put ("comments", mComments.getText().toString().trim());

			JSONArray ratingArray = new JSONArray();

			JSONObject driverRatingJson = new JSONObject(); 	
			RatingBar ratingOne = (RatingBar)findViewById(R.id.ratingOne);
			// A criterion with rating 0 is left out of the array; the submit button requires all
			// three above 0, so normally all three are sent.
			if(ratingOne.getRating() > 0){
				driverRatingJson.put ("criteriaName","driver");
				driverRatingJson.put ("criteriaValue",ratingOne.getRating());
				ratingArray.put(driverRatingJson);
			}

			JSONObject vehicleRatingJson = new JSONObject(); 	
			RatingBar ratingTwo = (RatingBar)findViewById(R.id.ratingTwo);
			if(ratingTwo.getRating() > 0){
				vehicleRatingJson.put ("criteriaName","vehicle");
				vehicleRatingJson.put ("criteriaValue",ratingTwo.getRating());
				ratingArray.put(vehicleRatingJson);
			}

			JSONObject punctualityRatingJson = new JSONObject(); 	
			RatingBar ratingThree = (RatingBar)findViewById(R.id.ratingThree);
			if(ratingThree.getRating() > 0){
				punctualityRatingJson.put ("criteriaName","punctuality");
				punctualityRatingJson.put ("criteriaValue",ratingThree.getRating());
				ratingArray.put(punctualityRatingJson);
			}

			// The array is nested as ratingCriterias.ratingCriteria and added only when at least
			// one criterion was rated.
			if(ratingOne.getRating() > 0 || ratingTwo.getRating() > 0 || ratingThree.getRating() > 0){

				JSONObject ratingData = new JSONObject(); 
				ratingData.put("ratingCriteria", ratingArray);

				jsonParam.put ("ratingCriterias", ratingData);
			}

			// Float division: bars 5, 4, 2 give 11 / 3 = 3.67 kept in mAverageRating, while
			// Math.round sends 4 as mainValue.
			mAverageRating = (ratingOne.getRating() + ratingTwo.getRating() + ratingThree.getRating()) / 3;
			int avRating = Math.round(mAverageRating);
			jsonParam.put ("mainCriteria","general");
			jsonParam.put ("mainValue", avRating);

			// The key is only present for complaints; a non-complaint body carries no isComplaint
			// field at all.
			if(mComplaint){
				jsonParam.put ("isComplaint", true);
			}

			response = HTTPUtils.doHTTPPostRequestWithToken("https://api.ridebook.example/ratings/fromCustomer/",jsonParam.toString()); 				

		} catch (IOException ioe) { 
			response = new MyHttpResponse(-1, "");
			Logger.LOG("UbiC/RateBooking",ioe.toString());
		} catch (Exception e) { 
			new SystemReport(this, e, "RateBooking", SystemReport.SEVERE);
			response = new MyHttpResponse(-2, "");
			Logger.LOG("UbiC/RateBooking",e.toString());
		}  

		return response;
	}

	private void showMessage(final String title, final String message){
		// Posts to the Handler created in onCreate; the dialog is always built but shown only
		// while mActive is true, otherwise it is dropped with a log line.
		mHandler.post(new Runnable(){
			@Override
			public void run(){
				AlertDialog.Builder b = new AlertDialog.Builder(RateBooking.this);
				AlertDialog a = b.create();
				a.setTitle(title);
				a.setMessage(message);
				a.setButton(getString(R.string.rb_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//do nothing
					}});

				if(mActive){
					a.show(); //only show while the activity is on screen
				} else{
					Logger.LOG("UbiC/RateBooking", "Can't display dialog, activity isn't currently on screen");
				}

			}});
	}

	//********************************************************************************************
	//      INNER CLASSES 
	//******************************************************************************************** 

	private class DoGetRatingTask extends AsyncTask<Void, Integer, JourneyRatingData> {
		@Override
		protected void onPreExecute() {
			// Stored in the shared field so onPostExecute can dismiss it; that dismiss is wrapped
			// in a try that swallows failures.
			mProgressDialog = new MyProgressDialog(RateBooking.this);
			mProgressDialog.showTitle(getResources().getString(R.string.waitWhileLoading));
			mProgressDialog.showMessage(getResources().getString(R.string.pdg_load_rating));
		}

		@Override
		protected JourneyRatingData doInBackground(Void... paramses) {
			return getRatingASync();
		}

		@Override
		protected void onPostExecute(JourneyRatingData rating) {		              	
			try { mProgressDialog.dismiss(); } catch (Exception e) {}

			if(rating != null){
				try{
					// setRating can fire the bar listeners, which may hide and uncheck the
					// complaint, so the complaint state is applied only after all three bars are
					// set.
					RateBooking.this.mDriverRating.setRating(rating.getDriverRating());
					RateBooking.this.mVehicleRating.setRating(rating.getCarRating());
					RateBooking.this.mPunctualityRating.setRating(rating.getPunctualityRating());

					if(rating.isComplaint()){
						showComplaint();
						mComplaintCB.setChecked(rating.isComplaint());
						mComplaint = true;
					}
					mComments.setText(rating.getComments());
					//if the rating is older than 2 weeks then can no longer update
					Date now = new Date();
					// 1209600000 ms equals 14 × 24 × 60 × 60 × 1000, measured from the booking's
					// date; the lock is only applied when a saved rating exists, so an unrated old
					// booking can still be submitted.
					if(now.getTime() - mBooking.getDate().getTime() > 1209600000){
						mCanUpdateRating = false;
					}

				} catch(Exception e){}
			} else{
				// No saved rating or a failed fetch leaves all bars empty.
				RateBooking.this.mDriverRating.setRating(0);
				RateBooking.this.mVehicleRating.setRating(0);
				RateBooking.this.mPunctualityRating.setRating(0);
			}
		}
	}

	private class DoSubmitRatingTask extends AsyncTask<Void, Integer, MyHttpResponse> {
		@Override
		protected void onPreExecute() {
			mProgressDialog = new MyProgressDialog(RateBooking.this);
			mProgressDialog.showTitle(getResources().getString(R.string.waitWhileProcessing));
			mProgressDialog.showMessage(getResources().getString(R.string.pdg_submit_rating));
		}

		@Override
		protected MyHttpResponse doInBackground(Void... paramses) {
			return submitRatingASync();
		}

		@Override
		protected void onPostExecute(MyHttpResponse response) {		              	
			try { mProgressDialog.dismiss(); } catch (Exception e) {}

			// The booking list refresh service is started whatever the outcome, before the result
			// dialog is built.
			startService(new Intent(RateBooking.this, BookingListDownloaderService.class));

			final Dialog dialog = new Dialog(RateBooking.this);
			dialog.setTitle(getResources().getString(R.string.rb_confirm_title));
			dialog.setContentView(R.layout.b_rate_booking_popup);

			ScrollView contentBack = (ScrollView) dialog.findViewById(R.id.mainSV);
			contentBack.setBackgroundColor(DynamicColors.getDialogMessageBackgroundColor());

			UbiActionButton share = (UbiActionButton)dialog.findViewById(R.id.share);
			final LinearLayout shareLL = (LinearLayout)dialog.findViewById(R.id.shareLL);
			share.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					try{
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.rb_shareAppBody));
						intent.putExtra(android.content.Intent.EXTRA_TEXT, DynamicApplicationConfiguration.getInstance().getPublisherParams().getAppMarketUrl());
						Intent chooser = Intent.createChooser(intent, PlaceHolderString.getString(getResources(), R.string.rb_shareAppChooserTitle_format));
						startActivity(chooser);
					} catch(Exception e){}
				}
			});

			UbiDialogTextView message = (UbiDialogTextView)dialog.findViewById(R.id.message);
			// 200 and 201 both count as success.
			if(response.getStatusCode() == 200 || response.getStatusCode() == 201){

				// A complaint gets the negative confirmation and never the share option.
				if(mComplaint){
					message.setText(getResources().getString(R.string.rb_confirm_neg));					
					shareLL.setVisibility(View.GONE);					
				} else{
					message.setText(getResources().getString(R.string.rb_confirm_pos));
					// Share is offered only for a mean of at least 3.5: bars 4, 3, 3 give 3.33 and
					// hide it; 5, 4, 2 give 3.67 and keep it.
					if(mAverageRating < 3.5){
						shareLL.setVisibility(View.GONE);
					}
				}

			} else{

				dialog.setTitle(getResources().getString(R.string.rb_confirmnot_title));
				Logger.LOG("UbiC/RateBooking", "status code for rate booking is " + response.getStatusCode() + " and content is " + response.getContent());
				// -1 comes from an IOException in submitRatingASync; -2 and every other status
				// fall through to the generic failure text.
				if(response.getStatusCode() == -1){
					message.setText(getResources().getString(R.string.rb_confirm_fail_internet));
					shareLL.setVisibility(View.GONE);
				} else if(response.getStatusCode() == 403 && response.getContent().contains("booking cannot be rated now")){ 
					message.setText(getResources().getString(R.string.rb_confirm_fail_booking));
					shareLL.setVisibility(View.GONE);
				} else{
					message.setText(getResources().getString(R.string.rb_confirm_fail));
					shareLL.setVisibility(View.GONE);
				}
			}

			UbiStandardButton ok = (UbiStandardButton)dialog.findViewById(R.id.ok);
			// Final copy so the anonymous OK listener can read the status.
			final MyHttpResponse responseF = response;
			ok.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// On failure the screen stays open so the user can change the rating and
					// submit again.
					if (responseF.getStatusCode() == 200 || responseF.getStatusCode() == 201) {
						RateBooking.this.finish();
					}
				}});

			// show can throw if the activity is already finishing; the failure is swallowed.
			try { dialog.show(); } catch (Exception e) {}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

}
