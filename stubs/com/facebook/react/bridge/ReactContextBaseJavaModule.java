// Stand-in for React Native's ReactContextBaseJavaModule: a native module that holds the context.
package com.facebook.react.bridge;

import android.app.Activity;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext reactApplicationContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    reactApplicationContext = reactContext;
  }

  public final ReactApplicationContext getReactApplicationContext() {
    return reactApplicationContext;
  }

  protected final Activity getCurrentActivity() {
    return reactApplicationContext.getCurrentActivity();
  }

  @Override
  public void initialize() {}
}
