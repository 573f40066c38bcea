/*
 * Lets the user edit a journey's flight number and free-text comments, then hands the edited
 * object back to the caller. The JourneyOptionalData arrives as a parcelable extra, or starts
 * empty when reading it fails, and its values fill the two fields. Leaving through the back button
 * or the home action copies the field text into the object. It is then set as an OK result under
 * the same extra key.
 */
package com.mellabex.library.booking;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.model.JourneyOptionalData;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

public class Comments extends UbiActivity {

	private JourneyOptionalData mData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// disable animation
		getWindow().setWindowAnimations(0);

		// set the xml layout file
		setContentView(R.layout.b_comments);
		setActionBarTitle(getString(R.string.b_c_title));

		try {
			// An exception while reading the extra is logged and treated like a missing extra, so
			// mData is never null after the fallback below.
			mData = (JourneyOptionalData) getIntent().getParcelableExtra("com.mellabex.library.model.JourneyOptionalData");
		} catch (Exception e) {
			Logger.LOG("UbiC/Comments", "No journey optional data could be retrieved from the intent");
		}

		if (mData == null) {
			mData = new JourneyOptionalData();
		}

		showExistingJourneyOptionalData();
		
		if(MellabexLib.is118()){
			setUp118Fonts();
		}
		
		RelativeLayout mainRL = (RelativeLayout) findViewById(R.id.b_comments_main_rl);
		mainRL.setBackgroundColor(DynamicColors.getScreenBackgroundColor());
	}

	@Override
	protected void onResume() {
		super.onResume();
		UbiAnalytics.getInstance().trackScreen("Comments");
	}
	
	private void setUp118Fonts() {
		UbiTextView txtTitle = (UbiTextView) findViewById(R.id.txtTitle);
		txtTitle.setVisibility(View.GONE);
	}

	private void showExistingJourneyOptionalData() {
		final UbiEditText flight;
		flight = (UbiEditText) findViewById(R.id.flight);
		flight.setText(mData.getFlightNo());

		final UbiEditText comments;
		comments = (UbiEditText) findViewById(R.id.comments);
		comments.setText(mData.getComments());

		// Focus goes to the flight field when it is visible, and otherwise to the comments field.
		if (flight.getVisibility() != View.VISIBLE)
			comments.requestFocus();
		else
			flight.requestFocus();
	}
	
	private void saveData() {
		final UbiEditText flight;
		flight = (UbiEditText) findViewById(R.id.flight);
		mData.setFlightNo(flight.getText().toString());

		final UbiEditText comments;
		comments = (UbiEditText) findViewById(R.id.comments);
		mData.setComments(comments.getText().toString());
	
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Clearing before inflating keeps repeated calls from adding the menu items twice.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.actionbar_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Saving before delegating to the superclass means the result is already set if that
			// call closes the screen.
			saveAndSetResult();
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void saveAndSetResult(){
		saveData();
		final Intent intent = new Intent();
		intent.putExtra("com.mellabex.library.model.JourneyOptionalData", mData);
		setResult(RESULT_OK, intent);
	}

	@Override
	public void onBackPressed() {

		// The result is set before super.onBackPressed finishes the activity. A result set after
		// finishing would not reach the caller.
		saveAndSetResult();

		super.onBackPressed();
	}

}
