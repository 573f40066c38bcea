package com.mellabex.library.profile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.internal.WebDialog;
import com.mellabex.library.Host;
import com.mellabex.library.R;
import com.mellabex.library.SplashScreenActivity;
import com.mellabex.library.booking.NewBookingV2;
import com.mellabex.library.customer.CustomerSummary;
import com.mellabex.library.customer.StartupRegisterActivity;
import com.mellabex.library.menu.MenuListView;

import org.robolectric.shadows.ShadowDialog;

/** What a person does on the profile screens, shared by the profile and Facebook job tests. */
final class Steps {

    static final long WAIT = 30000;

    private Steps() {
    }

    /** Launches the app and skips the first-start sign-up to reach the home screen. */
    static NewBookingV2 home(Host host) {
        host.launch(SplashScreenActivity.class, null);
        host.waitFor(StartupRegisterActivity.class, 60000).findViewById(R.id.startup_register_skip_b).performClick();
        return host.waitFor(NewBookingV2.class, WAIT);
    }

    /** Signs a new customer up on the first screen (password secret1); returns the summary the app opens. */
    static CustomerSummary signUp(Host host, String phone) {
        host.launch(SplashScreenActivity.class, null);
        StartupRegisterActivity reg = host.waitFor(StartupRegisterActivity.class, 60000);
        type(reg, R.id.startup_register_name_et, "Pat Profile");
        type(reg, R.id.startup_register_password_et, "secret1");
        type(reg, R.id.startup_register_phone_et, phone);
        type(reg, R.id.startup_register_email_et, "pat" + phone + "@mail.example");
        reg.findViewById(R.id.startup_register_register_b).performClick();
        return host.waitFor(CustomerSummary.class, WAIT);
    }

    /** A fresh mobile number. */
    static String phone() {
        return "77" + String.valueOf(System.nanoTime()).substring(4, 12);
    }

    /** Taps the drawer row with this MenuRows id. */
    static void menu(Activity a, int rowId) {
        ListView menu = find(a.getWindow().getDecorView(), MenuListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItemId(i) == rowId) {
                menu.performItemClick(null, i, rowId);
                return;
            }
        }
        throw new AssertionError("no drawer row " + rowId);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The newest dialog still showing that has a view with this id, or null. */
    static Dialog dialog(int id) {
        for (int k = ShadowDialog.getShownDialogs().size() - 1; k >= 0; k--) {
            Dialog d = ShadowDialog.getShownDialogs().get(k);
            if (d.isShowing() && d.findViewById(id) != null) {
                return d;
            }
        }
        return null;
    }

    /** Waits for a dialog with this view and returns it. */
    static Dialog waitDialog(Host host, int id) {
        host.runUntil("a dialog with " + id, () -> dialog(id) != null, WAIT);
        return dialog(id);
    }

    /** Waits for a message dialog, confirms it and returns its text. */
    static String answer(Host host) {
        Dialog d = waitDialog(host, R.id.yes);
        String text = ((TextView) d.findViewById(R.id.message)).getText().toString();
        d.findViewById(R.id.yes).performClick();
        host.run(200);
        return text;
    }

    /**
     * Facebook's sign-in page in the SDK's web dialog: Facebook's website can't be reached, so this does what
     * the page does once the person signs in: it redirects to the dialog's redirect URI with an access token
     * and signed request for a Facebook test user of stubs/data/backend.json.
     */
    static void facebookPage(Host host, String token, String userId) {
        host.runUntil("Facebook's sign-in page", () -> ShadowDialog.getLatestDialog() instanceof WebDialog
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class) != null, WAIT);
        WebView web = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        String signed = "sig." + Base64.encodeToString(("{\"user_id\":\"" + userId + "\"}").getBytes(),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getQueryParameter("redirect_uri")
                + "#access_token=" + token + "&expires_in=5183999&granted_scopes=public_profile&signed_request="
                + signed + "&state=" + Uri.encode(page.getQueryParameter("state")));
    }

    /** The first view of this class under the root, depth first. */
    static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) return cls.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T t = find(((ViewGroup) root).getChildAt(i), cls);
                if (t != null) return t;
            }
        }
        return null;
    }
}
