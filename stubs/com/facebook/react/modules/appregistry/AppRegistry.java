// Stand-in for React Native's AppRegistry: JavaScript's registry of app components, which the root
// view asks to run the app's main component.
package com.facebook.react.modules.appregistry;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.WritableMap;

public interface AppRegistry extends JavaScriptModule {
  void runApplication(String appKey, WritableMap appParameters);
}
