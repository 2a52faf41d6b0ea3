/*
 * Text watcher that is also told which offsets a span change affected.
 */
package com.sellarel.android.richtext.sellarel;

import android.text.TextWatcher;

public interface SpansChangedListener extends TextWatcher {
    void onSpansChanged(CharSequence edit, int changeOffset, int curOffset);
}
