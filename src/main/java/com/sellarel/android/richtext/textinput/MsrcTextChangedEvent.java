package com.sellarel.android.richtext.textinput;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.facebook.react.views.textinput.ReactTextChangedEvent;

/**
 * Event emitted by EditText native view when the text changes.
 * <p>
 * Besides the text, it carries the selection and the cursor coordinates.
 */
public class MsrcTextChangedEvent extends Event<ReactTextChangedEvent> {

  /**
   * This is the same name the stock text-change event uses, so JS handlers for that event receive
   * these events.
   */
  public static final String EVENT_NAME = "topChange";

  private String mText;
  private int mCursorSelectionStart;
  private int mCursorSelectionEnd;
  private float mCursorPositionX;
  private float mCursorPositionY;
  private int mEventCount;

  /**
   * Create new text event.
   *
   * @param viewId Id of the view for which the event is created.
   */
  public MsrcTextChangedEvent(
      int viewId,
      String text,
      int cursorSelectionStart, int cursorSelectionEnd,
      float cursorPositionX, float cursorPositionY,
      int eventCount) {
    super(viewId);

    mText = text;
    mCursorSelectionStart = cursorSelectionStart;
    mCursorSelectionEnd = cursorSelectionEnd;
    mCursorPositionX = cursorPositionX;
    mCursorPositionY = cursorPositionY;
    // eventCount comes from the view's incrementing counter, so each event carries a new value
    // that JS can compare.
    mEventCount = eventCount;
  }

  @Override
  public void dispatch(RCTEventEmitter emitter) {
    emitter.receiveEvent(getViewTag(), getEventName(), serializeEventData());
  }

  private WritableMap serializeEventData() {
    WritableMap event = Arguments.createMap();
    event.putString("text", mText);

    event.putInt("eventCount", mEventCount);

    event.putInt("selectionStart", mCursorSelectionStart);
    event.putInt("selectionEnd", mCursorSelectionEnd);

    // Float coordinates are widened to double for the bridge map.
    event.putDouble("cursorPositionX", mCursorPositionX);
    event.putDouble("cursorPositionY", mCursorPositionY);

    // The view tag is repeated in the payload as "target".
    event.putInt("target", getViewTag());
    return event;
  }

  @Override
  public String getEventName() {
    return EVENT_NAME;
  }
}
