/*
 * Sends topSubmitEditing to JS with the text the caller passes.
 */
package com.sellarel.android.richtext.textinput;

class ReactTextInputSubmitEditingEvent extends TextInputEvent {
  ReactTextInputSubmitEditingEvent(int viewId, String text) {
    super(viewId, "topSubmitEditing", text);
  }
}
