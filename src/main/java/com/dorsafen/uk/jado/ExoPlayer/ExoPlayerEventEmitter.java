/*
 * Native module that pushes named events with a map payload to JavaScript through the React Native
 * app event emitter. The most recently constructed instance is kept in a static field, so native
 * code can reach it via getInstance. getInstance returns null until create has run.
 */
package com.dorsafen.uk.jado.ExoPlayer;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

public class ExoPlayerEventEmitter extends ReactContextBaseJavaModule {
    private static ExoPlayerEventEmitter instance;

    public static ExoPlayerEventEmitter getInstance() {
        return instance;
    }

    /**
     * A second call with the same context returns the first instance; a new context (a reload)
     * gets a new instance bound to it.
     */
    public static ExoPlayerEventEmitter create(ReactApplicationContext reactContext) {
        if (instance != null && instance.getReactApplicationContext() == reactContext) {
            return instance;
        }
        return new ExoPlayerEventEmitter(reactContext);
    }

    private ExoPlayerEventEmitter(ReactApplicationContext reactContext) {
        super(reactContext);
        instance = this;
    }

    /**
     * Uses the context this instance was built with, so after a reload only the instance created
     * on the new context reaches the current JavaScript.
     */
    public void sendEvent(String eventName, WritableMap params) {
        getReactApplicationContext()
                .getJSModule(RCTNativeAppEventEmitter.class)
                .emit(eventName, params);
    }

    @Override
    public String getName() {
        return "ExoEvents";
    }
}
