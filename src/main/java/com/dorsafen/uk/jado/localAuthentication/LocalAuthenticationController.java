/*
 * React Native module that asks the user to confirm their device lock-screen credential and
 * reports the outcome to a JS callback as a number. authenticate stores the callback and launches
 * the keyguard confirmation activity. The activity listener registered in the constructor answers
 * the stored callback when a result arrives, then clears it. isSupported reports whether the
 * device has a secure lock screen. The constructor stores the instance in a static field.
 */
package com.dorsafen.uk.jado.localAuthentication;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

@TargetApi(Build.VERSION_CODES.M)
public class LocalAuthenticationController extends ReactContextBaseJavaModule {

    /**
     * Set by the constructor; once set, create returns it instead of building another module.
     */
    private static LocalAuthenticationController instance;

    private KeyguardManager keyguardManager;
    /**
     * Callback of the pending authenticate call; null means nothing is awaited, and a new
     * authenticate call replaces any earlier one.
     */
    private Callback authCallback;

    private final ActivityEventListener activityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            // Activity results that arrive when no authentication is pending are ignored.
            if (authCallback == null) return;

            // Any code but RESULT_CANCELED and RESULT_OK leaves the callback unanswered but still
            // clears it.
            if (resultCode == Activity.RESULT_CANCELED) {
                // Codes sent to JS: 9 for cancelled and 1 for confirmed.
                authCallback.invoke(9);
            } else if (resultCode == Activity.RESULT_OK) {
                authCallback.invoke(1);
            }
            // Clearing the field stops a later result from answering the same callback, since a
            // React Native callback can only be invoked once.
            authCallback = null;
        }
    };

    // returns the singleton instance, if created
    public static LocalAuthenticationController getInstance() {
        return instance;
    }

    public static LocalAuthenticationController create(ReactApplicationContext reactContext) {
        if (instance != null) return instance;

        return new LocalAuthenticationController(reactContext);
    }

    private LocalAuthenticationController(ReactApplicationContext reactContext) {
        super(reactContext);

        keyguardManager = (KeyguardManager) reactContext.getSystemService(Context.KEYGUARD_SERVICE);
        reactContext.addActivityEventListener(activityEventListener);

        instance = this;
    }

    @ReactMethod
    public void authenticate(String message, Callback callback) {

        Activity activity = getCurrentActivity();
        this.authCallback = callback;
        try {
            // The listener does not check the request code 0, so the first activity result after
            // this call answers the callback.
            Intent intent = keyguardManager.createConfirmDeviceCredentialIntent("", message);
            activity.startActivityForResult(intent, 0);
        } catch (Exception e) {
            // A missing activity or a failing intent lands here and is reported as code 6, once.
            authCallback = null;
            callback.invoke(6);
        }
    }

    @ReactMethod
    public void isSupported(Callback callback) {
        // The SDK check short-circuits before isDeviceSecure, which needs API 23; a supported
        // device gets 1 and any other gets 2.
        boolean isDeviceSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && keyguardManager.isDeviceSecure();
        if(isDeviceSupported)
            callback.invoke(1);
        else
            callback.invoke(2);

    }

    @Override
    public String getName() { return "LocalAuthenticationController"; }
}
