/*
 * React Native module, named "DeviceInformation", that reports device details and the top safe
 * inset of the display cutout to JavaScript through callbacks. Its state is static:
 * setMainActivityRef stores the activity and its application context, which both getters read, so
 * it must run before they are called. The constructor records itself in instance. create then
 * returns that existing instance instead of building another, and getInstance returns it.
 */
package com.dorsafen.uk.jado.deviceInformation;

import android.content.Context;
import android.os.Build;
import android.view.DisplayCutout;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.dorsafen.uk.jado.info.DeviceInformation;

import java.util.logging.Logger;

public class DeviceInformationProvider extends ReactContextBaseJavaModule {
    private static final Logger LOGGER = Logger.getLogger(DeviceInformationProvider.class.getName());
    private static Context context;
    private static DeviceInformationProvider instance;
    private static ReactActivity mainActivity;

    public static void setMainActivityRef(ReactActivity activity) {
        DeviceInformationProvider.mainActivity = activity;
        DeviceInformationProvider.context = activity.getApplicationContext();
    }

    private DeviceInformationProvider(ReactApplicationContext reactContext) {
        super(reactContext);
        instance = this;
    }

    public static DeviceInformationProvider create(ReactApplicationContext reactContext) {
        if (instance != null)
            return instance;
        return new DeviceInformationProvider(reactContext);
    }

    public static DeviceInformationProvider getInstance(){
        return instance;
    }

    @ReactMethod
    public void getDeviceInformation(final Callback callback) {
        // context is null until setMainActivityRef has run.
        callback.invoke(new DeviceInformation(context).toJSONString());
    }

    @ReactMethod
    public void getNotchInformation(final Callback callback) {
        try {
            // Display cutouts need API 28 (P). On older versions, or when there is no cutout, the
            // callback is never invoked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // getRootWindowInsets returns null while the decor view is not attached, and
                // mainActivity is null before setMainActivityRef. Either case throws, and the
                // catch below handles it.
                DisplayCutout displayCutout = mainActivity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                if (displayCutout != null) {
                    callback.invoke(String.valueOf(displayCutout.getSafeInsetTop()));
                }
            }
        } catch (Exception e) {
            // Failures are only logged, and JavaScript gets no callback.
            LOGGER.warning(" @123 getNotchInformation failed : " + e);
        }
    }

    // Required for react native use
    @Override
    public String getName() {
        return "DeviceInformation";
    }
}
