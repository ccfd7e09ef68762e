// Stand-in for React Native's RCTNativeAppEventEmitter: JavaScript's app event emitter; calls reach
// the JavaScript side (ReactContext.getJSModule).
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public interface RCTNativeAppEventEmitter extends JavaScriptModule {
  void emit(String eventName, Object data);
}
