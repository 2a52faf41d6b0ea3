/*
 * Editable React Native text input that stores rich text as msrc tags and shows it as formatting
 * spans. Text from JS arrives through maybeSetText, is compared with the current text serialized
 * back to tags, and is parsed and set only when it differs, keeping the selection. Pasted content
 * is parsed the same way, with bold, italic, underline, subscript and superscript spans from the
 * clipboard moved onto the parsed text. Touch-ups are sent to JS as events, selection changes and
 * the selection at focus gain go to an optional SelectionWatcher, and a term-base highlight
 * watcher follows text changes.
 */
package com.sellarel.android.richtext.textinput;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.facebook.infer.annotation.Assertions;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.facebook.react.views.text.ReactTextUpdate;
import com.facebook.react.views.textinput.ReactEditText;
import com.sellarel.android.richtext.sellarel.Marks;
import com.sellarel.android.richtext.sellarel.MsrcTagParser;
import com.sellarel.android.richtext.sellarel.Range;
import com.sellarel.android.richtext.sellarel.RichTextFormatter;
import com.sellarel.android.richtext.sellarel.SpanHelper;
import com.sellarel.android.richtext.sellarel.StyleUtils;
import com.sellarel.android.richtext.sellarel.TermBaseHighlightWatcher;
import com.sellarel.android.richtext.sellarel.TermBaseMatch;
import com.sellarel.android.richtext.sellarel.spans.BoldSpan;
import com.sellarel.android.richtext.sellarel.spans.ItalicSpan;
import com.sellarel.android.richtext.sellarel.spans.MsrcUnderlineSpan;
import com.sellarel.android.richtext.sellarel.spans.SmallSubscriptSpan;
import com.sellarel.android.richtext.sellarel.spans.SmallSuperscriptSpan;
import com.sellarel.android.utils.EventLogger;

import java.util.List;
import java.util.regex.Matcher;

public class SellarelEditText extends ReactEditText {
    public static final String ON_TOUCH_UP_EVENT_NAME = "onTouchUp";
    public static final String ON_TOUCH_UP_JS_CALLBACK_NAME = "onPressAndroid";

    private static final String TAG = SellarelEditText.class.getSimpleName();

    private TermBaseHighlightWatcher highlighter;
    private RichTextFormatter richTextFormatter;
    /**
     * Stays null until setMsrcSelectionWatcher is called; every use checks for null, so without it
     * selection changes are not reported and cursor positions read as 0.
     */
    private SelectionWatcher mSelectionWatcher;

    public SellarelEditText(Context context) {
        super(context);
        init();
    }

    public void init() {
        setFontFamily("source_sans_pro");
        richTextFormatter = new RichTextFormatter(this);

        highlighter = new TermBaseHighlightWatcher(this, TAG);
        // Added as a TextWatcher so the highlights follow user edits as well as text set from JS.
        this.addTextChangedListener(highlighter);
    }

