/*
 * Loads a company's reviews when the screen is created, and posts a new review when the user
 * submits one. Both happen in background tasks that use the same ratings URL with the company id
 * added. Both tasks share mProgressDialog, which onPreExecute builds and onPostExecute dismisses.
 * Error dialogs go through showMessage, which shows nothing unless mActive is set; onResume sets
 * it and onPause clears it.
 */
package com.mellabex.library.company;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.model.CompanyData;
import com.mellabex.library.model.RatingData;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.viewsutils.MyProgressDialog;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists a company's reviews and lets the user add one: stars and a comment. Opened from
 * CompanyDetails with the company in the "bundle" extra and its whole-star rating in "rating",
 * which the stars start from. Ratings are kept on a scale of 0 to 10, twice the stars.
 */
public class Rating extends UbiActivity {

	/**
	 * The company id is added to the end of this URL; the same address serves the GET of the list
	 * and the POST of a new review.
	 */
	private static final String RATINGS_URL = "https://api.cabfinder.example/ratings/forCompany/";

	private CompanyData mCompany;
	private RatingBar mRatingBar;
	private EditText mComment;
	private ListView mReviews;
	private MyProgressDialog mProgressDialog;
	/**
	 * If a task finishes while the screen is paused, this is false and its error dialog is
	 * dropped.
	 */
	private boolean mActive = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Zero turns off the window animations for this screen.
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.c_rating);

		// The "bundle" extra must exist and hold a CompanyData under "companyData"; if it does
		// not, onCreate throws.
		mCompany = (CompanyData) getIntent().getBundleExtra("bundle").getSerializable("companyData");
		setActionBarTitle(mCompany.getCompanyName());

		mRatingBar = (RatingBar) findViewById(R.id.rating_bar);
		// If the "rating" extra is missing, the default of 0 leaves the bar empty, so the user
		// must pick stars before submitting.
		mRatingBar.setRating(getIntent().getIntExtra("rating", 0));
		mComment = (EditText) findViewById(R.id.rating_comment);
		mReviews = (ListView) findViewById(R.id.rating_list);

		findViewById(R.id.rating_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Zero stars counts as not rated, so a comment without stars is never sent.
				if (mRatingBar.getRating() == 0) {
					showMessage(getString(R.string.rating_error), getString(R.string.c_rating_please_rate));
				} else {
					AsyncTaskExecutor.execute(new DoSubmitRatingTask(), new Void[0]);
				}
			}
		});

		// The fetch starts right away in onCreate, before the screen is resumed.
		AsyncTaskExecutor.execute(new DoGetRatingsTask(), new Void[0]);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mActive = true;
		UbiAnalytics.getInstance().trackScreen("Company Rating");
	}

	@Override
	protected void onPause() {
		super.onPause();
		mActive = false;
	}

	/**
	 * Dialogs are shown only while the screen is in the foreground.
	 */
	private void showMessage(String title, String message) {
		if (mActive) {
			DialogUtils.showMessageDialog(this, title, message);
		}
	}

	/**
	 * Returns the company's reviews, or null when they could not be fetched or read.
	 */
	private class DoGetRatingsTask extends AsyncTask<Void, Integer, ArrayList<RatingData>> {
		@Override
		protected void onPreExecute() {
			mProgressDialog = new MyProgressDialog(Rating.this);
			mProgressDialog.showTitle(getString(R.string.waitWhileLoading));
			mProgressDialog.showMessage(getString(R.string.pdg_load_rating));
		}

		@Override
		protected ArrayList<RatingData> doInBackground(Void... params) {
			try {
				MyHttpResponse response = HTTPUtils.doHTTPGetRequest(RATINGS_URL + mCompany.getCompanyId());
				// Any status outside the 2xx range gives null, which onPostExecute shows as a load
				// error.
				if (response.getStatusCode() < 200 || response.getStatusCode() >= 300) {
					Logger.LOG("UbiC/Rating", "DoGetRatingsTask: status " + response.getStatusCode());
					return null;
				}
				ArrayList<RatingData> ratings = new ArrayList<RatingData>();
				// 204 or an empty body means no reviews yet.
				if (response.getStatusCode() == 200 && response.getContent() != null && !response.getContent().trim().equals("")) {
					JSONArray array = new JSONObject(response.getContent()).optJSONArray("rating");
					// If the body has no "rating" array, the loop does not run and the list stays
					// empty.
					for (int i = 0; array != null && i < array.length(); i++) {
						JSONObject json = array.getJSONObject(i);
						// A missing comment or date becomes an empty string through optString. The
						// rating must be a numeric string: " 8 " is trimmed to 8.0. A bad value
						// throws, and the whole list becomes null.
						ratings.add(new RatingData(json.optString("comment"),
								Float.valueOf(json.getString("rating").trim()), json.optString("date")));
					}
				}
				return ratings;
			} catch (Exception e) {
				Logger.LOG("UbiC/Rating", "DoGetRatingsTask: " + e.toString());
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<RatingData> ratings) {
			mProgressDialog.dismiss();
			// Null means the fetch failed; an empty list still sets the adapter and just shows no
			// reviews.
			if (ratings == null) {
				showMessage(getString(R.string.rating_error), getString(R.string.rating_error_cant_load_one_or_more_reviews));
			} else {
				mReviews.setAdapter(new CustomRatingAdapter(Rating.this, ratings));
			}
		}
	}

	/**
	 * Sends the stars (doubled) and the comment. The status is -1 when the request failed.
	 */
	private class DoSubmitRatingTask extends AsyncTask<Void, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			mProgressDialog = new MyProgressDialog(Rating.this);
			mProgressDialog.showTitle(getString(R.string.waitWhileProcessing));
			mProgressDialog.showMessage(getString(R.string.pdg_submit_rating));
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				JSONObject json = new JSONObject();
				// Math.round gives an int on the 0–10 scale, e.g. 3.5 stars becomes 7.0, which
				// rounds to 7.
				json.put("rating", Math.round(mRatingBar.getRating() * 2));
				// The comment is trimmed and may be empty.
				json.put("comment", mComment.getText().toString().trim());
				// The company directory is another service than the booking backend.
				return HTTPUtils.doHTTPPostRequestToOutsideServer(RATINGS_URL + mCompany.getCompanyId(), json.toString()).getStatusCode();
			} catch (Exception e) {
				Logger.LOG("UbiC/Rating", "DoSubmitRatingTask: " + e.toString());
				// -1 never matches a success status, so onPostExecute shows the submit error.
				return -1;
			}
		}

		@Override
		protected void onPostExecute(Integer status) {
			mProgressDialog.dismiss();
			// Only 200 and 201 count as success; any other status, including other 2xx codes,
			// shows an error.
			if (status == 200 || status == 201) {
				// Closing the thank-you dialog either way closes the screen.
				DialogUtils.showMessageDialog(Rating.this, getString(R.string.rb_confirm_title), getString(R.string.c_rating_thanks),
						new DialogResponseHandlerInterface() {
							@Override
							public void onConfirmationSelection(Object parameters) {
								finish();
							}

							@Override
							public void onCancellationSelection() {
								finish();
							}
						});
			} else {
				// The screen stays open with the stars and comment kept, so the user can submit
				// again.
				showMessage(getString(R.string.rating_error), getString(R.string.c_rating_submit_error));
			}
		}
	}
}
