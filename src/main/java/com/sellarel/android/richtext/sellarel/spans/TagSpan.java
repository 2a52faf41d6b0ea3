/*
 * Replaces a tag's text range with a badge: a drawable background plus the tag's content in a
 * fixed color and size. getSize measures the badge and caches the text bounds, and draw reuses
 * those bounds to place the background and text. Widths come from a string of 'J's as long as the
 * content, so tags of equal content length get equal widths whatever their glyphs. Subclasses only
 * choose the background drawable.
 */
package com.sellarel.android.richtext.sellarel.spans;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;
import android.widget.TextView;

import com.facebook.react.uimanager.PixelUtil;
import com.sellarel.android.R;
import com.sellarel.android.richtext.sellarel.Marks;
import com.sellarel.android.utils.EventLogger;

import java.util.Arrays;

public abstract class TagSpan extends ReplacementSpan {
    private Context context;

    private float verticalPadding;
    private float horizontalMargin;
    private float horizontalPadding;

    private int textColor;
    private float textSize;

    /**
     * Height of "A" in the view's own paint, taken once at construction; it sets the badge height
     * and the vertical centre.
     */
    private Rect boundsOfRegularText = new Rect();
    /**
     * Shared between getSize and draw; draw recomputes it only if it is still empty.
     */
    private Rect boundsOfNormalizedTextInTag = new Rect();

    TagSpan(TextView textView) {
        // Keeps the application context, not the view's.
        context = textView.getContext().getApplicationContext();

        textColor = context.getResources().getColor(R.color.white);
        textSize = context.getResources().getDimension(R.dimen.tag_text_size);
        horizontalMargin = PixelUtil.toPixelFromDIP(3);
        horizontalPadding = PixelUtil.toPixelFromDIP(2);
        verticalPadding = PixelUtil.toPixelFromDIP(2);

        Paint textPaint = textView.getPaint();
        textPaint.getTextBounds("A", 0, 1, boundsOfRegularText);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        String textForMeasurement = Marks.extractTagContent(text, start, end);

        // A range with no tag content takes no width and, in draw, paints nothing.
        if (textForMeasurement.length() == 0) {
            return 0;
        }

        // Sets the tag color and size on the supplied paint before measuring, so bounds use the
        // tag text size.
        setupPaintForText(paint);

        calculateNormalizedTextBounds(textForMeasurement, paint, boundsOfNormalizedTextInTag);
        // Copies the tag paint's metrics so the line is tall enough for the badge text.
        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            fm.top = fmPaint.top;
            fm.ascent = fmPaint.ascent;
            fm.descent = fmPaint.descent;
            fm.bottom = fmPaint.bottom;
        }

        // Example: content "12" is measured as "JJ"; the width is 2×2dp padding plus 2×3dp margin
        // plus the width of "JJ", that is 10dp plus the text width.
        return (int) (getTextHorizontalPaddingSum() + getTextHorizontalMarginSum() + boundsOfNormalizedTextInTag.width());
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        String textForDrawing = Marks.extractTagContent(text, start, end);

        if (textForDrawing.length() == 0) {
            return;
        }

        setupPaintForText(paint);

        // boundsOfNormalizedTextInTag is calculated in getSize(), which may not have been called yet,
        // so we call calculateNormalizedTextBounds() here if necessary
        if (boundsOfNormalizedTextInTag.width() == 0) {
            EventLogger.e("TagSpan", "boundsOfNormalizedTextInTag width was zero");
            calculateNormalizedTextBounds(textForDrawing, paint, boundsOfNormalizedTextInTag);
        }

        drawBackground(canvas, x, y);
        drawText(canvas, x, y, textForDrawing, paint);
    }

    protected abstract Drawable getBackgroundDrawable();
    
    protected Context getContext() {
        return this.context;
    }

    private void calculateNormalizedTextBounds(String textForDimensions, Paint paint, Rect bounds) {
        String normalizedTextForDimensions = createStringWithCharRepeatedNTimes('J', textForDimensions.length());
        paint.getTextBounds(normalizedTextForDimensions, 0, textForDimensions.length(), bounds);
    }

    private String createStringWithCharRepeatedNTimes(char c, int times) {
        char[] arr = new char[times];
        Arrays.fill(arr, c);
        return new String(arr);
    }

    private float getTextHorizontalPaddingSum() {
        return 2 * horizontalPadding;
    }

    private float getTextHorizontalMarginSum() {
        return 2 * horizontalMargin;
    }

    private void setupPaintForText(Paint paint) {
        paint.setColor(textColor);
        paint.setTextSize(textSize);
    }

    private void drawBackground(Canvas canvas, float x, int y) {
        float left = x + horizontalMargin;
        // The badge spans from one "A" height plus padding above the baseline down to padding
        // below it, and its width leaves the margin outside on both sides.
        int top = (int) (y - boundsOfRegularText.height() - verticalPadding);
        int right = (int) (left + getTextHorizontalPaddingSum() + boundsOfNormalizedTextInTag.width());
        int bottom = (int) (y + verticalPadding);
        getBackgroundDrawable().setBounds((int) left, top, right, bottom);
        getBackgroundDrawable().draw(canvas);
    }

    private void drawText(Canvas canvas, float x, int y, String textToDraw, Paint paint) {
        // Only a lone "j" is swapped, so it is drawn as "J".
        String normalizedText = "j".equals(textToDraw) ? "J" : textToDraw;
        // Use the height of a regular char and center the text on that.
        int left = (int) Math.floor(x + horizontalMargin
                + horizontalPadding
                // half the text width limits the tag to be centered at least a bit
                + (boundsOfNormalizedTextInTag.width() / 2.0f)
                - boundsOfNormalizedTextInTag.exactCenterX());
        // Sets the baseline so the normalized text centre sits at the integer half of the "A"
        // height. Example: "A" height 20, bounds top −14 and bottom 0 give centre −7, so bottom =
        // y − 10 + 7 = y − 3.
        int bottom = (int) (y - (boundsOfRegularText.height() / 2) - boundsOfNormalizedTextInTag.exactCenterY());
        canvas.drawText(normalizedText, left, bottom, paint);
    }
}
