/*
 * Lets the user pick a place, either from category lists (favourites, home and location categories
 * loaded from cache or the network) or from a typed address search, and returns the chosen
 * PlaceData to the caller as the activity result. Typing more than two characters schedules a
 * delayed search. That search cancels the previous tracked tasks and then runs Google geocoding, a
 * postcode lookup when the query fits the postcode pattern, and a places search, all in parallel.
 * When a task finishes, it checks that the query has not changed, stores its results in
 * mNewlyRetrievedAddresses or mCurrentAddresses and redraws the single shared ListView. Fields
 * such as mCategories, mCurrentCategory, mSearchDone and mPostcodeLat are shared by the adapters
 * and tasks, and mSearchView must exist, created in onCreateOptionsMenu, before any search runs.
 */
package com.mellabex.library.antique;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.data.C;
import com.mellabex.library.data.Cache;
import com.mellabex.library.data.DBHelper;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;
import com.mellabex.library.location.MyLocation;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.GoogleSearchResult;
import com.mellabex.library.model.PlaceCategoryData;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.networkutils.commands.GoogleGetAddressNetworkCommand;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.DelayedExecutioner;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.LocaleUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.IconFontUtils;
import com.mellabex.library.viewsutils.buttons.UbiStandardButton;
import com.mellabex.library.viewsutils.iconviews.UbiDeleteIconView;
import com.mellabex.library.viewsutils.iconviews.UbiFavouriteIconView;
import com.mellabex.library.viewsutils.iconviews.UbiSearchIconView;
import com.mellabex.library.viewsutils.textviews.UbiDarkerTextView;
import com.mellabex.library.viewsutils.textviews.UbiLighterTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnQueryTextListener so the action-bar SearchView sends every edit and every submit
 * into onSubmitQuery.
 */
@SuppressWarnings("deprecation")
@Deprecated
public class Search extends UbiActivity implements SearchView.OnQueryTextListener {
	/**
	 * Created in onCreateOptionsMenu, not in onCreate. Every search path and each task's
	 * onPreExecute reads its current query, so it must exist before startSearchDelayed runs.
	 */
	private SearchView mSearchView = null;
	/**
	 * Once true, showCategories does nothing, so category loads that arrive late cannot replace
	 * results already shown. It is reset to false when the query drops to two characters or fewer,
	 * and on back or up.
	 */
	private boolean mSearchDone;
	/**
	 * Category rows. getDeviceFavourites keeps index 0 as the favourites category with id -2.
	 * Background tasks may reassign the whole list.
	 */
	private List<PlaceCategoryData> mCategories;
	/**
	 * Copy of the open category that the results adapter uses, so filtering never alters the
	 * places held in mCategories.
	 */
	private PlaceCategoryData mFilteredCategory;
	private CustomResultsAdapter mCategoryResultAdapter;
	private ListView mListView;
	private LinearLayout mNoResultLL;
	private LinearLayout mErrorLL;

	/**
	 * Index into mCategories of the last opened category. It stays 0 until a category row is
	 * tapped, and CustomResultsAdapter picks row icons from it even for address search results.
	 */
	private int mCurrentCategory;
	/**
	 * True while the category list is showing; back or up then finishes the activity. A search or
	 * an opened category sets it to false, so back returns to the categories instead.
	 */
	private boolean mToMap = true;

	/**
	 * Reference point for distance sorting, for the bounding box of the locations tasks and for
	 * the places search.
	 */
	private PlaceData mCurrentPlace = null;
	/**
	 * Returned when the home row (id -3) is tapped. It stays null when no home address JSON is
	 * saved.
	 */
	private PlaceData mHomePlace = null;

	/**
	 * List behind the results adapter after cleaning. It can be replaced by a new list object, so
	 * code should not keep references to it.
	 */
	private ArrayList<PlaceData> mCurrentAddresses;
	/**
	 * Raw results of the last completed search task, before dedup and sorting. Whichever task
	 * finishes last replaces the whole list.
	 */
	private ArrayList<PlaceData> mNewlyRetrievedAddresses;

	/**
	 * Compiled lazily on first use by isPostcode and reused after that.
	 */
	private Pattern mPostcodePattern;

	/**
	 * Tasks started by the previous delayed search. Each new search cancels and clears these three
	 * lists before it starts new tasks.
	 */
	private List<AsyncTask<Boolean, Integer, Integer>> mAddressSearchTasks;
	private List<AsyncTask<Void, Integer, Boolean>> mAddressesForPostcodeTasks;
	private List<AsyncTask<Void, Integer, Boolean>> mCoordinatesGeocodingTasks;
	/**
	 * Index in mCurrentAddresses of the one entry that has no street and no building details.
	 * GetAddressForCoordinatesTask reads it when it is constructed.
	 */
	private int mNoStreetResult;

	/**
	 * Coordinates of the first geocoded result for a postcode query. DoGoogleSearchTask writes
	 * them on its background thread and GetAddressesForPostcodeTask reads them. Zero means not yet
	 * known.
	 */
	private double mPostcodeLat;
	private double mPostcodeLong;

	private DelayedExecutioner mDelayedSearchAddressHandler = null;
	/**
	 * Delay in milliseconds given to the DelayedExecutioner before a search runs.
	 */
	private final int DELAY_TO_SEARCH_ADDRESS_MS = 1000;

	/**
	 * Order matters here: setUpVars must create the lists before getCategories fills mCategories,
	 * and mCurrentPlace must be set before any locations task reads it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setWindowAnimations(0);

		setContentView(R.layout.b_search);

		mCurrentPlace = (PlaceData) getIntent().getParcelableExtra(
				"com.mellabex.library.model.PlaceData");

		// When no place is passed in, the search is centred on the latest device location from
		// MyLocation.
		if (mCurrentPlace == null) {
			mCurrentPlace = new PlaceData();
			mCurrentPlace.setLatitude(MyLocation.getLocationLat());
			mCurrentPlace.setLongitude(MyLocation.getLocationLong());
		}

		setUpUI();
		setUpVars();
		getCategories();
		hideActionBarTitle();
	}

	private void setUpUI() {
		mNoResultLL = (LinearLayout) findViewById(R.id.noResultsLL);
		mErrorLL = (LinearLayout) findViewById(R.id.noSearchLL);

		mListView = (ListView) findViewById(R.id.searchList);
		mListView.setBackgroundColor(DynamicColors.getScreenBackgroundColor());
		mListView.setSelector(DynamicDrawables
				.getListSelectorShape(getResources()));
	}

	private void setUpVars() {
		mNewlyRetrievedAddresses = new ArrayList<PlaceData>();
		mCurrentAddresses = new ArrayList<PlaceData>();
		mCategories = new ArrayList<PlaceCategoryData>();
	}

	/**
	 * Every call reuses one DelayedExecutioner, built with mSearchRunnable and
	 * DELAY_TO_SEARCH_ADDRESS_MS, so all keystrokes share one scheduler and one runnable.
	 */
	private void startSearch() {
		if (mDelayedSearchAddressHandler == null) {
			mDelayedSearchAddressHandler = new DelayedExecutioner(
					mSearchRunnable, DELAY_TO_SEARCH_ADDRESS_MS);
		}

		mDelayedSearchAddressHandler.delayedExecute();
	}

