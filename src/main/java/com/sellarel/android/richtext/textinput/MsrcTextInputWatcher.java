package com.sellarel.android.richtext.textinput;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.sellarel.android.richtext.sellarel.Range;
import com.sellarel.android.richtext.sellarel.SpansChangedListener;
import com.sellarel.android.richtext.sellarel.StyleUtils;
import com.sellarel.android.richtext.sellarel.spans.TagSpan;

/**
 * Text watcher and span listener. It removes partly deleted tags, strips styling that would spread
 * onto tags and reports each change to JS.
 */
public class MsrcTextInputWatcher implements SpansChangedListener {

    /**
     * Guards against re-entry: builder.replace in removeTagImage triggers the text callbacks
     * again, and beforeTextChanged must not overwrite the snapshot that the loop is reading.
     */
    private boolean replacing = false;
    private int[] spanLengthsBeforeEdit;
    private TagSpan[] affectedTagSpans;
    private SellarelEditText mEditText;
    private EventDispatcher mEventDispatcher;
    private boolean mSuppressAfterTextChanged = false;

    public MsrcTextInputWatcher(Context context, SellarelEditText editText) {
        mEditText = editText;

        if (context instanceof ReactContext) {
            mEventDispatcher = ((ReactContext) context).getNativeModule(UIManagerModule.class).getEventDispatcher();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (replacing || !(s instanceof SpannableStringBuilder))
            return;

        SpannableStringBuilder builder = (SpannableStringBuilder) s;
        // Records the tag spans touched by the edit and their lengths. If a 5-char tag loses 1
        // char to backspace, the new length 4 < 5, so the rest of the tag is removed.
        affectedTagSpans = builder.getSpans(start, start + count, TagSpan.class);

        if (affectedTagSpans != null && affectedTagSpans.length > 0) {
            // Index i of this array always matches index i of affectedTagSpans.
            spanLengthsBeforeEdit = new int[affectedTagSpans.length];
            for (int i = 0; i < affectedTagSpans.length; i++) {
                spanLengthsBeforeEdit[i] = builder.getSpanEnd(affectedTagSpans[i]) - builder.getSpanStart(affectedTagSpans[i]);
            }
        }

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        mSuppressAfterTextChanged = false;

        // A change with before == 0 and count == 0 altered nothing, so afterTextChanged sends no
        // event.
        if (before == 0 && count == 0) {
            // no change happened, ignore this
            mSuppressAfterTextChanged = true;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mSuppressAfterTextChanged) {
            return;
        }

        //ignore changes while tags are being inserted
        if (mEditText.getRichTextFormatter().areTagsBeingInserted()) {
            return;
        }

        sanitizeTextAndSendEventToJS(s);
    }

    private void sanitizeTextAndSendEventToJS(Editable s) {
        if (s instanceof SpannableStringBuilder) {
            if (replacing) {
                return;//avoid recursion
            }

            replacing = true;

            //replace the shortened tag spans with empty strings
            SpannableStringBuilder builder = (SpannableStringBuilder) s;
            removeTagImage(builder);

            replacing = false;

            // Cleared so a later span-change callback does not reuse this edit's snapshot.
            affectedTagSpans = null;
            spanLengthsBeforeEdit = null;
        }

        //Remove the styling spans at the text edges where a tag is placed, so that the styling
        //doesn't spread into the tag.
        ensureNoTagsGetInfectedByInclusiveSpans(s);
        // Only empty styling spans at the cursor are removed; other span types stay.
        removeZeroLengthSpansAtIndex(s, mEditText.getSelectionEnd());

        String msrcText = StyleUtils.toMsrcTags(s);

        // Events are only sent when the watcher was built with a ReactContext.
        if (mEventDispatcher != null) {
            //send the selection and the cursor position along with the text
            int selectionStart = mEditText.getSelectionStart();
            int selectionEnd = mEditText.getSelectionEnd();

            float cursorPositionX = mEditText.getCursorPositionX();
            float cursorPositionY = mEditText.getCursorPositionY();

            // min/max keep start <= end even when the selection was made backwards.
            mEventDispatcher.dispatchEvent(new MsrcTextChangedEvent(mEditText.getId(), msrcText,
                    Math.min(selectionStart, selectionEnd),
                    Math.max(selectionStart, selectionEnd),
                    cursorPositionX, cursorPositionY,
                    mEditText.incrementAndGetEventCounter()));
        }
    }

    private void ensureNoTagsGetInfectedByInclusiveSpans(Editable s) {
        // The end of the text is checked first, then the start.
        removePossibleInclusiveSpansThatMayInfectTag(s, s.length());
        removePossibleInclusiveSpansThatMayInfectTag(s, 0);
    }

    private void removeZeroLengthSpansAtIndex(Editable s, int index) {
        Object[] spans = s.getSpans(index, index, Object.class);
        for (Object span : spans) {
            if (s.getSpanStart(span) == s.getSpanEnd(span) && StyleUtils.isSupportedStylingSpan(span)) {
                s.removeSpan(span);
            }
        }
    }

    /**
     * checks whether the editable contains a TagSpan in the given position and removes
     * all text styling spans at such position
     *
     * @param s the editable
     * @param position the position to check
     */
    private void removePossibleInclusiveSpansThatMayInfectTag(Editable s, int position) {
        if (s.getSpans(position, position, TagSpan.class).length > 0) {
            Object[] spans = StyleUtils.getTextStylingSpans(s, new Range(position, position));
            for (Object span : spans) {
                s.removeSpan(span);
            }
        }
    }

    private void removeTagImage(SpannableStringBuilder builder) {
        if (affectedTagSpans != null && affectedTagSpans.length > 0) {
            for (int i = 0; i < affectedTagSpans.length; i++) {
                // A span that was removed entirely reports -1 for both ends, giving length 0. The
                // -1 check below then skips it.
                int newLength = builder.getSpanEnd(affectedTagSpans[i]) - builder.getSpanStart(affectedTagSpans[i]);

                //detect if length decreased
                if (newLength < spanLengthsBeforeEdit[i]) {
                    int spanStart = builder.getSpanStart(affectedTagSpans[i]);
                    int spanEnd = builder.getSpanEnd(affectedTagSpans[i]);

                    //replace with empty string
                    if (spanStart != -1 && spanEnd != -1) {
                        builder.replace(spanStart, spanEnd, "");
                    }
                }
            }
        }
    }

    /**
     * The offsets are not used; the current text is always re-sanitized and sent.
     */
    @Override
    public void onSpansChanged(CharSequence text, int changeOffset, int curOffset) {
        //sanitize the current text and notify JS when the spans change
        sanitizeTextAndSendEventToJS(mEditText.getEditableText());
    }
}