    @Override
    public void setText(CharSequence charSequence, BufferType type) {
        super.setText(charSequence, type);
        // The highlighter is also run directly on the new text; empty text skips this call.
        if (charSequence.length() > 0) {
            highlighter.afterTextChanged(getText());
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Only the finger-up action is reported, as an onTouchUp event with no payload; the event
        // still goes to super below, so normal editing and selection handling continue.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            ((ReactContext) this.getContext())
                    .getJSModule(RCTEventEmitter.class)
                    .receiveEvent(this.getId(), ON_TOUCH_UP_EVENT_NAME, null);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        boolean consumed = super.onTextContextMenuItem(id);
        // Runs after super has pasted, so getText() holds the whole field including the pasted
        // part, and only when the paste was actually handled.
        if (consumed && id == android.R.id.paste) {
            handlePasteEvent(getText());
        }
        return consumed;
    }

    public void handlePasteEvent(final Spannable clipboard) {
        final Spannable formatted = new MsrcTagParser(this).fromMsrcTags(clipboard);
        // Formatting that came with the clipboard, such as bold or underline spans, is carried
        // onto the parsed copy; positions are shifted because parsing removed format marks.
        copyFormattingSpans(formatted, clipboard);
        // Keep-state setting preserves the cursor and selection across the replacement.
        setTextKeepStateSafe(formatted, BufferType.SPANNABLE);
    }

    private void setTextKeepStateSafe(final CharSequence text, final BufferType type) {
        hackToFixTestsOnAndroid9AndHigher();
        setTextKeepState(text, type);
    }

    // Makes sure the filters are never null before the text is set
    private void hackToFixTestsOnAndroid9AndHigher() {
        final InputFilter[] filters = getFilters();
        if (filters == null) {
            setFilters(new InputFilter[0]);
        }
    }

    /**
     * Only bold/italic style, underline, subscript and superscript spans are converted. Every
     * other span type is dropped. Start and end positions are moved back over the format marks
     * that parsing dropped before them.
     */
    private void copyFormattingSpans(final Spannable targetText, final Spannable spanned) {
        final int len = spanned.length();
        final String text = spanned.toString();
        // Every span of every type is read, and its positions are shifted before the type check,
        // even for spans that are then dropped.
        for (final Object span : spanned.getSpans(0, len, Object.class)) {
            final int spanStart = offsetAfterParsing(text, spanned.getSpanStart(span));
            final int spanEnd = offsetAfterParsing(text, spanned.getSpanEnd(span));

            if (span instanceof StyleSpan) {
                final StyleSpan styleSpan = (StyleSpan) span;
                addStyleSpan(targetText, styleSpan, spanStart, spanEnd);
            } else if (span instanceof UnderlineSpan) {
                SpanHelper.setStyleToRangesWhereItIsNotAlreadyPresent(targetText, new Range(spanStart, spanEnd), MsrcUnderlineSpan.class);
            } else if (span instanceof SubscriptSpan) {
                SpanHelper.setStyleToRangesWhereItIsNotAlreadyPresent(targetText, new Range(spanStart, spanEnd), SmallSubscriptSpan.class);
            } else if (span instanceof SuperscriptSpan) {
                SpanHelper.setStyleToRangesWhereItIsNotAlreadyPresent(targetText, new Range(spanStart, spanEnd), SmallSuperscriptSpan.class);
            }
        }
    }

    // Where a position in the text lands once parsing drops the format marks. A position inside
    // a mark moves to where the mark was.
    private static int offsetAfterParsing(final String text, final int offset) {
        int parsedOffset = offset;
        // Each call rescans the text from its start.
        final Matcher matcher = Marks.MXLF_FORMAT_MARKS_PATTERN.matcher(text);
        // Worked example: a mark at [2,5) with offset 10 gives 10 - 3 = 7; with offset 3 inside
        // that mark, only min(3,5) - 2 = 1 is removed, giving 2. The loop stops at the first mark
        // starting at or after the offset, so a mark beginning exactly at the offset does not
        // count.
        while (matcher.find() && matcher.start() < offset) {
            parsedOffset -= Math.min(offset, matcher.end()) - matcher.start();
        }
        return parsedOffset;
    }

    private void addStyleSpan(final Spannable spannable, final StyleSpan styleSpan, final int spanStart, final int spanEnd) {
        int style = styleSpan.getStyle();
        // Each style value maps to its own span class and BOLD_ITALIC gets both a BoldSpan and an
        // ItalicSpan; NORMAL and any other value add nothing.
        if (style == Typeface.BOLD) {
            SpanHelper.setStyleToRangesWhereItIsNotAlreadyPresent(spannable, new Range(spanStart, spanEnd), BoldSpan.class);
        } else if (style == Typeface.ITALIC) {
            SpanHelper.setStyleToRangesWhereItIsNotAlreadyPresent(spannable, new Range(spanStart, spanEnd), ItalicSpan.class);
        } else if (style == Typeface.BOLD_ITALIC) {
            SpanHelper.setStyleToRangesWhereItIsNotAlreadyPresent(spannable, new Range(spanStart, spanEnd), BoldSpan.class);
            SpanHelper.setStyleToRangesWhereItIsNotAlreadyPresent(spannable, new Range(spanStart, spanEnd), ItalicSpan.class);
        }
    }

    public RichTextFormatter getRichTextFormatter() {
        return richTextFormatter;
    }

    @Override
    public void maybeSetText(ReactTextUpdate update) {
        // Don't conflict with native state - only update the TextView if JS has triggered
        // another update.
        if (!canUpdateWithEventCount(update.getJsEventCounter())) {
            return;
        }

        mContainsImages = update.containsImages();

        // The flag is raised only while the parsed text is being set and lowered right after.
        mIsSettingTextFromJS = true;
        setTextFromMsrcTags(update.getText());
        mIsSettingTextFromJS = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getBreakStrategy() != update.getTextBreakStrategy()) {
                setBreakStrategy(update.getTextBreakStrategy());
            }
        }
    }

    public void setTextFromMsrcTags(final Spannable tagged) {
        // The current spans are turned back into tag form so both sides compare as tag strings;
        // when JS sends back exactly what the field already holds, the text is left alone and the
        // cursor is not disturbed.
        final String currentText = StyleUtils.toMsrcTags(getText());
        final String newText = tagged.toString();

        if (!newText.equals(currentText)) {
            setTextAndRetainSelection(tagged);
        }
    }

    private void setTextAndRetainSelection(final Spannable tagged) {
        final Spannable formatted = new MsrcTagParser(this).fromMsrcTags(tagged);
        setTextKeepStateSafe(formatted, BufferType.SPANNABLE);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return super.onCreateInputConnection(outAttrs);
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        super.removeTextChangedListener(watcher);
    }

    /**
     * Keeps the current selection when the focus is cleared.
     */
    @Override
    public void clearFocus() {
        final int selectionStart = getSelectionStart();
        final int selectionEnd = getSelectionEnd();
        super.clearFocus();
        // Start and end are read before super.clearFocus so the values from before focus left are
        // the ones put back.
        setSelection(selectionStart, selectionEnd);
    }

    @Override
    public void hideSoftKeyboard() {
        // assertNotNull throws if the input method service is unavailable; the hide call passes no
        // flags.
        InputMethodManager imm = (InputMethodManager) Assertions.assertNotNull(
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        if (this.mSelectionWatcher != null && this.hasFocus()) {
            this.mSelectionWatcher.onSelectionChanged(selStart, selEnd);
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // notify js about text selection changes
        if (focused && this.mSelectionWatcher != null) {
            this.mSelectionWatcher.onSelectionChanged(getSelectionStart(), getSelectionEnd());
        }
    }

    /**
     * Sets the selection, falling back to the end of the text when it lies beyond the text length.
     */
    public void setSelectionSafe(int start, int stop) {
        final int len = getText().length();
        // With a length of 5, (2, 4) is applied as is, while (3, 7) logs an error and puts the
        // cursor at 5, 5.
        final boolean selectionIsSafe = len >= start && len >= stop;
        if (selectionIsSafe) {
            super.setSelection(start, stop);
        } else {
            EventLogger.e("setSelectionSafe", "attempted to set selection that was beyond text length, setting it to the end");
            super.setSelection(len, len);
        }
    }

    public float getCursorPositionX() {
        // Returns the last position the watcher computed, in DIP, or 0 when no watcher is set.
        if (this.mSelectionWatcher != null) {
            return this.mSelectionWatcher.getCursorPositionX();
        }

        return 0;
    }

    public float getCursorPositionY() {
        if (this.mSelectionWatcher != null) {
            return this.mSelectionWatcher.getCursorPositionY();
        }

        return 0;
    }

    public void setMsrcSelectionWatcher(SelectionWatcher watcher) {
        this.mSelectionWatcher = watcher;
    }

    public void setTermBaseMatchesAndUpdateHighlightSpans(List<TermBaseMatch> matches) {
        highlighter.setTermBaseMatchesAndUpdateHighlightSpans(matches);
    }

    public void removeTermBaseHighlightSpans() {
        highlighter.removeTermBaseHighlightSpans();
    }
}