	/**
	 * Runs after the delay. It hides both status panels, then checks the query length again
	 * because the text may have shrunk to two characters or fewer during the wait.
	 */
	private void startSearchDelayed() {
		if (mErrorLL != null) {
			mErrorLL.setVisibility(View.GONE);
		}

		if (mNoResultLL != null) {
			mNoResultLL.setVisibility(View.GONE);
		}

		if (mSearchView.getQuery().length() > 2) {
			if (mAddressSearchTasks == null) {
				mAddressSearchTasks = new ArrayList<AsyncTask<Boolean, Integer, Integer>>();
			}

			// cancel(false) lets background work that is already running finish. A cancelled
			// AsyncTask gets onCancelled instead of onPostExecute, so its results are never shown.
			for (int i = 0; i < mAddressSearchTasks.size(); i++) {
				mAddressSearchTasks.get(i).cancel(false);
			}

			mAddressSearchTasks.clear();

			if (mAddressesForPostcodeTasks == null) {
				mAddressesForPostcodeTasks = new ArrayList<AsyncTask<Void, Integer, Boolean>>();
			}

			for (int i = 0; i < mAddressesForPostcodeTasks.size(); i++) {
				mAddressesForPostcodeTasks.get(i).cancel(false);
			}

			mAddressesForPostcodeTasks.clear();

			if (mCoordinatesGeocodingTasks == null) {
				mCoordinatesGeocodingTasks = new ArrayList<AsyncTask<Void, Integer, Boolean>>();
			}

			for (int i = 0; i < mCoordinatesGeocodingTasks.size(); i++) {
				mCoordinatesGeocodingTasks.get(i).cancel(false);
			}

			mCoordinatesGeocodingTasks.clear();

			// Google geocoding (in postcode mode for a postcode, which also starts the postcode
			// lookup), tracked so the next query cancels them.
			boolean postcode = isPostcode(mSearchView.getQuery().toString());
			AsyncTask<Boolean, Integer, Integer> addressTask = new DoGoogleSearchTask();
			mAddressSearchTasks.add(addressTask);
			// The postcode flag becomes search[0] in doInBackground, where it selects result codes
			// 1 and -3 instead of 0 and -1.
			AsyncTaskExecutor.execute(addressTask, postcode);
			if (postcode) {
				AsyncTask<Void, Integer, Boolean> postcodeTask = new GetAddressesForPostcodeTask();
				mAddressesForPostcodeTasks.add(postcodeTask);
				AsyncTaskExecutor.execute(postcodeTask);
			}

			// The places search is executed directly and is not added to any task list, so a later
			// query does not cancel it. Its onPostExecute drops the results once the query has
			// changed.
			new MellabexPlacesSearchAsyncTask().execute();
		}
	}

	private Runnable mSearchRunnable = new Runnable() {
		public void run() {
			startSearchDelayed();
		}
	};

	/**
	 * The argument is not read. The match runs on the SearchView's current text, upper-cased with
	 * the app locale, and matches() requires the whole string to fit the pattern.
	 */
	private boolean isPostcode(String searchString) {
		boolean matchFound = false;

		if (mPostcodePattern == null) {
			String postcodeRegex = "^([A-PR-UWYZ](([0-9](([0-9]|[A-HJKPSTUW])?)?)|([A-HK-Y][0-9]([0-9]|[ABEHMNPRVWXY])?))( )?[0-9][ABD-HJLNP-UW-Z]{2})|GIR 0AA$";
			mPostcodePattern = Pattern.compile(postcodeRegex);
		}

		Matcher matcher = mPostcodePattern.matcher(mSearchView.getQuery()
				.toString().toUpperCase(LocaleUtils.getAppLocale()));

		// Check if pattern matches

		if (matcher.matches()) {
			Logger.LOG("DEBUG",
					mSearchView.getQuery().toString()
							.toUpperCase(LocaleUtils.getAppLocale())
							+ " is a postcode match");
			matchFound = true;
		} else {
			Logger.LOG("DEBUG",
					mSearchView.getQuery().toString()
							.toUpperCase(LocaleUtils.getAppLocale())
							+ " is NOT a postcode match");
		}
		return matchFound;
	}

	/**
	 * Builds mCategories in this order: home place, favourites at index 0, then public places from
	 * Cache when any are cached. With an empty cache, GetUserLocationsTask loads locations and
	 * chains GetPublicLocationsTask. The favourites are shown at once and the list is redrawn as
	 * each task finishes.
	 */
	private void getCategories() {
		getHomeAddressIfAvailable();

		getDeviceFavourites(true);

		List<PlaceCategoryData> cached = Cache.getPublicPlaces();

		if (cached != null && cached.size() > 0) {
			for (PlaceCategoryData data : cached) {
				mCategories.add(data);
			}

			showCategories();
		} else {
			AsyncTaskExecutor.execute(new GetUserLocationsTask());
		}
	}

	/**
	 * Reads favourites and recents from the database and keeps only entries whose isRecent() is
	 * false. If the database read fails, the error is logged and the favourites list stays empty.
	 */
	private void getDeviceFavourites(boolean showCategories) {
		List<PlaceData> favourites = new ArrayList<PlaceData>();

		try {
			List<PlaceData> favouritesrecents = DBHelper.getInstance(this)
					.getFavLocationList(true);

			for (int i = 0; i < favouritesrecents.size(); i++) {
				if (!favouritesrecents.get(i).isRecent()) {
					favourites.add(favouritesrecents.get(i));
				}
			}
		} catch (Exception e) {
			Logger.LOG_E("UbiC/Search", e);
			e.printStackTrace();
		}

		if (mCategories != null) {
			// Inserts a favourites category at index 0 unless one with id -2 is already there, so
			// repeated calls never add a duplicate. Example: [Airport] becomes [Favourites,
			// Airport], and a second call only replaces the places of index 0.
			if (mCategories.size() == 0 || mCategories.get(0).getId() != -2) {
				PlaceCategoryData favsCat = new PlaceCategoryData(-2,
						getResources().getString(R.string.b_s_favourite));

				mCategories.add(0, favsCat);
			}

			mCategories.get(0).setPlaces(favourites);
		}

		if (showCategories) {
			showCategories();
		}
	}

