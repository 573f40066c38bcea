package com.mellabex.library.booking;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.booking.search.GoogleCoordinateSearchAsyncTask;
import com.mellabex.library.booking.search.GoogleSearchResponseInterface;
import com.mellabex.library.booking.search.SearchCategoryAdapter;
import com.mellabex.library.booking.search.SearchCategorySelectionInterface;
import com.mellabex.library.booking.search.MellabexPlacesSearchAsyncTask;
import com.mellabex.library.data.Cache;
import com.mellabex.library.data.DBHelper;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;
import com.mellabex.library.location.MyLocation;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PlaceCategoryData;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.networkutils.commands.AddPlaceToFavouritesNetworkCommand;
import com.mellabex.library.networkutils.commands.DownloadPublicLocationsForSearchNetworkCommand;
import com.mellabex.library.networkutils.commands.GooglePlaceDetailsSearchAsyncTask;
import com.mellabex.library.networkutils.commands.GooglePlacesSearchAsyncTask;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.DelayedExecutioner;
import com.mellabex.library.utils.LocaleUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.viewsutils.IconFontUtils;
import com.mellabex.library.viewsutils.buttons.UbiStandardButton;
import com.mellabex.library.viewsutils.iconviews.UbiSearchIconView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This class will show the search results and handle the behavior of the search result list
 */
public class Search extends UbiActivity implements SearchView.OnQueryTextListener {

	/**
	 * Number of fixed category tabs built in setupActionBarTabs, tags 0..5. The icons array has
	 * exactly this many entries and is indexed by the same loop.
	 */
	public static final int TOTAL_TAB_NUM = 6;
	
	public static final int MY_LOCATION_CATEGORY_INDEX = 0;
	public static final int OFFICE_LOCATION_INDEX =1;
	public static final int MY_PLACES_CATEGORY_INDEX = 2;
	public static final int AIRPORT_CATEGORY_INDEX = 3;
	public static final int TRAIN_CATEGORY_INDEX = 4;
	public static final int PLACES_CATEGORY_INDEX= 5;
	/**
	 * Tag of the search results tab. It is added only while a search runs, so the adapters array
	 * is sized TOTAL_TAB_NUM + 1 (0..6) to give this index a slot.
	 */
	public static final int SEARCH_RESULT_INDEX = 6;
	
	/**
	 * context needed for launching async task on the same screen
	 */
	private Context mContext;
	
	/**
	 * The following views are for the case when user is not yet searching
	 */

	private ListView mListView;
	
	/**
	 * The layout shown when the address search fails
	 */
	private LinearLayout mErrorLL;
	
	/**
	 * the search view in the action bar for searching purposes
	 */
	private SearchView mSearchView=null;
	
	/**
	 * The following boolean defines whether we should return to the map on drop off address
	 * 
	 * Or show the normal view
	 */
	private boolean mToMap = true;
	
	/**
	 * The following boolean defines whether we have a search result or not.
	 */
	private boolean mSearchDone;
	
	/**
	 * A task to search from our google maps database
	 */
	private AsyncTask<Boolean, Integer, Integer> mGoogleSearchTask = null;
	
	/**
	 * This variable when set, holds the place data of the ref location from which the search will be performed
	 */
	private PlaceData mReferenceLocation = null;
	
	/**
	 * This variable will hold The native application place address
	 * 
	 * Which is the home of the customer
	 */
	private PlaceData mHomePlace = null;
	
	/**
	 * 
	 * A timer task which will delay search for a while until after user has finished typing
	 */
	private DelayedExecutioner mDelayedSearchAddressHandler = null;
	
	/**
	 * Wait before a typed query starts the network searches.
	 */
	private final int DELAY_TO_SEARCH_ADDRESS_MS = 1000;
	
	private Geocoder mGeocoder;
	
	/**
	 * Maps a tab tag to the category shown for it. Each entry equals its position, and
	 * onTabSelected indexes it by tag, so it needs one entry per tag including
	 * SEARCH_RESULT_INDEX. The analytics names array follows the same rule and holds 7 entries.
	 */
	private int[] mSearchIndices = new int[]{MY_LOCATION_CATEGORY_INDEX, OFFICE_LOCATION_INDEX,
			MY_PLACES_CATEGORY_INDEX, AIRPORT_CATEGORY_INDEX, TRAIN_CATEGORY_INDEX, 
			PLACES_CATEGORY_INDEX, SEARCH_RESULT_INDEX};
	
	/**
	 * The list adapters
	 */
	private SearchCategoryAdapter [] mSearchListAdapters = new SearchCategoryAdapter[TOTAL_TAB_NUM + 1];
	
	/**
	 * The layout of the no search results
	 */
	private LinearLayout mNoResultLL;
	
	/**
	 * The icons of the tabs
	 */
	private String [] mSearchIndexIcons =  new String[] {IconFontUtils.getMyLocation(),
			IconFontUtils.getOffice(), IconFontUtils.getMyPlaces(), IconFontUtils.getPlane(),
			IconFontUtils.getSearchTrainStation(),IconFontUtils.getPlaces()};
	
	/**
	 * The Titles of the tabs in analytics
	 */
	private String[] mSearchTabNamesForAnalytics = new String[] {"My Location", "Office Locations", "My Places"
			, "Airports", "Train Stations", "Other Places", "Search Results"};
	
	private static final int ACTION_BAR_TAB_ICON_FONT_SIZE = 28;
	
	/**
	 * Comes from the "isFrom" extra, defaulting to true. It only picks the pick-up or drop-off
	 * label for analytics events.
	 */
	private boolean mIsForFromAddress = true;
	
	/**
	 * A runnable which will delay searching for a while until after user has stopped typing
	 */
	private Runnable mSearchRunnable = new Runnable() {
		
		@Override
		public void run() {
			startSearchDelayed();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.b_search);
		mContext = this;
		mGeocoder = new Geocoder(mContext, LocaleUtils.getAppLocale());
		// Without a reference place from the caller, the device location is used.
		// downloadPublicPlacesIfRequired reads its coordinates, so this must run first.
		mReferenceLocation= (PlaceData) getIntent().getParcelableExtra(PlaceData.class.getName());
		if(mReferenceLocation == null)
		{
			Log.d("newlog", "onCreate: is null");
			mReferenceLocation = new PlaceData();
			mReferenceLocation.setLatitude(MyLocation.getLocationLat());
			mReferenceLocation.setLongitude(MyLocation.getLocationLong());
		}else
			Log.d("newlog", "onCreate: is not null");
		// Missing extra counts as a pick-up search.
		mIsForFromAddress = getIntent().getBooleanExtra("isFrom", true);
		removeCustomViewFromActionBar();
		
		// The download runs only when the public places cache is empty. Its result reaches the
		// lists through the receiver registered in setUpUI.
		downloadPublicPlacesIfRequired();
		setUpUI();
		hideActionBarTitle();
		// Tabs must exist before initListAdapters, because each init removes the tab of a category
		// whose list is empty.
		setupActionBarTabs();
		
		initListAdapters();
		// Selects by tag, not position, and also sets the list adapter, since the tab may already
		// be selected.
		selectActionBarTab(0);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		UbiAnalytics.getInstance().trackScreen("Search");
	}
	
