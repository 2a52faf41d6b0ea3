/*
 * Bold StyleSpan given its own class, so bold styling is a distinct span type.
 */
package com.sellarel.android.richtext.sellarel.spans;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.style.StyleSpan;

public class BoldSpan extends StyleSpan {
    public static final Parcelable.Creator<BoldSpan> CREATOR =
            new Parcelable.Creator<BoldSpan>() {
                @Override
                public BoldSpan createFromParcel(Parcel parcel) {
                    // The style is always bold, so nothing is read back from the parcel.
                    return new BoldSpan();
                }
                @Override
                public BoldSpan[] newArray(int length) {
                    return new BoldSpan[length];
                }
            };

    public BoldSpan() {
        super(android.graphics.Typeface.BOLD);
    }
}
