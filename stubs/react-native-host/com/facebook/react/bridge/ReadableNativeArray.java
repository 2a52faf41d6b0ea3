/*
 * Keeps values in a Java list in place of React Native's native-backed array, so getType works out
 * each type from the value's Java class rather than from the native side.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;

/**
 * Stand-in for React Native's JNI-backed array, used on the test class path only: numbers are read
 * as Double, and toArrayList turns nested values into HashMap and ArrayList as the bridge does.
 */
public class ReadableNativeArray extends NativeArray implements ReadableArray {

  @Override
  public int size() {
    return mValues.size();
  }

  @Override
  public boolean isNull(int index) {
    return mValues.get(index) == null;
  }

  @Override
  public boolean getBoolean(int index) {
    return (Boolean) mValues.get(index);
  }

  @Override
  public double getDouble(int index) {
    return (Double) mValues.get(index);
  }

  @Override
  public int getInt(int index) {
    return ((Double) mValues.get(index)).intValue();
  }

  @Override
  public String getString(int index) {
    return (String) mValues.get(index);
  }

  @Override
  public ReadableNativeArray getArray(int index) {
    return (ReadableNativeArray) mValues.get(index);
  }

  @Override
  public ReadableNativeMap getMap(int index) {
    return (ReadableNativeMap) mValues.get(index);
  }

  @Override
  public ReadableType getType(int index) {
    return typeOf(mValues.get(index));
  }

  @Override
  public Dynamic getDynamic(int index) {
    return DynamicFromArray.create(this, index);
  }

  @Override
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> list = new ArrayList<>();
    for (Object value : mValues) {
      list.add(toJava(value));
    }
    return list;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof ReadableNativeArray && mValues.equals(((ReadableNativeArray) other).mValues);
  }

  @Override
  public int hashCode() {
    return mValues.hashCode();
  }

  static Object toJava(Object value) {
    if (value instanceof ReadableNativeMap) {
      return ((ReadableNativeMap) value).toHashMap();
    }
    if (value instanceof ReadableNativeArray) {
      return ((ReadableNativeArray) value).toArrayList();
    }
    return value;
  }

  static ReadableType typeOf(Object value) {
    if (value == null) {
      return ReadableType.Null;
    } else if (value instanceof Boolean) {
      return ReadableType.Boolean;
    } else if (value instanceof Double) {
      return ReadableType.Number;
    } else if (value instanceof String) {
      return ReadableType.String;
    } else if (value instanceof ReadableMap) {
      return ReadableType.Map;
    }
    // Any value not matched above, such as an Integer, is reported as Array here.
    return ReadableType.Array;
  }
}
