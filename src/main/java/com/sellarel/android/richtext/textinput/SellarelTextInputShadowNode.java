/*
 * Provides a text input shadow node whose spanned text ignores the node, string and optimizer it
 * is given.
 */
package com.sellarel.android.richtext.textinput;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

import com.facebook.react.uimanager.NativeViewHierarchyOptimizer;
import com.facebook.react.views.text.ReactBaseTextShadowNode;
import com.facebook.react.views.textinput.ReactTextInputShadowNode;

public class SellarelTextInputShadowNode extends ReactTextInputShadowNode {

  /**
   * The result is a fresh SpannableStringBuilder over the node's current text, so later span edits
   * on it leave the node's own text unchanged.
   */
  @Override
  protected Spannable spannedFromShadowNode(
          ReactBaseTextShadowNode textShadowNode,
          String text, boolean supportsInlineViews,
          NativeViewHierarchyOptimizer nativeViewHierarchyOptimizer) {
    // Always use a copy of the current text, keeping its spans
    return new SpannableStringBuilder(getText());
  }
}
