/*
 * Sends topEndEditing to JS with the text the caller passes.
 */
package com.sellarel.android.richtext.textinput;

class ReactTextInputEndEditingEvent extends TextInputEvent {
  ReactTextInputEndEditingEvent(int viewId, String text) {
    super(viewId, "topEndEditing", text);
  }
}
