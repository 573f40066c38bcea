/*
 * Drives the About, Terms, Help and hidden developer-settings screens end to end through Host,
 * which launches activities, pumps the looper with run, runUntil and waitFor, and records intents
 * aimed outside the app. The about test skips sign-up and opens About from the home drawer. The
 * settings test logs in first so the splash goes straight to home, then calls openSettings twice,
 * with a wrong and then the right password, and taps the settings rows by position to check the
 * push token, a queued push and three shared configuration texts.
 */
package com.mellabex.library.about;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mellabex.library.Host;
import com.mellabex.library.R;
import com.mellabex.library.SplashScreenActivity;
import com.mellabex.library.booking.NewBookingV2;
import com.mellabex.library.customer.StartupRegisterActivity;
import com.mellabex.library.menu.MenuRows;
import com.mellabex.library.otheractivities.About;
import com.mellabex.library.otheractivities.Help;
import com.mellabex.library.otheractivities.Terms;
import com.mellabex.library.push.GcmStandIn;
import com.mellabex.library.staticAppConfigs.AppPreferenceActivity;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.HTTPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** Jobs 27 and 28: about, terms and help; the hidden developer settings behind the About row. */
@RunWith(RobolectricTestRunner.class)
public class AboutJobsTest {

    @Test
    public void aboutFromTheDrawerShowsThePublisherContactAndTerms() {
        Host host = new Host();
        host.launch(SplashScreenActivity.class, null);
        // Logged out, the splash leads to the register screen, and its skip button is the way on
        // to home.
        host.waitFor(StartupRegisterActivity.class, 30000).findViewById(R.id.startup_register_skip_b).performClick();
        Host.menu(host.waitFor(NewBookingV2.class, 10000), MenuRows.ABOUT);
        About about = host.waitFor(About.class, 5000);
        assertEquals("Capital Cabs books licensed taxis across central London, day and night.",
                ((TextView) about.findViewById(R.id.textview_about_description)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.ab_versionTV)).getText().toString());
        about.findViewById(R.id.btnContact).performClick();
        // The contact button's intent leaves the app, so Host records it in externalIntents
        // instead of starting a screen.
        host.runUntil("an e-mail to compose", () -> !host.externalIntents.isEmpty(), 5000);
        // The recorded intent is a chooser; the send intent itself travels inside it as
        // EXTRA_INTENT.
        Intent mail = host.externalIntents.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@capitalcabs.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        about.findViewById(R.id.btnTerms).performClick();
        Terms terms = host.waitFor(Terms.class, 5000);
        // Terms fills its WebView through loadDataWithBaseURL, so the shadow's last data string
        // holds the page text.
        assertTrue(shadowOf((WebView) terms.findViewById(R.id.terms_text)).getLastLoadDataWithBaseURL().data
                .contains("Cancellation is free until a driver is assigned."));
    }

    @Test
    public void helpStartedByItsIntentShowsItsLocalPage() {
        // Launched with a null intent, Help needs no extras to load its bundled asset page.
        Help help = new Host().launch(Help.class, null);
        assertEquals("file:///android_asset/help.html",
                shadowOf((WebView) help.findViewById(R.id.webview1)).getLastLoadedUrl());
    }

    @Test
    public void fiveAboutTapsOpenDeveloperSettingsBehindThePassword() throws Exception {
        Host host = new Host();
        // Logging in before launch makes the splash route to home rather than the register screen.
        Host.loggedIn();
        host.launch(SplashScreenActivity.class, null);
        Host.menu(host.waitFor(NewBookingV2.class, 30000), MenuRows.ABOUT);
        About about = host.waitFor(About.class, 5000);
        // a wrong password is refused and nothing shows
        AppPreferenceActivity settings = openSettings(host, about, "guess");
        // On refusal About is back on top and the settings list stays empty.
        host.runUntil("refused", () -> host.top() == about, 5000);
        assertEquals("Incorrect", ShadowToast.getTextOfLatestToast());
        assertEquals(0, settings.getListView().getCount());
        // the password the code holds
        settings = openSettings(host, about, "YOUR_SETTINGS_PASSWORD");
        ListView rows = settings.getListView();
        // A short run lets the preferences bind their summaries before one is read.
        host.run(100);
        assertEquals("local-api-key-0", settings.findPreference("applicationApiKey").getSummary());
        // refresh push token: registered again and posted
        CommonUtils.setServerNotifiedOfRegistrationId(false);
        // performItemClick takes the row index as both position and id; rows 1 to 5 are token
        // refresh, test push and the three configuration shares, in that order.
        rows.performItemClick(null, 1, 1);
        host.runUntil("token posted", CommonUtils::isServerNotifiedOfRegistrationId, 10000);
        assertEquals(CommonUtils.getNotificationRegistrationId(), StubServer.pushToken(HTTPUtils.getDeviceId()));
        // test push: the server sends one, it arrives through the push path
        rows.performItemClick(null, 2, 2);
        List<Map<String, String>> push = new java.util.ArrayList<>();
        // deliverQueued returns the pushes queued so far; addAll is true once at least one
        // arrives, which ends the wait, and push.get(0) is the first delivered.
        host.runUntil("test push", () -> push.addAll(GcmStandIn.deliverQueued()), 10000);
        // The push's ref must appear in the server's acknowledged list, showing the app handled
        // it.
        host.runUntil("acknowledged", () -> StubServer.acknowledged().contains(push.get(0).get("ref")), 10000);
        // the configurations shared as text
        rows.performItemClick(null, 3, 3);
        host.run(100);
        // Each share leaves the app, so the newest recorded external intent carries that row's
        // text.
        String app = host.externalIntents.get(host.externalIntents.size() - 1).getStringExtra(Intent.EXTRA_TEXT);
        rows.performItemClick(null, 4, 4);
        host.run(100);
        String instance = host.externalIntents.get(host.externalIntents.size() - 1).getStringExtra(Intent.EXTRA_TEXT);
        rows.performItemClick(null, 5, 5);
        host.run(100);
        String publisher = host.externalIntents.get(host.externalIntents.size() - 1).getStringExtra(Intent.EXTRA_TEXT);
        // The text doubles as the assertion message, so a failure prints the whole share.
        assertTrue(app, app.startsWith("Main App Configuration\n\n") && app.contains("latest_version_check_enabled = true\n"));
        assertTrue(instance, instance.startsWith("App Instance Parameters\n\n") && instance.contains("mixpanel_token = stub-mixpanel-token\n"));
        assertTrue(publisher, publisher.contains("publisher_name = Capital Cabs\n"));
    }

    /** Taps the About row five times in a row on the screen's drawer and answers the password prompt. */
    private static AppPreferenceActivity openSettings(Host host, Activity screen, String password) {
        // Five consecutive About taps are the trigger; each 50 ms run lets one click be handled
        // before the next.
        for (int i = 0; i < 5; i++) {
            Host.menu(screen, MenuRows.ABOUT);
            host.run(50);
        }
        // The settings screen opens before the password is given; the prompt is the latest
        // AlertDialog it shows.
        AppPreferenceActivity settings = host.waitFor(AppPreferenceActivity.class, 5000);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText(password);
        // The positive button submits the password, and the caller then checks whether the screen
        // stayed.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return settings;
    }
}
