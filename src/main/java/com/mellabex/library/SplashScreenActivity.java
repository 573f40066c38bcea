package com.mellabex.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.newrelic.agent.android.NewRelic;
import com.mellabex.library.location.MyLocation;
import com.mellabex.library.model.Coverage;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.networkutils.commands.CoverageNetworkCommand;
import com.mellabex.library.publisherSelection.WelcomeActivity;
import com.mellabex.library.services.InitializationIntentService;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.DelayedExecutioner;

/**
 * Splash screen to show a startup/loading image while the app initializes.<br>
 * <br>
 * After a fixed delay the coverage data for the current location is requested and the welcome screen is started.
 */
public class SplashScreenActivity extends Activity
    {

    /**
     * Constant that indicates how long the splash screen will be shown to the user before the coverage is requested
     */
    private static final int TIMEOUT_MS = 3000;

    /**
     * The last coverage data retrieved for the current user location
     */
    private Coverage mCurrentCoverage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen_layout);
        // Initialization starts before the delay, so the background thread and the service run
        // while the splash layout is showing.
        initializeAppStart();
        // Delay the coverage request while the splash screen is shown
        DelayedExecutioner delayedExec = new DelayedExecutioner(new Runnable()
        {

            @Override
            public void run()
                {
                // Once the hardcoded timeout has elapsed, it will try to obtain coverage data for this initial location
                requestCoverage();
                }
        }, TIMEOUT_MS);
        // Coverage is requested TIMEOUT_MS (3000 ms) after onCreate, whatever state initialization
        // is in by then.
        delayedExec.delayedExecute();
        }

    /**
     * Network call to request the coverage data for the given location
     */
    private void requestCoverage()
        {
        // Initialize the "last good location" control with 0,0 values to force the CoverageRequester to always issue a coverage request
        CommonUtils.saveLastCoverageRequestLocation(new LatLng(0.0f, 0.0f));
        // Start the request of the coverage data for the given location (latitude and longitude coming from the location manager)
        CoverageNetworkCommand coverageDataRetriever = new CoverageNetworkCommand();
        // Uses whatever MyLocation holds when the delay ends. This activity is both context and
        // receiver, so the welcome screen starts from the callback below.
        coverageDataRetriever.execute(this, mCoverageNetworkCommandResponseReceiver, MyLocation.getLocationLat(), MyLocation.getLocationLong(), 0.0, 0.0, 0, null, null, true);
        }

    /*----------------------------------------------------------------- Network Callbacks -----------------------------------------------------------------*/

    /**
     * Listener for the coverage manager responses to the client.<br>
     * Starts the welcome screen, passing along the coverage data if any was retrieved.
     */
    private NetworkCommandResponseInterface mCoverageNetworkCommandResponseReceiver = new NetworkCommandResponseInterface()
        {
        // WelcomeActivity starts for every status. Coverage is taken only for a status of -1 or
        // higher other than -4, with a non-empty payload. For example, -4 or -2 leaves it unset.
        @Override
        public void onNetworkCommandCompletedExecution(int withStatus, Object... andResponseParamsIfAny)
            {
            // Keep the coverage only when the request succeeded and returned data
            if ((withStatus != -4) && (withStatus >= -1) && (andResponseParamsIfAny != null)
                    && (andResponseParamsIfAny.length > 0))
                {
                // The first payload element must be a Coverage, or the cast throws
                // ClassCastException.
                mCurrentCoverage = (Coverage) andResponseParamsIfAny[0];
                }
            Intent startupIntent = new Intent(SplashScreenActivity.this, WelcomeActivity.class);
            startupIntent.putExtras(getIntent());
            // mCurrentCoverage is a field, so a later failed callback still forwards coverage kept
            // from an earlier success.
            if (mCurrentCoverage != null)
                {
                startupIntent.putExtra("coverage_data", mCurrentCoverage);
                }
            // Together with overridePendingTransition(0, 0), this makes the switch to the welcome
            // screen instant.
            startupIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(startupIntent);
            overridePendingTransition(0, 0);
            finish();
            }
        };

    /*----------------------------------------------------------------- Initialization methods -----------------------------------------------------------------*/

    private void initializeAppStart()
        {
        // Nothing waits for this thread. The configuration singleton is also fetched on the main
        // thread below, so either call may be the first.
        new Thread(new Runnable()
        {
            public void run()
                {
                // Have the Dynamic application configuration singleton get initialized
                DynamicApplicationConfiguration.getInstance();

                // Notifies Mellabex that a new launch of the app happened
                // so it increases the counter of launches.
                MellabexLib.addLaunch();

                // To cache the Device ID
                CommonUtils.writeDeviceID();
                }
        }).start();
        // Initialize the flag to keep track of the last point used for each coverage request
        CommonUtils.saveLastCoverageRequestLocation(new LatLng(0, 0));
        // Initialize the flag to keep track of the last point used for each drivers request
        CommonUtils.saveLastDriversRequestLocation(new LatLng(0, 0));
        // Starts independently of the thread above, with no ordering between the two.
        startService(new Intent(this, InitializationIntentService.class));

        if (DynamicApplicationConfiguration.getInstance().getAppConfigParams().isNewRelicEnabled())
            {
            NewRelic.withApplicationToken("").start(getApplication());
            }
        }
    }
