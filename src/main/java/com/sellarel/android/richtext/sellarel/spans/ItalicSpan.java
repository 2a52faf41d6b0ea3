/*
 * Italic StyleSpan given its own class, so italic styling is a distinct, parcelable span type.
 */
package com.sellarel.android.richtext.sellarel.spans;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.ParcelableSpan;
import android.text.style.StyleSpan;

public class ItalicSpan extends StyleSpan implements ParcelableSpan {
    public static final Parcelable.Creator<ItalicSpan> CREATOR =
            new Parcelable.Creator<ItalicSpan>() {
                @Override
                public ItalicSpan createFromParcel(Parcel parcel) {
                    // The style is always italic, so a fresh span is built without reading
                    // anything from the parcel.
                    return new ItalicSpan();
                }
                @Override
                public ItalicSpan[] newArray(int length) {
                    return new ItalicSpan[length];
                }
            };

    public ItalicSpan() {
        super(android.graphics.Typeface.ITALIC);
    }
}
