/*
 * Tells JS the input lost focus, as topBlur with no text.
 */
package com.sellarel.android.richtext.textinput;

class ReactTextInputBlurEvent extends TextInputEvent {
  ReactTextInputBlurEvent(int viewId) {
    super(viewId, "topBlur", null);
  }
}
