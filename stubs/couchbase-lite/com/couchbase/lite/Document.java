package com.couchbase.lite;

import java.util.Map;

/**
 * Part of a small replacement of Couchbase Lite (not served here): a stored document.
 */
public class Document extends Dictionary {
    private final String id;

    Document(String id, Map<String, Object> data) {
        super(data);
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public MutableDocument toMutable() {
        return new MutableDocument(id, data);
    }
}
