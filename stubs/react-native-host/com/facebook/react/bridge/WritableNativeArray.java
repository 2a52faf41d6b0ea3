package com.facebook.react.bridge;

/**
 * Stand-in for React Native's JNI-backed writable array, used on the test class path only: ints
 * are stored as Double, as the bridge stores them.
 */
public class WritableNativeArray extends ReadableNativeArray implements WritableArray {

  @Override
  public void pushNull() {
    mValues.add(null);
  }

  @Override
  public void pushBoolean(boolean value) {
    mValues.add(value);
  }

  @Override
  public void pushDouble(double value) {
    mValues.add(value);
  }

  @Override
  public void pushInt(int value) {
    mValues.add((double) value);
  }

  @Override
  public void pushString(String value) {
    mValues.add(value);
  }

  @Override
  public void pushArray(ReadableArray array) {
    mValues.add(array);
  }

  @Override
  public void pushMap(ReadableMap map) {
    mValues.add(map);
  }
}
