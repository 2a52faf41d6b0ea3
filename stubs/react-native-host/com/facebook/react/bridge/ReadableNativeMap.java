/*
 * Keeps values in a Java HashMap in place of React Native's native-backed map; a missing key
 * throws NoSuchKeyException only through value.
 */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for React Native's JNI-backed map, used on the test class path only: numbers are read as
 * Double, and toHashMap turns nested values into HashMap and ArrayList as the bridge does.
 */
public class ReadableNativeMap extends NativeMap implements ReadableMap {

  @Override
  public boolean hasKey(String name) {
    return mValues.containsKey(name);
  }

  @Override
  public boolean isNull(String name) {
    return value(name) == null;
  }

  @Override
  public boolean getBoolean(String name) {
    return (Boolean) value(name);
  }

  @Override
  public double getDouble(String name) {
    return (Double) value(name);
  }

  @Override
  public int getInt(String name) {
    return ((Double) value(name)).intValue();
  }

  /**
   * A missing key gives null here and in getArray and getMap, unlike React Native, which throws
   * NoSuchKeyException.
   */
  @Override
  public String getString(String name) {
    return (String) mValues.get(name);
  }

  @Override
  public ReadableNativeArray getArray(String name) {
    return (ReadableNativeArray) mValues.get(name);
  }

  @Override
  public ReadableNativeMap getMap(String name) {
    return (ReadableNativeMap) mValues.get(name);
  }

  @Override
  public ReadableType getType(String name) {
    return ReadableNativeArray.typeOf(value(name));
  }

  @Override
  public Dynamic getDynamic(String name) {
    return DynamicFromMap.create(this, name);
  }

  @Override
  public Iterator<Map.Entry<String, Object>> getEntryIterator() {
    return new HashMap<>(mValues).entrySet().iterator();
  }

  @Override
  public ReadableMapKeySetIterator keySetIterator() {
    final Iterator<String> keys = mValues.keySet().iterator();
    return new ReadableMapKeySetIterator() {
      @Override
      public boolean hasNextKey() {
        return keys.hasNext();
      }

      @Override
      public String nextKey() {
        return keys.next();
      }
    };
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> map = new HashMap<>();
    for (Map.Entry<String, Object> entry : mValues.entrySet()) {
      map.put(entry.getKey(), ReadableNativeArray.toJava(entry.getValue()));
    }
    return map;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof ReadableNativeMap && mValues.equals(((ReadableNativeMap) other).mValues);
  }

  @Override
  public int hashCode() {
    return mValues.hashCode();
  }

  private Object value(String name) {
    if (!mValues.containsKey(name)) {
      throw new NoSuchKeyException(name);
    }
    return mValues.get(name);
  }
}
