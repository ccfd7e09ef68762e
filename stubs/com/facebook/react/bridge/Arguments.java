// Stand-in for React Native's Arguments: makes maps and arrays, and turns Java values (as the
// JavaScript side sends them) into them.
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Arguments {
  public static WritableMap createMap() {
    return new WritableNativeMap();
  }

  public static WritableArray createArray() {
    return new WritableNativeArray();
  }

  public static WritableMap fromBundle(android.os.Bundle bundle) {
    java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();
    for (String key : bundle.keySet()) {
      Object value = bundle.get(key);
      // Values of any type are kept as they are, unlike React Native, which throws for types it
      // cannot convert.
      values.put(key, value instanceof android.os.Bundle ? fromBundle((android.os.Bundle) value) : value);
    }
    return makeNativeMap(values);
  }

  /** Maps, lists, strings, numbers, booleans and nulls, nested as JSON values are. */
  @SuppressWarnings("unchecked")
  public static WritableNativeMap makeNativeMap(Map<String, Object> objects) {
    WritableNativeMap map = new WritableNativeMap();
    for (Map.Entry<String, Object> e : objects.entrySet()) {
      map.values.put(e.getKey(), fromJava(e.getValue()));
    }
    return map;
  }

  public static WritableNativeArray makeNativeArray(List<?> objects) {
    WritableNativeArray array = new WritableNativeArray();
    for (Object o : objects) {
      array.values.add(fromJava(o));
    }
    return array;
  }

  @SuppressWarnings("unchecked")
  private static Object fromJava(Object o) {
    if (o instanceof WritableNativeMap || o instanceof WritableNativeArray) {
      return o;
    }
    if (o instanceof Map) {
      return makeNativeMap((Map<String, Object>) o);
    }
    if (o instanceof List) {
      return makeNativeArray((List<?>) o);
    }
    if (o instanceof Number && !(o instanceof Integer)) {
      return ((Number) o).doubleValue();
    }
    return o;
  }

  static Object toJson(Object o) {
    if (o instanceof WritableNativeMap) {
      return ((WritableNativeMap) o).toJson();
    }
    if (o instanceof WritableNativeArray) {
      return ((WritableNativeArray) o).toJson();
    }
    return o == null ? JSONObject.NULL : o;
  }
}
