// Stand-in for React Native's WritableNativeMap (held in native memory there): the map on a Java
// LinkedHashMap. toString gives its JSON.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class WritableNativeMap implements WritableMap {
  final Map<String, Object> values = new LinkedHashMap<>();

  private Object value(String name) {
    if (!values.containsKey(name)) {
      // A missing key throws IllegalArgumentException here, unlike React Native, which throws its
      // NoSuchKeyException.
      throw new IllegalArgumentException("No key \"" + name + "\" in the map");
    }
    return values.get(name);
  }

  @Override public boolean hasKey(String name) { return values.containsKey(name); }

  @Override public boolean getBoolean(String name) { return (Boolean) value(name); }

  @Override public double getDouble(String name) { return ((Number) value(name)).doubleValue(); }

  @Override public int getInt(String name) { return ((Number) value(name)).intValue(); }

  @Override public String getString(String name) { return (String) value(name); }

  @Override public ReadableArray getArray(String name) { return (ReadableArray) value(name); }

  @Override public ReadableMap getMap(String name) { return (ReadableMap) value(name); }

  @Override public void putBoolean(String key, boolean value) { values.put(key, value); }

  @Override public void putDouble(String key, double value) { values.put(key, value); }

  @Override public void putInt(String key, int value) { values.put(key, value); }

  @Override public void putString(String key, String value) { values.put(key, value); }

  @Override public void putArray(String key, ReadableArray value) { values.put(key, value); }

  @Override public void putMap(String key, ReadableMap value) { values.put(key, value); }

  /**
   * Nested maps and arrays stay as they are, unlike React Native, which turns them into HashMaps
   * and ArrayLists.
   */
  @Override public java.util.HashMap<String, Object> toHashMap() { return new java.util.HashMap<>(values); }

  Object toJson() {
    JSONObject json = new JSONObject();
    try {
      for (Map.Entry<String, Object> e : values.entrySet()) {
        json.put(e.getKey(), Arguments.toJson(e.getValue()));
      }
    } catch (org.json.JSONException e) {
      throw new IllegalStateException(e);
    }
    return json;
  }

  @Override public String toString() { return toJson().toString(); }
}