	/**
	 * Builds a new adapter on each call because the adapter copies the list it is given at
	 * construction.
	 */
	private void showCategories() {
		if (!mSearchDone) {
			if (mListView == null) {
				mListView = (ListView) findViewById(R.id.searchList);
			}

			mListView.setAdapter(new CustomCategoriesAdapter(this, mCategories));

			if (mErrorLL != null) {
				mErrorLL.setVisibility(View.GONE);
			}

			if (mNoResultLL != null) {
				mNoResultLL.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Opens the category at mCurrentCategory, which must be a valid index into mCategories. Its
	 * places are copied into mFilteredCategory so later filtering works only on the copy.
	 */
	private void showCategoryResults() {
		if (mListView == null) {
			mListView = (ListView) findViewById(R.id.searchList);
		}

		mFilteredCategory = new PlaceCategoryData(
				mCategories.get(mCurrentCategory).getId(), mCategories.get(
						mCurrentCategory).getName());
		mFilteredCategory.setPlaces(new ArrayList<PlaceData>(mCategories.get(
				mCurrentCategory).getPlaces()));

		mCategoryResultAdapter = new CustomResultsAdapter(this,
				mFilteredCategory.getPlaces());
		mListView.setAdapter(mCategoryResultAdapter);

		if (mErrorLL != null) {
			mErrorLL.setVisibility(View.GONE);
		}

		if (mNoResultLL != null) {
			mNoResultLL.setVisibility(View.GONE);
		}
	}

	/**
	 * Keeps the places whose full address contains the query, both lower-cased with the app
	 * locale. Example: the query "park" keeps "1 Park Lane" and drops "2 High St".
	 */
	private void filterCurrentCategory() {
		mFilteredCategory.getPlaces().clear();

		for (int i = 0; i < mCategories.get(mCurrentCategory).getPlaces()
				.size(); i++) {
			if (mCategories
					.get(mCurrentCategory)
					.getPlaces()
					.get(i)
					.getFullAddress()
					.toLowerCase(LocaleUtils.getAppLocale())
					.contains(
							mSearchView.getQuery().toString()
									.toLowerCase(LocaleUtils.getAppLocale()))) {
				mFilteredCategory.addPlace(mCategories.get(mCurrentCategory)
						.getPlaces().get(i));
			}
		}

		mCategoryResultAdapter.notifyDataSetChanged();
	}

	/**
	 * With cleaning true, the list is rebuilt from mNewlyRetrievedAddresses. With false, the
	 * current list is shown as it is, which the postcode and reverse-geocode paths use so no
	 * further reverse geocode is started. Either way, category places matching the query are moved
	 * to the front.
	 */
	private synchronized void showAddressSearchResults(boolean cleaning) {
		if (mListView == null) {
			mListView = (ListView) findViewById(R.id.searchList);
		}

		if (cleaning) {
			cleanSearchResults();
		}

		if_SearchQueryIsPresentInPOIList_Then_AddThatFirst(); // add poi tag to
																// poi results
																// if the search
																// query is
																// inside POI
																// List

		mListView.setAdapter(new CustomResultsAdapter(this,
				mCurrentAddresses));

		if (mErrorLL != null) {
			mErrorLL.setVisibility(View.GONE);
		}

		if (mNoResultLL != null) {
			mNoResultLL.setVisibility(View.GONE);
		}
	}

	/**
	 * Empties the shown results and shows the no-results panel.
	 */
	private void showAddressSearchNoResults() {
		if (mListView == null) {
			mListView = (ListView) findViewById(R.id.searchList);
		}

		mCurrentAddresses.clear();
		mListView.setAdapter(new CustomResultsAdapter(this,
				mCurrentAddresses));

		if (mErrorLL != null) {
			mErrorLL.setVisibility(View.GONE);
		}

		if (mNoResultLL != null) {
			mNoResultLL.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Empties the results, shows the error panel and sets the retry button to restart the delayed
	 * search. Each call replaces the button's listener.
	 */
	private void showAddressSearchError() {
		if (mListView == null) {
			mListView = (ListView) findViewById(R.id.searchList);
		}

		mCurrentAddresses.clear();
		mListView.setAdapter(new CustomResultsAdapter(this,
				mCurrentAddresses));

		if (mErrorLL != null) {
			mErrorLL.setVisibility(View.VISIBLE);
		}

		if (mNoResultLL != null) {
			mNoResultLL.setVisibility(View.GONE);
		}

		UbiStandardButton retry = (UbiStandardButton) findViewById(R.id.retrySearch);
		retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The no-results panel stays visible while the retried search runs, until a
					// task replaces the view.
					mErrorLL.setVisibility(View.GONE);
					mNoResultLL.setVisibility(View.VISIBLE);
					 startSearch();
				} catch (Exception e) {
					Logger.LOG("UbiC/Search", "showAddressSearchError: "
							+ e.toString());
				}
			}
		});
	}

	/**
	 * Rebuilds mCurrentAddresses from mNewlyRetrievedAddresses. The first entry is always kept. A
	 * later entry is dropped if a kept entry has the same non-blank street, city and postcode, or
	 * the same non-blank building details and city.
	 */
	private void cleanSearchResults() {
		mCurrentAddresses.clear();

		if (mNewlyRetrievedAddresses.size() > 0) {
			mCurrentAddresses.add(mNewlyRetrievedAddresses.get(0));
		}

		boolean eliminate;
		for (int i = 1; i < mNewlyRetrievedAddresses.size(); i++) {
			eliminate = false;

			if (mNewlyRetrievedAddresses.get(i).equals("")) {
				eliminate = true;
			} else if (mNewlyRetrievedAddresses.get(i).getStreet() != null
					&& mCurrentAddresses != null) {
				// Each entry is compared only with entries already kept, so of two duplicates the
				// one earlier in retrieved order survives. Example: of two results "High St,
				// Leeds, LS1", only the first is kept.
				for (int j = 0; j < mCurrentAddresses.size(); j++) {
					if (mCurrentAddresses.get(j) != null) {
						if (mCurrentAddresses.get(j).getStreet() != null
								&& !mCurrentAddresses.get(j).getStreet().trim()
										.equals("")) {
							if (mCurrentAddresses.get(j).getCity() != null
									&& mCurrentAddresses.get(j).getPostcode() != null
									&& mNewlyRetrievedAddresses.get(i)
											.getStreet() != null
									&& mNewlyRetrievedAddresses.get(i)
											.getStreet()
											.equals(mCurrentAddresses.get(j)
													.getStreet())
									&& mNewlyRetrievedAddresses.get(i)
											.getCity() != null
									&& mNewlyRetrievedAddresses.get(i)
											.getCity()
											.equals(mCurrentAddresses.get(j)
													.getCity())
									&& mNewlyRetrievedAddresses.get(i)
											.getPostcode() != null
									&& mNewlyRetrievedAddresses.get(i)
											.getPostcode()
											.equals(mCurrentAddresses.get(j)
													.getPostcode())) {
								eliminate = true;
							}
						}
					}
				}
			}

			// The building-details rule runs only when the street rule has not already dropped the
			// entry.
			if (!eliminate
					&& mNewlyRetrievedAddresses.get(i).getBuildingDetails() != null
					&& mCurrentAddresses != null) {
				for (int j = 0; j < mCurrentAddresses.size(); j++) {
					if (mCurrentAddresses.get(j).getBuildingDetails() != null
							&& mCurrentAddresses.get(j).getCity() != null
							&& !mCurrentAddresses.get(j).getBuildingDetails()
									.trim().equals("")
							&& mNewlyRetrievedAddresses.get(i)
									.getBuildingDetails() != null
							&& mNewlyRetrievedAddresses.get(i)
									.getBuildingDetails()
									.equals(
											mCurrentAddresses.get(j)
													.getBuildingDetails())
							&& mNewlyRetrievedAddresses.get(i).getCity() != null
							&& mNewlyRetrievedAddresses.get(i).getCity()
									.equals(mCurrentAddresses.get(j).getCity())) {
						Logger.LOG("DEBUG", "building details");
						eliminate = true;
					}
				}
			}

			if (!eliminate) {
				mCurrentAddresses.add(mNewlyRetrievedAddresses.get(i));
			}
		}

		// Sorting happens after dedup, so which duplicate survives depends on retrieved order, not
		// on distance.
		Collections.sort(mCurrentAddresses,
				new CompareNameAndDistanceImplementationPlace());

		boolean searchStarted = false;

		// keep only the first result without street or building details and
		// reverse geocode it
		for (int i = 0; i < mCurrentAddresses.size(); i++) {
			if ((mCurrentAddresses.get(i).getStreet() == null || mCurrentAddresses
					.get(i).getStreet().trim().equals(""))
					&& (mCurrentAddresses.get(i).getBuildingDetails() == null || mCurrentAddresses
							.get(i).getBuildingDetails().trim().equals(""))) {
				// Removing an entry shifts the later ones down, so i is decremented to test the
				// entry that moved into this slot. Example: with blank entries at 2, 3 and 4,
				// entry 2 starts the geocode, entry 3 is removed, and the old entry 4 moves to 3
				// and is removed too.
				if (searchStarted) {
					mCurrentAddresses.remove(i);
					i--;
				} else {
					searchStarted = true;
					// mNoStreetResult must be set before the task is built, because the task reads
					// it in its field initialiser.
					mNoStreetResult = i;
					AsyncTask<Void, Integer, Boolean> coordinateTask = new GetAddressForCoordinatesTask();
					mCoordinatesGeocodingTasks.add(coordinateTask);
					AsyncTaskExecutor.execute(coordinateTask);
				}
			}
		}
	}

	/**
	 * A 200 response counts as a failure only when its JSON has an empty results array and a
	 * non-empty error_message. If the error_message key is missing, the lookup throws, the
	 * exception is logged and the response still counts as successful. Any status other than 200
	 * is a failure.
	 */
	private boolean isSearchResponseSuccessful(GoogleSearchResult result) {
		boolean success = false;
		int status = result.getStatusCode();

		if (status == 200) {
			String content = result.getContent();
			if (status == 200 && content != null && !content.equalsIgnoreCase("")) {
				try {
					JSONObject resultObj = new JSONObject(content);
					JSONArray resultsArray = resultObj.getJSONArray("results");
					String errorMessage = resultObj.getString("error_message");
					// no results together with an error message means the request was refused
					if (resultsArray != null && resultsArray.length() == 0 && errorMessage != null && errorMessage.length() > 0) {
						return success;
					}
				}
				catch (JSONException e) {
					Logger.LOG_E("Search/isSearchResponseSuccessful", e);
				}
			}
			success = true;
		}

		return success;
	}


	/**
	 * Tries the request without a key first. While the response is unsuccessful, it retries with a
	 * random server key, up to getNumOfKeys() times. Example: with 3 keys and every response
	 * refused, 4 requests are made and the last result is returned. The connection manager is shut
	 * down in every case.
	 */
	@SuppressWarnings("resource")
	private GoogleSearchResult doGoogleRequestForSearchingAddress(String queryForSearch) throws ClientProtocolException, IOException, JSONException {
		HttpClient client = new DefaultHttpClient();
		HttpGet connect = doFreeGoogleRequestForSearchingAddress(queryForSearch);
		try {
			HttpResponse response = client.execute(connect);
			GoogleSearchResult result = new GoogleSearchResult(response);

			for (int i = 0; i < GoogleGetAddressNetworkCommand.getNumOfKeys() && !isSearchResponseSuccessful(result); i++) {
				connect = doGoogleRequestForSearchingAddressUsingApiKey(queryForSearch);
				response = client.execute(connect);
				result = new GoogleSearchResult(response);
			}

			return result;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Builds the same geocoding query as the keyless request, with the query URI-encoded and the
	 * language taken from the language_code resource, plus a key from getRandomServerKey.
	 */
	private HttpGet doGoogleRequestForSearchingAddressUsingApiKey(String queryForSearch) {
		String url = "https://maps.googleapis.com/maps/api/geocode/json?address="
				+ Uri.encode(queryForSearch)
				+ "&sensor=true&oe=utf8&language="
				+ MellabexLib.app.getString(R.string.language_code)
				+ "&key="
				+ GoogleGetAddressNetworkCommand.getRandomServerKey();
		return new HttpGet(url);
	}


	private HttpGet doFreeGoogleRequestForSearchingAddress(
			String queryForSearch) {
		String url = "https://maps.googleapis.com/maps/api/geocode/json?address="
				+ Uri.encode(queryForSearch)
				+ "&sensor=true&oe=utf8&language="
				+ MellabexLib.app.getString(R.string.language_code);
		return new HttpGet(url);
	}


	/**
	 * Creates the SearchView and connects it to this activity. If the launching intent carries
	 * search_address_string, setQuery with submit set to true sends it through onQueryTextSubmit,
	 * which starts a search at once.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.actionbar_menu, menu);
		MenuItem searchViewItem = menu.findItem(R.id.action_search);

		searchViewItem.setVisible(true);
		mSearchView = (SearchView) MenuItemCompat.getActionView(searchViewItem);
		if (mSearchView != null) {
			mSearchView.setIconifiedByDefault(true);
			mSearchView.setIconified(false);
			mSearchView.setQueryHint(getString(R.string.b_nb_add_bar_no_address_caption));
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			mSearchView.setSearchableInfo(searchManager
					.getSearchableInfo(getComponentName()));
			mSearchView.setOnQueryTextListener(this);
			mSearchView.clearFocus();
		}

		String placedToBeSearched = this.getIntent().getStringExtra(
				"search_address_string");

		if (placedToBeSearched != null
				&& !placedToBeSearched.equalsIgnoreCase("")) {
			mSearchView.setQuery(placedToBeSearched, true);
		}

		return true;
	}

	private void showLoading() {
		((ProgressBar) findViewById(R.id.loadingBar))
				.setVisibility(View.VISIBLE);

		LinearLayout darkerLL = (LinearLayout) findViewById(R.id.darkerBackLL);
		darkerLL.setVisibility(View.VISIBLE);
		darkerLL.setOnTouchListener(null);
		darkerLL.setOnClickListener(null);
	}

	/**
	 * Every task's onPostExecute calls this, so the first task to finish removes the spinner and
	 * overlay even while other tasks are still running.
	 */
	private void hideLoading() {
		((ProgressBar) findViewById(R.id.loadingBar)).setVisibility(View.GONE);

		LinearLayout darkerLL = (LinearLayout) findViewById(R.id.darkerBackLL);
		darkerLL.setVisibility(View.GONE);
	}

	/**
	 * Every edit goes through onSubmitQuery. Returning false leaves the SearchView's default
	 * handling in place, while submit returns true to mark the submit as handled.
	 */
	@Override
	public boolean onQueryTextChange(String query) {
		onSubmitQuery(query);
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		onSubmitQuery(query);
		return true;
	}

	/**
	 * A query longer than two characters schedules a search and makes back return to the
	 * categories. A shorter or null query hides the spinner and shows the categories again.
	 * Example: "ab" shows the categories, while "abc" schedules a search.
	 */
	private void onSubmitQuery(String query) {
		if (query != null && query.length() > 2) {
			mToMap = false;
			showLoading();
			startSearch();
		} else {
			hideLoading();
			mSearchDone = false;
			showCategories();
		}
	}

	/**
	 * While results are showing, back returns to the category list and clears the query. Back
	 * finishes the activity only when mToMap is true.
	 */
	@Override
	public void onBackPressed() {
		if (mToMap) {
			finish();
		} else {
			mSearchDone = false;
			showCategories();
			// Clearing the text also fires onQueryTextChange, which runs onSubmitQuery with an
			// empty query and shows the categories again.
			mSearchView.setQuery("", false);
			mToMap = true;
		}
	}

	/**
	 * Parses the home place only when a non-empty home address JSON is stored.
	 */
	private void getHomeAddressIfAvailable() {
		final String homeAddressJson = CommonUtils.getHomeAddressJSON();

		if (homeAddressJson != null && !homeAddressJson.equals("")) {
			mHomePlace = Customer.parseHomeAddress();
		}
	}

	/**
	 * Returns the place as the activity result and finishes. to_summary is true for places not
	 * flagged as search results. A null place, such as a missing home place, is ignored and the
	 * screen stays open.
	 */
	private void returnBackSelectedPlace(PlaceData thisPlace) {
		if (thisPlace != null) {
			Intent intent = new Intent();
			intent.putExtra("com.mellabex.library.model.PlaceData", thisPlace);

			if (!thisPlace.isGoogleSearchResult()) {
				intent.putExtra("to_summary", true);
			} else {
				intent.putExtra("to_summary", false);
			}

			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Moves to the front any place, from any category, whose full address contains the query, tags
	 * it with its category name as place type and flags it as a search result. Current addresses
	 * not already present, compared with equals, follow. The tagged places are the objects held in
	 * mCategories, so the flags stay on them afterwards.
	 */
	private void if_SearchQueryIsPresentInPOIList_Then_AddThatFirst() {
		ArrayList<PlaceData> placeList = new ArrayList<PlaceData>();
		String queryForSearch = mSearchView.getQuery().toString()
				.toLowerCase(LocaleUtils.getAppLocale());

		for (PlaceCategoryData category : mCategories) {
			List<PlaceData> places = category.getPlaces();

			for (PlaceData place : places) {
				String address = place.getFullAddress().toLowerCase(
						LocaleUtils.getAppLocale());

				if (address.contains(queryForSearch)) {
					place.setPlaceTypes(category.getName().toLowerCase(
							LocaleUtils.getAppLocale()));
					place.setGoogleSearchResult(true);
					placeList.add(place);
				}
			}
		}

		for (PlaceData place : mCurrentAddresses) {
			if (!placeList.contains(place)) {
				placeList.add(place);
			}
		}

		// Replaces the list object, so adapters or tasks that hold the old list do not see later
		// changes.
		mCurrentAddresses = new ArrayList<PlaceData>(placeList);
	}

	/**
	 * Finds the first favourite whose first address line matches, ignoring case, deletes it from
	 * the database by that entry's id, then reloads the favourites. It acts only when index 0
	 * holds the FAV_ID category.
	 */
	private void removeFromFavourites(PlaceData data, boolean reloadList) {
		PlaceCategoryData favData = mCategories.get(0);

		if (favData != null && favData.getId() == PlaceCategoryData.FAV_ID) {
			List<PlaceData> favPlaces = favData.getPlaces();
			boolean found = false;

			for (int i = 0; i < favPlaces.size(); i++) {
				if (favPlaces.get(i).getFullAddressLine1()
						.equalsIgnoreCase(data.getFullAddressLine1())) {
					found = true;
					break;
				}
			}

			if (found) {
				int index = 0;

				for (int i = 0; i < favPlaces.size(); i++) {
					if (favPlaces.get(i).getFullAddressLine1()
							.equalsIgnoreCase(data.getFullAddressLine1())) {
						index = i;
						break;
					}
				}

				DBHelper.getInstance(this).removeFavoriteLocation(
						favPlaces.get(index).getId());
			}

			getDeviceFavourites(false);

			if (reloadList) {
				// With reloadList set, the favourite count read before the removal, minus one,
				// decides what is shown. Removing the last favourite gives 0 and shows the
				// categories; otherwise the favourites list is opened again.
				int size = favPlaces.size() - 1;

				if (size == 0) {
					showCategories();
				} else {
					showCategoryResults();
				}
			}
		}
	}

	/**
	 * Stores the place as not a search result, then reloads favourites so rows drawn later show
	 * the star turned on.
	 */
	private void addToFavourites(PlaceData data) {
		data.setGoogleSearchResult(false);
		DBHelper.getInstance(this).addToFavoriteLocation(this, data, false);
		getDeviceFavourites(false);
	}
	
	/**
	 * The up button behaves like onBackPressed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int itemId = item.getItemId();

		// Handle the home (up) button
		if (itemId == android.R.id.home) {
			if (mToMap) {
				finish();
			} else {
				mSearchDone = false;
				showCategories();
				mSearchView.setQuery("", false);
				mToMap = true;
			}
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Rows built from mCategories. The adapter copies the list at construction, so changes to
	 * mCategories need a new adapter, which showCategories supplies.
	 */
	class CustomCategoriesAdapter extends BaseAdapter {
		private List<PlaceCategoryData> datarow = null;
		private Activity activity = null;

		public CustomCategoriesAdapter(Activity in_a,
				List<PlaceCategoryData> in_data) {
			activity = in_a;
			datarow = new ArrayList<PlaceCategoryData>(in_data);
		}

		@Override
		public int getCount() {
			return datarow.size();
		}

		@Override
		public Object getItem(int arg0) {
			return datarow.get(arg0);
		}

		@Override
		public long getItemId(int location) {
			return datarow.get(location).hashCode();
		}

		/**
		 * Inflates a new row on every call instead of reusing the view passed in. Any exception is
		 * logged and the row is returned as far as it was built.
		 */
		@Override
		public View getView(final int position, View view, ViewGroup vg) {
			try {
				LayoutInflater in_f = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = in_f.inflate(R.layout.b_searchcategories_row, null);
				view.setBackgroundDrawable(DynamicDrawables
						.getListSelectorShape(getResources()));

				UbiDarkerTextView title = (UbiDarkerTextView) view
						.findViewById(R.id.title);

				UbiSearchIconView icon = (UbiSearchIconView) view
						.findViewById(R.id.icon);

				final PlaceCategoryData data = (PlaceCategoryData) getItem(position);

				if (data != null) {
					// Ids -3, -2 and -1 get fixed icons and titles. Other rows are matched by name
					// against the localised category strings. Named rows that match none of them
					// get the default icon and keep their own name.
					switch (data.getId()) {
					case -3:
						icon.setText(IconFontUtils.getSearchHomeAddress());
						title.setText(getResources()
								.getString(R.string.b_s_home));
						break;
					case -2:
						icon.setText(IconFontUtils.getSearchFavorites());
						title.setText(getResources().getString(
								R.string.b_s_favourite));
						break;
					case -1:
						icon.setText(IconFontUtils.getSearchRecents());
						title.setText(getResources().getString(
								R.string.b_s_recent));
						break;
					default:
						break;
					}

					if (data.getName().equalsIgnoreCase(
							getString(R.string.search_airport))) {
						icon.setText(IconFontUtils.getSearchAirport());
						title.setText(getResources().getString(
								R.string.search_airport));
					} else if (data.getName().equalsIgnoreCase(
							getString(R.string.search_museum))) {
						icon.setText(IconFontUtils.getSearchMuseum());
						title.setText(getResources().getString(
								R.string.search_museum));
					} else if (data.getName().equalsIgnoreCase(
							getString(R.string.search_university))) {
						icon.setText(IconFontUtils.getSearchUniversity());
						title.setText(getResources().getString(
								R.string.search_university));
					} else if (data.getName().equalsIgnoreCase(
							getString(R.string.search_train_station))) {
						icon.setText(IconFontUtils.getSearchTrainStation());
						title.setText(getResources().getString(
								R.string.search_train_station));
					} else if (data.getName().equalsIgnoreCase(
							getString(R.string.search_bus_station))) {
						icon.setText(IconFontUtils.getSearchBusStation());
						title.setText(getResources().getString(
								R.string.search_bus_station));
					} else if (data.getName().equalsIgnoreCase(
							getString(R.string.search_business_park))) {
						icon.setText(IconFontUtils.getSearchBusinessPark());
						title.setText(getResources().getString(
								R.string.search_business_park));
					} else if (data.getName().equalsIgnoreCase(
							getString(R.string.search_hospital))) {
						icon.setText(IconFontUtils.getSearchHospital());
						title.setText(getResources().getString(
								R.string.search_hospital));
					} else if (data.getName().equalsIgnoreCase(
							getString(R.string.search_shopping_center))) {
						icon.setText(IconFontUtils.getSearchShoppingCenter());
						title.setText(getResources().getString(
								R.string.search_shopping_center));
					} else if (data.getName().equalsIgnoreCase(
							getString(R.string.search_stadium))) {
						icon.setText(IconFontUtils.getSearchStadium());
						title.setText(getResources().getString(
								R.string.search_stadium));
					} else if (data.getId() != -1 && data.getId() != -2
							&& data.getId() != -3) {
						icon.setText(IconFontUtils.getSearchDefaultIcon());
						title.setText(data.getName());
					}

					final View viewF = view;
					viewF.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The home row returns its place at once. An empty favourites category
							// only shows a toast. Any other row opens its places.
							if (data.getId() != -3) {
								if (data.getId() == PlaceCategoryData.FAV_ID
										&& data.getPlaces().size() == 0) {
									Toast.makeText(Search.this,
											getString(R.string.no_favourite_places),
											Toast.LENGTH_SHORT).show();
								} else {
									mToMap = false;
									mCurrentCategory = position;
									showCategoryResults();
								}
							} else {
								returnBackSelectedPlace(mHomePlace);
							}
						}
					});
				}
			} catch (Exception e) {
				Logger.LOG("UbiC/Search",
						"Error in displaying categories list: " + e.toString());
			}

			return view;
		}
	}

	/**
	 * Rows for address results or for an opened category's places. The adapter copies its list, so
	 * an update needs a new adapter.
	 */
	class CustomResultsAdapter extends BaseAdapter {
		private ArrayList<PlaceData> datarow = null;
		private Activity activity = null;

		public CustomResultsAdapter(Activity in_a, List<PlaceData> in_data) {
			activity = in_a;
			datarow = new ArrayList<PlaceData>(in_data);
		}

		@Override
		public int getCount() {
			return datarow.size();
		}

		@Override
		public PlaceData getItem(int arg0) {
			return datarow.get(arg0);
		}

		@Override
		public long getItemId(int location) {
			return datarow.get(location).hashCode();
		}

		@Override
		public View getView(int position, View view, ViewGroup vg) {
			try {
				LayoutInflater in_f = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = in_f.inflate(R.layout.b_searchresult_row, null);
				view.setBackgroundDrawable(DynamicDrawables
						.getListSelectorShape(getResources()));

				UbiDarkerTextView title = (UbiDarkerTextView) view
						.findViewById(R.id.title);

				UbiLighterTextView description = (UbiLighterTextView) view
						.findViewById(R.id.description);

				UbiSearchIconView icon = (UbiSearchIconView) view
						.findViewById(R.id.icon);

				final UbiFavouriteIconView favs = (UbiFavouriteIconView) view
						.findViewById(R.id.favIconV);

				final UbiDeleteIconView deleteFavs = (UbiDeleteIconView) view
						.findViewById(R.id.favDeleteIconV);

				final PlaceData data = getItem(position);

				 // handle icon
				 if (data != null) {
					 // Row icons follow the category at mCurrentCategory even for search results.
					 // For search-result places, the place type checked below then sets the icon
					 // instead.
					 switch (mCategories.get(mCurrentCategory).getId()) {
					 case -2:
						 icon.setText(IconFontUtils.getSearchFavorites());
						 break;
					 case -1:
						 icon.setText(IconFontUtils.getSearchRecents());
						 break;
					 default:
						 break;
					 }

					 // handle “star” icon

					 if(mCategories.get(mCurrentCategory).getId() == PlaceCategoryData.FAV_ID && !data.isGoogleSearchResult()){
						 // Stored favourites shown inside the favourites category get a delete
						 // icon instead of the star. In every other case the star is shown and
						 // turned on when any favourite has the same first address line, ignoring
						 // case.
						 deleteFavs.setVisibility(View.VISIBLE);
						 favs.setVisibility(View.INVISIBLE);
					 }
					 else{
						 PlaceCategoryData favData = mCategories.get(0);

						 if (favData != null && favData.getId() == PlaceCategoryData.FAV_ID) {
							 List<PlaceData> favPlaces = favData.getPlaces();

							 for (PlaceData place : favPlaces) {
								 if (place.getFullAddressLine1().equalsIgnoreCase(
										 data.getFullAddressLine1())) {
									 favs.setON();
									 break;
								 }
							 }
						 }

						 deleteFavs.setVisibility(View.INVISIBLE);
						 favs.setVisibility(View.VISIBLE);
					 }

					 // Search results take their icon from substrings of the place type, tested in
					 // this order. Example: a type containing both "airport" and "hospital" gets
					 // the airport icon.
					 if (data.isGoogleSearchResult()) {
						 String placeType = data.getPlaceTypes();
						 if (placeType.contains("airport")) {
							 icon.setText(IconFontUtils.getSearchAirport());
						 } else if (placeType.contains("museum")) {
							 icon.setText(IconFontUtils.getSearchMuseum());
						 } else if (placeType.contains("university")) {
							 icon.setText(IconFontUtils.getSearchUniversity());
						 } else if (placeType.contains("train_station")) {
							 icon.setText(IconFontUtils.getSearchTrainStation());
						 } else if (placeType.contains("bus_station")) {
							 icon.setText(IconFontUtils.getSearchBusStation());
						 } else if (placeType.contains("hospital")) {
							 icon.setText(IconFontUtils.getSearchHospital());
						 } else if (placeType.contains("shopping_mall")) {
							 icon.setText(IconFontUtils
									 .getSearchShoppingCenter());
						 } else if (placeType.contains("stadium")) {
							 icon.setText(IconFontUtils.getSearchStadium());
						 } else {
							 icon.setText(IconFontUtils.getSearchDefaultIcon());
						 }
					 } else if (mCategories
							 .get(mCurrentCategory)
							 .getName()
							 .equalsIgnoreCase(getString(R.string.search_airport))) {
						 icon.setText(IconFontUtils.getSearchAirport());
					 } else if (mCategories
							 .get(mCurrentCategory)
							 .getName()
							 .equalsIgnoreCase(getString(R.string.search_museum))) {
						 icon.setText(IconFontUtils.getSearchMuseum());
					 } else if (mCategories
							 .get(mCurrentCategory)
							 .getName()
							 .equalsIgnoreCase(getString(R.string.search_university))) {
						 icon.setText(IconFontUtils.getSearchUniversity());
					 } else if (mCategories
							 .get(mCurrentCategory)
							 .getName()
							 .equalsIgnoreCase(getString(R.string.search_train_station))) {
						 icon.setText(IconFontUtils.getSearchTrainStation());
					 } else if (mCategories
							 .get(mCurrentCategory)
							 .getName()
							 .equalsIgnoreCase(getString(R.string.search_bus_station))) {
						 icon.setText(IconFontUtils.getSearchBusStation());
					 } else if (mCategories
							 .get(mCurrentCategory)
							 .getName()
							 .equalsIgnoreCase(getString(R.string.search_business_park))) {
						 icon.setText(IconFontUtils.getSearchBusinessPark());
					 } else if (mCategories
							 .get(mCurrentCategory)
							 .getName()
							 .equalsIgnoreCase(getString(R.string.search_hospital))) {
						 icon.setText(IconFontUtils.getSearchHospital());
					 } else if (mCategories
							 .get(mCurrentCategory)
							 .getName()
							 .equalsIgnoreCase(
									 getString(R.string.search_shopping_center))) {
						 icon.setText(IconFontUtils.getSearchShoppingCenter());
					 } else if (mCategories.get(mCurrentCategory).getName()
							 .equalsIgnoreCase(getString(R.string.search_stadium))) {
						 icon.setText(IconFontUtils.getSearchStadium());
					 } else if (mCategories.get(mCurrentCategory).getId() != -1
							 && mCategories.get(mCurrentCategory).getId() != -2) {
						 icon.setText(IconFontUtils.getSearchDefaultIcon());
					 }

					 title.setText(data.getFullAddressLine1());
					 description.setText(data.getFullAddressLine2());

					 // handle click on row

					 final View viewF = view;
					 viewF.setOnClickListener(new View.OnClickListener() {
						 @Override
						 public void onClick(View v) {
							 returnBackSelectedPlace(data);
						 }

					 });

					 // handle “Star” (favourites) icon

					 favs.setOnClickListener(new View.OnClickListener() {
						 @Override
						 public void onClick(View arg0) {
							 // The star toggles favourite state without redrawing the list.
							 if (favs.isON()) {
								 favs.setOFF();
								 removeFromFavourites(data, false);
							 } else {
								 favs.setON();
								 addToFavourites(data);
							 }
						 }
					 }); 


					 // Deleting also redraws the list, because the row belongs to the favourites
					 // category itself.
					 deleteFavs.setOnClickListener(new View.OnClickListener() {

						 @Override
						 public void onClick(View v) {
							 removeFromFavourites(data, true);
						 }
					 });

				 }
		 } catch (Exception e) {
			 Logger.LOG("UbiC/Search",
					 "Error in displaying results list: " + e.toString());
		 }
		 return view;
		 }
	}

	/*
	 * CLASSES
	 */
	private class GetAddressesForPostcodeTask extends
			AsyncTask<Void, Integer, Boolean> {
		private HttpGet connection;
		/**
		 * Filled in the background and copied into mCurrentAddresses on success. The query is
		 * captured in onPreExecute so that stale results can be detected afterwards.
		 */
		private List<PlaceData> mPostcodePlaces = new ArrayList<PlaceData>();
		private String queryForSearch;

		@Override
		protected void onPreExecute() {
			queryForSearch = mSearchView.getQuery().toString();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... point) {
			try {
				String url = "https://lookup.postcodes.example/service/postcode?search="
						+ Uri.encode(queryForSearch);
				MyHttpResponse response = HTTPUtils.doHTTPGetRequest(url);

				Logger.LOG("DEBUG", "postcode: "
						+ response.getStatusCode() + ", response: "
						+ response.getContent());

				if (response.getStatusCode() == 200
						&& response.getContent() != null
						&& !response.getContent().equals("")) {
					JSONObject result = new JSONObject(response.getContent());
					List<PlaceData> listPlaces = PlaceData
							.processPostcodeAPIResults(result);

					if (listPlaces.size() > 0) {
						mPostcodePlaces.clear();
						for (int i = 0; i < listPlaces.size(); i++) {
							// When DoGoogleSearchTask has already stored coordinates for this
							// postcode, every address gets them. Otherwise each keeps whatever
							// processPostcodeAPIResults gave it.
							if (mPostcodeLat != 0) {
								listPlaces.get(i).setLatitude(mPostcodeLat);
								listPlaces.get(i).setLongitude(mPostcodeLong);
							}

							mPostcodePlaces.add(listPlaces.get(i));
						}

						return true;
					} else {
						return false;
					}
				} else {
					Logger.LOG("UbiC/Search",
							"GetAddressesForPostcodeTask/code: "
									+ response.getStatusCode());
				}
			} catch (JSONException e) {
				// JSON errors and unexpected exceptions also file a SystemReport, while I/O errors
				// are only logged. Every failure returns false.
				Logger.LOG("UbiC/B.Search",
						"GetAddressesForPostcodeTask/doInBackground: "
								+ e.toString());
				new SystemReport(Search.this, e, "Booking.Search",
						SystemReport.SEVERE);
			} catch (IOException e) {
				Logger.LOG("UbiC/B.Search",
						"GetAddressesForPostcodeTask/doInBackground: "
								+ e.toString());
			} catch (Exception e) {
				Logger.LOG("UbiC/B.Search",
						"GetAddressesForPostcodeTask/doInBackground: "
								+ e.toString());
				new SystemReport(Search.this, e, "Booking.Search",
						SystemReport.WARNING);
			}

			return false;
		}

		@Override
		protected void onCancelled() {
			if (connection != null) {
				connection.abort();
			}
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			hideLoading();

			// Results are used only if the live query still equals the captured one, ignoring
			// case.
			if (queryForSearch.equalsIgnoreCase(mSearchView.getQuery()
					.toString())) {
				if (result) {
					mCurrentAddresses.clear();
					mCurrentAddresses.addAll(mPostcodePlaces);
				}

				// Addresses that have a latitude are shown at once. Otherwise a runnable waits
				// 2000 ms so DoGoogleSearchTask can store postcode coordinates, then stamps them
				// on every entry and shows the list. If they are still zero, nothing is shown.
				// Example: if the geocoder answers after 800 ms, the delayed run finds
				// mPostcodeLat set.
				if (result
						&& mCurrentAddresses.get(0).getLatitude() != 0) {
					mSearchDone = true;
					showAddressSearchResults(false);
				} else if (result) {
					Handler h = new Handler();
					Runnable r = new Runnable() {
						@Override
						public void run() {
							mSearchDone = true;

							if (mPostcodeLat != 0 && mCurrentAddresses != null) {
								// isPostcode reads the live query, so if the user has typed
								// something else by now, the stamping is skipped.
								if (isPostcode(queryForSearch)) {
									for (int i = 0; i < mCurrentAddresses
											.size(); i++) {
										mCurrentAddresses.get(i).setLatitude(
												mPostcodeLat);
										mCurrentAddresses.get(i).setLongitude(
												mPostcodeLong);
									}
									showAddressSearchResults(false);
								}
							}
						}
					};

					h.postDelayed(r, 2000);
				} else {
					mSearchDone = true;
					showAddressSearchNoResults();
				}
			}
		}
	}

	/**
	 * Geocodes the query captured in onPreExecute. Result codes: 1 means postcode with results and
	 * also records the first coordinates; 0 means address results; -3 means postcode without
	 * results; -1 means no results; -2 means a non-200 status, an empty body or an exception.
	 */
	private class DoGoogleSearchTask extends
			AsyncTask<Boolean, Integer, Integer> {
		private HttpGet connection;
		private ArrayList<PlaceData> mResults = new ArrayList<PlaceData>();
		private String queryForSearch;

		@Override
		protected void onPreExecute() {
			queryForSearch = mSearchView.getQuery().toString();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Boolean... search) {
			try {
				mResults.clear();

				GoogleSearchResult response = doGoogleRequestForSearchingAddress(queryForSearch);

				int status = response.getStatusCode();
				String content = response.getContent();

				Logger.LOG("DEBUG", "search: " + queryForSearch
						+ " , status = " + status + ", response: " + content);

				if (status == 200 && content != null
						&& !content.equals("")) {
					JSONObject result = new JSONObject(content);
					List<PlaceData> listPlaces = PlaceData
							.processGoogleAPIResults(result, false);

					if (listPlaces.size() > 0) {
						// search[0] is the postcode flag from startSearchDelayed. Only postcode
						// mode records the first result's coordinates for
						// GetAddressesForPostcodeTask.
						if (search[0]) {
							mPostcodeLat = listPlaces.get(0).getLatitude();
							mPostcodeLong = listPlaces.get(0).getLongitude();

							for (int i = 0; i < listPlaces.size(); i++) {
								mResults.add(listPlaces.get(i));
							}

							return 1;
						} else {
							for (int i = 0; i < listPlaces.size(); i++) {
								mResults.add(listPlaces.get(i));
							}

							return 0;
						}
					} else if (search[0]) {
						return -3;
					} else {
						return -1;
					}
				} else {
					Logger.LOG("UbiC/Search",
							"DoGoogleSearchTask/code: " + status);
				}
			} catch (IOException e) {
				Logger.LOG("UbiC/Search", "DoGoogleSearchTask"
						+ e.toString());
			} catch (Exception e) {
				new SystemReport(Search.this, e, "B.Search",
						SystemReport.SEVERE);
				Logger.LOG("UbiC/Search", "DoGoogleSearchTask"
						+ e.toString());
			}

			return -2;
		}

		@Override
		protected void onCancelled() {
			if (connection != null) {
				connection.abort();
			}
		}

		/**
		 * Codes 1 and 0 both rebuild the list through cleanSearchResults. Code -3 changes nothing
		 * and leaves the postcode task to fill the list.
		 */
		@Override
		protected void onPostExecute(final Integer result) {
			hideLoading();

			if (queryForSearch.equalsIgnoreCase(mSearchView.getQuery()
					.toString())) {
				mNewlyRetrievedAddresses = mResults;

				if (result == 1) {
					mSearchDone = true;
					showAddressSearchResults(true);
				} else if (result == 0) {
					mSearchDone = true;
					showAddressSearchResults(true);
				} else if (result == -1) {
					mSearchDone = true;
					showAddressSearchNoResults();
				} else if (result == -2) {
					mSearchDone = true;
					showAddressSearchError();
				} else if (result == -3) {

				}
			}
		}
	}

	/**
	 * Loads public place categories within one degree of mCurrentPlace. It uses the saved JSON
	 * when present and otherwise requests them from the network, saving the response for next
	 * time. Example: latitude 51.5 gives latLow 50.5 and latHigh 52.5.
	 */
	private class GetPublicLocationsTask extends
			AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... search) {
			try {
				MyHttpResponse response = null;

				double latLeft = mCurrentPlace.getLatitude() - 1.0;
				double latRight = mCurrentPlace.getLatitude() + 1.0;
				double longBottom = mCurrentPlace.getLongitude() - 1.0;
				double longTop = mCurrentPlace.getLongitude() + 1.0;

				final String savedPublicPlaces = CommonUtils
						.getPublicPlacesJSON();

				if (savedPublicPlaces == null
						|| savedPublicPlaces.equalsIgnoreCase("")) {
					String url = "https://api.ridehail.example/places/search/?latLow="
							+ latLeft
							+ "&latHigh="
							+ latRight
							+ "&lngLow="
							+ longBottom
							+ "&lngHigh="
							+ longTop
							+ "&max=100";

					response = HTTPUtils.doHTTPGetRequest(url);

					// A non-200 response ends the task early, and onPostExecute still redraws the
					// categories.
					if (response.getStatusCode() != 200) {
						return null;
					}
				}

				String responseS;

				if (savedPublicPlaces == null
						|| savedPublicPlaces.equalsIgnoreCase("")) {
					responseS = response.getContent();
					CommonUtils.savePublicPlacesJSON(responseS);
				} else {
					responseS = savedPublicPlaces;
				}

				if (responseS != null && !responseS.equals("")) {

					JSONObject result = new JSONObject(responseS);
					// Reassigns mCategories on the background thread. showCategories in
					// onPostExecute then builds an adapter from the new list.
					mCategories = PlaceCategoryData
							.processMellaBexLocationsResult(mCategories,
									Search.this, result, false);
				} else {
					Logger.LOG("UbiC/Search",
							"DoMellabexCategoriesTask/code: "
									+ response.getStatusCode());
				}
			} catch (IOException e) {
				Logger.LOG("UbiC/Search", "DoMellabexCategoriesTask"
						+ e.toString());
			} catch (Exception e) {
				new SystemReport(Search.this, e, "B.Search",
						SystemReport.SEVERE);
				Logger.LOG("UbiC/Search", "DoMellabexCategoriesTask"
						+ e.toString());
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			showCategories();
		}
	}

	/**
	 * Loads the logged-in user's locations in the same bounding box; logged-out users skip the
	 * request. onPostExecute shows the categories, then starts GetPublicLocationsTask, so user
	 * locations are merged in before public ones.
	 */
	private class GetUserLocationsTask extends
			AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... search) {
			try {
				MyHttpResponse response = null;

				double latLeft = mCurrentPlace.getLatitude() - 1.0;
				double latRight = mCurrentPlace.getLatitude() + 1.0;
				double longBottom = mCurrentPlace.getLongitude() - 1.0;
				double longTop = mCurrentPlace.getLongitude() + 1.0;

				if (Customer.isLoggedIn()) {
					String url = "https://api.ridehail.example/locations?latLow="
							+ latLeft + "&latHigh=" + latRight + "&lngLow="
							+ longBottom + "&lngHigh=" + longTop + "&max=100";

					response = HTTPUtils.doHTTPGetRequest(
							url,
							C.HTTP_HEADER_CONTENT_TYPE_JSON);

					if (response.getStatusCode() == 200
							&& response.getContent() != null
							&& !response.getContent().equals("")) {
						JSONObject result = new JSONObject(
								response.getContent());
						mCategories = PlaceCategoryData
								.processMellaBexLocationsResult(mCategories,
										Search.this, result, true);
					} else {
						Logger.LOG("UbiC/Search",
								"DoMellabexCategoriesTask/code: "
										+ response.getStatusCode());
					}
				}
			} catch (IOException e) {
				Logger.LOG("UbiC/Search", "DoMellabexCategoriesTask"
						+ e.toString());
			} catch (Exception e) {
				new SystemReport(Search.this, e, "B.Search",
						SystemReport.SEVERE);
				Logger.LOG("UbiC/Search", "DoMellabexCategoriesTask"
						+ e.toString());
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			showCategories();
			AsyncTaskExecutor.execute(new GetPublicLocationsTask());
		}
	}

