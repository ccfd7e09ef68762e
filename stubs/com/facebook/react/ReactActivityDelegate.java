// Stand-in for React Native's ReactActivityDelegate: creates the root view, starts the app's main
// component in it and passes the activity's lifecycle to the ReactInstanceManager.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;
  private ReactRootView reactRootView;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  protected Bundle getLaunchOptions() {
    return null;
  }

  protected ReactRootView createRootView() {
    return new ReactRootView(getContext());
  }

  protected ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) activity.getApplication()).getReactNativeHost();
  }

  public ReactInstanceManager getReactInstanceManager() {
    return getReactNativeHost().getReactInstanceManager();
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  protected void onCreate(Bundle savedInstanceState) {
    if (mainComponentName != null) {
      loadApp(mainComponentName);
    }
  }

  protected void loadApp(String appKey) {
    reactRootView = createRootView();
    reactRootView.startReactApplication(getReactInstanceManager(), appKey, getLaunchOptions());
    activity.setContentView(reactRootView);
  }

  protected void onResume() {
    getReactInstanceManager().onHostResume(activity);
  }

  protected void onPause() {
    getReactInstanceManager().onHostPause(activity);
  }

  protected void onDestroy() {
    getReactInstanceManager().onHostDestroy(activity);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    getReactInstanceManager().onActivityResult(activity, requestCode, resultCode, data);
  }

  /**
   * Always forwards and returns true here, so ReactActivity never calls super.onNewIntent; React
   * Native's delegate forwards and returns true only when the host already has an instance.
   */
  public boolean onNewIntent(Intent intent) {
    getReactInstanceManager().onNewIntent(intent);
    return true;
  }

  protected Context getContext() {
    return activity;
  }
}
