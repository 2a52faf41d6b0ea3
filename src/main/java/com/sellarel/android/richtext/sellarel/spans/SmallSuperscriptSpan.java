/*
 * Superscript that also shrinks text to 80 percent, in both measuring and drawing.
 */
package com.sellarel.android.richtext.sellarel.spans;

import android.text.TextPaint;
import android.text.style.SuperscriptSpan;

/**
 * A span which makes the superscript text smaller.
 */
public class SmallSuperscriptSpan extends SuperscriptSpan {
    private static final float SIZE_FRACTION = 0.8f;

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // Scales the paint's current size after super runs, so 20px text becomes 16px, matching
        // measurement.
        ds.setTextSize(ds.getTextSize() * SIZE_FRACTION);
    }

    @Override
    public void updateMeasureState(TextPaint ds) {
        super.updateMeasureState(ds);
        ds.setTextSize(ds.getTextSize() * SIZE_FRACTION);
    }
}
