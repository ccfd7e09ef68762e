// Stand-in for React Native's ReactViewManager: the view manager of JavaScript's <View>.
package com.facebook.react.views.view;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

public class ReactViewManager extends ViewManager<ReactViewGroup, Object> {
  @Override
  public String getName() {
    return "RCTView";
  }

  @Override
  protected ReactViewGroup createViewInstance(ThemedReactContext reactContext) {
    return new ReactViewGroup(reactContext);
  }
}
