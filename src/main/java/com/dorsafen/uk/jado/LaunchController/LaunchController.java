/*
 * Lets JavaScript ask, once, whether the app was launched from outside with content to open.
 * wasLaunchedExternally reads four launch values from the default shared preferences, where a
 * missing key reads as MainActivity.EMPTY_CONTENT_ID. It clears all four before answering, so the
 * same launch is never reported twice.
 */
package com.dorsafen.uk.jado.LaunchController;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.dorsafen.uk.jado.MainActivity;

public class LaunchController extends ReactContextBaseJavaModule {

    private LaunchController(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    public static LaunchController create(ReactApplicationContext reactContext) {
        return new LaunchController(reactContext);
    }
    @Override
    public String getName() {
        return "LaunchController";
    }

    @ReactMethod
    public void wasLaunchedExternally(final Callback callback) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getReactApplicationContext());

        String contentId = sharedPref.getString(MainActivity.LAUNCH_CONTENT_ID, MainActivity.EMPTY_CONTENT_ID);
        String contentType = sharedPref.getString(MainActivity.LAUNCH_CONTENT_TYPE, MainActivity.EMPTY_CONTENT_ID);
        String launchType = sharedPref.getString(MainActivity.LAUNCH_TYPE, MainActivity.EMPTY_CONTENT_ID);
        String goBackTo = sharedPref.getString(MainActivity.LAUNCH_URI,MainActivity.EMPTY_CONTENT_ID);

        // Only the content id decides the answer: the type, launch type and URI may hold values
        // while this is false.
        boolean launchedExternally = !contentId.contentEquals(MainActivity.EMPTY_CONTENT_ID);

        // Clearing comes before the callback, so a second call reads only the empty marker and
        // reports false.
        clearContentId();
        // The callback receives these positional arguments in this order, and the fifth is always
        // false.
        callback.invoke(launchedExternally, contentId, contentType, launchType, Boolean.FALSE, goBackTo);
    }

    @ReactMethod
    public void clearContentId() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getReactApplicationContext());
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.putString(MainActivity.LAUNCH_CONTENT_ID,MainActivity.EMPTY_CONTENT_ID);
        preferencesEditor.putString(MainActivity.LAUNCH_CONTENT_TYPE,MainActivity.EMPTY_CONTENT_ID);
        preferencesEditor.putString(MainActivity.LAUNCH_TYPE,MainActivity.EMPTY_CONTENT_ID);
        preferencesEditor.putString(MainActivity.LAUNCH_URI,MainActivity.EMPTY_CONTENT_ID);
        // apply changes the in-memory preferences at once and writes to disk in the background, so
        // the next read already sees the cleared values.
        preferencesEditor.apply();
    }


}
