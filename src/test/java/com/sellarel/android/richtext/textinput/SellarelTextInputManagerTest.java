/*
 * Exercises the SellarelTextInput view manager through a ReactHost. Tagged text from JS is parsed
 * into style and tag spans in a SellarelEditText, and each edit, command, menu action, paste,
 * focus, selection, submit and touch is checked against the receiveEvent calls that reach JS. Text
 * goes in through updateExtraData, props through updateProperties and commands through
 * receiveCommand, while StyleUtils.toMsrcTags turns the view's spans back into the tagged form
 * that topChange events carry.
 */
package com.sellarel.android.richtext.textinput;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.views.text.ReactTextUpdate;
import com.sellarel.android.R;
import com.sellarel.android.host.ReactHost;
import com.sellarel.android.richtext.sellarel.StyleUtils;
import com.sellarel.android.richtext.sellarel.spans.BoldSpan;
import com.sellarel.android.richtext.sellarel.spans.ItalicSpan;
import com.sellarel.android.richtext.sellarel.spans.MsrcUnderlineSpan;
import com.sellarel.android.richtext.sellarel.spans.SmallSubscriptSpan;
import com.sellarel.android.richtext.sellarel.spans.SmallSuperscriptSpan;
import com.sellarel.android.richtext.sellarel.spans.TermBaseHighlightSpan;
import com.sellarel.android.richtext.sellarel.spans.UnpairedTagSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SellarelTextInputManagerTest {
    private ReactHost host;
    private SellarelTextInputManager manager;
    private SellarelEditText view;

    @Before
    public void setUp() throws Exception {
        host = new ReactHost();
        manager = (SellarelTextInputManager) host.viewManagers.get("SellarelTextInput");
        // onSelectionChange is enabled at creation because the focus test expects
        // topSelectionChange events until it turns the prop off.
        view = host.createView("SellarelTextInput", Map.of("onSelectionChange", true));
        // The view is measured and laid out at 800 pixels wide so that the cursorPositionX values
        // the tests read come from a real text layout.
        view.setLayoutParams(new ViewGroup.LayoutParams(800, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, 800, view.getMeasuredHeight());
    }

    private void setTextFromJs(String tagged) {
        // Each update takes a fresh count from incrementAndGetEventCounter; the first test shows
        // that resending the same tagged text keeps the existing spans and sends no topChange.
        manager.updateExtraData(view, new ReactTextUpdate(new SpannableString(tagged), view.incrementAndGetEventCounter(),
                false, Gravity.NO_GRAVITY, Layout.BREAK_STRATEGY_SIMPLE, 0));
    }

    private void setProp(String name, Object value) {
        Map<String, Object> props = new HashMap<>();
        props.put(name, value);
        manager.updateProperties(view, new ReactStylesDiffMap(Arguments.makeNativeMap(props)));
    }

    private void command(String name, Object... args) {
        // The command id is looked up by name in getCommandsMap, and the varargs become the
        // ReadableArray passed to receiveCommand, so a List argument arrives as a nested array.
        manager.receiveCommand(view, manager.getCommandsMap().get(name), Arguments.makeNativeArray(Arrays.asList(args)));
    }

    /** The payloads of the events of that name that reached JS. */
    private List<ReadableMap> events(String name) {
        List<ReadableMap> events = new ArrayList<>();
        for (ReactHost.JsCall call : host.jsCalls("receiveEvent")) {
            if (call.args.get(1).equals(name)) {
                // While filtering by name, this also checks that every matching event came from
                // this view's id.
                assertEquals(view.getId(), call.args.get(0));
                events.add((ReadableMap) call.args.get(2));
            }
        }
        return events;
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        // topChange payloads carry the tagged text once per edit, so an index into texts counts
        // text changes since setUp.
        for (ReadableMap event : events("topChange")) {
            texts.add(event.getString("text"));
        }
        return texts;
    }

    private String tagged() {
        return StyleUtils.toMsrcTags(view.getText());
    }

    @Test
    public void textFromJsIsParsedAndEachEditReachesJsAsTaggedText() {
        command("focusTextInput");
        // Hi gets a BoldSpan over 0-2, and {1} stays as text at 3-6 under one UnpairedTagSpan.
        setTextFromJs("{b>Hi<b} {1}there");
        assertEquals("Hi {1}there", view.getText().toString());
        BoldSpan bold = view.getText().getSpans(0, 2, BoldSpan.class)[0];
        assertEquals(1, view.getText().getSpans(3, 6, UnpairedTagSpan.class).length);
        // With the cursor moved, the same tagged text is sent again; the very same BoldSpan object
        // must survive, and no topChange may be sent.
        view.setSelection(8);
        setTextFromJs("{b>Hi<b} {1}there");
        assertSame(bold, view.getText().getSpans(0, 2, BoldSpan.class)[0]);
        assertTrue(events("topChange").isEmpty());

        // Hi {1}th is 8 characters long, so inserting ! at 8 gives one topChange with the whole
        // text retagged and the cursor at 9.
        view.getText().insert(8, "!");
        ReadableMap change = events("topChange").get(0);
        assertEquals("{b>Hi<b} {1}th!ere", change.getString("text"));
        assertEquals(9, change.getInt("selectionStart"));
        assertEquals(9, change.getInt("selectionEnd"));
        assertTrue(change.getDouble("cursorPositionX") > 0);

        // Deleting 4-5 removes only the 1 inside {1}, yet the next text has no braces left, so a
        // partly deleted tag is removed whole.
        view.getText().delete(4, 5);
        assertEquals("{b>Hi<b} th!ere", texts().get(1));

        // In ab{1}{2}cd, {1} is at 2-5 and {2} at 5-8; deleting 4-6 cuts into both tags, so both
        // go, leaving abcd with no chips.
        setTextFromJs("ab{1}{2}cd");
        view.getText().delete(4, 6);
        assertEquals("abcd", texts().get(2));
        assertEquals(0, view.getText().getSpans(0, view.length(), UnpairedTagSpan.class).length);
    }

    @Test
    public void tagCommandsChangeTheTextAndReachJsOnceEach() {
        setTextFromJs("abcdef");
        view.setSelection(3);
        // The tag goes in at the cursor, 3, and the cursor moves to its end, 3+3=6.
        command("insertTag", List.of("{1}"));
        assertEquals("abc{1}def", view.getText().toString());
        assertEquals(6, view.getSelectionStart());

        view.setSelection(0, 2);
        // A single tag sent over the non-empty selection ab changes nothing and sends no
        // topChange, as the texts list below shows; the pair then wraps ab.
        command("insertTag", List.of("{2}"));
        command("insertTag", List.of("{2>", "<2}"));
        assertEquals("{2>ab<2}c{1}def", view.getText().toString());
        // After the wrap, the cursor sits after <2}, at 8, so both tags are inserted there, before
        // c.
        command("insertAllTags", List.of("{3}", "{4}"));
        assertEquals("{2>ab<2}{3}{4}c{1}def", view.getText().toString());

        // {2>ab<2}{3}{4} is 14 characters, so 14-15 selects c; insertCatResult replaces it with
        // its string, parsing the mark into bold Hi and keeping {5} as a tag.
        view.setSelection(14, 15);
        command("insertCatResult", "{b>Hi<b}{5}");
        // Each of the four commands that changed the text sent exactly one topChange.
        assertEquals(List.of("abc{1}def", "{2>ab<2}c{1}def", "{2>ab<2}{3}{4}c{1}def", "{2>ab<2}{3}{4}{b>Hi<b}{5}{1}def"), texts());

        // The text is now 25 characters long; an end past it gives a collapsed cursor at 25, start
        // included, while an in-range pair is applied as given.
        command("setCursorSelection", 2, 99);
        assertEquals(List.of(25, 25), List.of(view.getSelectionStart(), view.getSelectionEnd()));
        command("setCursorSelection", 1, 2);
        assertEquals(List.of(1, 2), List.of(view.getSelectionStart(), view.getSelectionEnd()));

        // Robolectric's keyboard shadow tracks visibility, so showing the keyboard first makes the
        // hide command observable.
        InputMethodManager keyboard = view.getContext().getSystemService(InputMethodManager.class);
        keyboard.showSoftInput(view, 0);
        command("hideSoftKeyboard");
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void aPairWrapsTheSelectionAndKeepsTheStylesAroundItOffTheTags() {
        setTextFromJs("{b>abcdef<b}");
        view.setSelection(2, 4);
        // Wrapping cd (2-4) in a bold run keeps the pair's tags out of bold, splitting it into
        // three runs, and the cursor lands after <1}, at 2+3+2+3=10.
        command("insertTag", List.of("{1>", "<1}"));
        assertEquals("{b>ab<b}{1>{b>cd<b}<1}{b>ef<b}", tagged());
        assertEquals(10, view.getSelectionStart());
    }

    @Test
    public void theSelectionMenuTogglesStylesOnTheSelectionButNotOnTags() {
        setTextFromJs("one {1} two");
        ActionMode.Callback callback = view.getCustomSelectionActionModeCallback();
        RoboMenu menu = new RoboMenu(view.getContext());
        callback.onCreateActionMode(null, menu);
        // The callback fills the menu with five items, which the test finds by their string
        // resource ids.
        assertEquals(5, menu.size());

        // Selecting all 11 characters and pressing bold skips the {1} chip, giving two bold runs;
        // a second press over the same selection removes bold everywhere.
        view.setSelection(0, 11);
        callback.onActionItemClicked(null, menu.findItem(R.string.bold));
        assertEquals("{b>one <b}{1}{b> two<b}", texts().get(0));
        callback.onActionItemClicked(null, menu.findItem(R.string.bold));
        assertEquals("one {1} two", tagged());

        view.setSelection(0, 3);
        // Subscript then superscript leaves only superscript, and subscript again replaces it, so
        // the two never stack on one selection.
        callback.onActionItemClicked(null, menu.findItem(R.string.subscript));
        callback.onActionItemClicked(null, menu.findItem(R.string.superscript));
        assertEquals("{^>one<^} {1} two", tagged());
        callback.onActionItemClicked(null, menu.findItem(R.string.subscript));
        assertEquals("{_>one<_} {1} two", tagged());

        // Shown text is xabc, so 1-2 is a: superscripting part of a subscript run splits it, and
        // bc stays subscript.
        setTextFromJs("x{_>abc<_}");
        view.setSelection(1, 2);
        callback.onActionItemClicked(null, menu.findItem(R.string.superscript));
        assertEquals("x{^>a<^}{_>bc<_}", tagged());
        // Subscripting the middle character of a superscript run leaves superscript on both sides
        // of it.
        setTextFromJs("x{^>abc<^}");
        view.setSelection(2, 3);
        callback.onActionItemClicked(null, menu.findItem(R.string.subscript));
        assertEquals("x{^>a<^}{_>b<_}{^>c<^}", tagged());
    }

    @Test
    public void pastedTextBecomesTagChipsAndKeepsItsStyles() {
        setTextFromJs("x");
        view.setSelection(1);
        ClipboardManager clipboard = view.getContext().getSystemService(ClipboardManager.class);
        // Html.fromHtml gives styled text, so the clip carries spans for bold, italic, underline,
        // sup and sub; pasting keeps each of them as its mark, and the literal {1} becomes one
        // chip.
        clipboard.setPrimaryClip(ClipData.newPlainText("paste",
                Html.fromHtml("<b>bo</b> <i>it</i> <u>un</u> <sup>up</sup> <sub>do</sub> {1}", Html.FROM_HTML_MODE_LEGACY)));
        view.onTextContextMenuItem(android.R.id.paste);

        assertEquals("x{b>bo<b} {i>it<i} {u>un<u} {^>up<^} {_>do<_} {1}", tagged());
        assertEquals(1, view.getText().getSpans(0, view.length(), UnpairedTagSpan.class).length);

        // Shown text is xzy; plain tagged text pasted at 1 is parsed too, so it becomes italic
        // before z, and the bold y keeps its own style.
        setTextFromJs("xz{b>y<b}");
        view.setSelection(1);
        clipboard.setPrimaryClip(ClipData.newPlainText("paste", "{i>it<i}"));
        view.onTextContextMenuItem(android.R.id.paste);
        assertEquals("x{i>it<i}z{b>y<b}", tagged());
    }

    @Test
    public void focusSelectionSubmitBlurAndTouchReachJs() {
        setTextFromJs("some text");
        command("focusTextInput");
        assertEquals(1, events("topFocus").size());
        view.setSelection(2, 4);
        // The last topSelectionChange carries the new range, 2-4.
        ReadableMap selection = events("topSelectionChange").get(events("topSelectionChange").size() - 1);
        assertEquals(2, selection.getInt("selectionStart"));
        assertEquals(4, selection.getInt("selectionEnd"));
        assertTrue(selection.getDouble("cursorPositionX") > 0);

        // Once the prop is off, a cursor move adds no topSelectionChange, so the count stays the
        // same.
        setProp("onSelectionChange", false);
        int selectionEvents = events("topSelectionChange").size();
        view.setSelection(1);
        assertEquals(selectionEvents, events("topSelectionChange").size());

        // With blurOnSubmit off, the done action gives topSubmitEditing but no topBlur; with it
        // on, it gives a second submit carrying the text, one topBlur and a topEndEditing with the
        // same text.
        setProp("blurOnSubmit", false);
        view.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(1, events("topSubmitEditing").size());
        assertEquals(0, events("topBlur").size());
        setProp("blurOnSubmit", true);
        view.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("some text", events("topSubmitEditing").get(1).getString("text"));
        assertEquals(1, events("topBlur").size());
        assertEquals("some text", events("topEndEditing").get(0).getString("text"));

        // A touch-up reaches JS as onTouchUp with a null payload.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertNull(host.jsCalls("receiveEvent").get(host.jsCalls("receiveEvent").size() - 1).args.get(2));
        assertEquals("onTouchUp", host.jsCalls("receiveEvent").get(host.jsCalls("receiveEvent").size() - 1).args.get(1));
    }

    @Test
    public void termBaseMatchesAreHighlightedAndKeptThroughEdits() {
        setTextFromJs("hello world");
        Map<String, Object> match = new HashMap<>();
        match.put("beginIndex", null);
        match.put("text", "world");
        setProp("termBaseMatches", List.of(match));
        // world in hello world is at 6-11; inserting Say in front moves the same highlight along
        // with the text to 10-15.
        assertEquals("6-11", highlight());
        view.getText().insert(0, "Say ");
        assertEquals("10-15", highlight());
        // After the prop is cleared, a later edit brings no highlight back.
        setProp("termBaseMatches", null);
        assertEquals(0, view.getText().getSpans(0, view.length(), TermBaseHighlightSpan.class).length);
        view.getText().insert(0, "I ");
        assertEquals(0, view.getText().getSpans(0, view.length(), TermBaseHighlightSpan.class).length);
    }

    private String highlight() {
        Spanned text = view.getText();
        TermBaseHighlightSpan[] spans = text.getSpans(0, text.length(), TermBaseHighlightSpan.class);
        // This helper also asserts that exactly one highlight exists.
        assertEquals(1, spans.length);
        return text.getSpanStart(spans[0]) + "-" + text.getSpanEnd(spans[0]);
    }

    @Test
    public void toMsrcTagsClosesAndOpensTheWholeSetOnEachStyleChange() {
        // Bold is at 0-4 and italic at 2-6, so ab is b, cd is bi and ef is i; g is u, and h is
        // u^_, because sup and sub join it. The two adjacent underline spans still close and
        // reopen because the set of styles changes at h. An empty text gives an empty string.
        SpannableStringBuilder text = new SpannableStringBuilder("abcdefgh");
        text.setSpan(new BoldSpan(), 0, 4, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        text.setSpan(new ItalicSpan(), 2, 6, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        text.setSpan(new MsrcUnderlineSpan(), 6, 7, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        text.setSpan(new MsrcUnderlineSpan(), 7, 8, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        text.setSpan(new SmallSuperscriptSpan(), 7, 8, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        text.setSpan(new SmallSubscriptSpan(), 7, 8, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        assertEquals("{b>ab<b}{bi>cd<bi}{i>ef<i}{u>g<u}{u^_>h<u^_}", StyleUtils.toMsrcTags(text));
        assertEquals("", StyleUtils.toMsrcTags(new SpannableStringBuilder()));
    }
}
