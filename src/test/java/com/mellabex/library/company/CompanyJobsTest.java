/*
 * Drives the company-directory screens end to end under Robolectric: finding companies from the
 * drawer, a company's details, calling it, its map, the e-mailed listing correction, suggesting a
 * new company, rating, an empty result, and the drawer's call to the publisher. Each test builds
 * its own Host, opens screens through drawer rows or buttons, and waits on Host for each next
 * activity or condition before asserting. Dialog messages are read through CompanySteps.message().
 * Calls, saves and e-mails are checked as the intents recorded in host.externalIntents rather than
 * by leaving the app. The call log file is read to confirm that a tap on the call control reached
 * the server.
 */
package com.mellabex.library.company;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mellabex.library.Host;
import com.mellabex.library.R;
import com.mellabex.library.booking.NewBookingV2;
import com.mellabex.library.menu.MenuRows;
import com.mellabex.library.model.RatingData;
import com.mellabex.library.mybookings.Contacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CompanyJobsTest {

    /**
     * The log sits under the directory named by the stubserver.base system property, or else under
     * the working directory, so the test finds the same file however it is launched.
     */
    private static final File CALL_LOG = new File(System.getProperty("stubserver.base", System.getProperty("user.dir")),
            "target/stubserver/calllog.txt");

    /** Job 26: the drawer's "Find company" lists companies near the fix; details, a call, the map, e-mails. */
    @Test
    public void findCallAndSuggest() throws Exception {
        Host host = new Host();
        NewBookingV2 home = host.home();
        Host.menu(home, MenuRows.FIND_COMPANY);
        CompanyListv2 list = host.waitFor(CompanyListv2.class, 10000);
        ListView rows = (ListView) list.findViewById(R.id.lstCabCompanies);
        host.runUntil("the companies", () -> rows.getVisibility() == View.VISIBLE, 15000);
        // the premium popup offers the first company; the list is the publisher's company, then nearest first
        assertEquals("Capital Cabs", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.company)).getText().toString());
        // The popup's "more" control dismisses it, so the list underneath can be tapped.
        ShadowDialog.getLatestDialog().findViewById(R.id.more).performClick();
        // The directory answers with exactly four companies, and the loop checks that they come
        // back in this order.
        assertEquals(4, CompanyListv2.mCabCompanyList.size());
        String[] names = {"Capital Cabs", "Thames Taxis", "Westway Cars", "Docklands Executive"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], CompanyListv2.mCabCompanyList.get(i).getCompanyName());
        }

        // Row 1 is the second company in the order above, so its phone, its address and the map
        // popup's name below all belong to that company.
        Host.tapRow(rows, 1);
        CompanyDetails details = host.waitFor(CompanyDetails.class, 5000);
        assertEquals("+442079460111", ((TextView) details.findViewById(R.id.txtPhone)).getText().toString());
        assertTrue(((TextView) details.findViewById(R.id.txtAddress01)).getText().toString().contains("40 Southwark Street"));
        // Counts the log lines that read "12" before the tap, or 0 if the file does not exist yet,
        // so the wait below can demand exactly one more.
        long calls = Files.exists(CALL_LOG.toPath()) ? Files.readAllLines(CALL_LOG.toPath()).stream().filter("12"::equals).count() : 0;
        details.findViewById(R.id.txtCallImage).performClick();
        host.run(200);
        // The last recorded external intent is the one this tap produced.
        Intent call = host.externalIntents.get(host.externalIntents.size() - 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+442079460111", call.getDataString());
        // Polls until the server has logged one more matching line; a read that fails, for example
        // because the file is not there yet, counts as not yet done.
        host.runUntil("the call log", () -> {
            try {
                return Files.readAllLines(CALL_LOG.toPath()).stream().filter("12"::equals).count() == calls + 1;
            } catch (Exception e) {
                return false;
            }
        }, 10000);

        // the address opens the company on the map
        View address = details.findViewById(R.id.lnrAddress);
        // The address is driven by a raw down event and then an up event at (1,1), not by
        // performClick.
        address.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        address.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        CompanyMapScreenv2 map = host.waitFor(CompanyMapScreenv2.class, 5000);
        host.run(500);
        // The map shows the company in a popup window, taken here as the latest popup the
        // application opened.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Thames Taxis", ((TextView) popup.findViewById(R.id.txtName)).getText().toString());
        popup.findViewById(R.id.imvCall).performClick();
        host.run(200);
        // The map popup's call control must dial the same number as the details screen.
        assertEquals("tel:+442079460111", host.externalIntents.get(host.externalIntents.size() - 1).getDataString());
        // Finishing the map returns to the details screen for the next step.
        map.finish();

        // "improve listing" e-mails the correction (CompanyDetails keeps its button hidden: INVISIBLE, on purpose)
        details = host.waitFor(CompanyDetails.class, 5000);
        // This control opens the listing-correction form.
        details.findViewById(R.id.frmIsYourCompany).performClick();
        ImproveListing improve = host.waitFor(ImproveListing.class, 5000);
        ((EditText) improve.findViewById(R.id.edtName)).setText("Ann Owner");
        ((EditText) improve.findViewById(R.id.edtPhoneNo)).setText("02079460999");
        // each field is required
        int sent = host.externalIntents.size();
        // The e-mail field is still empty here, so the submit is refused.
        improve.findViewById(R.id.btnSubmit).performClick();
        host.run(200);
        // The refusal shows the addressRequired message, and the unchanged intent count below
        // proves that no mail went out.
        assertEquals(improve.getString(R.string.addressRequired), CompanySteps.message());
        assertEquals(sent, host.externalIntents.size());
        ((EditText) improve.findViewById(R.id.edtEmailAddress)).setText("ann@thamestaxis.example");
        improve.findViewById(R.id.btnSubmit).performClick();
        host.run(200);
        // The launched intent carries the mail intent in EXTRA_INTENT, as a chooser does, so the
        // recipient and the body are read from that inner intent.
        Intent mail = host.externalIntents.get(host.externalIntents.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        // The correction goes to the publisher's support address, not to the company's own.
        assertEquals("support@capitalcabs.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The body must combine the company's name and address with the name typed into the form.
        assertTrue(text, text.contains("Thames Taxis") && text.contains("40 Southwark Street") && text.contains("Ann Owner"));
        improve.finish();
        // Closing both screens brings back the list, whose footer is tapped next.
        host.waitFor(CompanyDetails.class, 5000).finish();

        // the list's footer suggests a new company
        list = host.waitFor(CompanyListv2.class, 5000);
        // The four companies fill rows 0 to 3, so row 4 is the footer.
        Host.tapRow(rows, 4);
        AddNewCompany add = host.waitFor(AddNewCompany.class, 5000);
        ((EditText) add.findViewById(R.id.edtName)).setText("Soho Night Cabs");
        // a name and a phone number are required
        add.findViewById(R.id.btnSubmit).performClick();
        host.run(200);
        // Only the name is filled, so the refusal names the missing phone number.
        assertEquals(add.getString(R.string.phoneRequired), CompanySteps.message());
        ((EditText) add.findViewById(R.id.edtPhoneNo)).setText("02079460444");
        add.findViewById(R.id.btnSubmit).performClick();
        host.run(200);
        mail = host.externalIntents.get(host.externalIntents.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // With the phone number filled in, the suggestion mail must carry both the name and the
        // number.
        assertTrue(text, text.contains("Soho Night Cabs") && text.contains("02079460444"));
    }

    /** Rating a company: the review is kept by the directory and the details show the new count. */
    @Test
    public void rateACompany() throws Exception {
        Host host = new Host();
        // CompanySteps.companies waits for loading to end and dismisses the premium popup, so row
        // 0 can be tapped at once.
        CompanyListv2 list = CompanySteps.companies(host, host.home());
        ListView rows = (ListView) list.findViewById(R.id.lstCabCompanies);
        Host.tapRow(rows, 0);
        CompanyDetails details = host.waitFor(CompanyDetails.class, 5000);
        // Takes the rating count from the static list that backs the rows; the details screen must
        // show the same count.
        int before = CompanyListv2.mCabCompanyList.get(0).getnumRating();
        assertEquals(before + " ratings", ((TextView) details.findViewById(R.id.txtRating)).getText().toString());
        details.findViewById(R.id.ratingBtn).performClick();
        Rating rating = host.waitFor(Rating.class, 5000);
        // Gives the rating screen time to settle before its bar is changed.
        host.run(1000);
        // no stars: the user is asked to rate first
        ((RatingBar) rating.findViewById(R.id.rating_bar)).setRating(0);
        rating.findViewById(R.id.rating_submit).performClick();
        host.run(200);
        assertEquals(rating.getString(R.string.c_rating_please_rate), CompanySteps.message());
        ((RatingBar) rating.findViewById(R.id.rating_bar)).setRating(2);
        ((EditText) rating.findViewById(R.id.rating_comment)).setText("Late but friendly");
        rating.findViewById(R.id.rating_submit).performClick();
        // Sending the rating goes to the server, so the test polls until the thanks message
        // appears.
        host.runUntil("the thanks", () -> rating.getString(R.string.c_rating_thanks).equals(CompanySteps.message()), 10000);
        // The dialog's yes control closes the thanks message.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        host.waitFor(CompanyDetails.class, 5000).finish();

        // the list, reloaded, brings the company with its new rating to the details
        list = host.waitFor(CompanyListv2.class, 5000);
        // The list's action menu item reloads the companies from the server.
        shadowOf(list).clickMenuItem(R.id.action_action);
        // The reload is done once the static list again holds four companies and the rows are
        // visible.
        host.runUntil("the reload", () -> CompanyListv2.mCabCompanyList.size() == 4 && rows.getVisibility() == View.VISIBLE, 10000);
        Host.tapRow(rows, 0);
        details = host.waitFor(CompanyDetails.class, 5000);
        // After the reload, row 0's details must show one rating more than before, e.g. "7
        // ratings" becomes "8 ratings".
        assertEquals((before + 1) + " ratings", ((TextView) details.findViewById(R.id.txtRating)).getText().toString());
        // the review is listed on the rating screen
        details.findViewById(R.id.ratingBtn).performClick();
        Rating again = host.waitFor(Rating.class, 5000);
        ListView reviews = (ListView) again.findViewById(R.id.rating_list);
        // The reviews load asynchronously, so the test waits for an adapter with at least one
        // item.
        host.runUntil("the reviews", () -> reviews.getAdapter() != null && reviews.getAdapter().getCount() > 0, 10000);
        // Item 0 must be the review just sent, identified by its comment.
        RatingData review = (RatingData) reviews.getAdapter().getItem(0);
        assertEquals("Late but friendly", review.getcomment());
        assertEquals(4f, review.getrating(), 0);
    }

    /** Out of coverage, the home screen's call-to-book opens the list; no company within its radius: its own message. */
    @Test
    public void noCompanyNearby() throws Exception {
        Host host = new Host();
        // Gives the device a fix for which the directory returns no company.
        host.giveFix(55.9533, -3.1883);
        NewBookingV2 home = host.home();
        View callToBook = home.findViewById(R.id.b_call_to_book);
        // The call-to-book button becomes visible only after the home screen has worked out the
        // location.
        host.runUntil("call to book", () -> callToBook.getVisibility() == View.VISIBLE, 15000);
        callToBook.performClick();
        CompanyListv2 list = host.waitFor(CompanyListv2.class, 5000);
        TextView empty = (TextView) list.findViewById(R.id.txtNoDataFound);
        // The hidden loading bar marks the end of the request; only then are the empty view and
        // the list checked.
        host.runUntil("the answer", () -> list.findViewById(R.id.loadingBar).getVisibility() == View.GONE, 15000);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(list.getString(R.string.noRecords), empty.getText().toString());
        // The static company list is empty, matching the noRecords text in the empty view.
        assertEquals(0, CompanyListv2.mCabCompanyList.size());
    }

    /** The drawer's "Call us": not in the contacts, so the offer to save first; in the contacts, the call at once. */
    @Test
    public void callUs() throws Exception {
        Host host = new Host();
        NewBookingV2 home = host.home();
        // With the number not in the contacts, the drawer row first shows the offer to save it.
        Host.menu(home, MenuRows.CALL_COMPANY);
        host.runUntil("the offer", () -> home.getString(R.string.save_to_address_book_popup_message).equals(CompanySteps.message()), 5000);
        // The dialog's no control is expected to send an insert-contact intent that carries the
        // number and the name.
        ShadowDialog.getLatestDialog().findViewById(R.id.no).performClick();
        host.run(200);
        Intent save = host.externalIntents.get(host.externalIntents.size() - 1);
        assertEquals(Intent.ACTION_INSERT, save.getAction());
        assertEquals("+442079460000", save.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("Capital Cabs Taxi", save.getStringExtra(ContactsContract.Intents.Insert.NAME));

        // once the number is in the contacts
        MatrixCursor contact = new MatrixCursor(new String[] {ContactsContract.PhoneLookup._ID});
        contact.addRow(new Object[] {1});
        // The Contacts subclass answers every query with that cursor, whatever the URI, projection
        // or selection.
        Contacts contacts = new Contacts() {
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return contact; }
        };
        // Registering it under the contacts authority makes the app's phone lookup reach this
        // provider.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, contacts);
        int shown = host.externalIntents.size();
        Host.menu(home, MenuRows.CALL_COMPANY);
        host.runUntil("the call", () -> host.externalIntents.size() > shown, 5000);
        // The first intent recorded after the count taken above is the call itself, with no offer
        // shown in between.
        Intent call = host.externalIntents.get(shown);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+442079460000", call.getDataString());
    }
}
