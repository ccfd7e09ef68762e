/*
 * Package that React Native uses to register the HapticFeedback module. Each createNativeModules
 * call builds a new module bound to the given context.
 */
package com.dorsafen.uk.jado.HapticFeedback;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class HapticFeedbackPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(new HapticFeedback(reactContext));
    }
    
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The package exposes no custom views, so its view manager list is empty.
        return Collections.emptyList();
    }
}
