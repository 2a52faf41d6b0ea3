/*
 * Turns selection changes of a React text input into selection events carrying the sorted
 * selection bounds and the cursor's position in DIP. Each change computes the cursor from the
 * current layout, compares everything with the last dispatched values and dispatches only when
 * something differs, then records the new values, which the getters return.
 */
package com.sellarel.android.richtext.textinput;

import android.text.Layout;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.views.textinput.ReactEditText;

/**
 * Dispatches selection events with the cursor position whenever the selection or cursor changes.
 */
public class SellarelSelectionWatcher implements SelectionWatcher {
    private ReactEditText mReactEditText;
    private EventDispatcher mEventDispatcher;
    /**
     * All four start at zero, so a first change with selection (0, 0) and the cursor at (0, 0)
     * dispatches nothing.
     */
    private int mPreviousSelectionStart;
    private int mPreviousSelectionEnd;
    private float mPreviousCursorPositionX;
    private float mPreviousCursorPositionY;

    SellarelSelectionWatcher(ReactEditText reactEditText) {
        mReactEditText = reactEditText;

        ReactContext reactContext = (ReactContext) reactEditText.getContext();
        mEventDispatcher = reactContext.getNativeModule(UIManagerModule.class).getEventDispatcher();
    }

    @Override
    public float getCursorPositionX() {
        return mPreviousCursorPositionX;
    }

    @Override
    public float getCursorPositionY() {
        return mPreviousCursorPositionY;
    }

    @Override
    public void onSelectionChanged(int start, int end) {
        Layout layout = mReactEditText.getLayout();

        // Before the first layout nothing is computed or dispatched, and the previous values stay
        // as they were.
        if (layout == null) {
            return;
        }

        int line = layout.getLineForOffset(start);
        int lineBaseline = layout.getLineBaseline(line);
        int ascent = layout.getLineAscent(line);

        // X follows start as passed in, before the bounds are sorted; Y adds the line's ascent,
        // which is negative, to its baseline to get the line top.
        float cursorPositionX = PixelUtil.toDIPFromPixel(layout.getPrimaryHorizontal(start));
        float cursorPositionY = PixelUtil.toDIPFromPixel(lineBaseline + ascent);

        // Sorting handles backward selections: (7, 3) is sent as 3 to 7.
        int selectionStart = Math.min(start, end);
        int selectionEnd = Math.max(start, end);

        if (mPreviousSelectionStart != selectionStart
                || mPreviousSelectionEnd != selectionEnd
                || mPreviousCursorPositionX != cursorPositionX
                || mPreviousCursorPositionY != cursorPositionY) {
            mEventDispatcher.dispatchEvent(
                    new ReactTextInputSelectionEvent(
                            mReactEditText.getId(),
                            selectionStart,
                            selectionEnd,
                            cursorPositionX,
                            cursorPositionY));

            mPreviousSelectionStart = selectionStart;
            mPreviousSelectionEnd = selectionEnd;
            mPreviousCursorPositionX = cursorPositionX;
            mPreviousCursorPositionY = cursorPositionY;
        }
    }
}
