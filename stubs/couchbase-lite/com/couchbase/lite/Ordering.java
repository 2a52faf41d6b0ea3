package com.couchbase.lite;

import java.util.Comparator;
import java.util.Map;

/**
 * Part of a small replacement of Couchbase Lite (not served here): ascending order by a property,
 * missing values first, then numbers by value, then strings.
 */
public final class Ordering implements Comparator<Map<String, Object>> {
    private final Expression expression;

    private Ordering(Expression expression) {
        this.expression = expression;
    }

    public static Ordering property(String name) {
        return new Ordering(Expression.property(name));
    }

    public Ordering ascending() {
        return this;
    }

    @Override
    public int compare(Map<String, Object> first, Map<String, Object> second) {
        Object left = expression.evaluate(first);
        Object right = expression.evaluate(second);
        if (left instanceof Number && right instanceof Number) {
            return Double.compare(((Number) left).doubleValue(), ((Number) right).doubleValue());
        }
        if (left instanceof String && right instanceof String) {
            return ((String) left).compareTo((String) right);
        }
        return Integer.compare(rank(left), rank(right));
    }

    private static int rank(Object value) {
        return value == null ? 0 : value instanceof Number ? 1 : value instanceof String ? 2 : 3;
    }
}
