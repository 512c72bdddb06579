/*
 * Wraps one SharedPreferences file, opened in the constructor with the given name and mode. The
 * typed getters return the supplied default when a key is absent. Most setters go through
 * putValue, while putStringSet and remove edit directly. Each write uses apply, which updates
 * memory at once and saves to disk in the background.
 */
package io.nold.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Set;

public abstract class PrefsStore {
    private static final String TAG = PrefsStore.class.getSimpleName();

    protected SharedPreferences prefs;

    protected PrefsStore(Context context, String preferenceName, int mode) {
        Log.d(TAG, "Initializing");
        prefs = context.getSharedPreferences(
                preferenceName, mode);
    }

    public Set<String> getStringSet(String key, Set<String> defVal) {
        return prefs.getStringSet(key, defVal);
    }

    public void putLong(String key, long val) {
        putValue(key, val, Long.class);
    }

    /**
     * Picks the editor method from the class token c, not from value's runtime type, so a value
     * that does not match c throws ClassCastException. An unsupported class only logs an error,
     * and the unchanged editor is still applied.
     */
    protected <E> void putValue(String key, E value, Class c) {
        SharedPreferences.Editor ed = prefs.edit();
        if (c.equals(String.class)) {
            ed.putString(key, (String) value);
        } else if (c.equals(Boolean.class)) {
            ed.putBoolean(key, (Boolean) value);
        } else if (c.equals(Integer.class)) {
            ed.putInt(key, (Integer) value);
        } else if (c.equals(Float.class)) {
            ed.putFloat(key, (Float) value);
        } else if (c.equals(Long.class)) {
            ed.putLong(key, (Long) value);
        } else if (c.equals(Set.class)) {
            ed.putStringSet(key, (Set<String>) value);
        } else {
            Log.e(TAG, String.format("Cannot store '%s' type in SharedPreference", c.getName()));
        }
        ed.apply();
    }


    public long getLong(String key, long defVal) {
        return prefs.getLong(key, defVal);
    }

    public void putStringSet(String key, Set<String> value) {
        prefs.edit().putStringSet(key, value).apply();

    }

    public void putBoolean(String key, boolean val) {
        putValue(key, val, Boolean.class);
    }

    public boolean getBoolean(String key, boolean defval) {
        return prefs.getBoolean(key, defval);
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    public void putInt(String key, int value) {
        putValue(key, value, Integer.class);
    }

    public void putString(String key, String value) {
        putValue(key, value, String.class);
    }

    public int getInt(String key, int defVal) {
        return prefs.getInt(key, defVal);
    }

    public String getString(String key, String defVal) {
        return prefs.getString(key, defVal);
    }
}
