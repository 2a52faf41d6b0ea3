/*
 * Adds spans of a style class to a range only where the text has neither that class nor a TagSpan.
 * It first marks, for each offset of the range, whether a matching span covers it, then sets one
 * new span over each maximal run of unmarked offsets.
 */
package com.sellarel.android.richtext.sellarel;

import android.text.Spannable;
import android.text.Spanned;

import com.sellarel.android.richtext.sellarel.spans.TagSpan;

import java.util.HashSet;
import java.util.Set;

public class SpanHelper {
    /**
     * @return boolean array filled with elements corresponding to each index in the selection range
     * and having a value of true if there is a span of one of desiredSpanClasses applied to that index
     **/
    private static boolean[] findIndicesInRangeThatHaveSpans(Spannable spannable, Range range, Set<Class> desiredSpanClasses) {
        // Offsets are relative to the range start, and a span reaching outside the range is
        // clamped to it. Example: range 10..15 and span 8..12 mark relative indices 0 and 1, which
        // are offsets 10 and 11.
        int selectionStart = range.getStart();
        int selectionEnd = range.getEnd();
        int selectionLength = selectionEnd - selectionStart;

        boolean[] indicesWithSpan = new boolean[selectionLength];
        Object[] existingSpans = getAllSpans(spannable, range.getStart(), range.getEnd());

        for (Object span : existingSpans) {
            if (isSpanTypeOrSubtypeOf(span, desiredSpanClasses)) {
                int spanStart = spannable.getSpanStart(span);
                int spanEnd = spannable.getSpanEnd(span);

                int spanRelativeStart = spanStart - selectionStart;
                int spanRelativeEnd = spanEnd - selectionStart;

                for (int relativeIdx = Math.max(0, spanRelativeStart); relativeIdx < Math.min(selectionLength, spanRelativeEnd); relativeIdx++) {
                    indicesWithSpan[relativeIdx] = true;
                }
            }
        }

        return indicesWithSpan;
    }

    /**
     * Matches subclasses too, since isAssignableFrom accepts any subtype.
     */
    private static boolean isSpanTypeOrSubtypeOf(Object span, Set<Class> desiredSpanClasses) {
        for (Class spanClass : desiredSpanClasses) {
            if (spanClass.isAssignableFrom(span.getClass())) {
                return true;
            }
        }
        return false;
    }

    private static Object[] getAllSpans(Spannable spannable, int start, int end) {
        return spannable.getSpans(start, end, Object.class);
    }

    /**
     * TagSpan is always counted as covered, so the style is never laid over tag text. Example:
     * range 0..6 with offsets 2 and 3 covered gives new spans 0..2 and 4..6.
     */
    public static void setStyleToRangesWhereItIsNotAlreadyPresent(Spannable spannable, Range range, Class styleClass, int flags) {
        Set<Class> desiredSpans = new HashSet<>();
        desiredSpans.add(styleClass);
        desiredSpans.add(TagSpan.class);

        boolean[] indicesWithSpan = findIndicesInRangeThatHaveSpans(spannable, range, desiredSpans);

        int selectionStart = range.getStart();
        int selectionEnd = range.getEnd();

        int rangeStart = selectionStart;
        // Skips the covered offsets at the start of the range.
        for (rangeStart = selectionStart; rangeStart < selectionEnd && indicesWithSpan[rangeStart - selectionStart]; rangeStart++) {
        }
        int rangeEnd;
        while (rangeStart < selectionEnd) {
            rangeEnd = rangeStart;
            while (rangeEnd < selectionEnd && !indicesWithSpan[rangeEnd - selectionStart])
                rangeEnd++;
            if (rangeEnd == rangeStart)
                return;

            spannable.setSpan(RichTextFormatter.objectForClass(styleClass), rangeStart, rangeEnd, flags);
            // rangeEnd is a covered offset here, so the scan resumes one past it and then skips
            // any further covered offsets.
            rangeStart = rangeEnd + 1;
            while (rangeStart < selectionEnd && indicesWithSpan[rangeStart - selectionStart])
                rangeStart++;
        }
    }

    /**
     * The default INCLUSIVE_INCLUSIVE flags let the span grow with text typed at either edge.
     */
    public static void setStyleToRangesWhereItIsNotAlreadyPresent(Spannable spannable, Range range, Class styleClass) {
        setStyleToRangesWhereItIsNotAlreadyPresent(spannable, range, styleClass, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }
}
