package com.couchbase.lite;

import java.util.Map;

/**
 * Part of a small replacement of Couchbase Lite (not served here): a document to save.
 */
public final class MutableDocument extends Document {
    public MutableDocument(String id, Map<String, Object> data) {
        super(id, data);
    }

    public MutableDocument setString(String key, String value) {
        data.put(key, value);
        return this;
    }

    public MutableDocument setData(Map<String, Object> data) {
        this.data.clear();
        this.data.putAll(data);
        return this;
    }
}
