package com.couchbase.lite;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of a small replacement of Couchbase Lite (not served here): named values.
 */
public class Dictionary {
    final Map<String, Object> data;

    Dictionary(Map<String, Object> data) {
        this.data = new HashMap<>(data);
    }

    public Map<String, Object> toMap() {
        return new HashMap<>(data);
    }

    /** Null where the value is missing or not a string. */
    public String getString(String key) {
        Object value = data.get(key);
        return value instanceof String ? (String) value : null;
    }
}
