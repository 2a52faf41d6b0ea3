/*
 * Drives the MSRCText view manager through a ReactHost and checks how tagged strings are shown.
 * Format marks such as {b>…<b} are stripped from the text and become style spans over what they
 * enclosed, placeholder tags stay in the text with a tag span each, and termBaseMatches add
 * highlight spans. show sends text as a ReactTextUpdate, setTermBaseMatches sends a prop diff, and
 * spans reads the view's spans back as strings so that each test compares plain lists.
 */
package com.sellarel.android.richtext.text;

import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Gravity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.views.text.ReactTextUpdate;
import com.sellarel.android.host.ReactHost;
import com.sellarel.android.richtext.sellarel.spans.BoldSpan;
import com.sellarel.android.richtext.sellarel.spans.ClosingTagSpan;
import com.sellarel.android.richtext.sellarel.spans.ItalicSpan;
import com.sellarel.android.richtext.sellarel.spans.MsrcUnderlineSpan;
import com.sellarel.android.richtext.sellarel.spans.OpeningTagSpan;
import com.sellarel.android.richtext.sellarel.spans.SmallSubscriptSpan;
import com.sellarel.android.richtext.sellarel.spans.SmallSuperscriptSpan;
import com.sellarel.android.richtext.sellarel.spans.TagSpan;
import com.sellarel.android.richtext.sellarel.spans.TermBaseHighlightSpan;
import com.sellarel.android.richtext.sellarel.spans.UnpairedTagSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SellarelTextManagerTest {
    private SellarelTextManager manager;
    private SellarelText view;

    @Before
    public void setUp() throws Exception {
        ReactHost host = new ReactHost();
        manager = (SellarelTextManager) host.viewManagers.get("MSRCText");
        view = host.createView("MSRCText", null);
    }

    /**
     * Padding 4, 2, 6, 8, RIGHT gravity and high-quality breaking are passed so the first test can
     * check that the update's layout fields reach the view, not only its text.
     */
    private void show(String tagged) {
        manager.updateExtraData(view, new ReactTextUpdate(new SpannableString(tagged), -1, false,
                4, 2, 6, 8, Gravity.RIGHT, Layout.BREAK_STRATEGY_HIGH_QUALITY, 0));
    }

    private void setTermBaseMatches(List<Object> matches) {
        Map<String, Object> props = new HashMap<>();
        props.put("termBaseMatches", matches);
        manager.updateProperties(view, new ReactStylesDiffMap(Arguments.makeNativeMap(props)));
    }

    /**
     * A null beginIndex makes the match apply to every whole-word occurrence, as the last test
     * shows.
     */
    private static Map<String, Object> match(Integer beginIndex, String text) {
        Map<String, Object> match = new HashMap<>();
        match.put("beginIndex", beginIndex);
        match.put("text", text);
        return match;
    }

    /** "Class start-end" of each span of that type, in text order. */
    private List<String> spans(Class<?> type) {
        Spanned text = (Spanned) view.getText();
        List<String> found = new ArrayList<>();
        for (Object span : text.getSpans(0, text.length(), type)) {
            found.add(span.getClass().getSimpleName() + " " + text.getSpanStart(span) + "-" + text.getSpanEnd(span));
        }
        // The list is sorted by the whole string, so the order is alphabetical by class name
        // first, not by position: ClosingTagSpan 9-12 comes before OpeningTagSpan 5-8.
        Collections.sort(found);
        return found;
    }

    @Test
    public void aTextUpdateShowsMarksAsStylesAndTagsAsChips() {
        // {b>Bold<b} loses its marks and leaves Bold at 0-4 with a BoldSpan; after the space at 4,
        // {1> takes 5-8, x is at 8, <1} takes 9-12, {2} takes 12-15 and {j} takes 15-18, each
        // staying as text with its own tag span.
        show("{b>Bold<b} {1>x<1}{2}{j}");

        assertEquals("Bold {1>x<1}{2}{j}", view.getText().toString());
        assertEquals(List.of("BoldSpan 0-4"), spans(BoldSpan.class));
        assertEquals(List.of("ClosingTagSpan 9-12", "OpeningTagSpan 5-8", "UnpairedTagSpan 12-15", "UnpairedTagSpan 15-18"),
                spans(TagSpan.class));
        assertEquals(List.of(4, 2, 6, 8),
                List.of(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom()));
        assertEquals(Gravity.RIGHT, view.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(Layout.BREAK_STRATEGY_HIGH_QUALITY, view.getBreakStrategy());
    }

    @Test
    public void eachFormatMarkGivesItsStyleOverTheMarkedText() {
        // With the marks removed, a is at 0, it at 1-3, un at 3-5, up at 5-7, do at 7-9 and bi at
        // 9-11; {bi>…<bi} gives both a BoldSpan and an ItalicSpan over the same range.
        show("a{i>it<i}{u>un<u}{^>up<^}{_>do<_}{bi>bi<bi}");

        assertEquals("aitunupdobi", view.getText().toString());
        assertEquals(List.of("BoldSpan 9-11"), spans(BoldSpan.class));
        assertEquals(List.of("ItalicSpan 1-3", "ItalicSpan 9-11"), spans(ItalicSpan.class));
        assertEquals(List.of("MsrcUnderlineSpan 3-5"), spans(MsrcUnderlineSpan.class));
        assertEquals(List.of("SmallSuperscriptSpan 5-7"), spans(SmallSuperscriptSpan.class));
        assertEquals(List.of("SmallSubscriptSpan 7-9"), spans(SmallSubscriptSpan.class));

        // A tag inside a mark stays as text and is covered by the style: ab at 0-2, {1} at 2-5 and
        // c at 5 give bold over 0-6.
        show("{b>ab{1}c<b}");
        assertEquals(List.of("BoldSpan 0-6"), spans(BoldSpan.class));
    }

    @Test
    public void termBaseMatchesAreHighlightedPastTheTagsAndANullPropRemovesThem() {
        // Shown text keeps the tags, so Say is 0-3, {1> is 4-7 and hello is 7-12; the match at
        // beginIndex 4 is highlighted at 7-12, past the tag, while the second hello at 19 gets no
        // highlight.
        show("Say {1>hello<1} to hello");
        setTermBaseMatches(List.of(match(4, "hello")));
        assertEquals(List.of("TermBaseHighlightSpan 7-12"), spans(TermBaseHighlightSpan.class));

        // A null prop removes the highlights at once, and the following text update brings none
        // back, so the cleared matches are not reapplied to new text.
        setTermBaseMatches(null);
        assertEquals(List.of(), spans(TermBaseHighlightSpan.class));
        show("Say {1>hello<1} again");
        assertEquals(List.of(), spans(TermBaseHighlightSpan.class));
    }

    @Test
    public void aMatchWithoutBeginIndexHighlightsEveryWholeWordOccurrence() {
        // hello is at 0-5, hellos at 9-15, hello at 17-22 with {2} right after it at 22-25, ahello
        // at 26-32 and hello at 33-38; hellos and ahello are skipped because hello is not a whole
        // word there.
        show("hello {1}hellos, hello{2} ahello hello");
        setTermBaseMatches(List.of(match(null, "hello")));

        assertEquals(List.of("TermBaseHighlightSpan 0-5", "TermBaseHighlightSpan 17-22", "TermBaseHighlightSpan 33-38"),
                spans(TermBaseHighlightSpan.class));
    }
}
