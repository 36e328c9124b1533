package com.brivevio.tvlink.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * PreferenceStore that allows for persisting minor key / value pairs
 */
public class PreferenceStore {

    // shared prefs / editor
    private SharedPreferences prefs = null;
    /**
     * A fresh editor is taken from prefs.edit() for every write, so the field never carries
     * pending changes between calls.
     */
    private SharedPreferences.Editor editor = null;

    /**
     * Instantiates the PreferenceStore
     */
    public PreferenceStore(Context c) {

        // instantiate the preferences
        prefs = c.getSharedPreferences("tvlink_settings", Context.MODE_PRIVATE);
    }

    /**
     * Gets an int value from the preferences
     *
     * @param key key
     * @param def default value
     * @return int if found, default otherwise
     */
    public int getInt(String key, int def) {
        // Reads the private "tvlink_settings" file opened in the constructor, which needs a
        // non-null context. A key stored with another type throws ClassCastException.
        return prefs.getInt(key, def);
    }

    /**
     * Persists an int value
     *
     * @param key key
     * @param val value
     */
    public void putInt(String key, int val) {

        // puts the int
        editor = prefs.edit();
        editor.putInt(key, val);
        // apply() updates the in-memory values at once and writes to disk in the background
        // without reporting failures.
        editor.apply();
    }

    /**
     * Gets a boolean value from the preferences
     *
     * @param key key
     * @param def default value
     * @return boolean if found, default otherwise
     */
    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    /**
     * Persists a boolean value
     *
     * @param key key
     * @param val value
     */
    public void putBoolean(String key, boolean val) {

        // puts the boolean value
        editor = prefs.edit();
        editor.putBoolean(key, val);
        editor.apply();
    }

    /**
     * Gets a string value from the preferences
     *
     * @param key key
     * @param def default value
     * @return string if found, default otherwise (empty if null)
     */
    public String getString(String key, String def) {
        String result = prefs.getString(key, def);
        if (result == null) {
            // Callers never receive null: a missing key with a null default, or a stored null,
            // becomes "".
            return "";
        } else {
            return result;
        }
    }

    /**
     * Gets a value if it contains a key value pair
     *
     * @param key key
     * @return true if key exists
     */
    public boolean contains(String key) {
        // True even when the stored value is of a different type than later requested.
        return prefs.contains(key);
    }

    /**
     * Persists a string value
     *
     * @param key key
     * @param val value
     */
    public void putString(String key, String val) {

        // puts the string value
        editor = prefs.edit();
        editor.putString(key, val);
        editor.apply();
    }

    /**
     * Removes a saved value from the store
     *
     * @param key key value
     */
    public void remove(String key) {

        // remove the key from the shared prefs
        editor = prefs.edit();
        editor.remove(key);
        // Removing a key that does not exist is a no-op.
        editor.apply();
    }
}
