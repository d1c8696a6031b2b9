/*
 * Keeps a process-wide string key/value store in the global_preference SharedPreferences and turns
 * it into cursors for the content provider. The single instance is built on the first getInstance
 * call. Its constructor runs two one-time passes over the default SharedPreferences, each guarded
 * by its own flag in the store: one copies values in as strings, the other records keys whose
 * value is null. putValue and getValue write and read the store, and createCursor picks a one-key
 * or many-key cursor from the projection. All public access is synchronized.
 */
package com.elmevia.baselib.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.AbstractCursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.elmevia.baselib.launch.SdkVersion;

import java.util.Iterator;
import java.util.Map;

public final class ConfigCursorFactory {

    private String tag = "TTConfigCursorFactory";

    /**
     * Created once; later getInstance calls ignore their Context argument.
     */
    private static ConfigCursorFactory instance;

    private final SharedPreferences prefs;

    private ConfigCursorFactory(Context context) {
        this.prefs = context.getSharedPreferences("global_preference",
                Context.MODE_PRIVATE);

        // Both passes run on every construction, but each returns early once its flag is set in
        // prefs.
        migrateDefaultPrefs(context);
        cleanBrokenEntries(context);
    }

    public static synchronized ConfigCursorFactory getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigCursorFactory(context);
        }
        return instance;
    }

    // this will be called by TTConfigProvider's query()
    final synchronized AbstractCursor createCursor(String[] projection) {
        // One projection entry gives a cursor that reads its value at creation. More entries, or
        // none, give a cursor that reads each column when asked. A null projection throws at
        // projection.length.
        return projection.length == 1 ? new SingleConfigCursor(projection[0], prefs) :
                new ConfigMapCursor(projection,
                prefs);
    }

    public final synchronized void putValue(String name, String value) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(name, value);
        // apply writes in the background where available; older SDKs use the blocking commit.
        if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.GINGERBREAD)) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    /**
     * Tries the value as a String, then a long, then an int, turning the first number found into
     * its decimal string. A ClassCastException for the wrong type moves on to the next try.
     * MIN_VALUE is the not-found marker, so a stored Long.MIN_VALUE or Integer.MIN_VALUE reads
     * back as null. Example: putInt(name, 42) fails getString and getLong, then yields "42".
     * Booleans and floats come back null.
     */
    public final synchronized String getValue(String name) {
        String returnValue = null;
        try {
            returnValue = prefs.getString(name, null);
        } catch (ClassCastException e) {
            // ignore
        }

        if (returnValue == null) {
            try {
                final long longValue = prefs.getLong(name, Long.MIN_VALUE);
                if (longValue != Long.MIN_VALUE) {
                    returnValue = "" + longValue;
                }
            } catch (ClassCastException e) {
                // ignore
            }
            if (returnValue == null) {
                try {
                    final int intValue = prefs.getInt(name, Integer.MIN_VALUE);
                    if (intValue != Integer.MIN_VALUE) {
                        returnValue = "" + intValue;
                    }
                } catch (ClassCastException e) {
                    // ignore
                }
            }
        }
        return returnValue;
    }

    /**
     * Copies each non-null entry with a non-empty key from the default SharedPreferences as its
     * toString() value, so numbers and booleans become strings. The flag is committed even when
     * nothing was copied, so the pass happens once.
     */
    private void migrateDefaultPrefs(Context context){
        if(!prefs.getBoolean("pref_has_migration",false)){
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            Map<String, ?> map = pref.getAll();
            if(map != null){
                Iterator<? extends Map.Entry<String, ?>> it = map.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, ?> entry = it.next();
                    Log.w(tag, "[dataMigration] map values -->" + entry.getKey() + ": " + entry.getValue());
                    if(entry != null && entry.getKey() != null && entry.getValue() != null && !TextUtils.isEmpty(entry.getKey())){
                        putValue(entry.getKey(), entry.getValue().toString());
                    }
                }
            }
            prefs.edit().putBoolean("pref_has_migration",true).commit();
        }
    }

    /**
     * Joins the keys whose value is null into one semicolon-separated string, such as "a;b". It
     * stores this under debug_null_value only if any were found. The pass is guarded by its own
     * flag, committed afterwards.
     */
    private void cleanBrokenEntries(Context context){
        if(!prefs.getBoolean("pref_has_check_broken",false)){
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            Map<String, ?> map = pref.getAll();
            StringBuilder sb  = new StringBuilder();
            if(map != null){
                Iterator<? extends Map.Entry<String, ?>> it = map.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, ?> entry = it.next();
                    Log.w(tag, "[checkBrokenData] map values -->" + entry.getKey() + ": " + entry.getValue());
                    if(entry != null && entry.getKey() != null && entry.getValue() == null){
                        if(sb.length() != 0){
                            sb.append(";").append(entry.getKey());
                        }else{
                            sb.append(entry.getKey());
                        }
                    }
                }
                final String nullKeys = sb.toString();
                try{
                    sb = new StringBuilder();
                    sb.append("Null value for key: ").append(nullKeys);
                    if(!TextUtils.isEmpty(nullKeys)){
                        putValue("debug_null_value",nullKeys);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            prefs.edit().putBoolean("pref_has_check_broken",true).commit();
        }
    }
}
