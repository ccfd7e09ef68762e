/*
 * A single React module that pushes native events to JavaScript through RCTNativeAppEventEmitter.
 * Native code reaches it through getInstance after create has stored it. The two sendEvent
 * overloads emit a map or an array only while a JavaScript runtime is active. The three named
 * wrappers fix the event name and turn any exception into a logged warning.
 */
package com.dorsafen.uk.jado.LocalNotifications;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.dorsafen.uk.jado.keepwatching.KeepWatchingWorker;

import java.util.logging.Logger;

public class LaunchContentEmitter extends ReactContextBaseJavaModule {
    private static final Logger LOGGER = Logger.getLogger(LaunchContentEmitter.class.getName());
    /**
     * Null until create runs, so callers of getInstance must handle null.
     */
    private static LaunchContentEmitter instance = null;


    private LaunchContentEmitter(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    public static LaunchContentEmitter getInstance() {
        return instance;
    }

    public static LaunchContentEmitter create(ReactApplicationContext reactContext) {
        // A module is rebuilt when the React context has been recreated, so events never go
        // through a stale context. The same context gets the cached module back.
        if (instance == null || instance.getReactApplicationContext() != reactContext)
            instance = new LaunchContentEmitter(reactContext);
        return instance;
    }


    @Override
    public String getName() {
        // JavaScript sees this module as ReminderEvents, although it also carries launch and
        // keep-watching events.
        return "ReminderEvents";
    }

    public void sendEvent(String eventName, WritableMap params) {
        LOGGER.info("sendEvent map enter");
        // Events sent while no runtime is active are dropped, not queued.
        if (!getReactApplicationContext().hasActiveCatalystInstance()) {
            return;
        }
        getReactApplicationContext().getJSModule(RCTNativeAppEventEmitter.class).emit(eventName, params);
        LOGGER.info("sendEvent map exit");
    }

    public void sendEvent(String eventName, WritableArray params) {
        LOGGER.info("sendEvent array enter");
        if (!getReactApplicationContext().hasActiveCatalystInstance()) {
            return;
        }

        getReactApplicationContext().getJSModule(RCTNativeAppEventEmitter.class).emit(eventName, params);
        LOGGER.info("sendEvent array exit");
    }

    /**
     * Exceptions from emitting are logged and swallowed, so the caller never sees a failure.
     */
    public void sendLaunchContentEvent(WritableMap params) {
        try {
            sendEvent("launchedFromExternalEntity", params);
        } catch (Exception e) {
            LOGGER.warning("Launch Content Event Emitter error: " + e);
        }
    }

    public void sendTVReminder(WritableArray params) {
        try {
            sendEvent("tvReminder", params);
        } catch (Exception e) {
            LOGGER.warning("Launch sendTVReminder error: " + e);
        }
    }

    public void sendKeepWatching(WritableMap params) {
        try {
            LOGGER.warning("sendEvent KEEP_WATCHING: " + params);
            // The event name is shared with KeepWatchingWorker.
            sendEvent(KeepWatchingWorker.KEEP_WATCHING, params);
        } catch (Exception e) {
            LOGGER.warning("Launch KEEP_WATCHING error: " + e);
        }
    }
}
