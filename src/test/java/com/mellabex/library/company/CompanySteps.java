package com.mellabex.library.company;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mellabex.library.Host;
import com.mellabex.library.R;
import com.mellabex.library.SplashScreenActivity;
import com.mellabex.library.booking.NewBookingV2;
import com.mellabex.library.customer.StartupRegisterActivity;
import com.mellabex.library.menu.MenuListView;
import com.mellabex.library.menu.MenuRows;
import com.mellabex.library.model.Customer;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.MyHttpResponse;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** Steps the company, favourites and older-screen tests share: the start, a session, the drawer, views. */
public final class CompanySteps {

    private CompanySteps() {
    }

    /** Launches the app as the launcher does and, logged out, skips the first-start sign-up to reach the home screen. */
    public static NewBookingV2 home(Host host) throws ReflectiveOperationException {
        freshProcess();
        host.launch(SplashScreenActivity.class, null);
        host.runUntil("the first screen", () -> host.top() instanceof StartupRegisterActivity || host.top() instanceof NewBookingV2, 60000);
        if (host.top() instanceof StartupRegisterActivity) {
            host.top().findViewById(R.id.startup_register_skip_b).performClick();
        }
        return host.waitFor(NewBookingV2.class, 20000);
    }

    /**
     * What a new process starts without, though static fields keep it from an earlier test: the database DBHelper
     * holds open and the drawer's rows (built for that test's configuration and login).
     */
    public static void freshProcess() throws ReflectiveOperationException {
        String[][] statics = {{"com.mellabex.library.data.DBHelper", "mDBHelper", "mDb"},
                {"com.mellabex.library.menu.MenuListAdapter", "mThisAdapter"}};
        for (String[] s : statics) {
            for (int i = 1; i < s.length; i++) {
                Field field = Class.forName(s[0]).getDeclaredField(s[i]);
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }

    /** Registers a fresh customer on the stand-in server and logs the app in as that customer. */
    public static void loggedIn() throws Exception {
        String n = String.valueOf(System.nanoTime() % 1000000000L);
        String email = "fav" + n + "@example.com";
        JSONObject c = new JSONObject().put("email", email).put("firstName", "Fay").put("lastName", "Vourite")
                .put("phoneNumber", "+447" + n).put("password", "secret1");
        MyHttpResponse r = HTTPUtils.doHTTPPostRequestLongTimeout("https://api.ridebooking.example/customers/", c.toString());
        Customer.login(email, "secret1", String.valueOf(new JSONObject(r.getContent()).getInt("id")));
    }

    /** Books, as the logged-in customer, a cash journey from Trafalgar Square to Paddington; returns its id. */
    public static int book() throws Exception {
        JSONObject b = new JSONObject().put("quoteId", 0).put("paymentTypeId", "cash").put("isAsap", true)
                .put("vehicleCategoryId", 1).put("numPassengers", 2).put("fareTypeId", "standard")
                .put("originLatitude", 51.5080).put("originLongitude", -0.1281).put("originAddress", "Trafalgar Square")
                .put("originCity", "London").put("destinationLatitude", 51.5154).put("destinationLongitude", -0.1755)
                .put("destinationAddress", "Praed Street").put("destinationCity", "London");
        MyHttpResponse r = HTTPUtils.doHTTPPostRequestWithTokenLongTimeout("https://api.booking-service.example/book/", b.toString());
        return new JSONObject(r.getContent()).getJSONArray("booking").getJSONObject(0).getInt("id");
    }

    /** Taps the drawer row with this MenuRows id on the screen shown. */
    public static void menu(Activity a, int rowId) {
        ListView menu = find(a.getWindow().getDecorView(), MenuListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItemId(i) == rowId) {
                menu.performItemClick(null, i, rowId);
                return;
            }
        }
        throw new AssertionError("no drawer row " + rowId);
    }

    /** Taps a row of a list, as a finger would. */
    public static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    /** The first view of this class under the root, depth first. */
    public static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) return cls.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T t = find(((ViewGroup) root).getChildAt(i), cls);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Opens "Find company" from the drawer and waits for the list; the premium popup is closed. */
    public static CompanyListv2 companies(Host host, Activity from) {
        CompanySteps.menu(from, MenuRows.FIND_COMPANY);
        CompanyListv2 list = host.waitFor(CompanyListv2.class, 10000);
        host.runUntil("the companies", () -> list.findViewById(R.id.loadingBar).getVisibility() == View.GONE, 15000);
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            ShadowDialog.getLatestDialog().findViewById(R.id.more).performClick();
        }
        return list;
    }

    /** The message of the dialog on top, or null. */
    public static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() || d.findViewById(R.id.message) == null ? null
                : ((TextView) d.findViewById(R.id.message)).getText().toString();
    }
}
