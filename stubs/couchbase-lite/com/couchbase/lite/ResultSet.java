package com.couchbase.lite;

import java.util.Iterator;
import java.util.List;

/**
 * Part of a small replacement of Couchbase Lite (not served here): the rows of a query.
 */
public final class ResultSet implements Iterable<Result> {
    private final List<Result> results;

    ResultSet(List<Result> results) {
        this.results = results;
    }

    @Override
    public Iterator<Result> iterator() {
        return results.iterator();
    }
}