	/**
	 * Sets up the user interface elements for first launch
	 */
	private void setUpUI() {
		mNoResultLL = (LinearLayout) findViewById(R.id.noResultsLL);
		mErrorLL =(LinearLayout) findViewById(R.id.noSearchLL);
		mListView = (ListView) findViewById(R.id.searchList);
		mListView.setBackgroundColor(DynamicColors.getScreenBackgroundColor());
		mListView.setSelector(DynamicDrawables.getListSelectorShape(getResources()));
		// Matched by the unregisterReceiver in onDestroy. Every creation registers exactly once
		// here.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.mellabex.library.broadcast.publicplacesupdated");
		registerReceiver(mPublicPlacesUpdatedReceiver, filter);
	}
	
	/**
	 * Shows the category of the selected tab and tracks the selection
	 */
	ActionBar.TabListener mTabListener = new ActionBar.TabListener() {
		
		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			
		}
		
		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			String whichPlace = "Pick up Location Category";
			if(!mIsForFromAddress)
				whichPlace = "Drop off Location Category";
			// Every tab is created with an Integer tag equal to its category index, so this cast
			// and the array lookups below rely on that.
			int category = (Integer)tab.getTag();
			String whichCategory =mSearchTabNamesForAnalytics[category];
			showCategories(mSearchIndices[category]);
			UbiAnalytics.getInstance().trackEvent("New Booking", whichPlace, whichCategory);
		}
		
		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	};
	
	/**
	 * Initiates search process
	 */
	private void startSearch() 
	{
		// Cache matches appear at once, before the delayed network search starts. This call also
		// adds and selects the search tab when it is missing.
		initSearchResultsListAdapter(null);
		showCategories(SEARCH_RESULT_INDEX);
		// One executor is created and reused for every keystroke, with mSearchRunnable and
		// DELAY_TO_SEARCH_ADDRESS_MS.
		if(mDelayedSearchAddressHandler == null)
			mDelayedSearchAddressHandler = new DelayedExecutioner(mSearchRunnable, DELAY_TO_SEARCH_ADDRESS_MS);
		
		mDelayedSearchAddressHandler.delayedExecute();
	}

	/**
	 * Starts the search after some delay so that user may finish entering
	 */
	private void startSearchDelayed()
	{
		if(mErrorLL != null)
			mErrorLL.setVisibility(View.GONE);
		if(mNoResultLL != null)
			mNoResultLL.setVisibility(View.GONE);
		// Same threshold as onSubmitQuery: at least 3 characters, so "ab" searches nothing.
		// mSearchView is only set in onCreateOptionsMenu.
		if(mSearchView.getQuery().length() > 2)
		{
			// Only the Google task is tracked and cancelled here. The places task started below is
			// not kept.
			if(mGoogleSearchTask != null){
				mGoogleSearchTask.cancel(true);
			}

			// First of two parallel searches. Both feed initSearchResultsListAdapter, which merges
			// new results into the current list, so whichever answers second adds to what the
			// first showed.
			final String searchedQuery = mSearchView.getQuery().toString();
			MellabexPlacesSearchAsyncTask srcAsync = new MellabexPlacesSearchAsyncTask(mSearchView.getQuery().toString(), 
					mReferenceLocation, true, new GoogleSearchResponseInterface() {
				
				@Override
				public void onComplete(int responseCode, ArrayList<PlaceData> locations) {

					// This callback never hides the loading overlay. Only the Google task's
					// callback does that.
					if(responseCode == GoogleSearchResponseInterface.SUCCESS_STATUS && locations != null && locations.size() > 0
							&& searchedQuery.equals(mSearchView.getQuery().toString()))
					{
						initSearchResultsListAdapter(locations);
						showCategories(Search.SEARCH_RESULT_INDEX);
					}
				}
			});
			
			srcAsync.execute();
			
			// Stored so the next keystroke, or a place-details lookup, can cancel it.
			mGoogleSearchTask = new GooglePlacesSearchAsyncTask(mSearchView.getQuery().toString()
					, mReferenceLocation, new GoogleSearchResponseInterface() 
			{

				/**
				 * On Complete Method
				 * gives the result of the search
				 */
				@Override
				public void onComplete(int responseCode,
						ArrayList<PlaceData> locations) {
					// 0 means success. -2 means no results. Any other code is treated as an error.
					if(responseCode == GoogleSearchResponseInterface.SUCCESS_STATUS)
					{
						if(locations != null && locations.size() > 0)
						{
							initSearchResultsListAdapter(locations);
							showCategories(Search.SEARCH_RESULT_INDEX);
							hideLoading();
						}
					}else
					{
						// The no-results message appears only when the list is still empty, so
						// cache or places-task hits stay visible.
						if(responseCode == GoogleSearchResponseInterface.NO_RESULTS_STATUS)
						{
							// No search results found
							if(mSearchListAdapters[Search.SEARCH_RESULT_INDEX] != null)
							{
								if(mSearchListAdapters[Search.SEARCH_RESULT_INDEX].getPlaces().size() == 0)
									showAddressSearchNoResults(); // No search results found
							}
								
							hideLoading();
						}else
						{
							// Same rule for errors: the error layout appears only if nothing else
							// filled the list.
							if(mSearchListAdapters[Search.SEARCH_RESULT_INDEX] != null)
							{
								if(mSearchListAdapters[Search.SEARCH_RESULT_INDEX].getPlaces().size() == 0)
									showAddressSearchError(); // Error in search
							}
							
							hideLoading();
						}
					}
				}
			}, mContext);
			
			mGoogleSearchTask.execute();
		}
	}
	
	/**
	 * Returns to the first category, tag 0, and selects its tab.
	 */
	private void showCategories()
	{
		showCategories(0);
		selectActionBarTab(0);
	}

	/**
	 * Show the places results list
	 */
	private void showCategories(int index) {
		
		// Nothing is switched while mSearchDone is true.
		if(!mSearchDone)
		{
			if(mListView == null)
				mListView = (ListView) Search.this.findViewById(R.id.searchList);
			
			// A removed category has a null adapter. The list then keeps whatever adapter it had.
			if(mSearchListAdapters[index]!= null)
				mListView.setAdapter(mSearchListAdapters[index]);
		
			if(mErrorLL != null)
				mErrorLL.setVisibility(View.GONE);
			if(mNoResultLL != null)
				mNoResultLL.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows the message that no results were found in the address search
	 */
	private void showAddressSearchNoResults()
	{
		if(mListView == null)
			mListView = (ListView) Search.this.findViewById(R.id.searchList);
		
		if(mErrorLL != null)
			mErrorLL.setVisibility(View.GONE);
		if(mNoResultLL != null)
			mNoResultLL.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shows the message when an error occurs in the address search
	 */
	private void showAddressSearchError()
	{
		if(mListView == null)
			mListView = (ListView) Search.this.findViewById(R.id.searchList);
		
		if(mErrorLL != null)
			mErrorLL.setVisibility(View.VISIBLE);
		if(mNoResultLL != null)
			mNoResultLL.setVisibility(View.GONE);
		UbiStandardButton btnRetry = (UbiStandardButton) findViewById(R.id.retrySearch);
		
		// The listener is replaced each time the error is shown, so one click starts one search.
		btnRetry.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					mErrorLL.setVisibility(View.GONE);
					// Shows the no-results layout while the retry search is pending.
					mNoResultLL.setVisibility(View.VISIBLE);
					startSearch();
				}catch(Exception error)
				{
					Logger.LOG("UbiC/Search", "showAddressSearchError: " + error.toString());
				}
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	      final MenuInflater inflater = getMenuInflater();
	      inflater.inflate(R.menu.actionbar_menu, menu);
	      final MenuItem searchViewItem = menu.findItem(R.id.action_search);
	      searchViewItem.setVisible(true);
	      mSearchView = (SearchView) MenuItemCompat.getActionView(searchViewItem);
	      if (mSearchView != null) {
	            mSearchView.setIconifiedByDefault(true);
	            // The search field opens expanded instead of as an icon.
	            mSearchView.setIconified(false);
	            mSearchView.setQueryHint(getString(R.string.b_nb_add_bar_no_address_caption));
	            final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
	            mSearchView.setSearchableInfo(searchManager
	                        .getSearchableInfo(getComponentName()));
	            mSearchView.setOnQueryTextListener(this);
	            // Dropping focus keeps the soft keyboard closed until the user taps the field.
	            mSearchView.clearFocus();
	            mSearchView.setBackgroundColor(DynamicColors.getScreenBackgroundColor());
	      }
	      // A query passed in by the caller is submitted at once, which runs the normal search
	      // path through onQueryTextSubmit.
	      String placedToBeSearched = getIntent().getStringExtra("search_address_string");
	      if(placedToBeSearched != null && !placedToBeSearched.equalsIgnoreCase(""))
	    	  mSearchView.setQuery(placedToBeSearched, true);
	      return true;
	}
	
	private void showLoading()
	{
		final ProgressBar progressBar = (ProgressBar) Search.this.findViewById(R.id.loadingBar);
        progressBar.setVisibility(View.VISIBLE);
		LinearLayout darkerBackLL = (LinearLayout) Search.this.findViewById(R.id.darkerBackLL);
		darkerBackLL.setVisibility(View.VISIBLE);
		darkerBackLL.setOnTouchListener(null);
		darkerBackLL.setOnClickListener(null);
	}
	
	private void hideLoading()
	{
		final ProgressBar progressBar = (ProgressBar) Search.this.findViewById(R.id.loadingBar);
        progressBar.setVisibility(View.GONE);
		LinearLayout darkerBackLL = (LinearLayout) Search.this.findViewById(R.id.darkerBackLL);
		darkerBackLL.setVisibility(View.GONE);
	}

	/**
	 * Query Text Submission Listener for the search field
	 */
	@Override
	public boolean onQueryTextChange(String query) {
		onSubmitQuery(query);
		// Returning false leaves the SearchView's default handling of text changes in place.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		onSubmitQuery(query);
		// Returning true marks the submit as handled, so the SearchView launches no search intent
		// of its own.
		return true;
	}
	
	/**
	 * On Submission of the key word in the search field
	 * 
	 * @param query
	 */
	private void onSubmitQuery(String query)
	{
		// The old results adapter is dropped first. Otherwise initSearchResultsListAdapter would
		// merge the previous query's results into the new list.
		mSearchListAdapters[Search.SEARCH_RESULT_INDEX] = null;
		// 3 or more characters start a search, and back or home then clears the search instead of
		// leaving the screen.
		if(query != null && query.length() > 2){
			mToMap = false;
			showLoading();
			startSearch();
		}else
		{
			hideLoading();
			mSearchDone = false;
			// A shorter or empty query returns to the first category and removes the search tab
			// together with its adapter.
			showCategories();
			removeTab(SEARCH_RESULT_INDEX);
		}
	}

	@Override
    public void onBackPressed() {
		// While a search is shown, back clears it. Only a second back closes the screen.
		if(mToMap){
			finish();
		}else
		{
			mSearchDone = false;
			showCategories();
			// Clearing the text fires onQueryTextChange(""), which removes the search tab.
			mSearchView.setQuery("", false);
			mToMap = true;
		}
	}
		

	/**
	 * This method will get the home address address of the user from the current customer
	 */
	private void getHomeAddressIfAvailable() {
		String homeAddressStr = CommonUtils.getHomeAddressJSON();
		// With no saved home JSON, mHomePlace keeps its earlier value across repeated
		// initListAdapters calls.
		if(homeAddressStr!= null && !homeAddressStr.equals(""))
		{
			mHomePlace = Customer.parseHomeAddress();
		}
	}
	
	/**
	 * Return to create booking with selected address.
	 * 
	 * @param selectedPlace
	 *            the address which was selected.
	 */
	private void returnBackSelectedPlace(PlaceData selectedPlace) {
		if(selectedPlace != null)
		{
			Intent returnIntent = new Intent();
			try
			{
				// At most one reverse geocoding result is read. On no result or any exception the
				// place keeps its existing city.
				List<Address> addresses = mGeocoder.getFromLocation(selectedPlace.getLatitude(), 
						selectedPlace.getLongitude(), 1);
				if(addresses.size() > 0)
					selectedPlace.setCity(addresses.get(0).getLocality());
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			
			returnIntent.putExtra(PlaceData.class.getName(), selectedPlace);
			
			// "to_summary" is true for our own places and false for Google results.
			if(!selectedPlace.isGoogleSearchResult())
				returnIntent.putExtra("to_summary", true);
			else
				//this is a location from google search
				returnIntent.putExtra("to_summary", false);
			
			setResult(RESULT_OK, returnIntent);
			// finish() does not end this method, so the analytics event below is still sent.
			finish();
			
			String whichPlace = "Pick up Location";
			if(!mIsForFromAddress)
				whichPlace = "Drop off Location";
			UbiAnalytics.getInstance().trackEvent("New Booking", whichPlace, 
					selectedPlace.getFullAddress());
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			if(mToMap){
				finish();
			}else
			{
				mSearchDone = false;
				showCategories();
				mSearchView.setQuery("", false);
				mToMap = true;
			}
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * Sets up the action bar tabs of the place categories
	 */
	private void setupActionBarTabs()
	{
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(DynamicColors.getScreenBackgroundColor()));
		DynamicDrawables.getListSelectorShape(getResources());
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		ActionBar.Tab tab = null;
		UbiSearchIconView iconView = null;
		
		// Tag equals the loop index, which is also the index into the icons array and the
		// adapters.
		for (int index = 0; index< TOTAL_TAB_NUM; index ++)
		{
			iconView = new UbiSearchIconView(this, null);
			iconView.setTextSize(ACTION_BAR_TAB_ICON_FONT_SIZE);
			iconView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			iconView.setGravity(Gravity.CENTER);
			iconView.setText(mSearchIndexIcons[index]);
			tab = actionBar
					.newTab()
					.setTag(index)
					.setCustomView(iconView)
					.setTabListener(mTabListener);

			actionBar.addTab(tab);
		}
	}
	
	/**
	 * Initializes all the list adapters for the easier load up when switching tabs
	 */
	private void initListAdapters()
	{
		// Runs again after every favourite change and on the public places broadcast. Each call
		// rebuilds all six category adapters from the caches and the database.
		initMyLocationListAdapter();
		initOfficeLocationListAdapter();
		initMyPlacesListAdapter();
		initAirportsListAdapter();
		initTrainStationListAdapter();
		initOtherPlacesListAdapter();
	}

	/**
	 * Merge order: cache matches for the current query first, then the items already listed, then
	 * the new locations. Entries already present by equals are skipped.
	 */
	private synchronized void initSearchResultsListAdapter(ArrayList<PlaceData> locations)
	{
		// Selecting the tab happens before the new adapter exists, so callers call
		// showCategories(SEARCH_RESULT_INDEX) afterwards to display it.
		if(!isTabVisible(SEARCH_RESULT_INDEX))
			addSearchResultsTab();
		selectActionBarTab(SEARCH_RESULT_INDEX);
		
		ArrayList<PlaceData> placesFinalList = new ArrayList<PlaceData>();
		
		// Uses the live SearchView text, not the query that started the search.
		ArrayList<PlaceData> fromCache = searchQueryInCache();
		
		placesFinalList.addAll(fromCache);
		// Null after onSubmitQuery or removeTab, so a new query starts from cache matches only.
		if(mSearchListAdapters[SEARCH_RESULT_INDEX] != null)
		{
			ArrayList<PlaceData> currentList = mSearchListAdapters[SEARCH_RESULT_INDEX].getPlaces();
			if(currentList != null && currentList.size() > 0)
			{
				for(PlaceData currentPlace: currentList)
				{
					if(!placesFinalList.contains(currentPlace))
						placesFinalList.add(currentPlace);
				}
			}
		}
		
		// Null means cache matches only, as in the first call from startSearch.
		if(locations != null)
		{
			for(PlaceData placeData: locations)
			{
				if(!placesFinalList.contains(placeData))
					placesFinalList.add(placeData);
			}
		}
		
		if(placesFinalList.size() > 0)
		{
			if(mErrorLL != null)
				mErrorLL.setVisibility(View.GONE);
			if(mNoResultLL != null)
				mNoResultLL.setVisibility(View.GONE);
		}
		
		// Action codes: 2 selects, 0 adds to favourites, 1 removes from favourites.
		mSearchListAdapters[SEARCH_RESULT_INDEX] = new SearchCategoryAdapter(Search.this, 
				Search.SEARCH_RESULT_INDEX
				, placesFinalList, new SearchCategorySelectionInterface() {
					
					@Override
					public void onSelection(int action, PlaceData place) {
						// action 2: item clicked, 0: add to favourites, 1: remove from favourites
						if(action == SearchCategorySelectionInterface.ACTION_NOTHING)
						{
							// A Google result first goes through a place-details lookup. The place
							// that lookup returns is what goes back to the caller.
							if(!place.isGoogleSearchResult())
								returnBackSelectedPlace(place);
							else
							{
								showLoading();
								performGooglePlaceDetailsSearch(place);
							}
							
						}else if(action == SearchCategorySelectionInterface.ACTION_ADD_TO_FAVORITES)
						{
							addToFavourites(place);
						}
						else if(action == SearchCategorySelectionInterface.ACTION_REMOVE_FROM_FAVORITES)
						{
							removeFromFavourites(place);
						}
					}
				});
	}
	
	/**
	 * Will initialize the list adapter for other places list
	 */
	private void initOtherPlacesListAdapter() {
		
		ArrayList<PlaceData> placesFinalList = new ArrayList<PlaceData>();
		ArrayList<PlaceData> otherPlaces = getOtherPlaces();
		if(otherPlaces != null)
			placesFinalList.addAll(otherPlaces);
		
		mSearchListAdapters[PLACES_CATEGORY_INDEX]= new SearchCategoryAdapter(Search.this, 
				Search.PLACES_CATEGORY_INDEX
				, placesFinalList, new SearchCategorySelectionInterface() {

					@Override
					public void onSelection(int action, PlaceData place) {
						// action 2: item clicked, 0: add to favourites, 1: remove from favourites
						if(action == SearchCategorySelectionInterface.ACTION_NOTHING)
						{
							returnBackSelectedPlace(place);
						}else if(action == SearchCategorySelectionInterface.ACTION_ADD_TO_FAVORITES)
						{
							addToFavourites(place);
						}
						else if(action == SearchCategorySelectionInterface.ACTION_REMOVE_FROM_FAVORITES)
						{
							removeFromFavourites(place);
						}
					}

				});
		if(placesFinalList.size() == 0)
			removeTab(PLACES_CATEGORY_INDEX);
	}
	
	/**
	 * Will initialize the list adapter for train stations list
	 */
	private void initTrainStationListAdapter() {
		
		ArrayList<PlaceData> placesFinalList = new ArrayList<PlaceData>();
		ArrayList<PlaceData> trainPlaces = getTrainStations();
		if(trainPlaces != null)
			placesFinalList.addAll(trainPlaces);
		
		mSearchListAdapters[TRAIN_CATEGORY_INDEX]= new SearchCategoryAdapter(Search.this, 
				Search.TRAIN_CATEGORY_INDEX
				, placesFinalList, new SearchCategorySelectionInterface() {
					
					@Override
					public void onSelection(int action, PlaceData place) {
						// action 2: item clicked, 0: add to favourites, 1: remove from favourites
						if(action == SearchCategorySelectionInterface.ACTION_NOTHING)
						{
							returnBackSelectedPlace(place);
						}else if(action == SearchCategorySelectionInterface.ACTION_ADD_TO_FAVORITES)
						{
							addToFavourites(place);
						}
						else if(action == SearchCategorySelectionInterface.ACTION_REMOVE_FROM_FAVORITES)
						{
							removeFromFavourites(place);
						}
					}
				});
		if(placesFinalList.size() == 0)
			removeTab(TRAIN_CATEGORY_INDEX);
	}
	
	/**
	 * Will initialize the list adapter for airport
	 */
	private void initAirportsListAdapter() {
		
		ArrayList<PlaceData> placesFinalList = new ArrayList<PlaceData>();
		ArrayList<PlaceData> airPorts = getAirports();
		if(airPorts != null)
			placesFinalList.addAll(airPorts);
		
		mSearchListAdapters[AIRPORT_CATEGORY_INDEX]= new SearchCategoryAdapter(Search.this, 
				Search.AIRPORT_CATEGORY_INDEX
				, placesFinalList, new SearchCategorySelectionInterface() {

					@Override
					public void onSelection(int action, PlaceData place) {
						// action 2: item clicked, 0: add to favourites, 1: remove from favourites
						if(action == SearchCategorySelectionInterface.ACTION_NOTHING)
						{
							returnBackSelectedPlace(place);
						}else if(action == SearchCategorySelectionInterface.ACTION_ADD_TO_FAVORITES)
						{
							addToFavourites(place);
						}
						else if(action == SearchCategorySelectionInterface.ACTION_REMOVE_FROM_FAVORITES)
						{
							removeFromFavourites(place);
						}
					}

				});
		if(placesFinalList.size() == 0)
			removeTab(AIRPORT_CATEGORY_INDEX);
	}

	/**
	 * Will initialize the adapter for my places list
	 */
	private void initMyPlacesListAdapter()
	{
		// Add a Dummy Place which will hold the home address of the user
		ArrayList<PlaceData> placesFinalList = new ArrayList<PlaceData>();
		getHomeAddressIfAvailable();
		
		//The following section is for the home place
		if(Customer.isLoggedIn()){
			// Logged-in users always get a home entry. Without a saved home address a placeholder
			// with id -3 stands in for it.
			if(mHomePlace != null)
			{
				mHomePlace.setName(getString(R.string.b_s_home));
				placesFinalList.add(mHomePlace);
			}else
			{
				PlaceData home = new PlaceData();
				home.setId(PlaceCategoryData.HOME_ID);
				home.setPOI(getString(R.string.b_s_home));
				home.setName(getString(R.string.b_s_home));
				placesFinalList.add(home);
			}
		}

		//The following section is for the favourites
		ArrayList<PlaceData> tempPlacesList = getDeviceFavourites();
		if(tempPlacesList != null)
			placesFinalList.addAll(tempPlacesList);
		
		tempPlacesList = getUserRecentPlaces();
		if(tempPlacesList != null)
			placesFinalList.addAll(tempPlacesList);
		
		mSearchListAdapters[MY_PLACES_CATEGORY_INDEX]= new SearchCategoryAdapter(Search.this, 
				Search.MY_PLACES_CATEGORY_INDEX
				, placesFinalList, new SearchCategorySelectionInterface() {
					
					@Override
					public void onSelection(int action, PlaceData place) {
						// action 2: item clicked, 0: add to favourites, 1: remove from favourites
						if(action == SearchCategorySelectionInterface.ACTION_NOTHING)
						{
							// -3 is the id of the home place entry
							if(place.getId() == PlaceCategoryData.HOME_ID)
							{
								// The placeholder, or a home with latitude or longitude equal to
								// 0, is not returned. A toast asks for a saved home instead.
								if(place.isValid(Search.this) && place.getLatitude() != 0 && place.getLongitude() != 0)
									returnBackSelectedPlace(place);
								else
								{
									Toast.makeText(Search.this, getString(R.string.error_home_address_not_saved), Toast.LENGTH_SHORT).show();
								}
							}else
							{
								returnBackSelectedPlace(place);
							}
						}else if(action == SearchCategorySelectionInterface.ACTION_ADD_TO_FAVORITES)
						{
							addToFavourites(place);
						}
						else if(action == SearchCategorySelectionInterface.ACTION_REMOVE_FROM_FAVORITES)
						{
							removeFromFavourites(place);
						}
						
					}
				});
		// Logged-out users with no favourites or recents lose this tab.
		if(placesFinalList.size() == 0)
			removeTab(MY_PLACES_CATEGORY_INDEX);
		
	}

	/***
	 * Adds the my current locations to a list adapter so that we may use it
	 * 
	 */
	private void initMyLocationListAdapter()
	{
		ArrayList<PlaceData> myCurrentLocation = new ArrayList<PlaceData>();
		final PlaceData place = new PlaceData();
		place.setCity(MyLocation.getLocationCity());
		place.setCountry(MyLocation.getLocationCountry());
		place.setCountryFullName(MyLocation.getLocationCountryFullName());
		place.setStreet(MyLocation.getLocationStreet());
		place.setPostcode(MyLocation.getLocationPostcode());
		place.setLatitude(MyLocation.getLocationLat());
		place.setLongitude(MyLocation.getLocationLong());
		// Marked as a Google result, so returnBackSelectedPlace sends "to_summary" false for it.
		place.setGoogleSearchResult(true);
		place.setName(getString(R.string.my_location));
		place.setStreetNumber(MyLocation.getLocationStreetNumber());

		myCurrentLocation.add(place);
		
		mSearchListAdapters[MY_LOCATION_CATEGORY_INDEX]= new SearchCategoryAdapter(Search.this, 
				Search.MY_LOCATION_CATEGORY_INDEX
				, myCurrentLocation, new SearchCategorySelectionInterface() {
					
					@Override
					public void onSelection(int action, PlaceData placeSelected) {
						// Every action, including the favourite codes, returns the current
						// location.
						placeSelected.setPOI("");
						placeSelected.setName("");
						Search.this.returnBackSelectedPlace(place);
					}
				});
	}
	
	/**
	 * Adds the office locations of the user to a list adapter so that we may use it
	 */
	private void initOfficeLocationListAdapter() {
		
		ArrayList<PlaceData> placesFinalList = new ArrayList<PlaceData>();
		ArrayList<PlaceData> officeLocations = getUserOfficeLocations();
		if(officeLocations != null){
			placesFinalList.addAll(officeLocations);
		}
			
		mSearchListAdapters[OFFICE_LOCATION_INDEX]= new SearchCategoryAdapter(Search.this, 
				Search.OFFICE_LOCATION_INDEX
				, placesFinalList, new SearchCategorySelectionInterface() {
					
					@Override
					public void onSelection(int action, PlaceData place) {
						// action 2: item clicked, 0: add to favourites, 1: remove from favourites
						if(action == SearchCategorySelectionInterface.ACTION_NOTHING)
						{
							returnBackSelectedPlace(place);
						}else if(action == SearchCategorySelectionInterface.ACTION_ADD_TO_FAVORITES)
						{
							addToFavourites(place);
						}
						else if(action == SearchCategorySelectionInterface.ACTION_REMOVE_FROM_FAVORITES)
						{
							removeFromFavourites(place);
						}
					}
				});
		
		if(placesFinalList.size() == 0)
			removeTab(OFFICE_LOCATION_INDEX);
	}
	
	/**
	 * @return array list of office locations
	 */
	private ArrayList<PlaceData> getUserOfficeLocations()
	{
		// The first category with the matching id wins. Null is returned when the cache is empty
		// or has no such category.
		List<PlaceCategoryData> cachedUserLocation = Cache.getUserLocationPlaces();
		if(cachedUserLocation != null && cachedUserLocation.size() > 0)
		{
			ArrayList<PlaceData> placesList;
			for(PlaceCategoryData placeCategoryData: cachedUserLocation)
			{
				// office locations category
				if(placeCategoryData.getId() == PlaceCategoryData.OFFICE_ID)
				{
					// The list is copied so sorting does not reorder the cached list. The
					// PlaceData objects themselves are shared.
					placesList = new ArrayList<PlaceData>(placeCategoryData.getPlaces());
					Collections.sort(placesList,new CompareNameAndDistanceImplementationPlace());
					return placesList;
				}
			}
		}
		return null;
	}

	/**
	 * @return array list of favourite locations
	 */
	@SuppressWarnings("unused")
	private ArrayList<PlaceData> getUserFavouties()
	{
		List<PlaceCategoryData> cachedUserLocation = Cache.getUserLocationPlaces();
		if(cachedUserLocation != null && cachedUserLocation.size() > 0)
		{
			ArrayList<PlaceData> placesList;
			for(PlaceCategoryData placeCategoryData: cachedUserLocation)
			{
				// favourites category
				if(placeCategoryData.getId() == PlaceCategoryData.FAV_ID)
				{
					placesList = new ArrayList<PlaceData>(placeCategoryData.getPlaces());
					
					// Mark all places as favourites
					PlaceData fav; 
					int size = placesList.size();
					for(int index = 0; index < size; index ++)
					{
						fav = placesList.get(index);
						// Sets the flag on the cached objects themselves, not on copies.
						fav.setIsFavourite(true);
					}
					
					Collections.sort(placesList,new CompareNameAndDistanceImplementationPlace());
					return placesList;
				}
			}
		}
		return null;
	}
	
	/**
	 * @return array list of recent locations
	 */
	private ArrayList<PlaceData> getUserRecentPlaces()
	{
		List<PlaceCategoryData> cachedUserLocation = Cache.getUserLocationPlaces();
		if(cachedUserLocation != null && cachedUserLocation.size() > 0)
		{
			ArrayList<PlaceData> placesList;
			for(PlaceCategoryData placeCategoryData: cachedUserLocation)
			{
				// recent locations category
				if(placeCategoryData.getId() == PlaceCategoryData.RECENT_ID)
				{
					placesList = new ArrayList<PlaceData>(placeCategoryData.getPlaces());
					Collections.sort(placesList,new CompareNameAndDistanceImplementationPlace());
					return placesList;
				}
			}
		}
		return null;
	}
	
	/**
	 * @return array list of airport locations
	 */
	private ArrayList<PlaceData> getAirports()
	{
		List<PlaceCategoryData> cachedUserLocation = Cache.getPublicPlaces();
		if(cachedUserLocation != null && cachedUserLocation.size() > 0)
		{
			ArrayList<PlaceData> placesList;
			for(PlaceCategoryData placeCategoryData: cachedUserLocation)
			{
				// airports category
				if(placeCategoryData.getId() == PlaceCategoryData.AIRPORT_ID)
				{
					placesList = new ArrayList<PlaceData>(placeCategoryData.getPlaces());
					// markFavourites changes flags on the shared cached objects.
					placesList = markFavourites(placesList ); // mark favourite locations
					Collections.sort(placesList,new CompareNameAndDistanceImplementationPlace());
					return placesList;
				}
			}
		}
		return null;
	}
	
	/**
	 * @return array list of train stations
	 */
	private ArrayList<PlaceData> getTrainStations()
	{
		List<PlaceCategoryData> cachedUserLocation = Cache.getPublicPlaces();
		if(cachedUserLocation != null && cachedUserLocation.size() > 0)
		{
			ArrayList<PlaceData> placesList;
			for(PlaceCategoryData placeCategoryData: cachedUserLocation)
			{
				// train stations category
				if(placeCategoryData.getId() == PlaceCategoryData.TRAIN_ID)
				{
					placesList = new ArrayList<PlaceData>(placeCategoryData.getPlaces());
					placesList = markFavourites(placesList ); // mark favourite locations
					Collections.sort(placesList,new CompareNameAndDistanceImplementationPlace());
					return placesList;
				}
			}
		}
		return null;
	}
	
	/**
	 * @return array list of other locations
	 */
	private ArrayList<PlaceData> getOtherPlaces()
	{
		ArrayList<PlaceData> otherPlaces = new ArrayList<PlaceData>();
		List<PlaceCategoryData> cachedUserLocation = Cache.getPublicPlaces();
		if(cachedUserLocation != null && cachedUserLocation.size() > 0)
		{
			ArrayList<PlaceData> placesList;
			for(PlaceCategoryData placeCategoryData: cachedUserLocation)
			{
				// everything except train stations and airports
				if(placeCategoryData.getId() != PlaceCategoryData.TRAIN_ID
						&& placeCategoryData.getId() != PlaceCategoryData.AIRPORT_ID)
				{
					// Every category except the two ids above is merged into one list. The result
					// is never null, only empty.
					placesList = new ArrayList<PlaceData>(placeCategoryData.getPlaces());
					otherPlaces.addAll(placesList);
				}
			}
		}
		otherPlaces = markFavourites(otherPlaces ); // mark favourite locations
		Collections.sort(otherPlaces,new CompareNameAndDistanceImplementationPlace());
		// Sorted after merging, so places from all these categories are interleaved by distance.
		return otherPlaces;
	}
	
	/**
	 * Will mark the list places as favourites if they are favourite 
	 * @param places
	 */
	private ArrayList<PlaceData> markFavourites(ArrayList<PlaceData> places)
	{
		List<PlaceData> favouritePlaces = getDeviceFavourites();
		if(favouritePlaces != null)
		{
			String fullCompleteAddress;
			PlaceData favPlace;
			boolean found;
			for(PlaceData place: places)
			{
				// The flag is reset first, so a place removed from favourites stops showing as one
				// after the lists are rebuilt.
				place.setIsFavourite(false);
				found = false;
				for(int index = 0; index < favouritePlaces.size() && !found; index ++)
				{
					favPlace = favouritePlaces.get(index);
					fullCompleteAddress = favPlace.getFullAddressLine1();
					// Favourites match on getFullAddressLine1 ignoring case. The first match ends
					// the inner loop.
					if(fullCompleteAddress.equalsIgnoreCase(place.getFullAddressLine1())){
						found = true;
						place.setIsFavourite(true);
					}
				}
			}
		}
		return places;
	}
	
	/**
	 * Orders places by their distance relative to the reference location
	 */
	private final class CompareNameAndDistanceImplementationPlace implements Comparator<PlaceData>{

		@Override
		public int compare(PlaceData o1, PlaceData o2) {
			// The same reference distance is subtracted on both sides, so the order follows the
			// two places' distances: smaller first. Equal distances return 0.
			return Double.compare(o1.getDistance() - mReferenceLocation.getDistance(), o2.getDistance() - mReferenceLocation.getDistance());
		}
	}
	
	/**
	 * This method will search the cached user and public places for any matching address
	 * 
	 * @param queryForSearch
	 * @return the matching places
	 */
	public static ArrayList<PlaceData> searchQueryInCache(String queryForSearch)
	{
		// The caller must pass the query already lower-cased in the app locale. Each address is
		// lower-cased the same way before the substring test.
		ArrayList<PlaceData> placesList = new ArrayList<PlaceData>();
		String address;
		List<PlaceCategoryData> user = Cache.getUserLocationPlaces();
		if(user != null && user.size() > 0)
		{
			for(PlaceCategoryData placeCategoryData: user)
			{
				List<PlaceData> userPlaces = placeCategoryData.getPlaces();
				for(PlaceData place: userPlaces)
				{
					address = place.getFullAddress().toLowerCase(LocaleUtils.getAppLocale());
					if(address.contains(queryForSearch))
					{
						// Changes the cached object, so a cache hit is always returned as one of
						// our own places.
						place.setGoogleSearchResult(false);
						if(!placesList.contains(place))
							placesList.add(place);
					}
				}
			}
		}
		
		// User places come before public places. A place in both appears once, by equals.
		user = Cache.getPublicPlaces();

		if(user != null && user.size() > 0)
		{
			for(PlaceCategoryData placeCategoryData: user)
			{
				List<PlaceData> publicPoiPlaces = placeCategoryData.getPlaces();
				for(PlaceData place: publicPoiPlaces)
				{
					address = place.getFullAddress().toLowerCase(LocaleUtils.getAppLocale());
					if(address.contains(queryForSearch))
					{
						place.setGoogleSearchResult(false);
						if(!placesList.contains(place))
							placesList.add(place);
					}
				}
			}
		}
		
		return placesList;
	}
	
	/**
	 * This function will search from the user location & public location cache
	 * 
	 * @return a list of places that matches the input criteria from all the public, user recent, fav and office locations
	 */
	private ArrayList<PlaceData> searchQueryInCache()
	{
		// Lower-cased here to satisfy the static overload's precondition.
		String queryForSearch = mSearchView.getQuery().toString().toLowerCase(LocaleUtils.getAppLocale());
		ArrayList<PlaceData> placesList = searchQueryInCache(queryForSearch);
		return placesList;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver in setUpUI.
		unregisterReceiver(mPublicPlacesUpdatedReceiver);
	}
	
	/**
	 * Select the corresponding action bar tab
	 * @param index of the category selected
	 */
	private void selectActionBarTab(int index)
	{
		ActionBar actionBar = getSupportActionBar();
		int tabCount = actionBar.getTabCount();
		ActionBar.Tab tempTab;
		for(int tabIndex = 0; tabIndex< tabCount; tabIndex ++)
		{
			tempTab =actionBar.getTabAt(tabIndex);
			// Tabs are matched by tag, because removed categories shift positions. Example: with
			// the office tab removed, tag 2 sits at position 1.
			if((Integer)tempTab.getTag() == index)
			{
				actionBar.selectTab(tempTab);
				// Called directly because selecting an already selected tab fires onTabReselected,
				// which does nothing here.
				showCategories(index);
				break;
			}
		}
	}
	
	/**
	 * Will return a list of unique place data results that can be searched from map
	 * complying to our rules of what can be selected from google search results
	 * 
	 * @param results
	 * @return the places that pass the rules
	 */
	public static ArrayList<PlaceData> cleanGoogleSearchResults(ArrayList<PlaceData> results)
	{
		// A place is kept when it is a Google result with a non-null POI, even an empty one, or
		// when it has a POI, a street number or a street, and also a city and a postcode. Example:
		// street and city set but postcode empty is dropped, unless the first rule applies. &&
		// binds tighter than ||, so the three alternatives in the second check form one group.
		ArrayList<PlaceData> res = new ArrayList<PlaceData>();
		
		for(PlaceData place: results)
		{
			// A google search result with a non null poi
			boolean googleSearchResult0 = place.isGoogleSearchResult() 
												&& place.getPOI() != null;
			
			//Condition one is to check if poi is not null or empty
			//Then poi street number then poi street should be non empty 
			boolean googleSearchResult1 = place.getPOI() != null 
											&& !place.getPOI().equalsIgnoreCase("")
										|| place.getStreetNumber() != null
											&& !place.getStreetNumber().equalsIgnoreCase("")
										|| place.getStreet() != null
											&& !place.getStreet().equalsIgnoreCase("");
			
			//Then poi city should be non empty 
			boolean googleSearchResult2 =  place.getCity() != null 
											&& !place.getCity().equalsIgnoreCase("");
			
			//Then poi postcode should be non empty 
			boolean googleSearchResult3= place.getPostcode() != null
											&& !place.getPostcode().equalsIgnoreCase("");
			
			// Input order is kept. No de-duplication happens here.
			if(googleSearchResult0 || (googleSearchResult1 && googleSearchResult2 && googleSearchResult3))
			{
				res.add(place);
			}
		}
		
		return res;
	}
	
	/**
	 * @return will return all the favourite locations that are available in the device
	 */
	private ArrayList<PlaceData> getDeviceFavourites()
	{
		ArrayList<PlaceData> favourites = new ArrayList<PlaceData>();
		try
		{
			// The database list holds favourites and recents together. Entries flagged recent are
			// skipped.
			List<PlaceData> favouritesrecents = DBHelper.getInstance(this).getFavLocationList(true);
			for(int i=0; i < favouritesrecents.size(); i++)
				if(!favouritesrecents.get(i).isRecent())
				{
					favouritesrecents.get(i).setIsFavourite(true);
					favourites.add(favouritesrecents.get(i));
				}
					
		}catch(Exception e)
		{
			// Any failure returns the favourites collected so far, possibly none, never null.
			Logger.LOG_E("UbiC/Search", e);
			e.printStackTrace();
		}
		return favourites;
	}
	
	/**
	 * Will remove a place from favourites on the servers and from the favourites of the device
	 * @param data the place to be removed
	 */
	private void removeFromFavourites(PlaceData data)
	{
		List<PlaceData> favPlaces = getDeviceFavourites();
		String fullCompleteAddress;
		PlaceData favPlace;
		for(int index = 0; index < favPlaces.size(); index ++)
		{
			favPlace = favPlaces.get(index);
			fullCompleteAddress = favPlace.getFullAddressLine1();
			if(fullCompleteAddress.equalsIgnoreCase(data.getFullAddressLine1())){
				DBHelper.getInstance(this).removeFavoriteLocation( favPlaces.get(index).getId());
				break;
			}
		}
		// The server request is sent even when no local favourite matched.
		new AddPlaceToFavouritesNetworkCommand().execute(this, null, data, false);
		// Rebuilt so the favourite flags on every list reflect the change.
		initListAdapters();
	}
	
	private void addToFavourites(PlaceData data)
	{
		// Stored as our own place, so selecting it later skips the Google place-details lookup.
		data.setGoogleSearchResult(false);
		DBHelper.getInstance(this).addToFavoriteLocation(this, data, false);	
		new AddPlaceToFavouritesNetworkCommand().execute(this, null, data, true);
		initListAdapters();
	}
	
	/**
	 * Checks whether a specified tab is visible or not, according to the tag given to it
	 * 
	 * @param tabTag
	 * @return whether this tab is visible or not
	 */
	private boolean isTabVisible(int tabTag)
	{
		ActionBar actionBar = getSupportActionBar();
		try
		{
			ActionBar.Tab tempTab;
			int tabCount = actionBar.getTabCount();
			for(int tabIndex = 0; tabIndex< tabCount; tabIndex ++)
			{
				tempTab =actionBar.getTabAt(tabIndex);
				if((Integer)tempTab.getTag() == tabTag)
				{
					return true;
				}
			}
		}catch(Exception e)
		{
		}
		// Any exception while scanning the tabs counts as not visible.
		return false;
	}
	
	/**
	 * Remove a tab using its index
	 * @param index
	 */
	private void removeTab(int index)
	{
		ActionBar actionBar = getSupportActionBar();
		ActionBar.Tab tab;
		int tagNumber;
		int tabCount = actionBar.getTabCount();
		for(int tabIndex = 0; tabIndex < tabCount; tabIndex ++)
		{
			tab = actionBar.getTabAt(tabIndex);
			tagNumber = (Integer)tab.getTag();
			if(tagNumber == index)
			{
				actionBar.removeTab(tab);
				// Nulling the adapter keeps showCategories from showing a category whose tab is
				// gone.
				removeListAdapter(index);
				break;
			}
		}
	}
	
	private void removeListAdapter(int index)
	{
		mSearchListAdapters[index] = null;
	}
	
	/**
	 * Adds search results tab
	 */
	private void addSearchResultsTab()
	{
		ActionBar.Tab tab = null;
		UbiSearchIconView iconView = null;
		iconView = new UbiSearchIconView(this, null);
		iconView.setTextSize(ACTION_BAR_TAB_ICON_FONT_SIZE);
		iconView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		iconView.setGravity(Gravity.CENTER);
		iconView.setText(IconFontUtils.getMagnifierGlass());
		ActionBar actionBar = getSupportActionBar();
		// Same Integer tag convention as the fixed tabs, so the shared mTabListener works for this
		// tab.
		tab = actionBar.newTab()
				.setTag(SEARCH_RESULT_INDEX)
				.setCustomView(iconView)
				.setTabListener(mTabListener);
		actionBar.addTab(tab);
	}
	
	private void downloadPublicPlacesIfRequired()
	{
		List<PlaceCategoryData> publicPlaces = Cache.getPublicPlaces();
		// Only an empty or missing cache triggers the download. A filled cache is never refreshed
		// here.
		if(publicPlaces == null || publicPlaces.size() == 0)
		{
			new DownloadPublicLocationsForSearchNetworkCommand().execute(this, null, 
			new LatLng(mReferenceLocation.getLatitude(), mReferenceLocation.getLongitude()));
		}
	}
	
	/**
	 * Performs a google place details search on the google place map database for the specified place data
	 */
	private void performGooglePlaceDetailsSearch(final PlaceData destination)
	{
		// Shares mGoogleSearchTask with the text search. A pending query search is cancelled so
		// its late result cannot replace the list after a pick.
		if(mGoogleSearchTask != null){
			mGoogleSearchTask.cancel(true);
		}
		mGoogleSearchTask = new GooglePlaceDetailsSearchAsyncTask(destination, new GoogleSearchResponseInterface() {
			
			//On Complete Method
			//gives the result of the search
			@Override
			public void onComplete(int responseCode, ArrayList<PlaceData> locations) {
				// The loading overlay shown by the caller is hidden on every path.
				if(responseCode == GoogleSearchResponseInterface.SUCCESS_STATUS)
				{
					if(locations != null && locations.size() > 0)
					{
						returnBackSelectedPlace(locations.get(0));
						hideLoading();
					}else
					{
						GoogleCoordinateSearchAsyncTask googleTask = new GoogleCoordinateSearchAsyncTask(destination, new GoogleSearchResponseInterface() {
							
							@Override
							public void onComplete(int responseCode, ArrayList<PlaceData> locations) {
								if(locations != null && locations.size() > 0)
									returnBackSelectedPlace(locations.get(0));
								hideLoading();
							}
						});
						googleTask.execute();
					}
				}else
				{
					Toast.makeText(Search.this, "Error", Toast.LENGTH_SHORT).show();
					hideLoading();
				}
			}
		});
		mGoogleSearchTask.execute();
	}
	
	/**
	 * The receiver for the broadcasts for updating the adapters of the places lists
	 */
	private BroadcastReceiver mPublicPlacesUpdatedReceiver = new BroadcastReceiver() {
		
		
		// Public places changed, so every category list is rebuilt from the caches.
		@Override
		public void onReceive(Context context, Intent intent) {
			// Re -init place list adapters on changing locations
			initListAdapters();
		}
	};
	
}
