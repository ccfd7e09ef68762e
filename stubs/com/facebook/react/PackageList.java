// Stand-in for React Native's PackageList, which autolinking generates in a real app: the packages
// of React Native itself and of the app's npm dependencies that have native code,
// react-native-keyevent's.
package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;
import com.github.kevinejohn.keyevent.KeyEventPackage;

import java.util.ArrayList;
import java.util.Arrays;

public class PackageList {
  /**
   * The host is ignored here; React Native's generated list keeps it.
   */
  public PackageList(ReactNativeHost reactNativeHost) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(new MainReactPackage(), new KeyEventPackage()));
  }
}
