/*
 * Exposes SellarelEditText to React Native as a single-line view with a rich-text action menu and
 * a context menu when an activity exists. Command ids are merged into the inherited command map,
 * and receiveCommand routes each id either to the parent manager or, by id, to the keyboard,
 * selection, tag and CAT-result handlers. Event wiring replaces the inherited emitters: one
 * MsrcTextInputWatcher serves as both text watcher and spans-changed listener, while focus and
 * editor-action listeners dispatch focus, blur, end-editing and submit events. Props switch
 * selection watching on or off and replace term base highlights.
 */
package com.sellarel.android.richtext.textinput;

import android.app.Activity;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.facebook.infer.annotation.Assertions;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.LayoutShadowNode;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.views.text.ReactBaseTextShadowNode;
import com.facebook.react.views.textinput.ReactEditText;
import com.facebook.react.views.textinput.ReactTextInputManager;
import com.sellarel.android.richtext.sellarel.TermBaseMatch;
import com.sellarel.android.richtext.textinput.sellarel.RichTextActionMenu;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * React Native view manager for SellarelEditText, registered as "SellarelTextInput". It adds tag
 * and CAT-result commands and sends its own text-change events in place of the stock TextInput
 * events.
 */
public class SellarelTextInputManager extends ReactTextInputManager {

  /**
   * Used as the log tag and also passed to TermBaseMatch.getTermBaseMatches when parsing term base
   * matches.
   */
  private static final String TAG = SellarelTextInputManager.class.getSimpleName();
  private static final String REACT_CLASS = "SellarelTextInput";

  /**
   * receiveCommand hands an id to the parent whenever the parent's command map contains it, so
   * these ids must stay distinct from the inherited ones or their commands never reach
   * receiveMsrcCommand.
   */
  private static final int INSERT_TAG = 13;
  private static final int INSERT_ALL_TAGS = 14;
  private static final int INSERT_CAT_RESULT = 15;
  private static final int HIDE_SOFT_KEYBOARD = 16;
  private static final int SET_CURSOR_SELECTION = 17;

  @Override
  public ReactBaseTextShadowNode createShadowNodeInstance() {
    return new SellarelTextInputShadowNode();
  }

  @Override
  public Class<? extends LayoutShadowNode> getShadowNodeClass() {
    return SellarelTextInputShadowNode.class;
  }

  @Override
  public ReactEditText createViewInstance(ThemedReactContext context) {
    // Clearing the multi-line flag makes the field single-line, which onEditorAction later reads
    // to decide whether the action is consumed.
    SellarelEditText editText = new SellarelEditText(context);
    editText.setInputType(editText.getInputType() & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    editText.setReturnKeyType("done");
    // The size is 14sp converted to pixels and rounded up: at a scaled density of 2.625 it is
    // 36.75, which becomes 37 px.
    editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) Math.ceil(PixelUtil.toPixelFromSP(14f)));
    editText.setCustomSelectionActionModeCallback(new RichTextActionMenu(editText));

    // Context-menu registration needs an activity; without one the view is still returned but gets
    // no context menu.
    Activity currentActivity = context.getCurrentActivity();
    if (currentActivity != null) {
      currentActivity.registerForContextMenu(editText);
    } else {
      Log.w(TAG, "No activity found, not registering for context menu");
    }

