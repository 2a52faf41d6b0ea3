/*
 * Tag badge drawn with the unpaired-tag background.
 */
package com.sellarel.android.richtext.sellarel.spans;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.sellarel.android.R;

public class UnpairedTagSpan extends TagSpan {

    /**
     * Field initializers run after TagSpan's constructor, so getContext() already holds the
     * context.
     */
    private Drawable backgroundDrawable = getContext().getDrawable(R.drawable.unpaired_tag);

    public UnpairedTagSpan(TextView textView) {
        super(textView);
    }

    @Override
    protected Drawable getBackgroundDrawable() {
        return backgroundDrawable;
    }
}
