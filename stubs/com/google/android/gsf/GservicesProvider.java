// Stand-in for the device's Google Services Framework provider,
// content://com.google.android.gsf.gservices. It answers a query for a key with a (key, value)
// row; a value is given by insert, which notifies the observers of that address. Robolectric
// registers it (Robolectric.setupContentProvider) in the start and the tests.
package com.google.android.gsf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class GservicesProvider extends ContentProvider {
    public static final String AUTHORITY = "com.google.android.gsf.gservices";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    private final Map<String, String> values = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
        if (selectionArgs != null) {
            for (String key : selectionArgs) {
                if (values.containsKey(key)) {
                    cursor.addRow(new Object[]{key, values.get(key)});
                }
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        for (String key : contentValues.keySet()) {
            values.put(key, contentValues.getAsString(key));
        }
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return uri;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }
}
