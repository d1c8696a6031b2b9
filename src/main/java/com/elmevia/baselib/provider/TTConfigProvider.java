/*
 * Content provider front end for the shared config store. query returns a cursor for the projected
 * keys, getType returns a key's value, and insert writes one key. delete and update change nothing
 * and return 0.
 */
package com.elmevia.baselib.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class TTConfigProvider extends ContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.elmevia.tiptab.config");
    private ConfigCursorFactory store;

    @Override
    public boolean onCreate() {
        store = ConfigCursorFactory.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Selection, sort order and the URI are ignored; only the projection chooses keys.
        if (store != null) {
            return store.createCursor(projection);
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // The last path segment is the key, so a URI ending in /foo returns the value stored under
        // foo, or null.
        String keyName = uri.getLastPathSegment();
        if (store != null) {
            return store.getValue(keyName);
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String key = (String) values.get("config_key");
        String value = (String) values.get("config_value");

        if (store != null) {
            store.putValue(key, value);
        }

        // Observers of the URI are notified only when the key is unhandled_app_list.
        if (key.equals("unhandled_app_list")) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return null;

    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
