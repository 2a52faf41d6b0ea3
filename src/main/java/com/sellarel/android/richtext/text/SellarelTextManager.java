/*
 * Registers the MSRCText view with React Native: it creates SellarelText instances and turns the
 * termBaseMatches prop into highlight updates on the view.
 */
package com.sellarel.android.richtext.text;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.text.ReactTextViewManager;
import com.sellarel.android.richtext.sellarel.TermBaseMatch;

public class SellarelTextManager extends ReactTextViewManager {
    /**
     * The name JS uses for this view; getName returns it.
     */
    public static final String REACT_CLASS = "MSRCText";
    private static final String TAG = SellarelTextManager.class.getSimpleName();

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public SellarelText createViewInstance(final ThemedReactContext context) {
        return new SellarelText(context);
    }

    @ReactProp(name = "termBaseMatches")
    public void setTermBaseMatches(final SellarelText view, final ReadableArray termBaseMatches) {
        // A null prop removes existing highlights and forgets the matches.
        if (termBaseMatches == null) {
            view.removeTermBaseHighlightSpans();
        } else {
            // The ReadableArray is converted to TermBaseMatch objects before they reach the view's
            // highlighter.
            view.setTermBaseMatchesAndUpdateHighlightSpans(TermBaseMatch.getTermBaseMatches(TAG, termBaseMatches));
        }
    }
}
