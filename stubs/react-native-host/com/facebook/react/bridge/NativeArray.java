package com.facebook.react.bridge;

import java.util.ArrayList;

/**
 * Stand-in for React Native's JNI-backed array (its native library can't load on a JVM), used on
 * the test class path only. Values are kept as in NativeMap.
 */
public abstract class NativeArray implements NativeArrayInterface {
  final ArrayList<Object> mValues = new ArrayList<>();

  @Override
  public String toString() {
    return mValues.toString();
  }
}