	/**
	 * Searches the places endpoint around mCurrentPlace as it is when the task is constructed,
	 * using only the first returned category's places. It returns 0 for places, -2 for no
	 * categories and -1 for failure, but onPostExecute decides from mSearchResults alone.
	 */
	private class MellabexPlacesSearchAsyncTask extends
			AsyncTask<Void, Void, Integer> {
		private HttpGet mConnection = null;
		private PlaceData mReferenceLocation = mCurrentPlace;
		private GoogleSearchResponseInterface mResponseHandler = null;
		private String mSearchQuery = "";
		private boolean mIsPickup = true;
		private ArrayList<PlaceData> mSearchResults = new ArrayList<PlaceData>();

		@Override
		protected void onPreExecute() {
			mSearchQuery = mSearchView.getQuery().toString();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... point) {
			List<PlaceCategoryData> categories;

			try {
				String url = "https://api.ridehail.example/maps/search/?q="
						+ Uri.encode(mSearchQuery) + "&lat="
						+ mReferenceLocation.getLatitude() + "&long="
						+ mReferenceLocation.getLongitude();

				Logger.LOG("UBI PLACES URL", url);

				MyHttpResponse response = HTTPUtils.doHTTPGetRequest(url,
						null);
				Logger.LOG("UBI PLACES RESPONSE", "code = "
						+ response.getStatusCode() + "content = "
						+ response.getContent());

				if (response.getStatusCode() == 200
						&& response.getContent() != null
						&& !response.getContent().equals("")) {

					JSONObject resultJSONObj = new JSONObject(
							response.getContent());

					categories = new ArrayList<PlaceCategoryData>();
					categories = PlaceCategoryData
							.processMellaBexLocationsResult(categories,
									getApplicationContext(),
									resultJSONObj, false);

					if (categories != null && categories.size() > 0) {
						mSearchResults = new ArrayList<PlaceData>(categories
								.get(0).getPlaces());

						return 0;
					} else {
						return -2;
					}
				} else {
					Logger.LOG("UbiC/Search",
							"GetAddressForCoordinatesTask/code: "
									+ response.getStatusCode());
				}
			} catch (JSONException e) {
				Logger.LOG("UbiC/B.Search",
						"GetAddressForCoordinatesTask/doInBackground: "
								+ e.toString());
			} catch (IOException e) {
				Logger.LOG("UbiC/B.Search",
						"GetAddressForCoordinatesTask/doInBackground: "
								+ e.toString());
			} catch (Exception e) {
				Logger.LOG("UbiC/B.Search",
						"GetAddressForCoordinatesTask/doInBackground: "
								+ e.toString());
			}

			return -1;
		}

		@Override
		protected void onCancelled() {
			if (mConnection != null) {
				mConnection.abort();
			}
		}

		@Override
		protected void onPostExecute(final Integer result) {
			super.onPostExecute(result);

			// Dropped if the query has changed meanwhile, or if nothing was found while address
			// results are already shown.
			if (!mSearchQuery.equalsIgnoreCase(mSearchView.getQuery().toString())
					|| (mSearchResults.size() == 0 && mCurrentAddresses.size() > 0)) {
				return;
			}

			// If this task finishes after the geocoder, its list replaces the geocoder's, and the
			// reverse holds too. Whichever list arrives last is cleaned and shown, with category
			// matches still moved to the front.
			mNewlyRetrievedAddresses = mSearchResults;
			mSearchDone = true;

			if (mNewlyRetrievedAddresses.size() > 0) {
				showAddressSearchResults(true);
			} else {
				mSearchDone = true;
				showAddressSearchNoResults();
			}
		}
	}

