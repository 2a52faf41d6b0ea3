/*
 * UnderlineSpan under its own class, with no added behavior.
 */
package com.sellarel.android.richtext.sellarel.spans;

import android.text.style.UnderlineSpan;

public class MsrcUnderlineSpan extends UnderlineSpan {
}
