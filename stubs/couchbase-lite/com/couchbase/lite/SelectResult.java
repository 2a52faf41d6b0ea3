package com.couchbase.lite;

/**
 * Part of a small replacement of Couchbase Lite (not served here): all() selects the whole
 * document, which each result row holds under the database's name.
 */
public final class SelectResult {
    private SelectResult() {
    }

    public static SelectResult all() {
        return new SelectResult();
    }
}
