/*
 * Shows taxi companies near the user's last known location in a list that is fetched from a web
 * service in the background. onCreate builds the list with an "add new company" footer, takes a
 * location snapshot and starts DoGetLocalCompaniesTask; the reload action repeats those two steps.
 * The task parses the JSON reply into its own list and sorts it by priority, then by distance. On
 * the main thread it copies that list into the static mCabCompanyList that the adapter shows.
 * After the first successful load, if the app configuration allows it, a popup offers the top
 * company with a call button; tapping a row opens its details, and tapping the footer opens the
 * add-company screen.
 */
package com.mellabex.library.company;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.data.DBHelper;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;
import com.mellabex.library.location.MyLocation;
import com.mellabex.library.model.CompanyData;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.CabCompaniesListAdapter;
import com.mellabex.library.viewsutils.UIUtils;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiDialogTextView;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity list a list of Companies with details.
 */
public class CompanyListv2 extends UbiActivity{

    /**
     * Static list shared with CabCompaniesListAdapter. initUI passes this same instance to the
     * adapter, and onPostExecute refills it in place, so it must exist before initUI runs. Each
     * onCreate replaces it with a new empty list.
     */
    public static ArrayList<CompanyData> mCabCompanyList;
    private ListView lstCabCompany = null;
    /**
     * Location snapshot that the request URL is built from. Only getCurrentLocation sets it, so it
     * does not follow later location changes until the user reloads.
     */
    private LatLng mUserLocation;
    private Handler mHandler = null;
    /**
     * True between onResume and onPause; showMessage checks it so that no dialog opens while the
     * activity is not in the foreground.
     */
    private boolean mActive = false;
    /**
     * Decides whether the premium popup appears after the next successful load. onCreate
     * overwrites it from the app configuration, and onPostExecute clears it after the first
     * successful load.
     */
    private boolean mShowPremium = true;

    private TextView errorMessage;
    private ProgressBar loadingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // disables the animation on start/close
        getWindow().setWindowAnimations(0);

        // Created before initUI because the adapter is built around this instance.
        mCabCompanyList = new ArrayList<CompanyData>();
        setContentView(R.layout.c_company_listv2);
        setActionBarTitle(getString(R.string.cl_localcabcompanies));
        initUI();
        // Must run before the search, because the background request reads mUserLocation to build
        // its URL.
        getCurrentLocation();
        searchForCompanies();

        // This is read after the task has started. AsyncTask delivers onPostExecute on the main
        // thread, which is still busy in onCreate, so the configured value is in place before the
        // flag is checked.
        mShowPremium = DynamicApplicationConfiguration.getInstance().getAppConfigParams().isFindACompanyShowPremium();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActive = true;

        // track ga session
        UbiAnalytics.getInstance().trackScreen("Company List");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // onPrepareOptionsMenu runs every time the menu is prepared. Inflating only when the item
        // is missing stops a second copy of the action item from being added.
        if (menu.findItem(R.id.action_action) == null)
            inflater.inflate(R.menu.actionbar_menu, menu);
        MenuItem actionMenu = menu.findItem(R.id.action_action);