    return editText;
  }

  @Override
  public Map<String, Integer> getCommandsMap() {
    // The parent map is copied into a new HashMap, so the puts below never touch it; when the
    // parent returns null, the result holds only the five custom commands.
    Map<String, Integer> commandsMap = super.getCommandsMap();
    Map<String, Integer> updatedCommandsMap;
    if (commandsMap == null) {
      updatedCommandsMap = new HashMap<>();
    } else {
      updatedCommandsMap = new HashMap<>(commandsMap);
    }

    updatedCommandsMap.put("insertTag", INSERT_TAG);
    updatedCommandsMap.put("insertAllTags", INSERT_ALL_TAGS);
    updatedCommandsMap.put("insertCatResult", INSERT_CAT_RESULT);
    updatedCommandsMap.put("hideSoftKeyboard", HIDE_SOFT_KEYBOARD);
    updatedCommandsMap.put("setCursorSelection", SET_CURSOR_SELECTION);

    return updatedCommandsMap;
  }

  @Override
  public Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
    // Super is not called, so the only bubbling event exported here is touch-up, mapped to its JS
    // callback name.
    return MapBuilder.<String, Object>builder()
            .put(SellarelEditText.ON_TOUCH_UP_EVENT_NAME, MapBuilder.of(
                    "phasedRegistrationNames",
                    MapBuilder.of("bubbled", SellarelEditText.ON_TOUCH_UP_JS_CALLBACK_NAME)))
            .build();
  }

  @Nullable
  @Override
  public Map getExportedViewConstants() {
    // Custom constants are put first and the parent's are added over them, so if a key exists in
    // both, the parent's value wins.
    Map constants = super.getExportedViewConstants();
    Map myConstants = MapBuilder.of("insertTagCommand", INSERT_TAG, "insertAllTagsCommand", INSERT_ALL_TAGS, "insertCatResultCommand", INSERT_CAT_RESULT, "hideSoftKeyboard", HIDE_SOFT_KEYBOARD, "setCursorSelection", SET_CURSOR_SELECTION);
    if (constants != null) {
      myConstants.putAll(constants);
    }
    return myConstants;
  }

  @Override
  public void receiveCommand(ReactEditText reactEditText, int commandId, @Nullable ReadableArray readableArray) {
    // The check uses super.getCommandsMap, which lacks the custom ids; for example id 13 is not in
    // it and goes to receiveMsrcCommand. If the parent map is null, every id takes the custom
    // path.
    Map<String, Integer> commandsMap = super.getCommandsMap();
    if (commandsMap != null && commandsMap.containsValue(commandId)) {
      super.receiveCommand(reactEditText, commandId, readableArray);
    } else {
      receiveMsrcCommand(reactEditText, commandId, readableArray);
    }
  }

  private void receiveMsrcCommand(ReactEditText reactEditText, int commandId, @Nullable ReadableArray readableArray) {
    // Custom commands only work on SellarelEditText; any other view fails this assertion.
    Assertions.assertCondition(reactEditText instanceof SellarelEditText);
    SellarelEditText editText = (SellarelEditText) reactEditText;

    // Hiding the keyboard needs no arguments, so it is handled before receiveCommandWithParams
    // drops commands that have a null argument array.
    if (commandId == HIDE_SOFT_KEYBOARD) {
      editText.hideSoftKeyboard();
    } else {
      receiveCommandWithParams(commandId, readableArray, editText);
    }
  }

  private void receiveCommandWithParams(int commandId, @Nullable ReadableArray readableArray, SellarelEditText editText) {
    // Every remaining command reads arguments, so a null array makes the command a silent no-op.
    if (readableArray == null) {
      return;
    }

    if (commandId == SET_CURSOR_SELECTION) {
      // Argument 0 is the selection start and argument 1 is the end.
      editText.setSelectionSafe(readableArray.getInt(0), readableArray.getInt(1));
    } else {
      receiveTagRelatedOperation(commandId, readableArray, editText);
    }
  }

  private void receiveTagRelatedOperation(int commandId, ReadableArray readableArray, SellarelEditText editText) {
    // The switch has no default case, so an unknown id that reaches it is ignored.
    switch (commandId) {
      case INSERT_TAG:
        // Argument 0 is an array of tag strings; in each case the IME composing state is cleared
        // before the formatter edits the text.
        ReadableArray insertedTagsArray = readableArray.getArray(0);
        editText.clearComposingText();
        editText.getRichTextFormatter().insertSingleOrPairedTags(readableArrayToStringArray(insertedTagsArray));
        break;
      case INSERT_ALL_TAGS:
        ReadableArray allTagsArray = readableArray.getArray(0);
        editText.clearComposingText();
        editText.getRichTextFormatter().insertAllTags(readableArrayToStringArray(allTagsArray));
        break;
      case INSERT_CAT_RESULT:
        // Argument 0 is a single string, not an array.
        String catResult = readableArray.getString(0);
        editText.clearComposingText();
        editText.getRichTextFormatter().insertCatResult(catResult);
        break;
    }
  }

  private String[] readableArrayToStringArray(@Nullable ReadableArray readableArray) {
    // A missing array becomes an empty String array, so the formatter never receives null from
    // here.
    if (readableArray == null) {
      return new String[0];
    }

    String[] array = new String[readableArray.size()];

    for (int i = 0; i < readableArray.size(); i++) {
      array[i] = readableArray.getString(i);
    }

    return array;
  }

  @Override
  protected void addEventEmitters(final ThemedReactContext reactContext, final ReactEditText reactEditText) {
    // don't call super.addEventEmitters since we're not interested in TextInput events
    final SellarelEditText editText = (SellarelEditText) reactEditText;

    // Registering the same watcher for both span changes and text edits means either kind of
    // change sanitizes the text and sends one MsrcTextChangedEvent.
    MsrcTextInputWatcher watcher = new MsrcTextInputWatcher(reactContext, editText);
    editText.getRichTextFormatter().addSpansChangedListener(watcher);
    editText.addTextChangedListener(watcher);

    editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      public void onFocusChange(View v, boolean hasFocus) {
        // The dispatcher is fetched anew on each focus change; gaining focus sends a focus event,
        // while losing it sends blur followed by end-editing with the current plain text.
        UIManagerModule uiManager = reactContext.getNativeModule(UIManagerModule.class);
        EventDispatcher dispatcher = uiManager.getEventDispatcher();
        if (hasFocus) {
          dispatcher.dispatchEvent(
                  new ReactTextInputFocusEvent(editText.getId()));
        } else {
          dispatcher.dispatchEvent(
                  new ReactTextInputBlurEvent(editText.getId()));
          dispatcher.dispatchEvent(
                  new ReactTextInputEndEditingEvent(
                          editText.getId(), editText.getText().toString()));
        }
      }
    });

    editText.setOnEditorActionListener(
            new TextView.OnEditorActionListener() {
              @Override
              public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the action; actions that fail the check below keep this
                // default and are consumed too.
                boolean shouldBlur = true;

                // Only do something if the action is one we expect
                if (((actionId & EditorInfo.IME_MASK_ACTION) > 0)
                        || (actionId == EditorInfo.IME_NULL)) {
                  boolean blurOnSubmit = editText.getBlurOnSubmit();
                  boolean isMultiline = (editText.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                          != 0;

                  // The submit event is always sent; only blurOnSubmit clears the focus.
                  reactContext.getNativeModule(UIManagerModule.class).getEventDispatcher().dispatchEvent(
                          new ReactTextInputSubmitEditingEvent(
                                  editText.getId(), editText.getText().toString()));
                  if (blurOnSubmit) {
                    editText.clearFocus();
                  }

                  // Worked cases: blurOnSubmit false on a multi-line field gives false, so the
                  // action is left unconsumed; a single-line field gives true whatever
                  // blurOnSubmit is.
                  shouldBlur = blurOnSubmit || !isMultiline;
                }

                return shouldBlur;
              }
            });
  }

  @ReactProp(name = "onSelectionChange", defaultBoolean = false)
  public void setOnSelectionChange(SellarelEditText editText, boolean enabled) {
    // Enabling installs a new SellarelSelectionWatcher on each call; disabling sets the watcher to
    // null.
    if (enabled) {
      editText.setMsrcSelectionWatcher(new SellarelSelectionWatcher(editText));
    } else {
      editText.setMsrcSelectionWatcher(null);
    }
  }

  @ReactProp(name = "termBaseMatches")
  public void setTermBaseMatches(SellarelEditText view, ReadableArray readableArray) {
    // A null array, meaning the prop was cleared, removes all term base highlights and forgets the matches.
    if (readableArray == null) {
      view.removeTermBaseHighlightSpans();
    } else {
      // A non-null array is parsed into term base matches, which replace the view's matches and
      // refresh its highlight spans.
      view.setTermBaseMatchesAndUpdateHighlightSpans(TermBaseMatch.getTermBaseMatches(TAG, readableArray));
    }
  }

  @Override
  public String getName() {
    // This is the component name JS uses to look up this manager.
    return REACT_CLASS;
  }

  @Override
  public void setOnSelectionChange(ReactEditText view, boolean enabled) {
    // don't call super.setOnSelectionChange; handled by the SellarelEditText overload
  }
}
