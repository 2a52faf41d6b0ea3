/*
 * Contract for getting selection changes and reporting the cursor's on-screen coordinates.
 */
package com.sellarel.android.richtext.textinput;

interface SelectionWatcher {
  void onSelectionChanged(int newSelection, int peerSelection);
  float getCursorPositionX();
  float getCursorPositionY();
}
