/*
 * A one-row, one-column cursor for a single key. The column is named after the key, and its String
 * value is read once when the cursor is built, so later writes are not seen.
 */
package com.elmevia.baselib.provider;

import android.content.SharedPreferences;
import android.database.AbstractCursor;

final class SingleConfigCursor extends AbstractCursor {

    private final String key;
    private final String value;

    SingleConfigCursor(final String key, final SharedPreferences prefs) {
        this.key = key;
        this.value = prefs.getString(key, null);
    }

    @Override
    public final void close() {
        super.close();
    }

    @Override
    public final int getCount() {
        return 1;
    }

    @Override
    public final String[] getColumnNames() {
        return new String[] {key};
    }

    @Override
    public final String getString(int column) {
        // Any column other than 0 gives null. Numeric getters return 0 and isNull returns false
        // even when the value is null.
        return column == 0 ? value : null;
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
