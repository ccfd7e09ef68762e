package com.dorsafen.uk.jado.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide wrapper around a single private SharedPreferences file. All writes use commit,
 * which is synchronous and blocks the calling thread until the data is on disk.
 */
public class LocalStorageHandler {

    private SharedPreferences sharedPreferences;

    private static LocalStorageHandler localStorageHandler;

    /**
     * This API is to get the instance of LocalStorageHandler
     * @return Instance of LocalStorageHandler
     */

    public static LocalStorageHandler getInstance() {
        return localStorageHandler;
    }
    /**
     * This API is to initialise the LocalStorage
     * @param context will take the context of the application
     */
    public static void init(Context context) {
        // The check and the assignment are not synchronized, so two threads that both see null can
        // each build a handler. Both point at the same preference file.
        if (localStorageHandler == null) {
            localStorageHandler = new LocalStorageHandler(context);
        }
    }
    /**
     * Constructor which uses the given context to get handle of SharedPreferences<br>
     * --> This sets "ion_shared_preferences" as the name for shared preferences and mode as the MODE_PRIVATE
     */

    public LocalStorageHandler(Context context) {
        sharedPreferences = context.getSharedPreferences("ion_shared_preferences", Context.MODE_PRIVATE);
    }
    /**
     * puts a string value in the sharedPreferences<br/>
     *
     * @param key   key of the init String value to be initialise
     * @param value Value of the String to be initiate
     */
    public void putString(String key, Object value) {
        // The cast means a value that is not a String throws ClassCastException. A null value is
        // stored as a removal of the key.
        sharedPreferences.edit().putString(key, (String) value).commit();
    }

    /**
     * returns the string value from the shared preferences associated with given key
     *
     * @param key Key of the string to be fetched
     * @return returns the String associated with given key
     */
    public String getString(String key) {
        // Returns null when the key is absent, and callers rely on that null.
        return sharedPreferences.getString(key, null);
    }

    /**
     * deletes all the values inside the local storage
     */
    public void clear() {
        sharedPreferences.edit().clear().commit();
    }

    /**
     * removes particular key from the sharedpreferences
     * @param key Key of the string to be removed
     */
    public void remove(String key) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.commit();
    }
    /**
     *  puts a boolean value in the sharedPreferences, as the string "true" or "false" that
     *  getString (and so JavaScript's LocalStorage.getItem) reads
     * @param key key of the init boolean value to be initialise
     * @param value Value of boolean to be initialise
     */
    public void putBoolean(String key, boolean value) {
        sharedPreferences.edit().putString(key, String.valueOf(value)).commit();
    }
}
