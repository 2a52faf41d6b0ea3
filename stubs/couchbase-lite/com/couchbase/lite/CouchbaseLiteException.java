package com.couchbase.lite;

/**
 * Part of a small replacement of Couchbase Lite (not served here): the error its calls throw.
 */
public class CouchbaseLiteException extends Exception {
    public CouchbaseLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
