package com.facebook.react.bridge;

/**
 * Stand-in for React Native's JNI-backed writable map, used on the test class path only: ints are
 * stored as Double, as the bridge stores them.
 */
public class WritableNativeMap extends ReadableNativeMap implements WritableMap {

  @Override
  public void putBoolean(String key, boolean value) {
    mValues.put(key, value);
  }

  @Override
  public void putDouble(String key, double value) {
    mValues.put(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    mValues.put(key, (double) value);
  }

  @Override
  public void putNull(String key) {
    mValues.put(key, null);
  }

  @Override
  public void putString(String key, String value) {
    mValues.put(key, value);
  }

  @Override
  public void putMap(String key, ReadableMap value) {
    mValues.put(key, value);
  }

  @Override
  public void putArray(String key, ReadableArray value) {
    mValues.put(key, value);
  }

  @Override
  public void merge(ReadableMap source) {
    mValues.putAll(((ReadableNativeMap) source).mValues);
  }

  @Override
  public WritableMap copy() {
    WritableNativeMap copy = new WritableNativeMap();
    copy.merge(this);
    return copy;
  }
}
