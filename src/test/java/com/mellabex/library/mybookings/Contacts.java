package com.mellabex.library.mybookings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's contacts provider as it holds three friends: each data row (phone or e-mail) carries the
 * contact's display name; an e-mail row's own display name (data4) is left empty, as the contacts app leaves it.
 */
public class Contacts extends ContentProvider {

    static final String[][] PHONES = {{"+447700900111", "Ann Bell"}, {"+447700900222", "Bob Cole"}};
    static final String[][] EMAILS = {{"cat.dunn@example.com", "Cat Dunn"}};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor c = new MatrixCursor(projection);
        String[][] rows = uri.getPath().endsWith("/phones") ? PHONES : uri.getPath().endsWith("/emails") ? EMAILS : new String[0][];
        for (int i = 0; i < rows.length; i++) {
            Map<String, Object> row = new HashMap<>();
            row.put("_id", i + 1);
            row.put("data1", rows[i][0]);
            row.put("display_name", rows[i][1]);
            Object[] values = new Object[projection.length];
            for (int k = 0; k < projection.length; k++) values[k] = row.get(projection[k]);
            c.addRow(values);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
