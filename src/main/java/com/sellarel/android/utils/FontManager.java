/*
 * Keeps one bundled font per typeface style and applies it to React text views by matching the
 * view's current style. initFonts must run before setFont, which throws while the map is still
 * empty.
 */
package com.sellarel.android.utils;

import android.content.Context;
import android.graphics.Typeface;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.facebook.react.views.text.ReactTextView;
import com.sellarel.android.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class FontManager {
    private static Map<Integer, Typeface> fontMap = new HashMap<>();

    public static void initFonts(@NonNull Context context) {
        // requireNonNull throws if a font resource fails to load, leaving only the styles put
        // before it in the map.
        fontMap.put(Typeface.NORMAL,
                Objects.requireNonNull(ResourcesCompat.getFont(context, R.font.source_sans_pro)));
        fontMap.put(Typeface.BOLD,
                Objects.requireNonNull(ResourcesCompat.getFont(context, R.font.source_sans_pro_bold)));
        fontMap.put(Typeface.ITALIC,
                Objects.requireNonNull(ResourcesCompat.getFont(context, R.font.source_sans_pro_italic)));
        fontMap.put(Typeface.BOLD_ITALIC,
                Objects.requireNonNull(ResourcesCompat.getFont(context, R.font.source_sans_pro_semi_bold_italic)));
    }

    public static void setFont(@NonNull ReactTextView reactTextView) {
        if (fontMap.isEmpty()){
            throw new IllegalStateException("FontManager was not properly initialized. Call initFonts from MainApplication onCreate");
        }
        // For example, a view whose typeface style is BOLD gets the source_sans_pro_bold font.
        reactTextView.setTypeface(fontMap.get(reactTextView.getTypeface().getStyle()));
    }
}
