package com.mellabex.library.viewsutils.spinners;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Spinner;

import com.mellabex.library.model.Country;
import com.mellabex.library.model.Customer;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.viewsutils.SimpleSpinnerAdapter;

import java.util.ArrayList;

public class PhoneCountryCodeSpinnerUtil {

    /**
     * Filled by the background thread; null until then, so the lookup waits for that thread.
     */
    private String[] mPhoneCountryCodes = null;

    private Thread mPopulatorThread = null;

    /**
     * Starts the background thread at once, so the code list and spinner contents exist only once
     * that thread has run.
     */
    public PhoneCountryCodeSpinnerUtil(Context context, Spinner dialCodeSpinner) {
        // initiating Country list asynk in background
        mPopulatorThread = new CountryListPopulatorAsyncThread(context, dialCodeSpinner);
        mPopulatorThread.start();
    }

    public PhoneCountryCodeSpinnerUtil(Context context, Spinner dialCodeSpinner, int colorMode, boolean isSmalltext) {
        mPopulatorThread = new CountryListPopulatorAsyncThread(context, dialCodeSpinner, colorMode, isSmalltext);
        mPopulatorThread.start();
    }



    /**
     * Returns the index of the first country code entry that contains the
     * given text.
     * <p>
     * Waits for the asynk thread to fill the list first.
     * 
     * @return index if mapped else 0
     */
    public int getIndexOfCountryCode(String fullPhoneNumber) {
        int index = 0;

        // Null or empty input maps to the first entry, index 0.
        if (fullPhoneNumber == null || fullPhoneNumber.equals("")) {
            return index;
        }
        try {
            mPopulatorThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // First match wins; the text must appear inside an entry's "Name  +prefix" string.
        for (int i = 0; i < mPhoneCountryCodes.length; i++) {
            if (mPhoneCountryCodes[i].contains(fullPhoneNumber)) {
                index = i;
                break;
            }
        }
      
        return index;
    }

    public String getSelectedSpinnerValue(int selectedPosition) {
        // selectedPosition must lie within the list filled by the background thread.
        String countryLine = mPhoneCountryCodes[selectedPosition];
        // strips the country name in front of the "+" prefix
        String plus = countryLine.substring(0, countryLine.indexOf("+"));
        return countryLine.substring(plus.length());
    }

    /**
     * <b> This class populates the phone country code list in the background,
     * sets it on the spinner and selects the customer's stored phone country
     * code if found.
     * */
    class CountryListPopulatorAsyncThread extends Thread {

        private Context cntx;
        private Spinner dialCodeSpinner;
        /**
         * Defaults used when the two-argument constructor is chosen.
         */
        private int mColorMode = SimpleSpinnerAdapter.DARK_COLOR_MODE;
        private boolean mIsSmalltext = false;

        public CountryListPopulatorAsyncThread(Context context, Spinner spinnerToBePopulated) {
            this.cntx = context;
            this.dialCodeSpinner = spinnerToBePopulated;
        }

        public CountryListPopulatorAsyncThread(Context context, Spinner spinnerToBePopulated, int colorMode,
                boolean isSmalltext) {
            this.cntx = context;
            this.dialCodeSpinner = spinnerToBePopulated;
            mColorMode = colorMode;
            mIsSmalltext = isSmalltext;
        }

        private ArrayList<Country> countries = new ArrayList<Country>();

        @Override
        public void run() {
            fetchCountriesList();
            // Built off the UI thread; only the spinner calls below are posted to it.
            final SimpleSpinnerAdapter adapter = SimpleSpinnerAdapter.createSimpleSpinnerAdapter(cntx,
                    mPhoneCountryCodes, mColorMode, mIsSmalltext);
            // Must follow fetchCountriesList, which fills the countries list this reads.
            final int selectedItem = selectIndexOfCustomerCountry();
            ((Activity)cntx).runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    dialCodeSpinner.setAdapter(adapter);
                    dialCodeSpinner.setSelection(selectedItem);
                }
            });
        
        }

        private void fetchCountriesList() {
            countries = CommonUtils.getCountryList();
            mPhoneCountryCodes = new String[countries.size()];
            for (int i = 0; i < countries.size(); i++) {
                // Entries read "Name  +prefix", e.g. "Name  +44"; getSelectedSpinnerValue cuts
                // before "+" to return "+44".
                mPhoneCountryCodes[i] = countries.get(i).getCountry_name() + "  +"
                        + countries.get(i).getCountryphoneprefix();
              
            }
        }

        private int selectIndexOfCustomerCountry() {
            int selectItem = 0;
            String countryPhonePrefix = Customer.getPhoneNumberCountryCode();
            if (countryPhonePrefix != null && !countryPhonePrefix.equals("")) {
                for (int i = 0; i < countries.size(); i++) {
                    // Exact match in list order, so a stored "44" matches only "44";
                    // no match leaves 0.
                    if (countryPhonePrefix.equals(countries.get(i).getCountryphoneprefix())) {
                        selectItem = i;
                        break;
                    }
                }
            }
            Log.d("newlog1", "doInBackground400: displayDefaultValues "
                    + selectItem);

            return selectItem;
        }

    }

}
