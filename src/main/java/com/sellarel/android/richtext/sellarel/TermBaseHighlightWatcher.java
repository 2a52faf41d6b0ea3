/*
 * Keeps highlight background spans on glossary term matches in a TextView whose text mixes plain
 * text with tag spans. A caller sets the match list, and as a TextWatcher the class redraws the
 * highlights after every edit. Each redraw removes all TermBaseHighlightSpans, strips tags from
 * the text so match indexes line up with what TermBaseMatch reports, and maps each index back into
 * the tagged text by adding the lengths of the tag spans before it.
 */
package com.sellarel.android.richtext.sellarel;

import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sellarel.android.R;
import com.sellarel.android.richtext.sellarel.spans.TagSpan;
import com.sellarel.android.richtext.sellarel.spans.TermBaseHighlightSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class TermBaseHighlightWatcher implements TextWatcher {
    private TextView textView;
    /**
     * Replaced wholesale by each setter call; the list passed in becomes this field itself, not a
     * copy.
     */
    private List<TermBaseMatch> termBaseMatches = new ArrayList<>();
    private String tagName;

    public TermBaseHighlightWatcher(TextView textView, String tagName) {
        this.textView = textView;
        this.tagName = tagName;
    }

    private String getStringWithoutTags(String editableText) {
        return Marks.MXLF_TAGS_PATTERN.matcher(editableText).replaceAll("");
    }

    /**
     * Turns an index in the tag-stripped string into an index in the tagged text, assuming each
     * TagSpan covers exactly the text the tag pattern removes. Example: in "ab[T]cd" with a tag
     * span over 2..5, the stripped index 2 ("c") becomes 2 + 3 = 5.
     */
    private static int getTermBaseMatchPositionShiftedByTags(Spannable spannable, int position, int termOffset,
                                                             boolean firstOffset) {
        int shiftedPosition = position + termOffset;

        TagSpan[] tagSpans = spannable.getSpans(position, spannable.length(), TagSpan.class);
        // getSpans gives no start order, and the loop below stops at the first tag past the
        // position, so the tags must be sorted first.
        Arrays.sort(tagSpans, new SortTagSpansByStartPosition(spannable));
        for (TagSpan tagSpan : tagSpans) {
            int spanStart = spannable.getSpanStart(tagSpan);
            // For a begin offset, a tag starting exactly at the position is skipped over so the
            // highlight starts after it; for an end offset such a tag is left outside.
            if (spanStart < shiftedPosition || (firstOffset && spanStart == shiftedPosition)) {
                int spanLength = spannable.getSpanEnd(tagSpan) - spanStart;
                shiftedPosition += spanLength;
            } else {
                break;
            }
        }
        return shiftedPosition;
    }


    private void addHighlightSpans(Spannable spannable) {
        String stringWithoutTags = getStringWithoutTags(spannable.toString());
        for (TermBaseMatch termBaseMatch : termBaseMatches) {
            // In case of fake TermBaseMatch results (unknown beginIndex)
            // there's potentially multiple ranges to highlight
            for (int termIndex : termBaseMatch.getAllBeginIndexesForText(stringWithoutTags)) {
                // The begin is found by scanning from 0, and the end is found by scanning from
                // that begin for the term's length, so tags inside the term widen the highlight.
                int begin = getTermBaseMatchPositionShiftedByTags(spannable, 0, termIndex, true);
                int end = getTermBaseMatchPositionShiftedByTags(spannable, begin, termBaseMatch.getTextLength(), false);
                spannable.setSpan(new TermBaseHighlightSpan(ContextCompat.getColor(textView.getContext(), R.color.yellowOpaque)),
                        begin,
                        end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private static void removeHighlightsSpans(Spannable spannable) {
        TermBaseHighlightSpan[] highlightSpans = spannable.getSpans(0, spannable.length(), TermBaseHighlightSpan.class);
        for (TermBaseHighlightSpan highlightSpan : highlightSpans) {
            spannable.removeSpan(highlightSpan);
        }
    }

    public void updateHighlightSpans(Spannable spannable) {
        // Removing first keeps repeated redraws from stacking duplicate spans over the same range.
        removeHighlightsSpans(spannable);
        addHighlightSpans(spannable);
    }

    public void setTermBaseMatchesAndUpdateHighlightSpans(List<TermBaseMatch> termBaseMatches) {
        // Skips the redraw only when both the old and the new list are empty.
        boolean dataChanged = this.termBaseMatches.size() != 0 ||
                termBaseMatches.size() != 0;
        this.termBaseMatches = termBaseMatches;

        CharSequence editableText = textView.getText();
        if (dataChanged && editableText instanceof Spannable) {
            updateHighlightSpans((Spannable) editableText);
        }
    }

    public void removeTermBaseHighlightSpans() {
        // Forgets the matches too, so the next text change does not bring the highlights back.
        termBaseMatches = new ArrayList<>();
        CharSequence charSequence = textView.getText();
        // Requires the view's text to be Spannable, since the cast is unchecked.
        removeHighlightsSpans((Spannable) charSequence);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // With no matches, there is nothing to redraw: the highlights were already cleared when an
        // empty list or a null prop was set.
        if (editable.length() > 0 && termBaseMatches.size() > 0) {
            updateHighlightSpans(editable);
        }
    }

    private static class SortTagSpansByStartPosition implements Comparator<TagSpan> {
        private Spannable text;

        private SortTagSpansByStartPosition(Spannable text) {
            this.text = text;
        }

        @Override
        public int compare(TagSpan firstSpan, TagSpan secondSpan) {
            int positionOfFirstSpan = text.getSpanStart(firstSpan);
            int positionOfSecondSpan = text.getSpanStart(secondSpan);
            return positionOfFirstSpan - positionOfSecondSpan;
        }
    }
}
