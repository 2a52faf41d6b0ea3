package com.couchbase.lite;

/**
 * Part of a small replacement of Couchbase Lite (not served here): one row of a query, holding the
 * selected document under the database's name.
 */
public final class Result {
    private final String key;
    private final Dictionary dictionary;

    Result(String key, Dictionary dictionary) {
        this.key = key;
        this.dictionary = dictionary;
    }

    public Dictionary getDictionary(String key) {
        return this.key.equals(key) ? dictionary : null;
    }
}
