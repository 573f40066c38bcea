/*
 * Lists publishers fetched from the server, lets the user narrow them by typing, and on a
 * confirmed pick requests that publisher's API key. Each resume registers two broadcast receivers
 * and starts a fresh fetch whose result replaces the list's adapter. Each pause unregisters the
 * receivers, so they only react while the screen is in front. The text watcher runs the adapter's
 * filter or restores its full list. A successful key request does not navigate: moving on happens
 * only through the receivers, where the push-received broadcast runs initialization and the
 * completed broadcast opens the booking screen.
 */
package com.mellabex.library.publisherSelection;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.newrelic.agent.android.NewRelic;
import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.booking.NewBookingV2;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.model.Publisher;
import com.mellabex.library.model.Publishers;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.services.InitializationIntentService;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MellabexServerCommunications;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.buttons.UbiStandardButton;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.textviews.UbiDialogTextView;

public class PublisherSelectionActivity extends ActionBarActivity {

	/**
	 * Action strings for the two intent filters registered in onResume.
	 */
	public static final String INITIALIZATION_COMPLETED = "com.mellabex.library.INIT_COMPLETED";
	public static final String INITIALIZATION_PUSH_RECEIVED = "com.mellabex.library.INIT_PUSH_RECEIVED";

	private ListView mPublisherListView;
	private EditText mPublisherSearchET;
	private ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publisher_selection);

		setTitle(getString(R.string.select_cab_company));

		ActionBar actionBar = getSupportActionBar();
		ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor(
				"#FFC600"));
		actionBar.setBackgroundDrawable(colorDrawable);
		// Looks up the platform action bar title id by name; getIdentifier returns 0 when no such
		// id exists, which the check below skips.
		int actionBarTitleId = Resources.getSystem().getIdentifier(
				"action_bar_title", "id", "android");
		if (actionBarTitleId > 0) {
			TextView title = (TextView) findViewById(actionBarTitleId);
			if (title != null) {
				title.setTextColor(Color.BLACK);
			}
		}

		mPublisherListView = (ListView) findViewById(R.id.publisher_selection_listview);
		mPublisherSearchET = (EditText) findViewById(R.id.publisher_selection_search_et);
		mProgressBar = (ProgressBar) findViewById(R.id.publisher_selection_pb);
		// The listeners are attached before any adapter exists, so the watcher has to cope with a
		// null adapter until the first fetch finishes.
		mPublisherSearchET.addTextChangedListener(mSearchWatcher);
		mPublisherListView.setOnItemClickListener(mPublisherListSelectedListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(mInitializationPushReceivedListener, new IntentFilter(
				INITIALIZATION_PUSH_RECEIVED));
		registerReceiver(mInitializationCompletionListener, new IntentFilter(
				INITIALIZATION_COMPLETED));

		// GetPublisherApiKey disables the list and only re-enables it on failure, so each resume
		// unlocks it again.
		mPublisherListView.setEnabled(true);
		// Runs on every resume, so returning to this screen always reloads the publishers and
		// builds a new adapter.
		new GetPublishersAsync().execute();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Must stay paired with the registrations in onResume; unregistering a receiver that is
		// not registered throws IllegalArgumentException.
		unregisterReceiver(mInitializationPushReceivedListener);
		unregisterReceiver(mInitializationCompletionListener);

		// Runs on each pause; nothing in this class starts it again.
		MellabexLib.mLoc.stopListening();
	}

	private BroadcastReceiver mInitializationPushReceivedListener = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			initializeAppStart();
		}
	};

	private BroadcastReceiver mInitializationCompletionListener = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The returned instance is not used here.
			DynamicApplicationConfiguration.getInstance();
			startNextActivity(NewBookingV2.class);
			// Runs after startActivity has been called for the booking screen.
			CommonUtils.setNotFirstTime();
		}
	};

	/**
	 * Starts the initialization procedure.
	 */
	private void initializeAppStart() {
		// The background work runs concurrently with the rest of this method, which calls
		// DynamicApplicationConfiguration.getInstance() on the UI thread as well, so the two have
		// no fixed order.
		new Thread(new Runnable() {

			@Override
			public void run() {

				DynamicApplicationConfiguration.getInstance();
				MellabexLib.addLaunch();
				CommonUtils.writeDeviceID();

			}
		}).start();

		// Both saved request locations are overwritten with (0, 0) on each initialization.
		CommonUtils.saveLastCoverageRequestLocation(new LatLng(0, 0));
		CommonUtils.saveLastDriversRequestLocation(new LatLng(0, 0));

		startService(new Intent(this, InitializationIntentService.class));

		// New Relic is started only when the dynamic configuration enables it.
		if (DynamicApplicationConfiguration.getInstance().getAppConfigParams().isNewRelicEnabled()) {

			// Init New Relic.
			NewRelic.withApplicationToken(
					"").start(this.getApplication());
		}

	}

	/**
	 * Starts the given activity, passing on this activity's extras.
	 * 
	 * @param activityClass
	 *            The activity to start.
	 */
	private void startNextActivity(Class activityClass) {
		Bundle extras = getIntent().getExtras();

		Intent nextActivity = new Intent(this, activityClass);
		// Unlike the welcome screen, no task-clearing flags are added, so this activity stays on
		// the back stack.
		nextActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		if (extras != null) {
			nextActivity.putExtras(getIntent().getExtras());
		}

		startActivity(nextActivity);
		// Together with FLAG_ACTIVITY_NO_ANIMATION this makes the switch instant in both
		// directions.
		overridePendingTransition(0, 0);
	}

	/**
	 * Each of the three exits (no, yes, back or outside touch) dismisses the dialog and then calls
	 * the handler once. dismiss() does not trigger the cancel listener, so a button press never
	 * reports twice.
	 */
	private void showTwoButtonDialog(Context context, String title, String message,
			final DialogResponseHandlerInterface handler) {

		final Dialog dialog = new Dialog(context);
		dialog.setTitle(title);
		dialog.setContentView(R.layout.error_two_buttons);

		// Set Dialog Size according to parent user interface
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		UbiDialogTextView messageView = (UbiDialogTextView) dialog.findViewById(R.id.message);
		messageView.setTextColor(Color.BLACK);
		messageView.setText(message);
		ScrollView content = (ScrollView) dialog.findViewById(R.id.mainSV);
		content.setBackgroundColor(Color.parseColor("#FFED9D"));
		UbiStandardButton no = (UbiStandardButton) dialog.findViewById(R.id.no);
		no.setTextColor(Color.BLACK);
		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				handler.onCancellationSelection();
			}
		});

		UbiActionButton yes = (UbiActionButton) dialog.findViewById(R.id.yes);
		yes.setBackgroundColor(Color.parseColor("#FFC600"));
		yes.setTextColor(Color.BLACK);
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// No extra data is sent on confirmation; the caller's handler ignores it.
				handler.onConfirmationSelection(null);
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				dialog.dismiss();
				handler.onCancellationSelection();
			}
		});

		// show() can throw when the activity's window is no longer valid, for example while
		// finishing. The error is only logged, and the handler is then never called.
		try {
			dialog.show();
		} catch (Exception e) {
			Logger.LOG("UbiC/DialogUtils", "showTwoButtonDialog(): " + e.toString());
		}
	}

	private TextWatcher mSearchWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
			String query = cs.toString();
			PublisherListAdapter adapter = (PublisherListAdapter) mPublisherListView.getAdapter();

			// When the search is empty restore the original list.
			if (adapter != null) {
				// Non-empty text filters asynchronously on the original sorted list; clearing the
				// box restores that list at once without going through the filter.
				if (cs.length() > 0) {
					adapter.getFilter().filter(query);
				} else {
					adapter.resetToOriginalList();
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private OnItemClickListener mPublisherListSelectedListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Reads from the adapter's current, possibly filtered, contents, so the position
			// matches the row the user tapped.
			final Publisher publisher = (Publisher) mPublisherListView.getAdapter().getItem(position);

			showTwoButtonDialog(PublisherSelectionActivity.this,
					getString(R.string.app_name),
					PlaceHolderString.getString(getResources(), R.string.select_publisher_message_format,
							publisher.getName()),
					new DialogResponseHandlerInterface() {

						@Override
						public void onConfirmationSelection(Object optionalData) {

							// The numeric id is turned into a String because this task takes
							// String parameters.
							new GetPublisherApiKey().execute(publisher.getId() + "");

						}

						// Declining leaves the list enabled and changes nothing.
						@Override
						public void onCancellationSelection() {

						}
					});
		}

	};

	private class GetPublisherApiKey extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressBar.setVisibility(View.VISIBLE);
			// The list is disabled so a second publisher can't be picked mid-request. Failure, or
			// the screen resuming, re-enables it.
			mPublisherListView.setEnabled(false);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			String publisherId = params[0];
			// True means the key request succeeded.
			return MellabexServerCommunications.getPublisherApiKey(publisherId);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On success the progress bar stays visible and the list stays disabled until a
			// broadcast navigates away or the screen resumes.
			if (!result) {
				Toast.makeText(PublisherSelectionActivity.this,
						getString(R.string.error_some_error),
						Toast.LENGTH_SHORT).show();
				mProgressBar.setVisibility(View.INVISIBLE);
				mPublisherListView.setEnabled(true);
			}

		}

	}

	private class GetPublishersAsync extends AsyncTask<Void, Void, Publishers> {

		@Override
		protected Publishers doInBackground(Void... params) {
			// A null result is the only case treated as failure below.
			return MellabexServerCommunications.getPublishers();
		}

		@Override
		protected void onPostExecute(Publishers result) {
			super.onPostExecute(result);

			// Hidden on both success and failure.
			mProgressBar.setVisibility(View.INVISIBLE);

			if (result != null) {
				// The adapter sorts this list in place and keeps its own copy for filtering.
				PublisherListAdapter adapter = new PublisherListAdapter(PublisherSelectionActivity.this, result
						.getPublishers());
				Log.d("GetPublishersAsync", "onPostExecute: " + adapter.getCount());
				// Replaces any earlier adapter. Text already in the search box remains, but the
				// new list is unfiltered until the text changes again.
				mPublisherListView.setAdapter(adapter);
			} else {
				Toast.makeText(PublisherSelectionActivity.this, "No Publishers Found, please try again.",
						Toast.LENGTH_SHORT).show();
			}
		}

	}

}
