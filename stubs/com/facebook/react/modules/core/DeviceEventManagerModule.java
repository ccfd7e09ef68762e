// Stand-in for React Native's DeviceEventManagerModule: only its JavaScript-side emitter interface.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public class DeviceEventManagerModule {
  /** JavaScript's DeviceEventEmitter; calls reach the JavaScript side (ReactContext.getJSModule). */
  public interface RCTDeviceEventEmitter extends JavaScriptModule {
    void emit(String eventName, Object data);
  }
}
