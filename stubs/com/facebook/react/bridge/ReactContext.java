// Stand-in for React Native's ReactContext (whose JavaScript engine and bridge are native code that
// cannot load in the JVM): the context the native modules share. It keeps the modules by name, the
// host activity and its listeners, and hands every JavaScript-module call to the JavaScript side.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactContext extends ContextWrapper {
  /** The JavaScript side: every call made through a getJSModule interface reaches it. */
  public interface JavaScriptSide {
    void call(String module, String method, Object[] args);
  }

  /**
   * By default calls are only logged, unlike React Native, where they run in its JavaScript
   * engine.
   */
  private static volatile JavaScriptSide javaScriptSide =
      (module, method, args) -> Log.i("ReactNativeJS", module + "." + method + Arrays.toString(args));

  private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
  private final CopyOnWriteArraySet<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArraySet<>();
  private final CopyOnWriteArraySet<ActivityEventListener> activityListeners = new CopyOnWriteArraySet<>();
  private WeakReference<Activity> currentActivity;
  private boolean resumed;
  private boolean active;

  public ReactContext(Context base) {
    super(base);
  }

  public static void setJavaScriptSide(JavaScriptSide side) {
    javaScriptSide = side;
  }

  /** Registers the modules and starts the JavaScript side; initialize() runs on each module. */
  public void initializeWithModules(Collection<NativeModule> modules) {
    for (NativeModule module : modules) {
      nativeModules.put(module.getName(), module);
    }
    active = true;
    for (NativeModule module : modules) {
      module.initialize();
    }
  }

  public void destroy() {
    active = false;
  }

  public boolean hasActiveCatalystInstance() {
    return active;
  }

  @SuppressWarnings("unchecked")
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    String module = jsInterface.getSimpleName();
    return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
        (proxy, method, args) -> {
          if (method.getDeclaringClass() == Object.class) {
            return method.getName().equals("equals") ? proxy == args[0]
                : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : module;
          }
          javaScriptSide.call(module, method.getName(), args == null ? new Object[0] : args);
          return null;
        });
  }

  public NativeModule getNativeModule(String moduleName) {
    return nativeModules.get(moduleName);
  }

  @SuppressWarnings("unchecked")
  public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
    // Needs no active instance, unlike React Native, which throws here when its catalyst instance
    // is missing.
    for (NativeModule module : nativeModules.values()) {
      if (nativeModuleInterface.isInstance(module)) {
        return (T) module;
      }
    }
    return null;
  }

  public Collection<NativeModule> getNativeModules() {
    return nativeModules.values();
  }

  public Activity getCurrentActivity() {
    return currentActivity == null ? null : currentActivity.get();
  }

  public boolean hasCurrentActivity() {
    return getCurrentActivity() != null;
  }

  /** A listener added while the host is resumed hears onHostResume at once. */
  public void addLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleListeners.add(listener);
    if (resumed && active) {
      // The listener hears onHostResume at once on the calling thread, unlike React Native, which
      // posts that call to its UI queue thread.
      listener.onHostResume();
    }
  }

  public void removeLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleListeners.remove(listener);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityListeners.add(listener);
  }

  public void removeActivityEventListener(ActivityEventListener listener) {
    activityListeners.remove(listener);
  }

  public void onHostResume(Activity activity) {
    currentActivity = new WeakReference<>(activity);
    resumed = true;
    for (LifecycleEventListener listener : lifecycleListeners) {
      listener.onHostResume();
    }
  }

  public void onHostPause() {
    resumed = false;
    for (LifecycleEventListener listener : lifecycleListeners) {
      listener.onHostPause();
    }
  }

  public void onHostDestroy() {
    for (LifecycleEventListener listener : lifecycleListeners) {
      listener.onHostDestroy();
    }
    // resumed is left as it was, unlike React Native, whose lifecycle state goes back to
    // before-create here.
    currentActivity = null;
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : activityListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  public void onNewIntent(Activity activity, Intent intent) {
    currentActivity = new WeakReference<>(activity);
    for (ActivityEventListener listener : activityListeners) {
      listener.onNewIntent(intent);
    }
  }
}
