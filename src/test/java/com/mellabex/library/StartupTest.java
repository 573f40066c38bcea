package com.mellabex.library;

import static com.mellabex.library.Host.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mellabex.library.booking.NewBookingV2;
import com.mellabex.library.customer.StartupRegisterActivity;
import com.mellabex.library.dynamicAppConfigs.DynamicApplicationConfigurationUpdateCommand;
import com.mellabex.library.model.Coverage;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.dynamicAppConfigModels.AppConfigUtils;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.publisherSelection.WelcomeActivity;
import com.mellabex.library.utils.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Job 1: start the program (splash, initialisation, welcome routing, home); the install broadcast; the update prompt. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /** A fix a few metres from a saloon of the stand-in (Russell Square). */
    private static final double LAT = 51.5229, LNG = -0.1303;

    @Before
    public void freshProcess() throws Exception {
        // singletons of the app live as long as its process: a launch starts with none (new Host() clears the drawer's)
        Field f = DynamicApplicationConfiguration.class.getDeclaredField("mThisConfiguration");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void launchInitialisesAgainstTheServerAndOpensHome() throws Exception {
        Host host = new Host();
        host.giveFix(LAT, LNG);
        Host.loggedIn();
        Object version = StubServer.setParameter("app_android_users_version_code", 2);
        try {
            host.launch(SplashScreenActivity.class, null);
            // the splash closes as the welcome screen opens: back from there leaves the app
            WelcomeActivity welcome = host.waitFor(WelcomeActivity.class, 30000);
            assertEquals(List.of(welcome), host.stack);
            NewBookingV2 home = host.waitFor(NewBookingV2.class, 30000);
            // the splash's coverage for the fix, handed on by the welcome screen
            assertEquals(2, ((Coverage) home.getIntent().getParcelableExtra("coverage_data")).getVehicleCategoriesHailing().size());
            // initialisation: push token posted, configuration, customer details, referral, messaging
            assertTrue(CommonUtils.isServerNotifiedOfRegistrationId());
            assertEquals("Capital Cabs", DynamicApplicationConfiguration.getInstance().getPublisherParams().getCompanyName());
            assertEquals("Ria", Customer.getFirstName());
            assertEquals(5, Customer.getReferralRewardAmount(), 0);
            assertFalse(CommonUtils.getReferralInformationMessage().isEmpty());
            assertTrue(CommonUtils.getCurrentUserChatContactJSON().contains("customer-" + Customer.getCustomerId()));
            // the device's GPS reports: the map centres on the fix and the stand-in's cars nearby appear
            host.giveFix(LAT, LNG);
            host.runUntil("nearby cars", () -> !markers(home).isEmpty(), 15000);
            assertEquals(LAT, home.mMapController.getPosition().latitude, 1e-4);
            assertEquals(LNG, home.mMapController.getPosition().longitude, 1e-4);
            // the drawer shows the rows the configuration enables
            DrawerLayout drawer = find(home.getWindow().getDecorView(), DrawerLayout.class);
            drawer.openDrawer(Gravity.START);
            host.run(500);
            ListAdapter rows = find(drawer, ListView.class).getAdapter();
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < rows.getCount(); i++) titles.add((String) rows.getItem(i));
            assertEquals(List.of("Log in", "New booking", "My bookings", "Cab credit", "Find a company", "Favourites",
                    "Call us\n+442079460000", "About Capital Cabs"), titles);
            // the update prompt: the server's version code is above the app's; "update" opens the store page
            host.runUntil("update prompt", () -> ShadowDialog.getLatestDialog() != null, 10000);
            Dialog d = ShadowDialog.getLatestDialog();
            assertEquals(home.getString(R.string.hupdate), ((TextView) d.findViewById(R.id.message)).getText().toString());
            d.findViewById(R.id.yes).performClick();
            host.run(100);
            Intent store = host.externalIntents.get(host.externalIntents.size() - 1);
            assertEquals("https://play.google.com/store/apps/details?id=" + home.getPackageName(), store.getDataString());
        } finally {
            StubServer.setParameter("app_android_users_version_code", version);
        }
    }

    @Test
    public void loggedOutStartOffersSignUpInServerColoursThenSkipsHome() {
        Host host = new Host();
        host.launch(SplashScreenActivity.class, null);
        StartupRegisterActivity first = host.waitFor(StartupRegisterActivity.class, 30000);
        host.run(500);
        int bar = ((ColorDrawable) first.findViewById(R.id.button_container_ll).getBackground()).getColor();
        assertEquals(0xFFE3EAF2, bar);
        first.findViewById(R.id.startup_register_skip_b).performClick();
        host.waitFor(NewBookingV2.class, 5000);
    }

    @Test
    public void locationDeniedStillOpensHome() {
        Host host = new Host();
        // with location permission denied (no fix to centre on), the home screen opens its map all the same
        host.app.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        NewBookingV2 home = host.home();
        host.run(1000);
        assertNotNull(home.mapzenMap);
    }

    @Test
    public void outsideCoverageStillStartsAndHomeShowsNoCoverage() throws Exception {
        Host host = new Host();
        host.giveFix(48.8566, 2.3522); // Paris: outside every area of the stand-in
        Object screen = StubServer.setParameter("start_up_screen", "map");
        try {
            host.launch(SplashScreenActivity.class, null);
            // logged out, but the start-up screen is not "register": home at once
            NewBookingV2 home = host.waitFor(NewBookingV2.class, 30000);
            host.giveFix(48.8566, 2.3522);
            View noCars = home.findViewById(R.id.b_no_cars_text);
            host.runUntil("no coverage", () -> noCars.getVisibility() == View.VISIBLE, 15000);
            assertEquals(home.getString(R.string.no_cars_online_booking), ((TextView) noCars).getText().toString());
            assertEquals(View.VISIBLE, home.findViewById(R.id.b_call_to_book).getVisibility());
            assertTrue(markers(home).isEmpty());
        } finally {
            restore("start_up_screen", screen);
        }
    }

    @Test
    public void installBroadcastInitialisesTheApp() {
        Host host = new Host();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        host.runUntil("initialisation", () -> CommonUtils.isServerNotifiedOfRegistrationId()
                && AppConfigUtils.getStringConfig(RuntimeEnvironment.getApplication(), "publisher_name").equals("Capital Cabs"), 10000);
    }

    /** Puts a server parameter back and has the app take the server's configuration again. */
    private static void restore(String name, Object value) throws Exception {
        StubServer.setParameter(name, value);
        DynamicApplicationConfigurationUpdateCommand.fetchDataFromServer(RuntimeEnvironment.getApplication());
    }

    @SuppressWarnings("unchecked")
    private static List<Object> markers(NewBookingV2 home) {
        try {
            Field f = NewBookingV2.class.getDeclaredField("driverMarkers");
            f.setAccessible(true);
            return (List<Object>) f.get(home);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
