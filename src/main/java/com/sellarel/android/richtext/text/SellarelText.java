/*
 * Displays React Native text after turning msrc tags into spans, and keeps term-base highlight
 * spans on it. The constructor applies the app font, binds a reflection helper to the parent
 * class, and registers a highlight watcher as a text listener so text set later passes through it.
 * When JS sends an update, setText(ReactTextUpdate) writes the parent's image flag, parses and
 * sets the tagged text, then applies padding, horizontal alignment and, on API 23 and up, the
 * break strategy.
 */
package com.sellarel.android.richtext.text;

import android.content.Context;
import android.text.Spannable;
import android.util.Log;
import android.view.ViewGroup;
import android.view.textclassifier.TextClassifier;

import com.facebook.react.views.text.ReactTextUpdate;
import com.facebook.react.views.text.ReactTextView;
import com.sellarel.android.richtext.sellarel.MsrcTagParser;
import com.sellarel.android.richtext.sellarel.TermBaseHighlightWatcher;
import com.sellarel.android.richtext.sellarel.TermBaseMatch;
import com.sellarel.android.richtext.utils.ReflectionException;
import com.sellarel.android.richtext.utils.ReflectionHelper;
import com.sellarel.android.utils.FontManager;

import java.util.List;

public class SellarelText extends ReactTextView {
    /**
     * One shared zero-by-zero params object, given to any instance that has no layout params yet.
     */
    private static final ViewGroup.LayoutParams EMPTY_LAYOUT_PARAMS = new ViewGroup.LayoutParams(0, 0);
    private static final String TAG = SellarelText.class.getSimpleName();

    private ReflectionHelper<SellarelText> reflectionHelper;
    private TermBaseHighlightWatcher highlighter;

    public SellarelText(Context context) {
        super(context);
        FontManager.setFont(this);
        // Bound to this view and the ReactTextView class, so the field and method names used below
        // are looked up on the parent.
        reflectionHelper = new ReflectionHelper<>(this, SellarelText.class.getSuperclass());

        highlighter = new TermBaseHighlightWatcher(this, TAG);
        this.addTextChangedListener(highlighter);
    }

    public void setTermBaseMatchesAndUpdateHighlightSpans(List<TermBaseMatch> matches) {
        highlighter.setTermBaseMatchesAndUpdateHighlightSpans(matches);
    }

    @Override
    public TextClassifier getTextClassifier() {
        // Text classification is disabled for this view
        return TextClassifier.NO_OP;
    }

    /**
     * Applies the update like the parent does, but parses the text from msrc tags and
     * reaches the parent's private state through reflection.
     */
    @Override
    public void setText(ReactTextUpdate update) {
        reflectionHelper.trySetFieldValue("mContainsImages", update.containsImages());
        // A view without layout params gets empty ones
        if (getLayoutParams() == null) {
            setLayoutParams(EMPTY_LAYOUT_PARAMS);
        }

        setTextFromMsrcTags(update.getText());
        // Float padding is rounded down, so 4.7 becomes 4.
        setPadding(
                (int) Math.floor(update.getPaddingLeft()),
                (int) Math.floor(update.getPaddingTop()),
                (int) Math.floor(update.getPaddingRight()),
                (int) Math.floor(update.getPaddingBottom()));
        int textAlign = update.getTextAlign();
        // If any reflective read, write or call throws, alignment is skipped and only a warning is
        // logged; text and padding are already set by then.
        try {
            int textAlignField = (int) reflectionHelper.getFieldValue("mTextAlign");
            if (textAlign != textAlignField) {
                reflectionHelper.trySetFieldValue("mTextAlign", textAlign);
            }
            reflectionHelper.invokeMethod("setGravityHorizontal", new Class[]{int.class}, textAlign);
        } catch (ReflectionException e) {
            Log.w(TAG, "Failed to apply the text alignment on parent: " + e.getMessage());
        }

        // getBreakStrategy and setBreakStrategy exist only from API 23.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (getBreakStrategy() != update.getTextBreakStrategy()) {
                setBreakStrategy(update.getTextBreakStrategy());
            }
        }
    }

    public void setTextFromMsrcTags(final Spannable tagged) {
        // Calls TextView's setText(CharSequence, BufferType), not the update overload above, with
        // a spannable buffer so spans can be set on the text afterwards.
        this.setText(new MsrcTagParser(this).fromMsrcTags(tagged), BufferType.SPANNABLE);
    }

    public void removeTermBaseHighlightSpans() {
        highlighter.removeTermBaseHighlightSpans();
    }
}
