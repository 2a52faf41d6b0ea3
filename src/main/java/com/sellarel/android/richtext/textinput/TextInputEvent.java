package com.sellarel.android.richtext.textinput;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * An event of the input that React Native's TextInput listens to under the same name. JS gets the
 * target view and, where the event has one, the text.
 */
class TextInputEvent extends Event<TextInputEvent> {
  private final String mEventName;
  @Nullable private final String mText;

  TextInputEvent(int viewId, String eventName, @Nullable String text) {
    super(viewId);
    mEventName = eventName;
    mText = text;
  }

  @Override
  public String getEventName() {
    return mEventName;
  }

  @Override
  public boolean canCoalesce() {
    return false;
  }

  @Override
  public void dispatch(RCTEventEmitter rctEventEmitter) {
    rctEventEmitter.receiveEvent(getViewTag(), getEventName(), serializeEventData());
  }

  protected WritableMap serializeEventData() {
    WritableMap eventData = Arguments.createMap();
    eventData.putInt("target", getViewTag());
    if (mText != null) {
      eventData.putString("text", mText);
    }
    return eventData;
  }
}
