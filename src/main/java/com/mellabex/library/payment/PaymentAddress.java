/*
 * Collects a billing address. onCreate fills the fields from a PaymentAddressData extra when one
 * is present and preselects the country. saveAddress checks the first line, city and postcode,
 * then returns a new PaymentAddressData as the RESULT_OK extra. The submit button and the action
 * bar tick both call saveAddress, while the back key, back press and home return RESULT_CANCELED.
 */
package com.mellabex.library.payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Spinner;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.data.C;
import com.mellabex.library.location.MyLocation;
import com.mellabex.library.model.PaymentAddressData;
import com.mellabex.library.utils.LocaleUtils;
import com.mellabex.library.viewsutils.SimpleSpinnerAdapter;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;

public class PaymentAddress extends UbiActivity {
	private UbiEditText mFirst, mSecond, mCity, mPostcode;
	/**
	 * The starting country comes from the device location; setCountry matches it against
	 * mCountries, and saveAddress replaces it with the spinner choice.
	 */
	private String mCountry = MyLocation.getLocationCountryFullName();
	private String[] mCountries = C.Country.COUNTRIES;
	private Spinner mCountrySpinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.p_paymentaddress);
		// The "from summary" flag only changes the title.
		boolean isFromSummary = getIntent().getBooleanExtra("from summary", false);
		if (isFromSummary) {
			setActionBarTitle(getResources().getString(R.string.cu_customer_summary_home_address));
		} else {
			setActionBarTitle(getResources().getString(R.string.b_pa_subtitle));
		}
		initUI();
		// The country is not read from this extra, so the spinner still starts from the location
		// country.
		if(getIntent().hasExtra("com.mellabex.library.model.PaymentAddressData")){
			PaymentAddressData address = getIntent().getParcelableExtra("com.mellabex.library.model.PaymentAddressData");
			mFirst.setText(address.getAddress1());
			mSecond.setText(address.getAddress2());
			mCity.setText(address.getCity());
			mPostcode.setText(address.getPostcode());
		}
		setCountry();
	}

	@Override
	protected void onResume() {
		super.onResume();
		UbiAnalytics.getInstance().trackScreen("Payment Address");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key, so keys other than back are not consumed here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			finish();
		}
		return false;
	}

	private void initUI() {
		mFirst = (UbiEditText) findViewById(R.id.firstLine);
		mSecond = (UbiEditText) findViewById(R.id.secondLine);
		mCity = (UbiEditText) findViewById(R.id.cityLine);
		mPostcode = (UbiEditText) findViewById(R.id.postcodeLine);
		mCountrySpinner = (Spinner) findViewById(R.id.countrySpinner);
		UbiActionButton submit = (UbiActionButton) findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveAddress();
			}
		});
	}

	private void setCountry() {
		// Falls back to index 0 when no entry matches; both sides are trimmed and lowercased in
		// the app locale, so " France " matches "france".
		int indexCurrent = 0;
		for (int i = 0; i < mCountries.length; i++) {
			if (mCountry.trim().toLowerCase(LocaleUtils.getAppLocale()).equals(mCountries[i].trim().toLowerCase(LocaleUtils.getAppLocale()))) {
				indexCurrent = i;
				break;
			}
		}
		SimpleSpinnerAdapter adapter = SimpleSpinnerAdapter.createSimpleSpinnerAdapter(this, mCountries);
		mCountrySpinner.setAdapter(adapter);
		mCountrySpinner.setSelection(indexCurrent);
	}

	private void saveAddress() {
		// Input made only of whitespace counts as empty; the second line is never required.
		if (mFirst.getText().toString().trim().equals("")
				|| mCity.getText().toString().trim().equals("")
				|| mPostcode.getText().toString().trim().equals("")) {

			// The base error text gets one fragment appended for each missing field, in the order
			// first line, city, postcode.
			String message = getResources().getString(R.string.b_pa_error_message);
			if (mFirst.getText().toString().trim().equals("")) {
				message += getResources().getString(R.string.b_pa_missing_first);
			}
			if (mCity.getText().toString().trim().equals("")) {
				message += getResources().getString(R.string.b_pa_missing_city);
			}
			if (mPostcode.getText().toString().trim().equals("")) {
				message += getResources().getString(R.string.b_pa_missing_postcode);
			}
			showMessage(getResources().getString(R.string.b_pa_error_title), message);

		} else {
			// Hide Keyboard
			hideKeyboard();

			// The spinner position indexes the same array the adapter was built from.
			mCountry = mCountries[mCountrySpinner.getSelectedItemPosition()];
			// SAVE AND RETURN ADDRESS
			PaymentAddressData address = new PaymentAddressData(mFirst.getText().toString().trim(), 
					mSecond.getText().toString().trim(),
					mCity.getText().toString().trim(), 
					mPostcode.getText().toString().trim(), 
					mCountry);
			// Values are trimmed before saving, and the result goes back under the same extra key
			// that onCreate reads.
			Intent intent = new Intent();
			intent.putExtra("com.mellabex.library.model.PaymentAddressData", address);			
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Hides the soft keyboard using the postcode field's window token.
		imm.hideSoftInputFromWindow(mPostcode.getWindowToken(), 0);
	}

	private void showMessage(String title, String message) {
		DialogUtils.showMessageDialog(PaymentAddress.this, title, message);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean selected = true;
		if (item.getItemId() == android.R.id.home) {
			setResult(RESULT_CANCELED);
			finish();
		}else if (item.getItemId() == R.id.action_action) {
			saveAddress();
		} else {
			selected = super.onOptionsItemSelected(item);
		}
		return selected;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Inflates the menu only when the action item is missing, so repeated prepares do not add
		// a duplicate item.
		MenuItem action_menu = menu.findItem(R.id.action_action);
		if (action_menu == null) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.actionbar_menu, menu);
			action_menu = menu.findItem(R.id.action_action);
		}
		setUpActionButton(action_menu, R.string.icon_font_tick);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
        finish();
    }
}
