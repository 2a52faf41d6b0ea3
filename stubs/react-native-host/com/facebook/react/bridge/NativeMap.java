package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * Stand-in for React Native's JNI-backed map (its native library can't load on a JVM), used on the
 * test class path only. Values are kept as the bridge keeps them: null, Boolean, Double, String,
 * ReadableNativeArray and ReadableNativeMap.
 */
public abstract class NativeMap {
  final HashMap<String, Object> mValues = new HashMap<>();

  @Override
  public String toString() {
    return mValues.toString();
  }
}
