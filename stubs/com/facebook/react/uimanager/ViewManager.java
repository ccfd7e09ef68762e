// Stand-in for React Native's ViewManager: creates the native view for a JavaScript component and
// sets its props through the manager's @ReactProp setters.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class ViewManager<T extends View, C> {
  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  public T createView(ThemedReactContext reactContext) {
    // Only creates the view, unlike React Native, whose createView also sets the tag and adds
    // event emitters.
    return createViewInstance(reactContext);
  }

  /** Calls, for each prop, the setter whose @ReactProp has its name; unknown props are ignored. */
  public void updateProperties(T view, ReadableMap props) {
    for (String name : props.toHashMap().keySet()) {
      for (Method method : getClass().getMethods()) {
        ReactProp prop = method.getAnnotation(ReactProp.class);
        if (prop == null || !prop.name().equals(name) || method.getParameterCount() != 2) {
          continue;
        }
        try {
          method.invoke(this, view, propValue(props, name, method.getParameterTypes()[1]));
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
          throw new RuntimeException("Error while updating prop " + name, e.getCause());
        }
      }
    }
  }

  private static Object propValue(ReadableMap props, String name, Class<?> type) {
    // Null values get no @ReactProp default here, unlike React Native, which passes the setter's
    // declared default.
    if (type == boolean.class || type == Boolean.class) return props.getBoolean(name);
    if (type == int.class || type == Integer.class) return props.getInt(name);
    if (type == float.class || type == Float.class) return (float) props.getDouble(name);
    if (type == double.class || type == Double.class) return props.getDouble(name);
    if (type == String.class) return props.getString(name);
    if (type == ReadableArray.class) return props.getArray(name);
    if (type == ReadableMap.class) return props.getMap(name);
    throw new IllegalArgumentException("Unsupported prop type " + type + " for " + name);
  }
}
