// Stand-in for React Native's ReactNativeHost: holds the app's one ReactInstanceManager, built on
// the packages of getPackages().
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
  private final Application application;
  private ReactInstanceManager reactInstanceManager;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  public synchronized ReactInstanceManager getReactInstanceManager() {
    if (reactInstanceManager == null) {
      // getUseDeveloperSupport is never read here, unlike React Native, whose instance manager
      // builder takes it.
      reactInstanceManager = new ReactInstanceManager(application, getPackages());
    }
    return reactInstanceManager;
  }

  public synchronized boolean hasInstance() {
    return reactInstanceManager != null;
  }

  protected final Application getApplication() {
    return application;
  }

  public abstract boolean getUseDeveloperSupport();

  protected abstract List<ReactPackage> getPackages();
}
