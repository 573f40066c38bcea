package com.mellabex.library.company;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.mellabex.library.Host;
import com.mellabex.library.R;
import com.mellabex.library.menu.MenuRows;

import org.robolectric.shadows.ShadowDialog;

/** Steps the company, favourites and older-screen tests share: the start, a session, the drawer, views. */
public final class CompanySteps {

    private CompanySteps() {
    }

    /** Opens "Find company" from the drawer and waits for the list; the premium popup is closed. */
    public static CompanyListv2 companies(Host host, Activity from) {
        Host.menu(from, MenuRows.FIND_COMPANY);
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