        // The single action item is shown with a reload icon and is handled in
        // onOptionsItemSelected.
        setUpActionButton(actionMenu, R.string.icon_font_reload);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Reload takes a new location snapshot first and then starts a new search. The search
        // shows the loading bar and replaces the list when it finishes.
        if (item.getItemId() == R.id.action_action){
            getCurrentLocation();
            searchForCompanies();
            handled = true;
        }else{
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

	private void getCurrentLocation() {
		// Reads the last values held by MyLocation; no location request is made here.
		mUserLocation = new LatLng(MyLocation.getLocationLat(), MyLocation.getLocationLong());
	}
	
	private void searchForCompanies() {
		// as this uses the network, we set it as background process
		AsyncTaskExecutor.execute(new DoGetLocalCompaniesTask(), new Void[0]);
	}
	
	
	/* ***********************************************************
	 * Main CompanyList Framework Overridden Methods
	 * *********************************************************** */

    @Override
    protected void onPause() {
        super.onPause();
        mActive = false;
    }

    /*
     * Initializes the UI components
     */
	private void initUI() {

        lstCabCompany = (ListView)findViewById(R.id.lstCabCompanies);
        errorMessage = (TextView)findViewById(R.id.txtNoDataFound);
        loadingBar = (ProgressBar)findViewById(R.id.loadingBar);

        lstCabCompany.setSelector(DynamicDrawables.getListSelectorShape(this.getResources()));

        // initUI runs from onCreate, so this handler is bound to the main thread; showMessage
        // posts through it so that background code can call it.
        mHandler = new Handler();

        try {
            UbiTextView txtNewCompany = new UbiTextView(this, null);
            txtNewCompany.setText(getString(R.string.addNewCompany));
            txtNewCompany.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            txtNewCompany.setTextColor(getResources().getColor(R.color.black));
            txtNewCompany.setTextSize(16);
            txtNewCompany.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            txtNewCompany.setPadding(0, 15, 0, 15);
            // The footer is added before setAdapter because older Android versions reject footers
            // added after an adapter is set. Adding it makes getAdapter return a
            // HeaderViewListAdapter wrapper, which onPostExecute unwraps.
            lstCabCompany.addFooterView(txtNewCompany);

            CabCompaniesListAdapter companyAdapter = new CabCompaniesListAdapter(this,mCabCompanyList);
            lstCabCompany.setAdapter(companyAdapter);

            lstCabCompany.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                    int dataIndex = index;
                    // Positions 0 to size-1 are companies, and the footer sits at position size.
                    // With 3 companies, positions 0 to 2 open CompanyDetails and position 3 opens
                    // AddNewCompany.
                    if (dataIndex <= (mCabCompanyList.size() - 1)) {
                        Intent i = new Intent(CompanyListv2.this, CompanyDetails.class);
                        i.putExtra("listDataIndex", index);

                        CompanyData c = mCabCompanyList.get(dataIndex);
                        i.putExtra("companyData", (Serializable) c);
                        startActivity(i);
                    }else {
                        Intent i = new Intent(CompanyListv2.this, AddNewCompany.class);
                        startActivity(i);
                    }
                }
            });
        }catch (Exception e){
            // Any failure while building the list UI is reported, and the list is replaced with an
            // error message.
            new SystemReport(this, e, "CompanyList", SystemReport.SEVERE);
            showErrorMessage(getString(R.string.cl_error_cant_load_companies));
        }

        // Callers that pass menu_on as true get the menu drawer button on the action bar.
        boolean showMenu = getIntent().getBooleanExtra("menu_on", false);
        if (showMenu == true){
            super.enableMenuDrawerButtonOnActionBar();
        }
	}


    /* ***********************************************************
	 * PopUp
	 * *********************************************************** */

    private void showPremiumPopup(){

    	// With an empty list no popup is built, because the first entry is the one offered.
    	if (mCabCompanyList.size() > 0) {

            Dialog dialog = new Dialog(this);
            dialog.setTitle(R.string.cacc_title);
            dialog.setContentView(R.layout.call_company_popup);

            // Set the background color of the content.
            ScrollView contentBack = (ScrollView) dialog.findViewById(R.id.mainSV);
            contentBack.setBackgroundColor(DynamicColors.getDialogMessageBackgroundColor());

            int padding;

            // Information
            UbiDialogTextView location = (UbiDialogTextView) dialog.findViewById(R.id.location);
            UbiTextView company = (UbiTextView) dialog.findViewById(R.id.company);
            UbiTextView phone = (UbiTextView) dialog.findViewById(R.id.phone);
            UbiTextView rating = (UbiTextView) dialog.findViewById(R.id.rating);
            UbiTextView distance = (UbiTextView) dialog.findViewById(R.id.distance);

            ImageView carIcon = (ImageView) dialog.findViewById(R.id.carIcon);

            RatingBar ratingBar = (RatingBar) dialog.findViewById(R.id.ratingBar);

            // Setup the location block for contrast and padding.
            RelativeLayout infoRL = (RelativeLayout) dialog.findViewById(R.id.info1);
            padding = UIUtils.dipToPixels(getResources(), 5);
            infoRL.setPadding(padding, padding, padding, padding);

            String locationStr = this.getResources().getString(R.string.cacc_description);
            locationStr = locationStr + " " + MyLocation.getLocationDisplay();
            location.setText(locationStr);

            // After sorting, the first entry has the highest priority and is the nearest among
            // equal priorities, so it is the company offered.
            final CompanyData premiumCompany = mCabCompanyList.get(0);
            company.setText(premiumCompany.getCompanyName());
            final String phoneNumber = premiumCompany.getOrderPhone();
            phone.setText(getResources().getString(R.string.cacc_phone) + " " + phoneNumber);
            distance.setText(getResources().getString(R.string.cacc_distance) + " " + premiumCompany.getDistance() + " km");
            int ratingNum = premiumCompany.getnumRating();
            // A count of 0 or 1 uses the cacc_rating text. A negative count is shown as 0 with the
            // cacc_ratings text, and any count above 1 uses cacc_ratings.
            if (ratingNum == 0 || ratingNum == 1){
            	rating.setText(ratingNum + " " + getResources().getString(R.string.cacc_rating));
            }else{
        		if(ratingNum<0) {
        			rating.setText("0" + " " + getResources().getString(R.string.cacc_rating));
        		}
        		else {
        			rating.setText(ratingNum + " " + getResources().getString(R.string.cacc_ratings));
        		}
            }
            
            // The rating is halved before it is shown; a rating of 8 sets the bar to 4.
            ratingBar.setRating(premiumCompany.getrating()/2);
            
            // Set the car icon for the type.
    		if (premiumCompany.getCompanyType().equals("1"))
    			carIcon.setImageDrawable(getResources().getDrawable(R.drawable.cab_small));
    		else
    			carIcon.setImageDrawable(getResources().getDrawable(R.drawable.private_cab_small));

    		// Setup layout details.
            ImageView phoneIcon = (ImageView) dialog.findViewById(R.id.phoneIcon);
            UbiActionButton more = (UbiActionButton) dialog.findViewById(R.id.more);

            // Dialog listeners.

            phoneIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                        // With a blank number nothing is dialled and nothing is recorded.
                        if (phoneNumber.trim().equals(""))
                            return;

                        // ACTION_CALL places the call directly instead of opening the dialer,
                        // which needs the CALL_PHONE permission.
                        Intent mIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                        startActivity(mIntent);

                        // save company into recent calls
                    try {
                        // Recording happens after the call intent starts. A failure here is only
                        // reported as a warning and does not affect the call.
                        DBHelper db = DBHelper.getInstance(CompanyListv2.this);

                        db.addCabCompany(premiumCompany, 1);

                        //Increase number of calls
                        if (premiumCompany.getCompanyId() != null && !premiumCompany.getCompanyId().toString().trim().equals("")) {
                            String companyId[] = {premiumCompany.getCompanyId()};
                            AsyncTaskExecutor.execute(new CommonUtils.DoSendCallLogTask(), companyId);
                        }
                    }catch( Exception e){
                        new SystemReport(CompanyListv2.this, e, "CompanyDetails", SystemReport.WARNING);
                    }

                    }
                });


        	more.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                	// The "more" button only closes the popup.
                	dialog.dismiss();;
                }
            });


        	dialog.show();
    	}
	}
	
    
	/* ***********************************************************
	 * Background Tasks
	 * *********************************************************** */

    private void showLoading(){
        // showLoading, showErrorMessage and showListView each leave exactly one of the error text,
        // the list and the loading bar visible.
        errorMessage.setVisibility(View.GONE);
        lstCabCompany.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
    }

    private void showErrorMessage(String message){
        errorMessage.setText(message);
        errorMessage.setVisibility(View.VISIBLE);
        lstCabCompany.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
    }

    private void showListView(){
        errorMessage.setVisibility(View.GONE);
        lstCabCompany.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);
    }
	
	/**
	 * Shows a message dialog to the user by using the passed in text & title.
	 */
	private void showMessage(final String title, final String message) {
		// The message is posted to the main thread and the flag is checked when it arrives. A
		// message raised while the activity is paused is dropped, not shown later.
		mHandler.post(new Runnable() {

			public void run() {
				if (mActive) {
                    DialogUtils.showMessageDialog(CompanyListv2.this, title, message);
				}
			}
		});
	}

    private class DoGetLocalCompaniesTask extends AsyncTask<Void, Integer, Boolean> {
		/**
		 * Filled on the background thread and copied into the shared list only in onPostExecute,
		 * so the adapter's list is changed only on the main thread.
		 */
		private final ArrayList<CompanyData> mFetchedCompanies = new ArrayList<CompanyData>();

		@Override
		protected void onPreExecute() {
			showLoading();
		}

		@Override
		protected Boolean doInBackground(Void... point) {
			// The result means "no connection". It is true only for ClientProtocolException and
			// IOException. JSON and other failures return false, so onPostExecute shows the
			// companies parsed before the error, or the no-records message if there are none.
			try {
				getCabCompanyListASync(mFetchedCompanies);
			}catch( ClientProtocolException e){
                new SystemReport(CompanyListv2.this, e, "FindCompany", SystemReport.SEVERE);
				Logger.LOG("UbiC/FindCompany", "DoGetLocalCompaniesTask(): "+e.toString());
				return true;
			}catch (IOException e){
				Logger.LOG("UbiC/FindCompany", "DoGetLocalCompaniesTask(): "+e.toString());
                return true;
			}catch (JSONException e){
                new SystemReport(CompanyListv2.this, e, "FindCompany", SystemReport.SEVERE);
				Logger.LOG("UbiC/FindCompany", "DoGetLocalCompaniesTask(): "+e.toString());
			}catch(Exception e) {
                new SystemReport(CompanyListv2.this, e, "FindCompany", SystemReport.SEVERE);
				Logger.LOG("UbiC/FindCompany", "DoGetLocalCompaniesTask(): "+e.toString());
			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean noInternet) {
			try {
				// On a connection failure the previous list stays in memory, hidden behind the
				// error message.
				if (noInternet) {
                    showErrorMessage(getResources().getString(R.string.err_no_connection));
				} else {
					// The list is cleared and refilled in place, so the adapter's reference to it
					// stays valid.
					mCabCompanyList.clear();
					mCabCompanyList.addAll(mFetchedCompanies);
					if(mCabCompanyList.size() == 0) {
                        showErrorMessage(getResources().getString(R.string.noRecords));
                    }else {
                        showListView();
                    }
                    // getAdapter returns the footer wrapper, so the adapter set in initUI is
                    // unwrapped before it gets the new data.
                    CabCompaniesListAdapter companyAdapter = (CabCompaniesListAdapter)((HeaderViewListAdapter)lstCabCompany.getAdapter()).getWrappedAdapter();
                    companyAdapter.setData(mCabCompanyList);
					
					// show premium popup
                    if(mShowPremium)
				    	showPremiumPopup();

                    // Cleared even when the empty list meant no popup was shown, so only the first
                    // successful load can show it. A connection failure leaves the flag set for a
                    // later reload.
                    mShowPremium = false;
				}
			}catch( Exception e){
                // Any failure here is reported and logged, and the views stay in whatever state
                // they had reached.
                new SystemReport(CompanyListv2.this, e, "FindCompany", SystemReport.SEVERE);
				Logger.LOG("UbiC/FindCompany", "DoGetLocalCompaniesTask(): "+e.toString());
			}
		}
	}

	/**
	 * Runs on the background thread and makes a blocking GET with the snapshot coordinates and
	 * fixed radius and max parameters. It appends one CompanyData per element of the "company"
	 * array to the given list and then sorts the list. Any status other than 200, a blank body, or
	 * a body without "company" leaves the list unchanged and throws nothing.
	 */
	private void getCabCompanyListASync(ArrayList<CompanyData> companies) throws ClientProtocolException, IOException, JSONException {

    	// The companies are collected in the task's own list on the background thread. It is
    	// copied into the static list by onPostExecute, on the main thread.

    	MyHttpResponse result;

            result =
                    HTTPUtils.doHTTPGetRequest("https://api.cabfinder.example/companies/getByLocation/?latitude="
                            + mUserLocation.latitude
                            + "&longitude=" + mUserLocation.longitude
                            + "&radius=50" + "&max=10");

		Logger.LOG("CAB_LIST_RESULT", "status is " + result.getStatusCode() + " content is " + result.getContent());

		if (result.getStatusCode() == 200) {
			if (result.getContent() != null) {
				if (!result.getContent().trim().equals("")) {
					JSONObject jObj = new JSONObject(result.getContent());
					if(jObj.has("company")){
						JSONArray jArray = jObj.getJSONArray("company");
						for(int i=0;i<jArray.length();i++){
						    JSONObject json_data = jArray.getJSONObject(i);
						    CompanyData companyData = new CompanyData();

                            // Every key is optional, and an absent key leaves that CompanyData
                            // field at its default. String values are trimmed before they are
                            // stored.
                            if(json_data.has("carSizesBitmask"))
                                companyData.setCarSizesBitmask(json_data.getString("carSizesBitmask").trim());
                            if(json_data.has("carTypesBitmask"))
                                companyData.setCarTypesBitmask(json_data.getString("carTypesBitmask").trim());
                            if(json_data.has("companyAddress1"))
                                companyData.setCompanyAddress1(json_data.getString("companyAddress1").trim());
                            if(json_data.has("companyAddress2"))
                                companyData.setCompanyAddress2(json_data.getString("companyAddress2").trim());
                            if(json_data.has("companyCity"))
                                companyData.setCompanyCity(json_data.getString("companyCity").trim());
                            if(json_data.has("companyCountry"))
                                companyData.setCompanyCountry(json_data.getString("companyCountry").trim());
                            if(json_data.has("companyId"))
                                companyData.setCompanyId(json_data.getString("companyId").trim());
                            if(json_data.has("companyLatitude"))
                                companyData.setCompanyLatitude(json_data.getDouble("companyLatitude"));
                            if(json_data.has("companyLongitude"))
                                companyData.setCompanyLongitude(json_data.getDouble("companyLongitude"));
                            if(json_data.has("companyName"))
                                companyData.setCompanyName(json_data.getString("companyName").trim());
                            if(json_data.has("companyPostcode"))
                                companyData.setCompanyPostcode(json_data.getString("companyPostcode").trim());
                            if(json_data.has("companyState"))
                                companyData.setCompanyState(json_data.getString("companyState").trim());
                            if(json_data.has("companyType"))
                                companyData.setCompanyType(json_data.getString("companyType").trim());
                            if(json_data.has("companyWebsite"))
                                companyData.setCompanyWebsite(json_data.getString("companyWebsite").trim());
                            if(json_data.has("distance"))
                                companyData.setDistance(json_data.getDouble("distance"));
                            if(json_data.has("licenseAuthority"))
                                companyData.setLicenseAuthority(json_data.getString("licenseAuthority").trim());
                            if(json_data.has("licenseNumber"))
                                companyData.setLicenseNumber(json_data.getString("licenseNumber").trim());
                            if(json_data.has("orderEmail"))
                                companyData.setOrderEmail(json_data.getString("orderEmail").trim());
                            if(json_data.has("orderPhone"))
                                companyData.setOrderPhone(json_data.getString("orderPhone").trim());
                            if(json_data.has("paymentTypesBitmask"))
                                companyData.setPaymentTypesBitmask(json_data.getString("paymentTypesBitmask").trim());
                            // rating and numRatings arrive as strings and are parsed here. A
                            // non-numeric value throws NumberFormatException, which stops parsing
                            // and reaches the general catch in doInBackground.
                            if(json_data.has("rating"))
                                companyData.setrating(Float.valueOf(json_data.getString("rating").trim()));
                            if(json_data.has("numRatings"))
                                companyData.setnumRating(Integer.valueOf(json_data.getString("numRatings").trim()));
                            if(json_data.has("priority"))
                                companyData.setPriority(json_data.getInt("priority"));
                            if(json_data.has("rowFromWeb"))
                                companyData.setRowFromWeb(json_data.getString("rowFromWeb").trim());
                            if(json_data.has("servicesBitmask"))
                                companyData.setServicesBitmask(json_data.getString("servicesBitmask").trim());
                            // Each company is added before the next element is parsed, so an error
                            // partway through keeps the companies already read.
                            companies.add(companyData);
						}
						try {
							// If sorting fails, the failure is logged and the list stays in server
							// order.
							Collections.sort(companies, new CompareCompaniesPriorityAndDistance());
						}catch(Exception e) {
							Logger.LOG("UbiC/FindCompany", "Exception sorting company list "+e.toString());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Sorts by priority, highest first, then by distance, nearest first. A priority 2 company at 5
	 * km comes before a priority 1 company at 1 km, and two priority 1 companies at 3 km and 1 km
	 * are ordered 1 km first.
	 */
	private static final class CompareCompaniesPriorityAndDistance implements Comparator<CompanyData> {

		@Override
		public int compare(CompanyData o1, CompanyData o2) {
			// The default of -1 covers the remaining case: equal priority with o1 nearer, which
			// puts o1 first.
			int result = -1;
			if (o2.getPriority() > o1.getPriority()) {
				result = 1;
			}
			else if ((o2.getPriority() < o1.getPriority())) {
				result = -1;
			}
			else {
				// same priority, check distance
				if (o2.getDistance() < o1.getDistance()) {
					result = 1;
				}
				else if (CommonUtils.isEqual(o2.getDistance(), o1.getDistance())) {
					result = 0;
				}
			}
			return result;
		}
		
	}
	
	
}
