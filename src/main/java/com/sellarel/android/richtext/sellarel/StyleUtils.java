/*
 * Turns styled text into tag markup and picks out the five supported styling span types.
 * toMsrcTags walks the text one character at a time and records the active styles of each
 * character in a StyleDescriptor. Wherever that set changes, it writes a closing tag for the whole
 * old set and an opening tag for the whole new set. Tags are therefore never nested: one tag
 * carries the mark of every active style.
 */
package com.sellarel.android.richtext.sellarel;

import android.text.Editable;

import com.sellarel.android.richtext.sellarel.spans.BoldSpan;
import com.sellarel.android.richtext.sellarel.spans.ItalicSpan;
import com.sellarel.android.richtext.sellarel.spans.MsrcUnderlineSpan;
import com.sellarel.android.richtext.sellarel.spans.SmallSubscriptSpan;
import com.sellarel.android.richtext.sellarel.spans.SmallSuperscriptSpan;

import java.util.LinkedList;
import java.util.List;

public class StyleUtils {
    /**
     * Empty text gives an empty string. Example: text "ab" with bold only on "b" gives "a", then
     * an opening tag holding the bold mark, then "b", then the matching closing tag.
     */
    public static String toMsrcTags(Editable mEditableText) {
        if (mEditableText.length() == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        // The first character is handled before the loop so that each later character can be
        // compared with the one before it.
        StyleDescriptor beforeStyles = new StyleDescriptor(
                getTextStylingSpans(mEditableText, new Range(0, 1))
        );

        if (beforeStyles.hasAnyStyleActive()) {
            sb.append(beforeStyles.containedStylesWrappedInOpeningTag());
        }
        sb.append(mEditableText.subSequence(0, 1));

        for (int i = 1; i < mEditableText.length(); i++) {
            StyleDescriptor afterStyles = new StyleDescriptor(
                    getTextStylingSpans(mEditableText, new Range(i, i+1))
            );

            // Example: going from bold to bold plus italic closes the bold tag and opens one tag
            // holding both marks.
            sb.append(getOpeningOrClosingTagBasedOnDescriptorDifference(beforeStyles, afterStyles));

            sb.append(mEditableText.subSequence(i, i+1));

            beforeStyles = afterStyles;
        }

        // Closes whatever set is still open after the last character.
        if (beforeStyles.hasAnyStyleActive()) {
            sb.append(beforeStyles.containedStylesWrappedInClosingTag());
        }

        return sb.toString();
    }

    /**
     * Gives nothing when the two sets match. Otherwise it gives the old set's closing tag if any
     * style was on, followed by the new set's opening tag if any style is on.
     */
    private static String getOpeningOrClosingTagBasedOnDescriptorDifference(StyleDescriptor beforeStyles, StyleDescriptor afterStyles) {
        String result = "";
        if (!afterStyles.equals(beforeStyles)) {
            if (beforeStyles.hasAnyStyleActive()) {
                result += beforeStyles.containedStylesWrappedInClosingTag();
            }
            if (afterStyles.hasAnyStyleActive()) {
                result += afterStyles.containedStylesWrappedInOpeningTag();
            }

        }
        return result;
    }

    /**
     * Takes the spans of any type that getSpans returns for the range and keeps only the five
     * supported styling types, in the order getSpans gave them.
     */
    public static Object[] getTextStylingSpans(Editable editable, Range range) {
        Object[] allSpans = editable.getSpans(range.getStart(), range.getEnd(), Object.class);

        List<Object> stylingSpans = new LinkedList<>();
        for (Object span : allSpans) {
            if (isSupportedStylingSpan(span)) {
                stylingSpans.add(span);
            }
        }

        return stylingSpans.toArray();
    }

    public static boolean isSupportedStylingSpan(Object span) {
        return span instanceof BoldSpan
                || span instanceof ItalicSpan
                || span instanceof MsrcUnderlineSpan
                || span instanceof SmallSuperscriptSpan
                || span instanceof SmallSubscriptSpan;
    }

    /**
     * Records which of the five styles apply, built from an array of spans; two descriptors are
     * equal when all five flags match.
     */
    public static class StyleDescriptor {
        private boolean boldActive = false;
        private boolean italicActive = false;
        private boolean underlineActive = false;
        private boolean superscriptActive = false;
        private boolean subscriptActive = false;

        /**
         * Expects only supported styling spans, such as those from getTextStylingSpans, and any
         * other span throws. Several spans of one type simply set the same flag.
         */
        public StyleDescriptor(Object[] existingSpans) {
            for (Object existingSpan : existingSpans) {
                if (existingSpan instanceof BoldSpan) {
                    this.boldActive = true;
                } else if (existingSpan instanceof ItalicSpan) {
                    this.italicActive = true;
                } else if (existingSpan instanceof MsrcUnderlineSpan) {
                    this.underlineActive = true;
                } else if (existingSpan instanceof SmallSuperscriptSpan) {
                    this.superscriptActive = true;
                } else if (existingSpan instanceof SmallSubscriptSpan) {
                    this.subscriptActive = true;
                } else {
                    throw new RuntimeException("unsupported span: " + existingSpan.toString());
                }
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            StyleDescriptor that = (StyleDescriptor) o;

            if (boldActive != that.boldActive) return false;
            if (italicActive != that.italicActive) return false;
            if (underlineActive != that.underlineActive) return false;
            if (superscriptActive != that.superscriptActive) return false;
            return subscriptActive == that.subscriptActive;
        }

        @Override
        public int hashCode() {
            // Combines the same five flags that equals compares, so equal descriptors hash alike.
            int result = (boldActive ? 1 : 0);
            result = 31 * result + (italicActive ? 1 : 0);
            result = 31 * result + (underlineActive ? 1 : 0);
            result = 31 * result + (superscriptActive ? 1 : 0);
            result = 31 * result + (subscriptActive ? 1 : 0);
            return result;
        }

        @Override
        public String toString() {
            // Marks go out in a fixed order (bold, italic, underline, superscript, subscript), so
            // equal descriptors produce the same tag text.
            StringBuilder result = new StringBuilder();
            if (boldActive) {
                result.append(Marks.BOLD_MARK);
            }
            if (italicActive) {
                result.append(Marks.ITALICS_MARK);
            }
            if (underlineActive) {
                result.append(Marks.UNDERLINE_MARK);
            }
            if (superscriptActive) {
                result.append(Marks.SUPERSCRIPT_MARK);
            }
            if (subscriptActive) {
                result.append(Marks.SUBSCRIPT_MARK);
            }
            return result.toString();
        }

        public boolean hasAnyStyleActive() {
            return italicActive || boldActive || underlineActive || superscriptActive || subscriptActive;
        }

        /**
         * Wraps the marks of every active style in one opening tag. The callers check
         * hasAnyStyleActive first, so no empty tag is written.
         */
        public String containedStylesWrappedInOpeningTag() {
            return Marks.PAIR_START_TAG_BEGIN + toString() + Marks.PAIR_START_TAG_END;
        }

        public String containedStylesWrappedInClosingTag() {
            return Marks.PAIR_END_TAG_BEGIN + toString() + Marks.PAIR_END_TAG_END;
        }
    }
}
