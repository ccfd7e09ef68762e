// Stand-in for React Native's WritableNativeArray (held in native memory there): the array on a
// Java ArrayList. toString gives its JSON.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class WritableNativeArray implements WritableArray {
  final List<Object> values = new ArrayList<>();

  @Override public int size() { return values.size(); }

  @Override public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }

  @Override public void pushMap(ReadableMap map) { values.add(map); }

  Object toJson() {
    JSONArray json = new JSONArray();
    for (Object v : values) {
      json.put(Arguments.toJson(v));
    }
    return json;
  }

  @Override public String toString() { return toJson().toString(); }
}