	/**
	 * Orders address results. Entries whose street or building details contain the raw query,
	 * compared case-sensitively, come before those that do not. Within each group, the entry
	 * nearer to mCurrentPlace comes first.
	 */
	private final class CompareNameAndDistanceImplementationPlace implements
			Comparator<PlaceData> {

		/**
		 * Squared difference in degrees with no latitude correction, used only for ordering.
		 * Example: offsets of 0.03 and 0.04 give 0.0025.
		 */
		private double squaredDistance(PlaceData p) {
			double dLat = p.getLatitude() - mCurrentPlace.getLatitude();
			double dLong = p.getLongitude() - mCurrentPlace.getLongitude();
			return dLat * dLat + dLong * dLong;
		}

		@Override
		public int compare(PlaceData o1, PlaceData o2) {
			int value = -1;

			// EXACT MATCH ADDRESS
			if ((o1.getStreet() != null && o1.getStreet().contains(
					mSearchView.getQuery().toString()))
					|| (o1.getBuildingDetails() != null && o1
							.getBuildingDetails().contains(
									mSearchView.getQuery().toString()))) {
				// Example: with the query "High", o1 on "High St" and o2 on "Low Rd" gives -1, so
				// o1 sorts first whatever the distances.
				if ((o2.getStreet() != null && o2.getStreet().contains(
						mSearchView.getQuery().toString()))
						|| (o2.getBuildingDetails() != null && o2
								.getBuildingDetails().contains(
										mSearchView.getQuery().toString()))) {
					value = Double.compare(squaredDistance(o1), squaredDistance(o2));

				} else {
					value = -1;
				}
			} else if ((o2.getStreet() != null && o2.getStreet().contains(
					mSearchView.getQuery().toString()))
					|| (o2.getBuildingDetails() != null && o2
							.getBuildingDetails().contains(
									mSearchView.getQuery().toString()))) {
				value = 1;

				// CLOSEST TO THE USERS LOCATION
			} else {
				// Same squared-degree distance for two entries that both miss the query; equal
				// distances return 0.
				value = Double.compare(squaredDistance(o1), squaredDistance(o2));
			}

			return value;
		}
	}

