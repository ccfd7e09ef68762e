// Stand-in for React Native's ReactInstanceManager (whose JavaScript engine is native code): builds
// the one ReactApplicationContext, asks every package for its modules and view managers, keeps them
// by name, starts the app's component on the JavaScript side and passes the host activity's
// lifecycle on to the context.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.appregistry.AppRegistry;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactInstanceManager {
  private final Application application;
  private final List<ReactPackage> packages;
  private final Map<String, ViewManager> viewManagers = new LinkedHashMap<>();
  private ReactApplicationContext currentReactContext;
  private Activity currentActivity;
  private boolean resumed;

  ReactInstanceManager(Application application, List<ReactPackage> packages) {
    this.application = application;
    this.packages = packages;
  }

  public ReactContext getCurrentReactContext() {
    return currentReactContext;
  }

  public boolean hasStartedCreatingInitialContext() {
    return currentReactContext != null;
  }

  /** Builds the context (at once: the stand-in has no JavaScript bundle to load). */
  public void createReactContextInBackground() {
    if (currentReactContext != null) {
      return;
    }
    ReactApplicationContext context = new ReactApplicationContext(application);
    List<NativeModule> modules = new ArrayList<>();
    for (ReactPackage reactPackage : packages) {
      modules.addAll(reactPackage.createNativeModules(context));
      for (ViewManager viewManager : reactPackage.createViewManagers(context)) {
        viewManagers.put(viewManager.getName(), viewManager);
      }
    }
    currentReactContext = context;
    context.initializeWithModules(modules);
    if (resumed) {
      context.onHostResume(currentActivity);
    }
  }

  public List<String> getViewManagerNames() {
    return new ArrayList<>(viewManagers.keySet());
  }

  public ViewManager createViewManager(String viewManagerName) {
    return viewManagers.get(viewManagerName);
  }

  /**
   * Creates the context itself when none exists; React Native's manager does not, and runs the app
   * on an attached root only once its background context creation has finished.
   */
  void attachRootView(ReactRootView rootView) {
    createReactContextInBackground();
    WritableMap appParameters = Arguments.createMap();
    appParameters.putInt("rootTag", rootView.getId());
    if (rootView.getAppProperties() != null) {
      appParameters.putMap("initialProps", Arguments.fromBundle(rootView.getAppProperties()));
    }
    currentReactContext.getJSModule(AppRegistry.class).runApplication(rootView.getJSModuleName(), appParameters);
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
    resumed = true;
    if (currentReactContext != null) {
      currentReactContext.onHostResume(activity);
    }
  }

  /**
   * Ignores the activity argument, unlike React Native's manager, which asserts that it is the
   * current activity before pausing.
   */
  public void onHostPause(Activity activity) {
    resumed = false;
    if (currentReactContext != null) {
      currentReactContext.onHostPause();
    }
  }

  public void onHostDestroy(Activity activity) {
    if (activity == currentActivity) {
      currentActivity = null;
      if (currentReactContext != null) {
        currentReactContext.onHostDestroy();
      }
    }
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    if (currentReactContext != null) {
      currentReactContext.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  public void onNewIntent(Intent intent) {
    if (currentReactContext != null && currentActivity != null) {
      currentReactContext.onNewIntent(currentActivity, intent);
    }
  }
}
