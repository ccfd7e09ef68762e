// Stand-in for react-native-gesture-handler's RNGestureHandlerEnabledRootView (its npm package needs
// the real React Native): the root view, whose touch handling is JavaScript's gesture system.
package com.swmansion.gesturehandler.react;

import android.content.Context;

import com.facebook.react.ReactRootView;

public class RNGestureHandlerEnabledRootView extends ReactRootView {
  public RNGestureHandlerEnabledRootView(Context context) {
    super(context);
  }
}