	/**
	 * Reverse geocodes the result that is at mNoStreetResult when the task is created and copies
	 * street, street number, postcode, POI and building details from the first returned address
	 * into it. Runs only if that index still exists and the first result has non-zero coordinates.
	 */
	private class GetAddressForCoordinatesTask extends
			AsyncTask<Void, Integer, Boolean> {
		private HttpGet connection;
		/**
		 * Kept as an object reference, so the fields copied in doInBackground land on this
		 * PlaceData even after mCurrentAddresses is replaced by a new list. The index must be
		 * valid when the task is created, or construction throws.
		 */
		private final PlaceData mTarget = mCurrentAddresses.get(mNoStreetResult);

		@Override
		protected Boolean doInBackground(Void... point) {
			if (mCurrentAddresses.size() > mNoStreetResult
					&& mCurrentAddresses.get(0).getLatitude() != 0
					&& mCurrentAddresses.get(0).getLongitude() != 0) {
				try {
					String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng="
							+ mTarget.getLatitude()
							+ ","
							+ mTarget.getLongitude()
							+ "&sensor=true&language="
							+ MellabexLib.app.getString(R.string.language_code);

					MyHttpResponse response = HTTPUtils.doHTTPGetRequest(url);

					if (response.getStatusCode() == 200
							&& response.getContent() != null
							&& !response.getContent().equals("")) {
						JSONObject result = new JSONObject(
								response.getContent());
						List<PlaceData> listPlaces = PlaceData
								.processGoogleAPIResults(result, true);

						// Only the first reverse-geocoded address is used, and only when it has a
						// non-empty street.
						if (listPlaces.size() == 0) {
							return false;
						} else {
							PlaceData placeD = listPlaces.get(0);

							if (placeD.getStreet() != null
									&& !placeD.getStreet().equals("")
									&& mCurrentAddresses.size() > mNoStreetResult) {
								if (placeD.getLatitude() == 0) {
									placeD.setLatitude(mTarget.getLatitude());
								}

								if (placeD.getLongitude() == 0) {
									placeD.setLongitude(mTarget.getLongitude());
								}

								// These writes happen on the background thread, on an object that
								// the visible adapter also lists. The list is redrawn in
								// onPostExecute.
								mTarget.setPOI(
										placeD.getPOI());
								mTarget
										.setPostcode(placeD.getPostcode());
								mTarget
										.setStreet(placeD.getStreet());
								mTarget
										.setStreetNumber(
												placeD.getStreetNumber());
								mTarget
										.setBuildingDetails(
												placeD.getBuildingDetails());

								return true;
							}
						}
					} else {
						Logger.LOG("UbiC/Search",
								"GetAddressForCoordinatesTask/code: "
										+ response.getStatusCode());
					}
				} catch (JSONException e) {
					Logger.LOG("UbiC/B.Search",
							"GetAddressForCoordinatesTask/doInBackground: "
									+ e.toString());
					new SystemReport(Search.this, e,
							"Booking.Search", SystemReport.SEVERE);
				} catch (IOException e) {
					Logger.LOG("UbiC/B.Search",
							"GetAddressForCoordinatesTask/doInBackground: "
									+ e.toString());
				} catch (Exception e) {
					Logger.LOG("UbiC/B.Search",
							"GetAddressForCoordinatesTask/doInBackground: "
									+ e.toString());
					new SystemReport(Search.this, e,
							"Booking.Search", SystemReport.WARNING);
				}
			}

			return false;
		}

		@Override
		protected void onCancelled() {
			if (connection != null) {
				connection.abort();
			}
		}

		/**
		 * Redraws without cleaning, because cleanSearchResults would start another reverse-geocode
		 * task. A newer search cancels this task, so this does not run after one.
		 */
		@Override
		protected void onPostExecute(final Boolean result) {
			if (result) {
				showAddressSearchResults(false);
			}
		}
	}
}
