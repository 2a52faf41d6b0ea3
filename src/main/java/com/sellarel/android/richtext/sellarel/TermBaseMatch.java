package com.sellarel.android.richtext.sellarel;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.sellarel.android.utils.EventLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * One term base hit: the term text and its begin index in the tag-free text. A begin index of -1
 * marks a fake term whose position is unknown.
 */
public class TermBaseMatch {

    /**
     * One Unicode separator, symbol or punctuation char counts as a word boundary.
     */
    public static final Pattern WORD_SEPARATOR_PATTERN = Pattern.compile("[\\p{Z}\\p{S}\\p{P}]");

    private int beginIndex;

    @NonNull
    private String text;

    public TermBaseMatch(int beginIndex, @NonNull String text) {
        this.beginIndex = beginIndex;
        this.text = text;
    }

    public int getBeginIndex() {
        // A fake term reports 0, so it passes isValid and searches start at the beginning.
        return isFakeTerm() ? 0 : beginIndex;
    }

    /**
     * TermBase term match result may not have the `beginIndex` set to real index of the term in the text.
     * In case of `beginIndex` of -1, we return the position of the first found result.
     *
     * @param text the text to search the term in.
     * @return if parameter `text` contains substring at the specified `beginIndex`, return `beginIndex`.
     * For a fake term return the first index of the term match in the text. Otherwise return -1.
     */
    public int getBeginIndexForText(String text) {
        int termBegin = -1;

        if (isValid()) {
            // A real term counts only if found exactly at its begin index.
            termBegin = text.indexOf(getText(), getBeginIndex());
            // Return -1 if original termBegin is invalid, so the highlight will not happen.
            if (termBegin != getBeginIndex() && !isFakeTerm()) {
                termBegin = -1;
            }
        }

        return termBegin;
    }

    /**
     * @param text the text to search the term in.
     * @return if parameter `text` contains substring at the specified `beginIndex`, return `beginIndex`.
     * For a fake term return all beginIndexes of whole-word term matches in the text. Otherwise return an empty list.
     */
    public ArrayList<Integer> getAllBeginIndexesForText(String text) {
        ArrayList<Integer> beginIndexes = new ArrayList<Integer>();

        if (isValid()) {
            if (isFakeTerm()) {
                int termLength = getText().length();
                // Searching resumes after each hit, so overlapping occurrences are not reported.
                // Example: "ab" in "ab ab" gives 0 and 3, but in "abab" neither hit is bounded by
                // separators, so it gives none.
                int termBegin = text.indexOf(getText());

                while (termBegin >= 0) {
                    int nextIndex = termBegin + termLength;
                    // The start of the text counts as a boundary.
                    boolean startsWithBoundaryChar = (termBegin == 0 || WORD_SEPARATOR_PATTERN.matcher(text.substring(termBegin - 1, termBegin)).matches());
                    // The end of the text counts as a boundary.
                    boolean endsWithBoundaryChar = (nextIndex >= text.length() || WORD_SEPARATOR_PATTERN.matcher(text.substring(nextIndex, nextIndex + 1)).matches());

                    if (startsWithBoundaryChar && endsWithBoundaryChar) {
                        beginIndexes.add(termBegin);
                    }

                    termBegin = text.indexOf(getText(), nextIndex);
                }

            } else {
                int termBegin = getBeginIndexForText(text);
                if (termBegin >= 0) {
                    beginIndexes.add(termBegin);
                }
            }
        }

        return beginIndexes;
    }

    /**
     * Checks whether this term match has no known `beginIndex` (highlights every whole-word occurrence of the term in the text).
     *
     * @return true if the `beginIndex` is -1
     */
    public boolean isFakeTerm() {
        return beginIndex == -1;
    }

    @NonNull
    public String getText() {
        return text;
    }

    public int getTextLength() {
        return text.length();
    }

    public boolean isValid() {
        // Non-empty text is required. An empty term would make indexOf return the same index
        // forever in the fake-term loop. Begin indexes below -1 are invalid.
        return getBeginIndex() >= 0 && getTextLength() > 0;
    }

    /**
     * Creates a TermBaseMatch from javascript json object.
     *
     * @param result javascript json object parsed as a ReadableMap
     * @return TermBaseMatch from javascript object
     */
    public static TermBaseMatch fromJson(ReadableMap result) {
        // A null beginIndex makes a fake term.
        int beginIndex = !result.isNull("beginIndex") ? result.getInt("beginIndex") : -1;
        String text = result.getString("text");

        return new TermBaseMatch(beginIndex, text);
    }

    public static List<TermBaseMatch> getTermBaseMatches(String tag, ReadableArray termBaseMatches) {
        List<TermBaseMatch> termBaseMatchList = new ArrayList<TermBaseMatch>(termBaseMatches.size());
        for (int i = 0; i < termBaseMatches.size(); i++) {
            ReadableMap result = termBaseMatches.getMap(i);
            try {
                // An entry that fails to parse is logged and dropped, so the list can be shorter
                // than the input.
                termBaseMatchList.add(TermBaseMatch.fromJson(result));
            } catch (NullPointerException | IllegalArgumentException ex) {
                EventLogger.e(tag, "Failed to parse cat result match: " + ex.getMessage());
            }
        }
        return termBaseMatchList;
    }
}
