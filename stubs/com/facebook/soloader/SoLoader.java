// Stand-in for SoLoader, React Native's native-library loader: the stand-in runtime is all Java and
// has no native library to load.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
  /**
   * Empty here, unlike SoLoader, which sets up native library loading.
   */
  public static void init(Context context, boolean nativeExopackage) {}
}
