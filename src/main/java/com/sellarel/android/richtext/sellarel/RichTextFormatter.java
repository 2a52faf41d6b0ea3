/*
 * Edits the text of a SellarelEditText in two ways: it inserts tag markup, with each tag covered
 * by a TagSpan, and it toggles styling spans such as bold or superscript over a range. Tag
 * insertions run inside a batch edit bracketed by beginInserting and endInserting. That pair
 * raises and clears a shared flag and then tells each registered SpansChangedListener which
 * offsets changed, while toggling notifies the same listeners directly. When tags are inserted or
 * parsed text is pasted in, styling spans are cut back so they no longer cover tag text but still
 * cover the text on either side. Pieces of a split span are re-created through SpanHelper, which
 * fills only gaps that hold neither that style nor a tag.
 */
package com.sellarel.android.richtext.sellarel;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.sellarel.android.richtext.sellarel.spans.SmallSubscriptSpan;
import com.sellarel.android.richtext.sellarel.spans.SmallSuperscriptSpan;
import com.sellarel.android.richtext.sellarel.spans.TagSpan;
import com.sellarel.android.richtext.textinput.SellarelEditText;
import com.sellarel.android.utils.EventLogger;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class RichTextFormatter {

    /**
     * The edit text whose selection and editable content the operations read and change.
     */
    private final SellarelEditText editText;
    /**
     * Listeners told of the changed offsets after each tag insertion and each toggle, called in
     * the order they were registered.
     */
    private List<SpansChangedListener> onSpansChangedListeners = new ArrayList<>();
    /**
     * True only between beginInserting and endInserting, and read through areTagsBeingInserted()
     * while the edits of a tag insertion are in progress.
     */
    private boolean areTagsBeingInserted = false;

    public RichTextFormatter(SellarelEditText editText) {
        this.editText = editText;
    }


    public boolean areTagsBeingInserted() {
        return areTagsBeingInserted;
    }

    /**
     * The bounds are ordered with min and max because the edit text's selection start can lie
     * after its end when the user selects backwards.
     */
    private int getSelectionStart() {
        return Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
    }

    private int getSelectionEnd() {
        return Math.max(editText.getSelectionStart(), editText.getSelectionEnd());
    }

    private Editable getEditableText() {
        return editText.getEditableText();
    }

    /**
     * Appends every tag at the selection end, ignoring any selection, and reports the range from
     * the old end to the new cursor. Example: end 5 and tags totalling 7 characters report 5..12.
     */
    public void insertAllTags(String[] tags) {
        beginInserting();
        int endBeforeAppend = getSelectionEnd();
        appendTagsAfterSelectionEnd(tags);
        int endAfterAppend = getSelectionEnd();
        endInserting(endBeforeAppend, endAfterAppend);
    }

    /**
     * Accepts one tag or an opening/closing pair, and anything else throws. At a cursor, the tag
     * (or only the opening tag of a pair) is inserted there. With a selection, a pair wraps it,
     * while a single tag is dropped and no listener is told.
     */
    public void insertSingleOrPairedTags(String[] tags) {
        final int selectionStart = getSelectionStart();
        final int selectionEnd = getSelectionEnd();
        if (tags.length == 1 || Marks.isPairOfMarks(tags)) {
            final boolean shouldInsert;
            if (selectionStart != selectionEnd) {
                // There is a selection
                if (tags.length > 1) {
                    shouldInsert = true;
                } else {
                    shouldInsert = false;
                }
            } else {
                shouldInsert = true;
            }

            if (shouldInsert) {
                beginInserting();
                int endAfterInsertion = insertTagsInRange(tags, selectionStart, selectionEnd);
                // Listeners get the range from the old selection start to the new cursor, so a
                // wrap reports the wrapped text together with both tags.
                endInserting(selectionStart, endAfterInsertion);
            }
        } else {
            throw new IllegalArgumentException("insertSingleOrPairedTags got unexpected tags:" + joinTags(tags));
        }
    }

    /**
     * Opens the batch edit before setting the flag. endInserting must follow, or the batch stays
     * open and the flag stays true.
     */
    private void beginInserting() {
        editText.beginBatchEdit();
        areTagsBeingInserted = true;
    }

    /**
     * Closes the batch edit and clears the flag before the listeners run, so listeners see the
     * finished text and a false flag.
     */
    private void endInserting(int selectionStart, int endAfterInsertion) {
        editText.endBatchEdit();
        areTagsBeingInserted = false;

        for (SpansChangedListener spansChangedListener : onSpansChangedListeners) {
            spansChangedListener.onSpansChanged(
                    getEditableText(),
                    selectionStart,
                    endAfterInsertion
            );
        }

    }

    /**
     * Chooses between inserting at the cursor and wrapping a selection, and returns the offset
     * where the cursor ends up.
     */
    private int insertTagsInRange(String[] tags, int selectionStart, int selectionEnd) {
        boolean isSingleCursorSelection = selectionStart == selectionEnd;

        if (isSingleCursorSelection) {
            String[] unpairedTags;
            if (Marks.isPairOfMarks(tags)) {
                // A pair at a bare cursor inserts only its opening tag.
                unpairedTags = new String[] { tags[0] };
            } else {
                unpairedTags = tags;
            }

            return insertTagsIntoEmptySelection(unpairedTags);
        } else {
            if (Marks.isPairOfMarks(tags)) {
                return wrapPairedTagsAroundNonEmptySelection(tags);
            } else {
                // A selection with tags that are not a pair changes nothing, and the old selection
                // end is returned so the reported range is the selection itself.
                EventLogger.e("insertTagsInRange", "insertTagsInRange got invalid params " + joinTags(tags));
                return selectionEnd;
            }
        }
    }

    /**
     * Inserts the tags as one string at the selection end and strips styling from the inserted
     * stretch. It then covers each tag with its own TagSpan, in order, and puts the cursor after
     * them. Example: end 10 and tags of lengths 3 and 4 give spans 10..13 and 13..17 and cursor
     * 17.
     */
    private int appendTagsAfterSelectionEnd(String[] tags) {
        String joinedTags = joinTags(tags);
        Editable editableText = getEditableText();
        int originalEnd = getSelectionEnd();
        editableText.insert(originalEnd, joinedTags);

        int insertedTagEnd = originalEnd + joinedTags.length();

        // The inserted characters may take on surrounding styling spans, so this cuts those spans
        // out of the tags while keeping the style on either side.
        removeSpansInSelectionWhileKeepingBorderingSpans(
                editableText,
                originalEnd,
                insertedTagEnd
        );

        int tagStart = originalEnd;
        for (String tag : tags) {
            TagSpan span = MsrcTagParser.getTagSpanForMark(tag, editText);
            int end = tagStart + tag.length();
            // EXCLUSIVE_EXCLUSIVE keeps a tag span from growing over text typed at either of its
            // edges.
            editableText.setSpan(span, tagStart, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tagStart = end;
        }
        editText.setSelection(insertedTagEnd);
        return insertedTagEnd;
    }


    /**
     * Inserts the closing tag at the selection end first, so the start offset is still valid when
     * the opening tag goes in. Each tag is stripped of styling and given a TagSpan. Example: for
     * selection 4..9 with tags of lengths 3 and 4, the closing tag lands at 9..13, the opening tag
     * at 4..7, and the cursor at 16 = 9 + 3 + 4.
     */
    private int wrapPairedTagsAroundNonEmptySelection(String[] tags) {
        if (getSelectionStart() == getSelectionEnd()) {
            throw new IllegalArgumentException("wrapPairedTagsAroundNonEmptySelection expects nonempty selection");
        }

        Editable editableText = getEditableText();

        int endOfSelection = getSelectionEnd();
        String endTag = tags[1];
        editableText.insert(endOfSelection, endTag);

        removeSpansInSelectionWhileKeepingBorderingSpans(
                editableText,
                endOfSelection,
                endOfSelection + endTag.length()
        );

        editableText.setSpan(
                MsrcTagParser.getTagSpanForMark(endTag, editText),
                endOfSelection,
                endOfSelection + endTag.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        // This is read after the closing tag went in, and an insertion at the end does not move
        // the start, which lies before it.
        int startOfSelection = getSelectionStart();
        String startTag = tags[0];
        editableText.insert(startOfSelection, startTag);

        removeSpansInSelectionWhileKeepingBorderingSpans(
                editableText,
                startOfSelection,
                startOfSelection + startTag.length()
        );

        editableText.setSpan(
                MsrcTagParser.getTagSpanForMark(startTag, editText),
                startOfSelection,
                startOfSelection + startTag.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        // The original end has shifted by the opening tag's length, and the closing tag follows
        // it.
        int endAfterInsertion = endOfSelection + startTag.length() + endTag.length();
        editText.setSelection(endAfterInsertion);

        return endAfterInsertion;
    }

    /**
     * Guards the cursor-only case, then inserts at the cursor the same way
     * appendTagsAfterSelectionEnd does.
     */
    private int insertTagsIntoEmptySelection(String[] tags) {
        if (getSelectionStart() != getSelectionEnd()) {
            throw new IllegalArgumentException("insertTagsIntoEmptySelection expects empty selection");
        }

        return appendTagsAfterSelectionEnd(tags);
    }

    /**
     * Concatenates the tags with no separator.
     */
    private static String joinTags(String[] tags) {
        StringBuilder sb = new StringBuilder();
        for (String tag : tags) {
            sb.append(tag);
        }
        return sb.toString();
    }

    /**
     * For each styling span overlapping the range, removes the span and re-adds its class over the
     * part before the range and the part after it, skipping offsets that already hold that class
     * or a tag. Example: bold 2..10 and range 5..7 leave bold 2..5 and 7..10.
     */
    private void removeSpansInSelectionWhileKeepingBorderingSpans(Editable editableText, int selectionStart, int selectionEnd) {
        Range range = new Range(selectionStart, selectionEnd);
        Object[] stylingSpans = StyleUtils.getTextStylingSpans(
                editableText,
                range
        );

        for (Object oldStyleSpan : stylingSpans) {
            int start = editableText.getSpanStart(oldStyleSpan);
            int end = editableText.getSpanEnd(oldStyleSpan);

            Class c = oldStyleSpan.getClass();
            editableText.removeSpan(oldStyleSpan);
            SpanHelper.setStyleToRangesWhereItIsNotAlreadyPresent(getEditableText(), new Range(start, selectionStart), c);
            SpanHelper.setStyleToRangesWhereItIsNotAlreadyPresent(getEditableText(), new Range(selectionEnd, end), c);
        }
    }

    /**
     * Replaces rangeStart..rangeEnd with spanned text, then cuts styling spans out of any tag text
     * in the new content.
     */
    private void spanAwareTextReplace(Editable editableText, int rangeStart, int rangeEnd, Spanned desiredNewText) {
        // Captured before the deletion: whether the replaced text follows a space.
        boolean isWordSplit = rangeStart > 0 && editableText.charAt(rangeStart - 1) == ' ';
        editableText.replace(rangeStart, rangeEnd, "");

        // With a zero-length range, this visits the styling spans that touch the deletion point.
        for(Object s : StyleUtils.getTextStylingSpans(editableText, new Range(rangeStart, rangeStart))) {
            int start = editableText.getSpanStart(s);
            int end = editableText.getSpanEnd(s);

            // Spans emptied by the deletion are dropped.
            if (start == end) {
                editableText.removeSpan(s);
            } else if (start == rangeStart) {
                Class c = s.getClass();
                editableText.removeSpan(s);

                int spanFlag;
                if (isWordSplit) {
                    spanFlag = Spanned.SPAN_INCLUSIVE_INCLUSIVE;
                } else {
                    spanFlag = Spanned.SPAN_EXCLUSIVE_INCLUSIVE;
                }

                SpanHelper.setStyleToRangesWhereItIsNotAlreadyPresent(
                        getEditableText(),
                        new Range(start, end),
                        c,
                        spanFlag
                );
            }
        }

        editableText.replace(rangeStart, rangeStart, desiredNewText);

        // Tag text in the inserted content must carry no style.
        sanitizeInsertedTagSpans(editableText, rangeStart, rangeStart + desiredNewText.length());
    }

    /**
     * For each TagSpan overlapping the range, strips styling from the tag's whole extent,
     * including any part outside the range.
     */
    private void sanitizeInsertedTagSpans(Editable editableText, int rangeStart, int rangeEnd) {
        for (TagSpan s : editableText.getSpans(rangeStart, rangeEnd, TagSpan.class)) {
            int spanStart = editableText.getSpanStart(s);
            int spanEnd = editableText.getSpanEnd(s);

            removeSpansInSelectionWhileKeepingBorderingSpans(
                    editableText,
                    spanStart,
                    spanEnd
            );
        }
    }

    /**
     * Parses the markup into spanned text with MsrcTagParser and puts it in place of the
     * selection, all within one tag-insertion batch. Listeners get the range from the selection
     * start to the end of the new text. Example: selection 3..8 replaced by parsed text of length
     * 6 reports 3..9.
     */
    public void insertCatResult(String catResult) {
        beginInserting();
        int selectionStart = getSelectionStart();
        int selectionEnd = getSelectionEnd();

        Editable editableText = getEditableText();
        Spanned catResultParsed = new MsrcTagParser(editText).fromMsrcTags(new SpannableString(catResult));

        spanAwareTextReplace(editableText, selectionStart, selectionEnd, catResultParsed);

        int end = selectionStart + catResultParsed.length();
        endInserting(selectionStart, end);
    }

    /**
     * Toggles over the ordered current selection; an empty selection gives an empty range.
     */
    public void toggleStyleInCurrentSelection(Class styleClass) {
        toggleStyle(styleClass, new Range(getSelectionStart(), getSelectionEnd()));
    }

    public void toggleStyle(Class styleClass, int selectionStart, int selectionEnd) {
        toggleStyle(styleClass, new Range(selectionStart, selectionEnd));
    }

    /**
     * If styleClass occurs anywhere in the range, it is removed there and kept outside the range.
     * Otherwise it is added over the range wherever neither it nor a tag already is, and when
     * superscript is added over subscript, or the reverse, the opposite style is removed in the
     * range and kept outside it. Listeners are notified with the range even if nothing changed.
     */
    private void toggleStyle(Class styleClass, Range range) {
        // Fetched once before any removal, so spans that the loop cuts or removes are still
        // visited.
        Object[] currentSpans = StyleUtils.getTextStylingSpans(
                getEditableText(),
                range
        );

        boolean styleAlreadyInSelection = spanExistsInSelection(styleClass, range);
        // Set when one script style is toggled while the opposite script style occurs in the
        // range.
        boolean isTurningOnSuperscriptOrSubscriptWhenTurningOffTheOther = doSubAndSuperscriptNeedToBeSwitched(styleClass, range);

        for (Object maybeOldStyleSpan : currentSpans) {
            int oldStyleSpanStart = getEditableText().getSpanStart(maybeOldStyleSpan);
            int oldStyleSpanEnd = getEditableText().getSpanEnd(maybeOldStyleSpan);
            Class classOfOldSpan = maybeOldStyleSpan.getClass();

            // When removing the style, spans of other classes are left untouched unless a script
            // switch is pending.
            if (styleAlreadyInSelection && classOfOldSpan != styleClass
                    && !isTurningOnSuperscriptOrSubscriptWhenTurningOffTheOther) {
                continue;
            }

            // When adding, only spans of the opposite script style are removed, and their parts
            // outside the range are restored.
            if (!styleAlreadyInSelection) {
                if (isTurningOnSuperscriptOrSubscriptWhenTurningOffTheOther
                        && areOppositeScriptStyles(styleClass, classOfOldSpan)) {
                    getEditableText().removeSpan(maybeOldStyleSpan);
                    removeSpanSegmentInRange(maybeOldStyleSpan, range, new Range(oldStyleSpanStart, oldStyleSpanEnd));
                }
            } else {
                getEditableText().removeSpan(maybeOldStyleSpan);
            }

            if (!styleAlreadyInSelection) {
                continue;
            }

            // In the removal case the span is already detached, so only its parts outside the
            // range come back.
            removeSpanSegmentInRange(maybeOldStyleSpan, range, new Range(oldStyleSpanStart, oldStyleSpanEnd));
        }

        if (!styleAlreadyInSelection) {
            // Spans are re-read after the removals. The style is first laid exactly over each
            // styling span that lies wholly in the range; then each remaining gap that holds
            // neither the style nor a tag gets a span of it.
            setStyleToSpansWithinSelectionRange(StyleUtils.getTextStylingSpans(getEditableText(), range), range, styleClass);
            SpanHelper.setStyleToRangesWhereItIsNotAlreadyPresent(getEditableText(), range, styleClass);
        }

        for (SpansChangedListener spansChangedListener : onSpansChangedListeners) {
            spansChangedListener.onSpansChanged(getEditableText(), range.getStart(), range.getEnd());
        }
    }

    /**
     * Re-creates the parts of a span that lie outside the range, using its recorded bounds. A
     * start below zero means the span was not attached when measured, so nothing is done. A span
     * inside the range, including one equal to it, is only removed.
     */
    private void removeSpanSegmentInRange(Object maybeOldStyleSpan, Range selectionRange, Range spanRange) {
        int oldStyleSpanStart = spanRange.getStart();
        int oldStyleSpanEnd = spanRange.getEnd();
        if (oldStyleSpanStart < 0) {
            return;
        }
        int selectionStart = selectionRange.getStart();
        int selectionEnd = selectionRange.getEnd();

        // Example with range 5..8: span 2..6 restores 2..5, span 2..10 restores 2..5 and 8..10,
        // and span 6..10 restores 8..10.
        if (spanIsBeforeAndMaybeInsideRange(selectionStart, selectionEnd, oldStyleSpanStart, oldStyleSpanEnd)) {
            removeSpanSegmentAfterRangeStart(maybeOldStyleSpan, selectionStart, oldStyleSpanStart);
        } else if (spanSurroundsRange(selectionStart, selectionEnd, oldStyleSpanStart, oldStyleSpanEnd)) {
            removeSpanSegmentAfterRangeStart(maybeOldStyleSpan, selectionStart, oldStyleSpanStart);
            removeSpanSegmentBeforeRangeEnd(maybeOldStyleSpan, selectionEnd, oldStyleSpanEnd);
        } else if (spanIsAfterAndMaybeInsideRange(selectionStart, selectionEnd, oldStyleSpanStart, oldStyleSpanEnd)) {
            removeSpanSegmentBeforeRangeEnd(maybeOldStyleSpan, selectionEnd, oldStyleSpanEnd);
        } else if (spanRangeIsEqualToRange(selectionStart, selectionEnd, oldStyleSpanStart, oldStyleSpanEnd)) {
            getEditableText().removeSpan(maybeOldStyleSpan);
        }
    }

    private boolean spanRangeIsEqualToRange(int selectionStart, int selectionEnd, int oldStyleSpanStart, int oldStyleSpanEnd) {
        return selectionStart == oldStyleSpanStart && selectionEnd == oldStyleSpanEnd;
    }

    private boolean spanSurroundsRange(int selectionStart, int selectionEnd, int oldStyleSpanStart, int oldStyleSpanEnd) {
        return oldStyleSpanStart < selectionStart && oldStyleSpanEnd > selectionEnd;
    }

    private boolean spanIsAfterAndMaybeInsideRange(int selectionStart, int selectionEnd, int oldStyleSpanStart, int oldStyleSpanEnd) {
        return oldStyleSpanStart >= selectionStart && oldStyleSpanEnd > selectionEnd;
    }

    private boolean spanIsBeforeAndMaybeInsideRange(int selectionStart, int selectionEnd, int oldStyleSpanStart, int oldStyleSpanEnd) {
        return oldStyleSpanStart < selectionStart && oldStyleSpanEnd <= selectionEnd;
    }

    /**
     * Detaches the span and restores its class from the range end to the span end.
     */
    private void removeSpanSegmentBeforeRangeEnd(Object maybeOldStyleSpan, int selectionEnd, int oldStyleSpanEnd) {
        getEditableText().removeSpan(maybeOldStyleSpan);

        Class c = maybeOldStyleSpan.getClass();
        SpanHelper.setStyleToRangesWhereItIsNotAlreadyPresent(getEditableText(), new Range(selectionEnd, oldStyleSpanEnd), c);
    }

    /**
     * Detaches the span and restores its class from the span start to the range start.
     */
    private void removeSpanSegmentAfterRangeStart(Object maybeOldStyleSpan, int selectionStart, int oldStyleSpanStart) {
        getEditableText().removeSpan(maybeOldStyleSpan);

        Class c = maybeOldStyleSpan.getClass();
        SpanHelper.setStyleToRangesWhereItIsNotAlreadyPresent(getEditableText(), new Range(oldStyleSpanStart, selectionStart), c);
    }

    /**
     * True when turning on superscript over text that has subscript in the range, or the reverse.
     */
    private boolean doSubAndSuperscriptNeedToBeSwitched(Class styleClass, Range range) {
        return (styleClass == SmallSuperscriptSpan.class
                && spanExistsInSelection(SmallSubscriptSpan.class, range))
            ||
                (styleClass == SmallSubscriptSpan.class
                && spanExistsInSelection(SmallSuperscriptSpan.class, range));
    }

    private boolean areOppositeScriptStyles(Class styleClass, Class classOfOldSpan) {
        return (styleClass == SmallSuperscriptSpan.class
                && classOfOldSpan == SmallSubscriptSpan.class)
                || (classOfOldSpan == SmallSuperscriptSpan.class
                && styleClass == SmallSubscriptSpan.class);
    }

    /**
     * Uses isInstance, so subclasses of spanClass count. Only the five styling span types that
     * StyleUtils accepts are checked.
     */
    public boolean spanExistsInSelection(Class spanClass, Range range) {
        Object[] stylingSpans = StyleUtils.getTextStylingSpans(
                getEditableText(),
                range
        );
        for (Object stylingSpan : stylingSpans) {
            if (spanClass.isInstance(stylingSpan)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a fresh styleClass span over the exact bounds of each styling span contained in the
     * range; spans that cross a range edge are skipped. INCLUSIVE_INCLUSIVE lets the new span grow
     * when text is typed at its edges.
     */
    private void setStyleToSpansWithinSelectionRange(Object[] stylingSpans, Range range, Class styleClass) {
        Editable editable = getEditableText();
        for (Object maybeOldStyleSpan : stylingSpans) {
            int oldStyleSpanStart = getEditableText().getSpanStart(maybeOldStyleSpan);
            int oldStyleSpanEnd = getEditableText().getSpanEnd(maybeOldStyleSpan);

            if (!(oldStyleSpanStart >= range.getStart() && oldStyleSpanEnd <= range.getEnd())) {
                continue;
            }

            editable.setSpan(objectForClass(styleClass), oldStyleSpanStart, oldStyleSpanEnd,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
    }

    /**
     * Creates a span through the class's public no-argument constructor. If that fails, the error
     * is logged and a StyleSpan with Typeface.NORMAL is returned instead.
     */
    public static Object objectForClass(Class styleClass) {
        Object styleObject = new StyleSpan(Typeface.NORMAL);
        try {
            styleObject = styleClass.getConstructor().newInstance();
        } catch (NoSuchMethodException | InstantiationException | InvocationTargetException | IllegalAccessException e) {
            EventLogger.e("RichTextFormatter", e);
        }
        return styleObject;
    }

    public void addSpansChangedListener(SpansChangedListener listener) {
        onSpansChangedListeners.add(listener);
    }
}
