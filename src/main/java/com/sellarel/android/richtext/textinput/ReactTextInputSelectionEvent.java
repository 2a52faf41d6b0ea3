/*
 * A topSelectionChange event, sent without text, whose payload adds the selection bounds and the
 * cursor coordinates to the target tag written by TextInputEvent.
 */
package com.sellarel.android.richtext.textinput;

import com.facebook.react.bridge.WritableMap;

/**
 * The selection of the input and the cursor position, keyed as in MsrcTextChangedEvent.
 */
class ReactTextInputSelectionEvent extends TextInputEvent {
  private final int mSelectionStart;
  private final int mSelectionEnd;
  private final float mCursorPositionX;
  private final float mCursorPositionY;

  ReactTextInputSelectionEvent(int viewId, int selectionStart, int selectionEnd, float cursorPositionX, float cursorPositionY) {
    super(viewId, "topSelectionChange", null);
    mSelectionStart = selectionStart;
    mSelectionEnd = selectionEnd;
    mCursorPositionX = cursorPositionX;
    mCursorPositionY = cursorPositionY;
  }

  @Override
  protected WritableMap serializeEventData() {
    // Starting from the base map keeps target in the payload; the null text means no text key is
    // added.
    WritableMap eventData = super.serializeEventData();
    eventData.putInt("selectionStart", mSelectionStart);
    eventData.putInt("selectionEnd", mSelectionEnd);
    // The float coordinates go out widened to double, as WritableMap has no float setter.
    eventData.putDouble("cursorPositionX", mCursorPositionX);
    eventData.putDouble("cursorPositionY", mCursorPositionY);
    return eventData;
  }
}
