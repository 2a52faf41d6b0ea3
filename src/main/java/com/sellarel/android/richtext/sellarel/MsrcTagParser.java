/*
 * Turns text containing the marks from Marks into a styled Spannable for a TextView. The text is
 * rebuilt in the builder field. Plain text and numbered or join tags are copied, each tag covered
 * by a TagSpan, while formatting marks are dropped and their ranges recorded. Once the whole text
 * is copied, the font size and color on the input's first character are spread over the result.
 * Each recorded range then gets one span per style letter of its end mark.
 */
package com.sellarel.android.richtext.sellarel;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.sellarel.android.richtext.sellarel.spans.BoldSpan;
import com.sellarel.android.richtext.sellarel.spans.ClosingTagSpan;
import com.sellarel.android.richtext.sellarel.spans.ItalicSpan;
import com.sellarel.android.richtext.sellarel.spans.MsrcUnderlineSpan;
import com.sellarel.android.richtext.sellarel.spans.OpeningTagSpan;
import com.sellarel.android.richtext.sellarel.spans.SmallSubscriptSpan;
import com.sellarel.android.richtext.sellarel.spans.SmallSuperscriptSpan;
import com.sellarel.android.richtext.sellarel.spans.TagSpan;
import com.sellarel.android.richtext.sellarel.spans.UnpairedTagSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class MsrcTagParser {
  private TextView textView;
  /**
   * Started afresh by each call to fromMsrcTags, so an earlier call's text is not carried over.
   */
  private SpannableStringBuilder builder;

  public MsrcTagParser(TextView textView) {
    this.textView = textView;
  }

  public Spannable fromMsrcTags(Spannable spanned) {
    // Reads only spans touching the first character, and only the first color found is used.
    ForegroundColorSpan[] colorSpans = spanned.getSpans(0, 1, ForegroundColorSpan.class);

    SpannableStringBuilder builder = fillBuilderWithTextFromTweApi(spanned);

    if (colorSpans.length > 0) {
      // Applied last, so the color covers the full rebuilt text, which is shorter than the input
      // once formatting marks are removed.
      builder.setSpan(colorSpans[0], 0, builder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    return builder;
  }

  private SpannableStringBuilder fillBuilderWithTextFromTweApi(Spannable spanned) {
    builder = new SpannableStringBuilder();
    String textFromTweApi = spanned.toString();
    Matcher matcher = Marks.MXLF_MARKS_PATTERN.matcher(textFromTweApi);

    int start = 0;
    // Where the text after the last format start mark begins in the builder
    int openTagStart = 0;
    // OpenTag range to ClosingTag mark
    List<Pair<String, Range>> rangeToClosingTagList = new ArrayList<>();
    while (matcher.find()) {
      String textBeforeMark = textFromTweApi.substring(start, matcher.start());
      appendText(textBeforeMark);

      String mark = matcher.group();
      // Numbered tags and {j} are kept as text so a TagSpan can draw over them.
      if (!Marks.isFormattingMark(mark)) {
        appendText(mark);
        setImageSpanForMark(mark);
      } else if (Marks.isEndMark(mark)) {
        // The range runs from the format start mark, tags inside the run included. In
        // "{b>ab{1}c<b}" the bold range is 0..6; in "{b>abc<b}" it is 0..3.
        int closingTagEnd = builder.length();
        rangeToClosingTagList.add(new Pair<>(mark, new Range(openTagStart, closingTagEnd)));
      } else if (!Marks.isSupportedMark(mark)) {
        throw new RuntimeException("unexpected tag: " + mark);
      } else {
        // Only the most recent start mark is remembered; the end mark's own letters decide the
        // styles.
        openTagStart = builder.length();
      }

      // Moving past the mark keeps formatting marks out of the next plain-text slice.
      start = matcher.end();
    }
    String restOfText = textFromTweApi.substring(start);
    appendText(restOfText);

    AbsoluteSizeSpan[] fontSizeSpans = spanned.getSpans(0, 1, AbsoluteSizeSpan.class);
    if (fontSizeSpans.length > 0) {
      builder.setSpan(fontSizeSpans[0], 0, builder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    // Style spans are set only after all text is appended, because appending at the end of an
    // INCLUSIVE_INCLUSIVE span would stretch it.
    for (Pair<String, Range> rangeCPair : rangeToClosingTagList) {
      String closingTagMark = rangeCPair.first;
      int tagRangeStart = rangeCPair.second.getStart();
      int tagRangeEnd = rangeCPair.second.getEnd();
      setStyleSpansFromClosingMark(closingTagMark, tagRangeStart, tagRangeEnd);
    }

    return builder;
  }

  private void setStyleSpansFromClosingMark(String closingTagMark, int tagRangeStart, int tagRangeEnd) {
    // An empty range, as in {b><b}, gets no span.
    if (tagRangeStart == tagRangeEnd) {
      return;
    }

    // For <bi} the loop reads b and i and puts a BoldSpan and an ItalicSpan on the same range.
    // Each letter needs a fresh object, since setting one span object again only moves it.
    for (int i = 1; i < closingTagMark.length() - 1; i++) { // crop < and } symbols
      char style = closingTagMark.charAt(i);
      Object spanForStyle = getSpanForStyle(String.valueOf(style));
      builder.setSpan(spanForStyle, tagRangeStart, tagRangeEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }
  }

  private Object getSpanForStyle(String style) {
    switch (style) {
      case Marks.BOLD_MARK:
        return new BoldSpan();
      case Marks.ITALICS_MARK:
        return new ItalicSpan();
      case Marks.UNDERLINE_MARK:
        return new MsrcUnderlineSpan();
      case Marks.SUBSCRIPT_MARK:
        return new SmallSubscriptSpan();
      case Marks.SUPERSCRIPT_MARK:
        return new SmallSuperscriptSpan();
      default:
        throw new RuntimeException("invalid style string: " + style);
    }
  }

  private void setImageSpanForMark(String mark) {
    // Called just after the mark was appended, so the span covers its last mark.length()
    // characters: with "ab" and then "{1}", the span runs 2..5.
    int i = builder.length() - mark.length();
    TagSpan tagSpan = getTagSpanForMark(mark, textView);
    // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the tag span.
    builder.setSpan(tagSpan, i, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
  }

  public static TagSpan getTagSpanForMark(String mark, TextView textView) {
    if (Marks.isUnpairedMark(mark)) {
      return new UnpairedTagSpan(textView);
    } else if (Marks.isStartMark(mark)) {
      return new OpeningTagSpan(textView);
    } else if (Marks.isEndMark(mark)) {
      return new ClosingTagSpan(textView);
    } else {
      throw new IllegalArgumentException(mark + " is not a valid tag");
    }
  }

  private void appendText(String text) {
    builder.append(text);
  }
}
