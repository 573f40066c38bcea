/*
 * Robolectric tests of the cab credit screen and of referral invitations sent through the contacts
 * picker, Facebook and Twitter, run against StubServer with a logged-in customer. Each test
 * reaches CabCredit through the drawer with cabCredit(), or launches InviteFriends directly.
 * invite() and tweet() hold the steps that several tests share. sent() reads StubServer's outbox
 * to check what was delivered. The contacts tests register the Contacts provider under
 * com.android.contacts before the picker opens, so the picker lists exactly three people. The
 * referral code these tests expect is "CAB" followed by the customer id.
 */
package com.mellabex.library.mybookings;

import static com.mellabex.library.Host.find;
import static com.mellabex.library.Host.text;
import static com.mellabex.library.mybookings.BookingSetup.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.internal.WebDialog;
import com.mellabex.library.Host;
import com.mellabex.library.R;
import com.mellabex.library.cabcredit.CabCredit;
import com.mellabex.library.menu.MenuRows;
import com.mellabex.library.customer.InviteFriends;
import com.mellabex.library.model.Customer;
import com.mellabex.library.trackme.FacebookPost;
import com.mellabex.library.trackme.FriendsPicker;
import com.mellabex.library.trackme.TwitterPost;
import com.mellabex.library.utils.HTTPUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/** Job 24: cab credit and inviting friends by contacts, Facebook and Twitter, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ReferralJobsTest {

    /**
     * JUnit creates a new instance for each test method, so every test gets its own Host.
     */
    private final Host host = new Host();

    /**
     * Expects a balance of £5.00 and one token once an invited friend has joined, followed by the
     * referral message with both amounts.
     */
    @Test
    public void cabCreditShowsBalanceTokensAndReferralAmounts() throws Exception {
        Host.loggedIn();
        // nanoTime makes the friend's address differ from one run to the next.
        String friend = "friend" + System.nanoTime() + "@example.com";
        HTTPUtils.doHTTPPostRequestWithToken("https://api.rideservice.example/referralService/inviteFriends/",
                new JSONObject().put("referralInvite", new JSONArray().put(new JSONObject().put("email", friend)
                        .put("firstName", "Fay").put("referralType", 1))).toString());
        // The phone number is "+4478" followed by nanoTime mod 100000000, at most eight digits;
        // for example 123456789012 gives "+447856789012".
        Host.customer(friend, "+4478" + System.nanoTime() % 100000000L); // the friend joins
        CabCredit cc = cabCredit();
        // value() reads the value TextView inside the row with this id; the loop waits up to 20 s
        // for the balance.
        host.runUntil("the balance", () -> value(cc, R.id.cab_credit_credit_balance_v).equals("£5.00"), 20000);
        assertEquals("1", value(cc, R.id.cab_credit_credit_tokens_v));
        host.runUntil("the referral amounts", () -> text(cc, R.id.referralInfoMessageTV).length() > 0, 20000);
        assertEquals("Give your friends £5 off their first ride and get £5 when they ride.",
                text(cc, R.id.referralInfoMessageTV));
    }

    @Test
    public void inviteFriendsFromTheContacts() throws Exception {
        Host.loggedIn();
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new Contacts());
        cabCredit().findViewById(R.id.referrerInviteContactsIB).performClick();
        assertEquals("Your 2 invitations are sent.", invite(0, 2)); // Ann Bell by SMS, Cat Dunn by e-mail
        host.waitFor(CabCredit.class, 10000);
        String code = "CAB" + Customer.getCustomerId();
        // sent() returns "" when nothing went to that address, so this assertion also fails when
        // no SMS was sent.
        assertTrue(sent("sms", "+447700900111").contains(code));
        assertTrue(sent("email", "cat.dunn@example.com").contains("http://www.taxibrand.example/invite/" + code));
    }

    @Test
    public void inviteOnFacebook() throws Exception {
        Host.loggedIn();
        cabCredit().findViewById(R.id.referrerInviteFacebookIB).performClick();
        // Tapping the Facebook button opens FacebookPost, whose message must end with the invite
        // link carrying the customer's code.
        FacebookPost post = host.waitFor(FacebookPost.class, 10000);
        String link = "http://www.taxibrand.example/invite/CAB" + Customer.getCustomerId();
        host.runUntil("the invite message", () -> text(post, R.id.message).endsWith(link), 20000);
        // The post screen's action menu item starts the share, which is expected to open
        // Facebook's WebDialog.
        shadowOf(post).clickMenuItem(R.id.action_action);
        host.runUntil("Facebook's share dialog", () -> ShadowDialog.getLatestDialog() instanceof WebDialog, 20000);
        WebView web = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals(link, page.getQueryParameter("link"));
        // Sends the WebView to the dialog's redirect_uri with a post_id, which the dialog takes as
        // a completed share; the test then waits for the success toast.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getQueryParameter("redirect_uri") + "?post_id=1_2");
        host.runUntil("the success toast", () -> string(R.string.success).equals(ShadowToast.getTextOfLatestToast()), 20000);
    }

    @Test
    public void inviteOnTwitterOnceOnly() throws Exception {
        Host.loggedIn();
        CabCredit cc = cabCredit();
        String tweet = "Get a free ride with Capital Cabs: sign up with my code CAB" + Customer.getCustomerId()
                + " at http://www.taxibrand.example/invite/CAB" + Customer.getCustomerId();
        // The first tweet is confirmed; the second, with the same text, must be reported as a
        // duplicate.
        tweet(cc, tweet);
        assertEquals(string(R.string.tm_twitter_posting_confirm), host.answer());
        host.waitFor(CabCredit.class, 10000);
        tweet(cc, tweet);
        assertEquals(string(R.string.tm_twitter_duplicate_error), host.answer());
        host.waitFor(CabCredit.class, 10000);
        // the message asked for again, and the screen left before it comes: the closed screen shows nothing
        synchronized (StubServer.class) { // the stand-in's answer waits until the screen is closed
            // Clicks and finishes inside a lock on the StubServer class; the 2 s run after the
            // block releases the lock and lets the answer arrive only after the screen is gone. No
            // assertion follows, so the test fails only if something throws.
            cc.findViewById(R.id.referrerInviteTwitterIB).performClick();
            cc.finish();
            host.run(200);
        }
        host.run(2000);
    }

    @Test
    public void inviteFriendsScreenStartedByItsIntent() throws Exception {
        Host.loggedIn();
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new Contacts());
        // Launched with no intent; the screen loads the code itself and starts with an invites
        // count of "0".
        InviteFriends screen = host.launch(InviteFriends.class, null);
        String code = "CAB" + Customer.getCustomerId();
        host.runUntil("the referral code", () -> text(screen, R.id.code).equals(code), 20000);
        assertEquals("0", text(screen, R.id.invites));
        screen.findViewById(R.id.smsemailRL).performClick();
        // After one SMS invite, the count shown must rise to "1".
        assertEquals("Your invitation is sent.", invite(1)); // Bob Cole, by SMS
        host.waitFor(InviteFriends.class, 10000);
        host.runUntil("the invites count", () -> text(screen, R.id.invites).equals("1"), 20000);
        assertTrue(sent("sms", "+447700900222").contains(code));
    }

    // ---- steps ----

    /** In the contacts picker (referrals): ticks these rows, invites and confirms; returns the server's answer. */
    private String invite(int... rows) {
        // Waits for the picker, checks its list and button label, ticks the given rows, then taps
        // next.
        FriendsPicker picker = host.waitFor(FriendsPicker.class, 10000);
        ListView list = (ListView) picker.findViewById(R.id.friendsList);
        host.runUntil("the contacts", () -> list.getAdapter() != null, 10000);
        assertEquals(3, list.getAdapter().getCount()); // sorted: Ann Bell, Bob Cole, Cat Dunn
        assertEquals(string(R.string.tm_fp_next_referrals), ((TextView) picker.findViewById(R.id.next)).getText().toString());
        for (int row : rows) pick(list, row);
        picker.findViewById(R.id.next).performClick();
        // The first answer() is taken as the confirmation step; the second answer() returns the
        // server's result message.
        host.answer();
        return host.answer();
    }

    /** From the start, drawer "Cab credit". */
    private CabCredit cabCredit() {
        // Host.menu opens the drawer row on the home screen, and the test then waits up to 10 s
        // for CabCredit.
        Host.menu(host.home(), MenuRows.CAB_CREDIT);
        return host.waitFor(CabCredit.class, 10000);
    }

    /** Twitter button, "Tweet" on the message, then Twitter's authorisation page: the person allows the app. */
    private void tweet(CabCredit cc, String expected) throws Exception {
        // Checks that the confirmation dialog shows exactly the expected tweet, taps yes, then
        // waits for TwitterPost to load its authorisation URL.
        cc.findViewById(R.id.referrerInviteTwitterIB).performClick();
        Dialog d = host.waitDialog(R.id.yes);
        assertEquals(expected, ((TextView) d.findViewById(R.id.message)).getText().toString());
        d.findViewById(R.id.yes).performClick();
        TwitterPost post = host.waitFor(TwitterPost.class, 10000);
        WebView web = (WebView) post.findViewById(R.id.twitterWebView);
        host.runUntil("Twitter's authorisation page", () -> shadowOf(web).getLastLoadedUrl() != null, 20000);
        String url = shadowOf(web).getLastLoadedUrl();
        String page;
        // Downloads the authorisation page over HTTP, so the test can read its link rather than
        // render it in the WebView.
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Takes the first href on the page and passes it to the WebViewClient, as if the person
        // had tapped allow.
        Matcher allow = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        assertTrue(page, allow.find());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, allow.group(1));
    }

    /** Ticks the row's box, as the person does. */
    private static void pick(ListView list, int row) {
        // Builds the row's view from the adapter, without a recycled view, and ticks its selected
        // CheckBox.
        View v = list.getAdapter().getView(row, null, list);
        ((CheckBox) v.findViewById(R.id.selected)).setChecked(true);
    }

    /** The text the stand-in's SMS/mail gateway last sent to this address. */
    private static String sent(String channel, String to) {
        // Later matches overwrite earlier ones, so the last text sent to the address wins; the
        // result is "" when there is none.
        String text = "";
        for (Map<String, String> m : StubServer.outbox()) {
            if (m.get("channel").equals(channel) && m.get("to").equals(to)) text = m.get("text");
        }
        return text;
    }

    private static String value(Activity a, int row) {
        // The row id names a row layout; its value is read from the cabCreditCreditValueTV inside
        // that row.
        return ((TextView) a.findViewById(row).findViewById(R.id.cabCreditCreditValueTV)).getText().toString();
    }
}
