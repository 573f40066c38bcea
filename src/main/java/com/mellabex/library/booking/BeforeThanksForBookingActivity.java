/*
 * Runs a timed progress animation on a background AsyncTask while, on the main thread, a Handler
 * polls the booking status over the network and a MessageBoard handler waits for a confirmation
 * message. Volatile flags carry results from the main thread to the background loop. The looping
 * animation stops when a poll returns a status the screen reports on, when the message arrives, or
 * when the screen is destroyed. The bar is then filled and the header text is chosen from the
 * booking's status id. A successful cancel from the overflow menu, or a poll status outside the
 * handled set, opens BookingDetailsv2 with the booking and closes this screen.
 */
package com.mellabex.library.booking;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ProgressBar;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.networkutils.commands.CancelBookingNetworkCommand;
import com.mellabex.library.networkutils.commands.GetBookingStatusNetworkCommand;
import com.mellabex.library.services.BookingListDownloaderService;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.MessageBoard;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.lang.reflect.Field;

/*
 *  Shown between placing a booking and the booking details.
 *  It polls the booking status and waits for a push message confirming the booking,
 *  showing a progress bar in the meantime, then reports whether the taxi
 *  was confirmed, cancelled or expired.
 */
public class BeforeThanksForBookingActivity extends UbiActivity {
    /**
     * Used both as the progress bar maximum and as the number of 1 ms loop steps per sweep, so one
     * sweep takes at least 20 s; the bar then wraps to 0 and sweeps again until a stop flag is
     * set.
     */
    private static final int TOTAL_WAITING_TIME_MS = 20000;
    /**
     * Delay before the next status request, applied only after a response with status 0; any other
     * response schedules no further request.
     */
    private static final int BOOKING_STATUS_POLL_INTERVAL = 15000;

    private ProgressBar mProgressBar = null;
    private UbiActionButton mBookingDetailsB = null;
    private UbiTextView mHeaderTV = null;
    private UbiTextView mFooterTV = null;

    /**
     * This and the other volatile flags are written on the main thread and read by
     * ProgressUpdater's background loop; volatile makes each write visible there without locking.
     * This flag is set by mIncomingHandler.
     */
    private volatile boolean mPushMessageReceivedToConfirmBooking = false;

    /**
     * Cleared in onDestroy; it ends the waiting loop, makes poll responses return early and keeps
     * onPostExecute from showing the button.
     */
    private volatile boolean mActivityRunning = true;

    /**
     * Read from the launching intent. Its status id is updated by the poller, the push handler and
     * a successful cancel, read by showConfirmedMessage, and the booking is passed on to
     * BookingDetailsv2.
     */
    BookingData mCurrentBooking = null;

    /**
     * Set when a poll returns one of the statuses that showConfirmedMessage reports on.
     */
    private volatile boolean mDidBookingStatusChangedDuringPolling = false;
    /**
     * Main-thread handler that schedules mBookingStatusPoller; pending posts are removed on
     * destroy and when leaving for the details screen.
     */
    private Handler mPollerHandler = null;

    @Override
     protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setWindowAnimations(0);
        setContentView(R.layout.b_before_thanks_for_booking);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        mCurrentBooking = getIntent().getParcelableExtra("com.mellabex.library.model.BookingData");
        initUI();
        AsyncTaskExecutor.execute(new ProgressUpdater());
        // Registered under id 0 and removed in onDestroy; any message delivered there is treated
        // as the booking confirmation.
        MessageBoard.getInstance().registerHandler(mIncomingHandler, 0);
        Customer.setChangedBooking(true);
        mPollerHandler = new Handler();
        // postAtFrontOfQueue runs the first status request ahead of other queued main-thread work,
        // instead of waiting for the poll interval.
        mPollerHandler.postAtFrontOfQueue(mBookingStatusPoller);

