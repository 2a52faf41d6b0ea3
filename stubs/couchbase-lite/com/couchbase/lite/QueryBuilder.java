package com.couchbase.lite;

/**
 * Part of a small replacement of Couchbase Lite (not served here): where queries start.
 */
public final class QueryBuilder {
    private QueryBuilder() {
    }

    public static Query select(SelectResult... results) {
        return new Query();
    }
}
