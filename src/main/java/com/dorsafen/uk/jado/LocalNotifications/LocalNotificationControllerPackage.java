/*
 * Registers the local-notification bridge with React Native. It provides two native modules, the
 * notification controller and the emitter for launch content, and no views.
 */
package com.dorsafen.uk.jado.LocalNotifications;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LocalNotificationControllerPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Both modules are built for the same bridge context, so they are created together each
        // time the package is asked.
        return Arrays.<NativeModule>asList(
                LocalNotificationController.create(reactContext),
                LaunchContentEmitter.create(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
