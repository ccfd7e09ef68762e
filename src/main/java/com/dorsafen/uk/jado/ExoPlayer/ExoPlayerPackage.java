/*
 * Registers the ExoPlayer bridge with React Native: two native modules, the player controller and
 * its event emitter, plus one view manager for the player view.
 */
package com.dorsafen.uk.jado.ExoPlayer;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

public class ExoPlayerPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Both modules are built through their create factories, which take the bridge's context.
        return Arrays.<NativeModule>asList(
                ExoPlayerController.create(reactContext),
                ExoPlayerEventEmitter.create(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.<ViewManager>asList(new ExoPlayerViewManager());
    }
}
