/*
 * Checked exception carrying only a message for failed reflective access.
 */
package com.sellarel.android.richtext.utils;

public class ReflectionException extends Exception {
    public ReflectionException(String message) {
        super(message);
    }
}
