/*
 * Exposes three JavaScript-callable logging methods that pass a message string to one shared
 * java.util.logging Logger at severe, info or warning level, under the module name JadoLogger.
 */
package com.dorsafen.uk.jado.JadoLogger;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.logging.Logger;

public class JadoLogger extends ReactContextBaseJavaModule {
    private static final Logger LOGGER = Logger.getLogger(JadoLogger.class.getName());
    private static JadoLogger instance;


    private JadoLogger(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Returns the cached module on every later call, so any context passed after the first call is
     * ignored.
     */
    public static JadoLogger create(ReactApplicationContext reactContext) {
        if (instance == null)
            instance = new JadoLogger(reactContext);
        return instance;
    }

    @ReactMethod
    public void error(String msg) {
        LOGGER.severe(msg);
    }

    @ReactMethod
    public void info(String msg) { LOGGER.info(msg); }

    @ReactMethod
    public void warning(String msg) { LOGGER.warning(msg); }

    @Override
    public String getName() {
        return "JadoLogger";
    }

}
