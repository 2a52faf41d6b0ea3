/*
 * Tells JS the input gained focus, as topFocus with no text.
 */
package com.sellarel.android.richtext.textinput;

class ReactTextInputFocusEvent extends TextInputEvent {
  ReactTextInputFocusEvent(int viewId) {
    super(viewId, "topFocus", null);
  }
}
