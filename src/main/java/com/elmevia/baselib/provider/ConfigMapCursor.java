/*
 * Exposes the requested config keys as a cursor with a single row. Each column is named by a key
 * and holds that key's String from SharedPreferences, read at the moment getString is called.
 */
package com.elmevia.baselib.provider;

import android.content.SharedPreferences;
import android.database.AbstractCursor;

final class ConfigMapCursor extends AbstractCursor {

    private final String[] columns;
    private final SharedPreferences prefs;

    ConfigMapCursor(String[] projection, SharedPreferences prefs) {
        columns = new String[projection.length];
        // The projection is copied, so later changes to the caller's array leave the columns
        // unchanged.
        System.arraycopy(projection, 0, columns, 0, projection.length);
        this.prefs = prefs;
    }

    @Override
    public final void close() {
        super.close();
    }

    @Override
    public final int getCount() {
        // Every column holds one key's value, so the keys asked for make a single row.
        return columns != null ? 1 : 0;
    }

    @Override
    public final String[] getColumnNames() {
        return columns != null ? columns : null;
    }

    @Override
    public final String getString(int column) {
        if (column >= columns.length) {
            throw new IllegalArgumentException("TTConfigCursor Column Out Of Index");
        }
        // A missing key gives null. The numeric getters below return 0 and isNull returns false
        // whatever is stored, so values can only be read through getString.
        return prefs.getString(columns[column], null);
    }

    @Override
    public final short getShort(int column) {
        return 0;
    }

    @Override
    public final int getInt(int column) {
        return 0;
    }

    @Override
    public final long getLong(int column) {
        return 0;
    }

    @Override
    public final float getFloat(int column) {
        return 0;
    }

    @Override
    public final double getDouble(int column) {
        return 0;
    }

    @Override
    public final boolean isNull(int column) {
        return false;
    }

}
