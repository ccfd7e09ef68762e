package com.dorsafen.uk.jado.storage;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.dorsafen.uk.jado.MainActivity;

/**
 * Exposes a key/value store backed by SharedPreferences to JS
 */
public class LocalStorage  extends ReactContextBaseJavaModule {

    private static final String STORAGE_ERROR = "STORAGE_ERROR";
    /**
     * class instance
     */
    private static LocalStorage instance = null;
    /**
     * reference of main activity
     */
    private static MainActivity mainActivity;

    public static void setMainActivityRef(MainActivity activity) {
        mainActivity = activity;
    }

    /**
     * Gets an instance of {@link LocalStorage}
     *
     * @return null when {@code instance} is null
     */
    public static LocalStorage getInstance() {
        return instance;
    }

    /**
     * Creates an instance of {@link LocalStorage}
     *
     * @param context react context to initialise localStorageHandler
     * @return Instance of {@link LocalStorage}
     */
    public static LocalStorage create(ReactApplicationContext context) {
        // Repeated create calls return the first module built, so one instance is shared.
        if (instance != null) {
            return instance;
        }
        return new LocalStorage(context);
    }

    private LocalStorage(ReactApplicationContext context) {
        super(context);
        instance = this;
    }

    /**
     * Stores an item in the {@code Store}
     *
     * @param key     This will be the key to retrieve the stored data
     * @param value   This will be the value to be stored
     * @param promise if the data is stored updates "success" via resolve
     *                or null when there is an error occurred while storing
     */
    @ReactMethod
    public void setItem(String key, String value, Promise promise) {
        // Any failure, including an uninitialised handler, resolves the promise with null rather
        // than rejecting it, so JS must treat null as failure and never needs a catch.
        try {
            LocalStorageHandler.init(getReactApplicationContext());
            LocalStorageHandler.getInstance().putString(key, value);
            promise.resolve("success");
        } catch (Exception exception) {
            promise.resolve(null);
        }
    }

    /**
     * Returns the value that was associated with this key
     *
     * @param key     key to retrieve the stored data
     * @param promise if the data is there retrieves item via resolve
     *                or null when there is no data available for the given key
     *                send null to js
     */
    @ReactMethod
    public void getItem(String key, Promise promise) {
        try {
            LocalStorageHandler.init(getReactApplicationContext());
            // The promise also resolves null when the key is absent, so JS cannot tell a missing
            // key from a read error.
            promise.resolve(LocalStorageHandler.getInstance().getString(key));
        } catch (Exception exception) {
            promise.resolve(null);
        }
    }

    /**
     * Clears all existing data from the {@code Store}
     *
     * @param promise if the data cleared, updates "success" via resolve
     *                or null when there is an error occurred while clearing the store
     */

    @ReactMethod
    public void clear(Promise promise) {
        try {
            LocalStorageHandler.init(getReactApplicationContext());
            // Removes every key in the preference file, including any written through putBoolean.
            LocalStorageHandler.getInstance().clear();
            promise.resolve("success");
        } catch (Exception exception) {
            promise.resolve(null);
        }
    }
    /**
     * removes item from the store
     *
     * @param key key to remove the stored data
     * @param promise if the data is removed it returns "success" via resolve
     *                or null when there is an error occurred while removing
     */

    @ReactMethod
    public void removeItem(String key, Promise promise) {
        try {
            LocalStorageHandler.init(getReactApplicationContext());
            LocalStorageHandler.getInstance().remove(key);
            promise.resolve("success");
        } catch (Exception exception) {
            promise.resolve(null);
        }
    }

    @Override
    public String getName() {
        return "LocalStorage";
    }
}
