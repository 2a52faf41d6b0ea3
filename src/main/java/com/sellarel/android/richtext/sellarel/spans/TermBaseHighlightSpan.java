package com.sellarel.android.richtext.sellarel.spans;

import android.os.Parcel;
import android.text.style.BackgroundColorSpan;

// Subclass BackgroundColorSpan, as we want the same features as the parent without a bunch of code. Just so we have a unique type for the
// remove()/add() operation to work.
public class TermBaseHighlightSpan extends BackgroundColorSpan {
    /**
     * Its own type lets highlight spans be removed without touching other background spans.
     */
    public TermBaseHighlightSpan(int color) {
        super(color);
    }

    public TermBaseHighlightSpan(Parcel src) {
        super(src);
    }
}
