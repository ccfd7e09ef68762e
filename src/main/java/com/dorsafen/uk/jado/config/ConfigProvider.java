package com.dorsafen.uk.jado.config;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.dorsafen.uk.jado.MainApplication;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Gives the app's settings files, the assets "platformconfig.json" and "ui_theme.json". The module
 * exists once React has built its modules, which tells MainActivity the config can be read.
 */
public class ConfigProvider extends ReactContextBaseJavaModule {
    private static ConfigProvider instance = null;
    private static Activity mainActivity;

    private ConfigProvider(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Returns null until create has run.
     */
    public static ConfigProvider getInstance() {
        return instance;
    }

    public static ConfigProvider create(ReactApplicationContext reactContext) {
        // Each new React context replaces the instance, so getInstance returns the module of the
        // latest one.
        instance = new ConfigProvider(reactContext);
        return instance;
    }

    public static void setMainActivityRef(Activity activity) {
        mainActivity = activity;
    }

    @Override
    public String getName() {
        return "ConfigProvider";
    }

    /**
     * Reads assets/<name>.json with the application context, so it also works before React starts
     * and in a receiver's process. Returns null when the file is missing or is not a JSON object.
     */
    public static JSONObject getFileAsJson(String name) {
        // The activity only lends its application context. Without it, MainApplication's context
        // is used.
        Context context = mainActivity != null ? mainActivity.getApplicationContext() : MainApplication.getAppContext();
        // try-with-resources closes the asset stream. A read or parse failure is logged and also
        // ends in null.
        try (InputStream in = context.getAssets().open(name + ".json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.w("ConfigProvider", "getFileAsJson " + name + ": " + e);
            return null;
        }
    }
}
