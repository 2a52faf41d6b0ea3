package com.couchbase.lite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Part of a small replacement of Couchbase Lite (not served here): selects whole documents of one
 * database that match the where expression, in the given order, skipping offset and keeping at
 * most limit of them.
 */
public final class Query {
    private static final Map<String, Object> NO_DOCUMENT = Collections.emptyMap();

    private DataSource source;
    private Expression where;
    private List<Ordering> orderings = Collections.emptyList();
    private Expression limit;
    private Expression offset;

    Query() {
    }

    public Query from(DataSource source) {
        this.source = source;
        return this;
    }

    public Query where(Expression where) {
        this.where = where;
        return this;
    }

    public Query orderBy(Ordering... orderings) {
        this.orderings = Arrays.asList(orderings);
        return this;
    }

    public Query limit(Expression limit, Expression offset) {
        this.limit = limit;
        this.offset = offset;
        return this;
    }

    public ResultSet execute() throws CouchbaseLiteException {
        List<Map<String, Object>> documents = new ArrayList<>();
        for (Map<String, Object> document : source.database.getAllDocuments()) {
            if (where == null || Expression.isTrue(where.evaluate(document))) {
                documents.add(document);
            }
        }
        for (int i = orderings.size() - 1; i >= 0; i--) {
            documents.sort(orderings.get(i));
        }
        int from = offset == null ? 0 : Math.min(documents.size(), toInt(offset));
        int to = limit == null ? documents.size() : Math.min(documents.size(), from + toInt(limit));

        List<Result> results = new ArrayList<>();
        for (Map<String, Object> document : documents.subList(from, to)) {
            results.add(new Result(source.database.getName(), new Dictionary(document)));
        }
        return new ResultSet(results);
    }

    private static int toInt(Expression expression) {
        return ((Number) expression.evaluate(NO_DOCUMENT)).intValue();
    }
}
