package com.dorsafen.uk.jado.ExoPlayer;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

/**
 * Only one instance is kept; getInstance returns null until create has run once.
 */
public class ExoPlayerEventEmitter extends ReactContextBaseJavaModule {
    private static ExoPlayerEventEmitter instance;

    public static ExoPlayerEventEmitter getInstance() {
        return instance;
    }

    /**
     * A second call returns the first instance, bound to the first context, and ignores the new
     * context.
     */
    public static ExoPlayerEventEmitter create(ReactApplicationContext reactContext) {
        if (instance != null) {
            return instance;
        }
        return new ExoPlayerEventEmitter(reactContext);
    }

    private ExoPlayerEventEmitter(ReactApplicationContext reactContext) {
        super(reactContext);
        instance = this;
    }

    /**
     * Events reach JavaScript through RCTNativeAppEventEmitter under eventName. This needs a live
     * React context.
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
