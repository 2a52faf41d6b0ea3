/*
 * Gives reflective read, write and call access to one fixed instance, including its private
 * members, by looking them up on a chosen class. Fields and methods are resolved through two
 * private lookups that call setAccessible once and cache the result in this helper, so repeated
 * accesses can skip the lookup. Field writes log and swallow failures, while reads and invocations
 * wrap them in ReflectionException.
 */
package com.sellarel.android.richtext.utils;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ReflectionHelper<I> {

    private static final String TAG = ReflectionHelper.class.getSimpleName();
    @NonNull
    private Map<String, Field> fieldCache = new HashMap<>();
    @NonNull
    private Map<Pair<String, Class<?>[]>, Method> methodCache = new HashMap<>();
    @NonNull
    private I targetInstance;
    /**
     * May be a supertype of the instance's class; lookups use getDeclaredField and
     * getDeclaredMethod, which see only members declared on this exact class, not inherited ones.
     */
    @NonNull
    private Class<? super I> targetClass;

    /**
     * @param targetInstance instance of I
     * @param targetClass Class of I
     */
    public ReflectionHelper(@NonNull I targetInstance, @NonNull Class<? super I> targetClass) {
        this.targetInstance = targetInstance;
        this.targetClass = targetClass;
    }

    /**
     * Best-effort write: a missing field or denied access is logged as a warning and otherwise
     * ignored, so callers get no signal that the value was not set.
     */
    public void trySetFieldValue(@NonNull String fieldName, Object value) {
        try {
            Field field = findFieldAndMakeItAccessible(fieldName);
            field.set(targetInstance, value);
        } catch (@NonNull NoSuchFieldException | IllegalAccessException e) {
            Log.w(TAG, "Failed to set field value: " + e.getMessage());
        }

    }

    public Object getFieldValue(@NonNull String fieldName) throws ReflectionException {
        try {
            Field field = findFieldAndMakeItAccessible(fieldName);
            return field.get(targetInstance);
        } catch (@NonNull NoSuchFieldException | IllegalAccessException e) {
            throw new ReflectionException(e.getMessage());
        }
    }

    private Field findFieldAndMakeItAccessible(String fieldName) throws NoSuchFieldException {
        Field field = fieldCache.get(fieldName);
        if (field == null) {
            field = targetClass.getDeclaredField(fieldName);
            field.setAccessible(true);
            fieldCache.put(fieldName, field);
        }

        return field;
    }

    public Object invokeMethodWithNoParams(String methodName) throws ReflectionException {
        // A null parameter type array makes getDeclaredMethod match a zero-argument method, and
        // the empty varargs pass no arguments to it.
        return invokeMethod(methodName, null);
    }

    public Object invokeMethod(@NonNull String methodName, @Nullable Class<?>[] parameterTypes, Object... args)
                    throws ReflectionException {
        try {
            Method method = findMethodAndMakeItAccessible(methodName, parameterTypes);
            return method.invoke(targetInstance, args);
        } catch (@NonNull IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new ReflectionException(e.getMessage());
        }
    }

    private Method findMethodAndMakeItAccessible(String methodName, Class<?>... parameterTypes) throws NoSuchMethodException {
        Pair<String, Class<?>[]> key = new Pair<>(methodName, parameterTypes);
        Method method = methodCache.get(key);

        if (method == null) {
            // Throws NoSuchMethodException before anything is put in the cache, so a failed lookup
            // is tried again on the next call.
            method = targetClass.getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
            methodCache.put(key, method);
        }
        return method;
    }
}
