/*
 * Exercises the customer profile screens from end to end. The tests cover editing the name,
 * e-mail, phone and service level, the validation messages for a bad or taken e-mail, changing the
 * password, verifying the phone with an SMS code, and setting a home address that then comes first
 * among saved places in Search. Each test signs up a new customer through Host with a fresh number
 * from Host.phone(), so the accounts don't collide on the shared server. Messages are read through
 * host.answer() and ShadowToast. The SMS codes come from StubServer's outbox through codes and
 * lastCode.
 */
package com.mellabex.library.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mellabex.library.Host;
import com.mellabex.library.R;
import com.mellabex.library.booking.Search;
import com.mellabex.library.booking.views.PlaceEditV2;
import com.mellabex.library.customer.CustomerProfile;
import com.mellabex.library.customer.CustomerSummary;
import com.mellabex.library.customer.HomeAddressActivity;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.utils.ActivitySwitcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /** Job 21: the profile from the summary's name row; name, e-mail, phone, service level saved; the password changed. */
    @Test
    public void editProfileAndPassword() throws Exception {
        Host host = new Host();
        CustomerSummary summary = host.signUp("Pat Profile", Host.phone());
        assertEquals("Pat Profile", Host.text(summary, R.id.userTxt));
        // These four rows must be visible on the summary of a logged-in customer before the test
        // leaves it.
        for (int row : new int[] {R.id.cardRL, R.id.inviteRL, R.id.topupVoucher, R.id.butLogout}) {
            assertEquals(View.VISIBLE, summary.findViewById(row).getVisibility());
        }
        summary.findViewById(R.id.userRL).performClick();
        CustomerProfile profile = host.waitFor(CustomerProfile.class, Steps.WAIT);
        Spinner levels = (Spinner) profile.findViewById(R.id.serviceLevelOptions);
        // The spinner's adapter is set only after the levels load, so the test polls for it before
        // counting the three entries.
        host.runUntil("the service levels", () -> levels.getAdapter() != null, Steps.WAIT);
        assertEquals(3, levels.getAdapter().getCount());

        // an e-mail that is not one, and one of another account, get the screen's messages
        String other = "other" + Host.phone() + "@mail.example";
        // This creates a second account that owns the e-mail, so saving that e-mail here must hit
        // the duplicate rule.
        Host.customer(other, Host.phone());
        profile.findViewById(R.id.editButton).performClick();
        Host.type(profile, R.id.lastEdit, "Sparrow");
        Host.type(profile, R.id.emailEdit, "robin at mail");
        profile.findViewById(R.id.saveEdit).performClick();
        assertEquals("Please enter a valid email address.", host.answer());
        // No edit tap comes before retyping, because the form stays editable after the e-mail
        // format check; after the server's refusal below, the test taps edit again.
        Host.type(profile, R.id.emailEdit, other);
        profile.findViewById(R.id.saveEdit).performClick();
        assertEquals("Your profile could not be saved: This e-mail or phone number belongs to another account.",
                host.answer());

        profile.findViewById(R.id.editButton).performClick();
        String phone = Host.phone(), email = "robin" + phone + "@mail.example";
        Host.type(profile, R.id.firstEdit, "Robin");
        Host.type(profile, R.id.lastEdit, "Sparrow");
        Host.type(profile, R.id.emailEdit, email);
        Host.type(profile, R.id.phoneEdit, "+44" + phone);
        // Selects index 2 of the three levels; the reopened profile must show it as Exclusive.
        levels.setSelection(2);
        profile.findViewById(R.id.saveEdit).performClick();
        // The saved e-mail becomes Customer's user name, so that value changing marks the save as
        // done.
        host.runUntil("the saved profile", () -> email.equals(Customer.getUserName()), Steps.WAIT);

        // the profile opened afresh shows what the server keeps
        profile.finish();
        // A new instance is opened so that its fields come from a fresh load, not from the text
        // just typed into the old one.
        CustomerProfile again = host.launch(CustomerProfile.class, null);
        host.runUntil("the server's profile", () -> "Robin".equals(Host.text(again, R.id.txtFname)), Steps.WAIT);
        assertEquals("Sparrow", Host.text(again, R.id.txtLname));
        assertEquals(email, Host.text(again, R.id.txtEmail));
        assertEquals("+44" + phone, Host.text(again, R.id.txtPhone));
        assertEquals("Exclusive", Host.text(again, R.id.serviceLevelName));

        // change the password: a wrong current one, a short new one, then the right ones
        again.findViewById(R.id.editButton).performClick();
        again.findViewById(R.id.editPassword).performClick();
        Host.type(again, R.id.currentPass, "wrong1");
        Host.type(again, R.id.newPass, "secret2");
        again.findViewById(R.id.saveEdit).performClick();
        assertEquals("The current password is not correct.", host.answer());
        // After a wrong current password the password fields stay visible for another try.
        assertEquals(View.VISIBLE, again.findViewById(R.id.currentPass).getVisibility());
        Host.type(again, R.id.currentPass, "secret1");
        Host.type(again, R.id.newPass, "se");
        again.findViewById(R.id.saveEdit).performClick();
        // Only the start of the message is compared, because the message goes on to give the
        // minimum length.
        assertTrue(host.answer().startsWith("The password must have at least"));
        Host.type(again, R.id.newPass, "secret2");
        again.findViewById(R.id.saveEdit).performClick();
        host.runUntil("the new password", () -> "Your password has been changed.".equals(ShadowToast.getTextOfLatestToast()),
                Steps.WAIT);
        // The edit button showing again means edit mode ended after the change succeeded.
        assertEquals(View.VISIBLE, again.findViewById(R.id.editButton).getVisibility());

        // the new password logs in, the old one no longer does
        assertEquals(200, Customer.downloadCustomerDetailsFromServer());
        Customer.setPassword("secret1");
        assertEquals(204, Customer.downloadCustomerDetailsFromServer());
    }

    /** Job 22: the summary asks to verify the phone; "edit number" opens the profile; a wrong code, then the SMS code. */
    @Test
    public void verifyPhoneBySms() {
        Host host = new Host();
        String phone = Host.phone();
        host.signUp("Pat Profile", phone);
        // After sign-up, the summary opens the verification dialog, which is recognised by its
        // code field.
        Dialog ask = host.waitDialog(R.id.code);
        // the first screen's code picker starts at Afghanistan, +93
        assertEquals("+93" + phone, ((TextView) ask.findViewById(R.id.number)).getText().toString());
        // The edit button leaves the dialog for the profile, where the phone field must be
        // editable.
        ask.findViewById(R.id.edit).performClick();
        CustomerProfile profile = host.waitFor(CustomerProfile.class, Steps.WAIT);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.phoneEdit).getVisibility());

        // the profile asks too; no code is asked for, a wrong code gets the dialog's message, and OK opens the code dialog again
        Dialog code = host.waitDialog(R.id.code);
        // Verify with no code entered brings up an AlertDialog with verify_enter_code_please. It
        // is dismissed so the later lookups of the latest dialog don't find it.
        code.findViewById(R.id.verify).performClick();
        assertEquals(profile.getString(R.string.verify_enter_code_please),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ((EditText) code.findViewById(R.id.code)).setText("99999");
        code.findViewById(R.id.verify).performClick();
        assertEquals("The code is not correct.", host.answer());
        // After the wrong-code message the code dialog is shown again, so the new instance is
        // fetched and the old reference is no longer used.
        code = host.waitDialog(R.id.code);
        ((EditText) code.findViewById(R.id.code)).setText(lastCode(phone));
        code.findViewById(R.id.verify).performClick();
        assertEquals("Your phone number has been verified.", host.answer());
        assertTrue(Customer.isPhoneNumberVerified());
        assertEquals("Verified", Host.text(profile, R.id.phoneVerified));

        // the prompts stop: the summary opened again sends no code and asks nothing
        int sent = codes(phone).size();
        host.launch(CustomerSummary.class, null);
        host.run(2000);
        assertEquals(sent, codes(phone).size());
        assertNull(Host.dialog(R.id.code));
    }

    /** Job 32: the home address screen (by its intent): search, save, refine number and building; home first in Search. */
    @Test
    public void setHomeAddress() {
        Host host = new Host();
        CustomerSummary summary = host.signUp("Pat Profile", Host.phone());
        // The summary's address row stays hidden while no home address is set.
        assertEquals(View.GONE, summary.findViewById(R.id.cu_customer_summary_address_RL).getVisibility());
        // Opens the home address flow through ActivitySwitcher, which starts in Search.
        ActivitySwitcher.switchToHomeAddressScreen(summary, null);
        pick(host, host.waitFor(Search.class, Steps.WAIT), "Paddington");
        HomeAddressActivity home = host.waitFor(HomeAddressActivity.class, Steps.WAIT);
        host.runUntil("the saved home", () -> "Home address saved.".equals(ShadowToast.getTextOfLatestToast()), Steps.WAIT);
        // The toast count is noted so the second save can be recognised by a new toast, even
        // though its text is the same.
        int toasts = ShadowToast.shownToastCount();

        // The refine button shows the place editor, where the house number and building details
        // are filled in; done hides it and saves.
        home.findViewById(R.id.cu_home_address_refine_b).performClick();
        PlaceEditV2 edit = (PlaceEditV2) home.findViewById(R.id.cu_home_address_placeEdit_v);
        assertTrue(edit.isVisible());
        edit.getHouseNoUbiEditText().setText("12");
        edit.getBuildingDetailsUbiEditText().setText("Flat 3");
        edit.getDoneButton().performClick();
        assertFalse(edit.isVisible());
        host.runUntil("the refined home", () -> ShadowToast.shownToastCount() > toasts, Steps.WAIT);
        assertEquals("Home address saved.", ShadowToast.getTextOfLatestToast());

        // booking.Search shows the home first among my places, as the server keeps it
        home.findViewById(R.id.cu_home_address_change_b).performClick();
        Search search = host.waitFor(Search.class, Steps.WAIT);
        ActionBar bar = search.getSupportActionBar();
        // The My Places tab is found by its tag rather than by its position.
        for (int i = 0; i < bar.getTabCount(); i++) {
            if (Integer.valueOf(Search.MY_PLACES_CATEGORY_INDEX).equals(bar.getTabAt(i).getTag())) {
                bar.getTabAt(i).select();
            }
        }
        // The first row must be the home: the id -3 the test expects, the refined number and
        // building, and the street and latitude that the Paddington result gave.
        PlaceData first = (PlaceData) ((ListView) search.findViewById(R.id.searchList)).getAdapter().getItem(0);
        assertEquals(-3, first.getId());
        assertEquals("12", first.getStreetNumber());
        assertEquals("Flat 3", first.getBuildingDetails());
        assertEquals("Praed Street", first.getStreet());
        assertEquals(51.5154, first.getLatitude(), 1e-4);
    }

    /** Types the query in Search and picks the first result. */
    private static void pick(Host host, Search search, String query) {
        // Waits until a SearchView exists in the window's view tree; setQuery with submit false
        // only fills in the query.
        host.runUntil("the search field", () -> Host.find(search.getWindow().getDecorView(),
                android.support.v7.widget.SearchView.class) != null, Steps.WAIT);
        Host.find(search.getWindow().getDecorView(), android.support.v7.widget.SearchView.class).setQuery(query, false);
        ListView list = (ListView) search.findViewById(R.id.searchList);
        // Results count only when the adapter is the category adapter, has rows and the loading
        // bar is hidden; a tap earlier could land on an older list.
        host.runUntil("the results", () -> list.getAdapter() instanceof com.mellabex.library.booking.search.SearchCategoryAdapter
                && list.getAdapter().getCount() > 0 && search.findViewById(R.id.loadingBar).getVisibility() != View.VISIBLE,
                Steps.WAIT);
        ListAdapter results = list.getAdapter();
        // getView builds a fresh row for position 0 and clicks it, so the click is handled by the
        // row's own listener rather than the list's item click.
        results.getView(0, null, list).performClick();
    }

    /** The SMS codes the stand-in sent to this phone, oldest first. */
    private static List<String> codes(String phone) {
        // Keeps the SMS messages in StubServer's outbox whose recipient ends with the bare number,
        // so any country prefix matches; the order is the outbox's order.
        return StubServer.outbox().stream().filter(m -> "sms".equals(m.get("channel")) && m.get("to").endsWith(phone))
                .map(m -> m.get("code")).collect(java.util.stream.Collectors.toList());
    }

    private static String lastCode(String phone) {
        // At least one code must have been sent to this phone; on an empty list, get(-1) throws.
        List<String> c = codes(phone);
        return c.get(c.size() - 1);
    }
}
