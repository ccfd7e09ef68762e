// Stand-in for React Native's ReactViewGroup, the native view of JavaScript's <View>: a view group
// whose children are placed by their layout() calls (React Native's layout engine) and not by
// onLayout.
package com.facebook.react.views.view;

import android.content.Context;
import android.view.ViewGroup;

public class ReactViewGroup extends ViewGroup {
  public ReactViewGroup(Context context) {
    super(context);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {}
}
