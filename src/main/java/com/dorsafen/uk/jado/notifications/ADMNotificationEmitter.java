/*
 * Bridges native ADM push events into React Native JavaScript. The most recently constructed
 * module is kept in a static field so that non-React code, such as the message handlers and the
 * token register, can reach it. Notifications and registration tokens go out as two named events
 * through the app event emitter.
 */
package com.dorsafen.uk.jado.notifications;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

public class ADMNotificationEmitter extends ReactContextBaseJavaModule {

    private final String TAG = "ADMNotificationEmitter";
    private final String ADM_NOTIFICATION = "admNotification";
    private final String ODM_REGISTRATION = "odmRegistration";
    /**
     * Every constructor call overwrites this, so it points at the newest module; it stays null
     * until React constructs one.
     */
    private static ADMNotificationEmitter instance;

    public ADMNotificationEmitter(ReactApplicationContext reactContext) {
        super(reactContext);
        instance = this;
    }

    public static ADMNotificationEmitter getInstance() {
        return instance; // Can be null
    }

    /**
     * Reuses the existing instance for the same context, so a second React package does not
     * replace the emitter; a new context (a reload) gets a new one.
     */
    public static ADMNotificationEmitter create(ReactApplicationContext reactPackageContext) {
        // Identity comparison: only the very same context object counts as a match.
        if (instance != null && instance.getReactApplicationContext() == reactPackageContext) {
            return instance;
        }
        return new ADMNotificationEmitter(reactPackageContext);
    }

    public void sendADMNotification(WritableMap params) {
        try {
            // Any exception raised while emitting is logged and swallowed, so a push service
            // calling this never sees it fail.
            sendEvent(ADM_NOTIFICATION, params);
        } catch (Exception e) {
            Log.d(TAG, "sendADMNotification: error = " + e);
        }
    }

    public void sendEvent(String eventName, WritableMap params) {
        // Delivers params as the payload to every JS listener subscribed to eventName.
        getReactApplicationContext().getJSModule(RCTNativeAppEventEmitter.class).emit(eventName, params);
    }

    public void sendTokenToODM(WritableMap params) {
        try {
            sendEvent(ODM_REGISTRATION, params);
        } catch (Exception e) {
            Log.d(TAG, "sendTokenToODM: error = " + e);
        }
    }

    @Override
    public String getName() {
        // JavaScript looks this module up by this exact string.
        return "ADMNotificationEmitter";
    }
}
