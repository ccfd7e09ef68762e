// Stand-in for React Native's NativeModule (the JavaScript engine and bridge are native code that
// cannot load in the JVM): a module JavaScript calls by its name.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  /** Called once the module is registered and the JavaScript side is running. */
  void initialize();
}