        handleActionBarMenuForPhonesWithHardwareMenuKey();
    }


    @Override
    protected void onDestroy() {
        // The flag is cleared first so the background loop and late network responses see that the
        // screen is gone before the handlers are removed.
        mActivityRunning = false;
        MessageBoard.getInstance().unRegisterHandler(0);
        if (mPollerHandler != null) {
            mPollerHandler.removeCallbacks(mBookingStatusPoller, null);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The booking list service is started each time the screen leaves the foreground,
        // including when it finishes on the way to the details screen.
        startService(new Intent(this, BookingListDownloaderService.class));
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UbiAnalytics.getInstance().trackScreen("Booking Confirmation");
    }

    private void initUI() {
        mHeaderTV = (UbiTextView) findViewById(R.id.b_btfb_headerTV);
        mFooterTV = (UbiTextView) findViewById(R.id.b_btfb_footerTV);
        mFooterTV.setText(PlaceHolderString.getString(getResources(), R.string.b_btfb_confirming_message_format));
        mBookingDetailsB = (UbiActionButton) findViewById(R.id.b_btfb_booking_detailsB);
        mBookingDetailsB.setOnClickListener(mBookingDetailsButtonListener);
        mBookingDetailsB.setVisibility(View.VISIBLE);
        mProgressBar = (ProgressBar) findViewById(R.id.b_btfb_progress);
        mProgressBar.setProgressDrawable(DynamicDrawables.getHorizontalProgressBarDrawable(getResources()));
        // Because the maximum equals the loop limit, each background step moves the bar by one
        // unit.
        mProgressBar.setMax(TOTAL_WAITING_TIME_MS);
        mProgressBar.setProgress(0);
        setActionBarTitle(getString(R.string.b_btfb_confirming_taxi));

    }

    @Override
    public void onBackPressed() {
        // Back only closes the screen; polling and the waiting loop then end through onDestroy.
        finish();
    }

    private class ProgressUpdater extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            int progressStatus = 0;
            // Phase one advances one unit per millisecond and wraps at the limit, until the screen
            // is destroyed, a reported poll status arrives or the confirmation message is
            // received.
            while (mActivityRunning && !mDidBookingStatusChangedDuringPolling && !mPushMessageReceivedToConfirmBooking) {
                progressStatus++;
                publishProgress(progressStatus);
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
                // At each wrap the details button is made visible through the UI thread, because
                // this code runs off the main thread.
                if (progressStatus == TOTAL_WAITING_TIME_MS) {
                    progressStatus = 0;
                    makeBookingDetailsButtonVisible();
                }
            }
            // Phase two fills the rest of the bar in steps of 100: starting from 5000 it takes 151
            // steps to reach 20100, which ends the loop.
            while (progressStatus <= TOTAL_WAITING_TIME_MS) {
                progressStatus += 100;
                publishProgress(progressStatus);
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
            }
            // Runs after the fill, whichever condition ended phase one.
            showConfirmedMessage();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the main thread with the latest published value.
            mProgressBar.setProgress(values[0]);
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            // The details button is shown only while the screen is still running.
            if (mActivityRunning) {
                makeBookingDetailsButtonVisible();
            }
        }

        private void makeBookingDetailsButtonVisible() {
            BeforeThanksForBookingActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The visibility check avoids resetting a button that is already visible when
                    // this is called at every wrap.
                    if (mBookingDetailsB.getVisibility() != View.VISIBLE) {
                        mBookingDetailsB.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        private void showConfirmedMessage() {
            BeforeThanksForBookingActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Status ids 1 and 2 show the confirmed header and hide the footer; 44, 46,
                    // 45, 4 and 31 show the cancelled texts; 5 shows the expired texts. Any other
                    // id leaves the confirming texts in place.
                    int statusId = mCurrentBooking.getStatusId();
                    if (statusId == 2 ||
                            statusId == 1) {
                        mHeaderTV.setText(getString(R.string.b_btfb_taxi_confirmed));
                        mFooterTV.setVisibility(View.INVISIBLE);

                    } else if (statusId == 44 ||
                            statusId == 46 ||
                            statusId == 45 ||
                            statusId == 4 ||
                            statusId == 31) {
                        showCancelledMessage();

                    } else if (statusId == 5) {
                        showExpiredMessage();
                    }
                }
            });
        }
    }


    private View.OnClickListener mBookingDetailsButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            goToBookingDetailsActivity();
        }
    };

    /**
     * Confirming the cancel prompt sends the cancel request for the current booking; declining
     * does nothing.
     */
    private DialogResponseHandlerInterface mCancelPromptResponseHandler = new DialogResponseHandlerInterface() {
        @Override
        public void onConfirmationSelection(Object param) {
            new CancelBookingNetworkCommand().execute(BeforeThanksForBookingActivity.this, mCancelNetworkCommandResponseReceiver, mCurrentBooking);
        }

        @Override
        public void onCancellationSelection() {
        }
    };

    private NetworkCommandResponseInterface mCancelNetworkCommandResponseReceiver = new NetworkCommandResponseInterface() {
        @Override
        public void onNetworkCommandCompletedExecution(int statusCode, Object... extra) {
            // On success the local status is set to 4, which showConfirmedMessage treats as
            // cancelled, before the booking is passed on. On any other status the details button
            // is shown so the user can still leave.
            if (statusCode == 0) {
                mCurrentBooking.setStatusId(4);
                goToBookingDetailsActivity();
            } else {
                mBookingDetailsB.setVisibility(View.VISIBLE);
            }
        }
    };

    Handler mIncomingHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Any message to this handler counts as confirmation: status 1 maps to the confirmed
            // header, and the flag ends phase one. Returning false leaves the message unconsumed,
            // so the Handler's own handleMessage also runs.
            mCurrentBooking.setStatusId(1);
            mPushMessageReceivedToConfirmBooking = true;
            return false;
        }
    });

    private Runnable mBookingStatusPoller = new Runnable() {
        @Override
        public void run() {
            // Each run sends one request; the next one is scheduled only by the response handler.
            new GetBookingStatusNetworkCommand().execute(BeforeThanksForBookingActivity.this, mBookingStatusPollerResponse, mCurrentBooking.getId());
        }
    };

    private NetworkCommandResponseInterface mBookingStatusPollerResponse = new NetworkCommandResponseInterface() {
        @Override
        public void onNetworkCommandCompletedExecution(int responseStatus, Object... extra) {
            // Responses that arrive after onDestroy are dropped, so no further poll is scheduled
            // and no screen is opened.
            if (!mActivityRunning) {
                return;
            }
            if (responseStatus == 0) {
                // For status 0 the next request is scheduled 15 s later.
                mPollerHandler.postDelayed(mBookingStatusPoller, BOOKING_STATUS_POLL_INTERVAL);
            } else if (responseStatus == 2 ||
                    responseStatus == 1 ||
                    responseStatus == 44 ||
                    responseStatus == 46 ||
                    responseStatus == 45 ||
                    responseStatus == 4 ||
                    responseStatus == 31 ||
                    responseStatus == 5) {
                // These are the statuses showConfirmedMessage reports on; the flag ends the
                // looping animation.
                mDidBookingStatusChangedDuringPolling = true;
            } else {
                // Any other status leaves for the details screen at once.
                goToBookingDetailsActivity();
            }
            // The response status is stored on the booking in every case, including 0, so
            // showConfirmedMessage reads the last status received.
            mCurrentBooking.setStatusId(responseStatus);
        }
    };

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        // Inflating only when the item is missing keeps repeated menu preparation from adding
        // duplicate items.
        if (menu.findItem(R.id.action_action) == null) {
            inflater.inflate(R.menu.actionbar_menu, menu);
        }
        MenuItem screenActionMenu = menu.findItem(R.id.action_action);
        screenActionMenu.setVisible(true);
        // The cancel item is kept in the overflow menu under the cancel label.
        screenActionMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        screenActionMenu.setTitle(R.string.bd_cancel_b);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == android.R.id.home) {
            // home is ignored on this screen
        } else {
            // The cancel item opens a confirmation dialog. Handled stays false for it and for
            // home, and only other items reach super, whose result is returned.
            if (item.getItemId() == R.id.action_action) {
                onCancelled();
            } else {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    private void goToBookingDetailsActivity() {
        Intent intent = new Intent(getBaseContext(), BookingDetailsv2.class);
        intent.putExtra("com.mellabex.library.model.BookingData", mCurrentBooking);
        // The booking is passed in the intent, then the pending poll is removed and this screen
        // finishes, so it is not returned to.
        startActivity(intent);
        if (mPollerHandler != null) {
            mPollerHandler.removeCallbacks(mBookingStatusPoller, null);
        }
        finish();
    }

    private void onCancelled() {
        // The dialog is titled with the app name and asks with the cancel label plus a question
        // mark; the answer goes to mCancelPromptResponseHandler.
        DialogUtils.showTwoButtonDialog(this,
                getResources().getString(R.string.app_name),
                getResources().getString(R.string.bd_cancel_b) + " ?", mCancelPromptResponseHandler);
    }


    /**
     * Called on the main thread from the runnable posted by showConfirmedMessage.
     */
    private void showCancelledMessage() {
        mHeaderTV.setText(getString(R.string.b_btfb_taxi_cancelled_title));
        mFooterTV.setVisibility(View.VISIBLE);
        mFooterTV.setText(getString(R.string.b_btfb_taxi_cancelled_message));
    }

    private void showExpiredMessage() {
        mHeaderTV.setText(getString(R.string.b_btfb_taxi_expired_title));
        mFooterTV.setVisibility(View.VISIBLE);
        mFooterTV.setText(getString(R.string.b_btfb_taxi_expired_message));
    }

    // Makes the platform believe there is no hardware menu key,
    // so the action bar overflow menu is shown on such phones too
    private void handleActionBarMenuForPhonesWithHardwareMenuKey() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ignored) {
            // field not available on this platform
        }
    }
}
