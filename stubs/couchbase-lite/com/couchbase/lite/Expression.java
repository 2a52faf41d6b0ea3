package com.couchbase.lite;

import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Part of a small replacement of Couchbase Lite (not served here): a value computed from one
 * document. Numbers compare by value, and like is case-insensitive for ASCII, with % for any run of
 * characters and _ for one.
 */
public final class Expression {
    private final Function<Map<String, Object>, Object> value;

    private Expression(Function<Map<String, Object>, Object> value) {
        this.value = value;
    }

    Object evaluate(Map<String, Object> document) {
        return value.apply(document);
    }

    public static Expression property(String name) {
        return new Expression(document -> document.get(name));
    }

    public static Expression string(String value) {
        return new Expression(document -> value);
    }

    public static Expression intValue(int value) {
        return new Expression(document -> value);
    }

    public Expression equalTo(Expression other) {
        return new Expression(document -> equal(evaluate(document), other.evaluate(document)));
    }

    public Expression and(Expression other) {
        return new Expression(document -> isTrue(evaluate(document)) && isTrue(other.evaluate(document)));
    }

    public Expression or(Expression other) {
        return new Expression(document -> isTrue(evaluate(document)) || isTrue(other.evaluate(document)));
    }

    public Expression like(Expression pattern) {
        return new Expression(document -> {
            Object text = evaluate(document);
            Object like = pattern.evaluate(document);
            return text instanceof String && like instanceof String
                    && toRegex((String) like).matcher((String) text).matches();
        });
    }

    public Expression in(Expression... expressions) {
        return new Expression(document -> {
            Object left = evaluate(document);
            for (Expression expression : expressions) {
                if (equal(left, expression.evaluate(document))) {
                    return true;
                }
            }
            return false;
        });
    }

    static boolean isTrue(Object value) {
        return Boolean.TRUE.equals(value);
    }

    private static boolean equal(Object left, Object right) {
        if (left instanceof Number && right instanceof Number) {
            return ((Number) left).doubleValue() == ((Number) right).doubleValue();
        }
        return left != null && left.equals(right);
    }

    private static Pattern toRegex(String like) {
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
}
