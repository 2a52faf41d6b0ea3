/*
 * Sends analytics events through Firebase, each carrying the OS release and a fixed version code
 * alongside the caller's data. init must run first, because every e overload ends in logMap, which
 * uses the static analytics instance that init sets.
 */
package com.sellarel.android.utils;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class EventLogger {
    private static FirebaseAnalytics mFirebaseAnalytics;

    public static void init(@NonNull Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Copies every map entry into the bundle as a string value under the same key.
     */
    private static void logMap(@NonNull String event, @NonNull Map<String, String>map) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        mFirebaseAnalytics.logEvent(event, bundle);

    }

    public static void e(@NonNull String event, @NonNull Map<String, String> map) {
        // Writes into the caller's map, so these two keys overwrite any entries already there and
        // stay in the map afterwards.
        map.put("OS Version", Build.VERSION.RELEASE);
        map.put("Version Code", String.valueOf(1716));
        logMap(event, map);
    }

    public static void e(@NonNull String event, @NonNull Throwable throwable) {
        Map<String,String> map = new HashMap<>();
        map.put("OS Version", Build.VERSION.RELEASE);
        map.put("Version Code", String.valueOf(1716));
        map.put("exc", throwable.getMessage());
        logMap(event, map);
    }

    public static void e(@NonNull String event, @NonNull String... messages) {
        Map<String,String> map = new HashMap<>();
        map.put("OS Version", Build.VERSION.RELEASE);
        map.put("Version Code", String.valueOf(1716));
        StringBuilder sb = new StringBuilder();
        // Each message is followed by a space, so ("a", "b") gives "a b " and no messages give an
        // empty string.
        for (String message : messages) {
            sb.append(message).append(" ");
        }
        map.put("message", sb.toString());
        logMap(event, map);
    }
}
