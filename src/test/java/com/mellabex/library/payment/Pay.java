package com.mellabex.library.payment;

import static com.mellabex.library.Host.type;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mellabex.library.Host;
import com.mellabex.library.R;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.model.VehicleTypeData;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What a person does on the payment screens, shared by the payment tests. */
final class Pay {

    static final long WAIT = 30000;

    private Pay() {
    }

    /**
     * The intent with which the home screen opens the booking summary (NewBookingV2.proceedToSummaryActivity), for a
     * journey across central London half an hour from now in a saloon.
     */
    static Intent summary() {
        BookingData b = new BookingData();
        b.setFrom(place("Trafalgar Square", Host.LAT, Host.LNG));
        b.setTo(place("Baker Street", 51.5226, -0.1571));
        VehicleTypeData saloon = new VehicleTypeData(1, "Saloon", 0, 4, 2, 2, true, 1, "Standard");
        b.setVehicleType(saloon);
        b.setFareType("standard");
        b.setJourneyPassengers(1);
        b.setDateF(new Date(System.currentTimeMillis() + 30 * 60000));
        return new Intent().putExtra("com.mellabex.library.model.BookingData", b).putExtra("from_map", true)
                .putParcelableArrayListExtra("com.mellabex.library.model.VehicleTypeData", new ArrayList<>(List.of(saloon)));
    }

    private static PlaceData place(String name, double lat, double lng) {
        PlaceData p = new PlaceData();
        p.setName(name);
        p.setStreet(name);
        p.setCity("London");
        p.setCountry("United Kingdom");
        p.setLatitude(lat);
        p.setLongitude(lng);
        return p;
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static boolean shown(View v) {
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    /** Waits for a card list to hold this many rows (the "add" row included) and returns it. */
    static ListAdapter rows(Host host, ListView list, int count) {
        host.runUntil(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == count, WAIT);
        return list.getAdapter();
    }

    /** Taps the "add" row (the last) of a card list and returns the new-card screen. */
    static NewPaymentCard newCard(Host host, ListView list) {
        ListAdapter a = list.getAdapter();
        a.getView(a.getCount() - 1, null, list).findViewById(R.id.add).performClick();
        return host.waitFor(NewPaymentCard.class, WAIT);
    }

    /** Enters a card by hand (expiring 07/31), with a billing address when the screen asks for one, and saves it. */
    static void enterCard(Host host, NewPaymentCard card, String number, String cvv) {
        click(card, R.id.manualCardB);
        type(card, R.id.firstName, "Ada");
        type(card, R.id.lastName, "Payer");
        type(card, R.id.creditCardNumber, number);
        type(card, R.id.expiryM, "7");
        type(card, R.id.expiryY, "31");
        type(card, R.id.cvv, cvv);
        if (shown(card.findViewById(R.id.addressRL))) {
            click(card, R.id.address);
            PaymentAddress address = host.waitFor(PaymentAddress.class, WAIT);
            type(address, R.id.firstLine, "221B Baker Street");
            type(address, R.id.cityLine, "London");
            type(address, R.id.postcodeLine, "NW1 6XE");
            click(address, R.id.submit);
            host.waitFor(NewPaymentCard.class, WAIT);
        }
        click(card, R.id.submit);
    }

    /** Adds a card from a card list's "add" row, through 3-D Secure. */
    static void addCard(Host host, ListView list, String number, String cvv) throws Exception {
        enterCard(host, newCard(host, list), number, cvv);
        passSecurityCheck(host);
        answer(host, R.string.p_csc_message_success);
    }

    /** The newest dialog still showing that has a view with this id and whose message holds this text, or null. */
    static Dialog dialog(int id, String text) {
        for (int k = ShadowDialog.getShownDialogs().size() - 1; k >= 0; k--) {
            Dialog d = ShadowDialog.getShownDialogs().get(k);
            if (d.isShowing() && d.findViewById(id) != null && message(d).contains(text)) {
                return d;
            }
        }
        return null;
    }

    private static String message(Dialog d) {
        TextView message = (TextView) d.findViewById(R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Waits for a message dialog holding this text, answers it with its (right) button and returns its whole text. */
    static String answer(Host host, String text) {
        host.runUntil("a message with: " + text, () -> dialog(R.id.yes, text) != null, WAIT);
        Dialog d = dialog(R.id.yes, text);
        d.findViewById(R.id.yes).performClick();
        host.run(200);
        return message(d);
    }

    static String answer(Host host, int string) {
        return answer(host, RuntimeEnvironment.getApplication().getString(string));
    }

    /** Enters the CVV in a card's CVV dialog and confirms. */
    static void cvv(Host host, String cvv) {
        host.runUntil("the CVV dialog", () -> dialog(R.id.code, "") != null, WAIT);
        Dialog d = dialog(R.id.code, "");
        ((EditText) d.findViewById(R.id.code)).setText(cvv);
        d.findViewById(R.id.ok).performClick();
    }

    /** 3-D Secure, passed. */
    static void passSecurityCheck(Host host) throws Exception {
        securityCheck(host, true);
    }

    /**
     * The host's part of 3-D Secure. Robolectric's WebView runs no JavaScript, so this does what the script of the
     * issuer's page that the stand-in served does: it calls the page's android.myCallback(pares, md), on the
     * WebView's JavaScript bridge thread; unconfirmed, with an answer (pares) the issuer did not give.
     */
    static CardSecurityCheck securityCheck(Host host, boolean confirmed) throws Exception {
        CardSecurityCheck check = host.waitFor(CardSecurityCheck.class, WAIT);
        WebView web = (WebView) check.findViewById(R.id.webview1);
        host.runUntil("the 3-D Secure page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null, WAIT);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        Matcher m = Pattern.compile("android\\.myCallback\\('([^']*)','([^']*)'\\)").matcher(page);
        if (!m.find()) {
            throw new AssertionError("no callback on the 3-D Secure page: " + page);
        }
        Dialog instructions = dialog(R.id.yes, "");
        if (instructions != null) {
            instructions.findViewById(R.id.yes).performClick(); // read and confirmed, as a person does
        }
        Object js = shadowOf(web).getJavascriptInterface("android");
        Method callback = js.getClass().getMethod("myCallback", String.class, String.class);
        Throwable[] thrown = new Throwable[1];
        Thread bridge = new Thread(() -> {
            try {
                callback.invoke(js, confirmed ? m.group(1) : "not-" + m.group(1), m.group(2));
            } catch (Throwable t) {
                thrown[0] = t;
            }
        }, "JavaBridge");
        bridge.start();
        bridge.join();
        if (thrown[0] != null) {
            throw new AssertionError("the page's callback failed", thrown[0]);
        }
        return check;
    }

    /** How many requests the stand-in server has logged whose line holds this text. */
    static long requests(String text) throws IOException {
        Path log = Paths.get("target/stubserver/requests.log");
        return Files.exists(log) ? Files.readAllLines(log).stream().filter(l -> l.contains(text)).count() : 0;
    }
}
