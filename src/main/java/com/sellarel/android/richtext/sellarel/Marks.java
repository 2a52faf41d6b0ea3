/*
 * Defines the markup of tagged rich text and helpers that classify a mark by its outer characters.
 * Numbered tags look like {3} (single), {3> (start) and <3} (end). Formatting marks such as {b>
 * and <bi} carry one to four of the style letters b, i, u, _ and ^, and {j} is a join mark.
 * MXLF_MARKS_PATTERN finds all of these, while MXLF_TAGS_PATTERN leaves the formatting marks out.
 */
package com.sellarel.android.richtext.sellarel;

import android.text.TextUtils;

import com.sellarel.android.utils.EventLogger;

import java.util.regex.Pattern;

public class Marks {
  public static final String BOLD_MARK = "b";
  public static final String ITALICS_MARK = "i";
  public static final String UNDERLINE_MARK = "u";
  public static final String SUPERSCRIPT_MARK = "^";
  public static final String SUBSCRIPT_MARK = "_";

  /**
   * Builds the class [biu_\^] with one to four members; the backslash keeps ^ literal.
   */
  public static final String MXLF_FORMAT_MARK_ID = "[" + BOLD_MARK + ITALICS_MARK + UNDERLINE_MARK + SUBSCRIPT_MARK + "\\" + SUPERSCRIPT_MARK + "]{1,4}";
  public static final String PAIR_START_TAG_BEGIN = "{";
  public static final String PAIR_START_TAG_END = ">";
  public static final String PAIR_END_TAG_BEGIN = "<";
  public static final String PAIR_END_TAG_END = "}";
  public static final String SINGLE_TAG_BEGIN = "{";
  public static final String SINGLE_TAG_END = "}";

  /**
   * Matches a formatting start such as {bu> or an end such as <bu}; the braces are escaped as
   * regex metacharacters.
   */
  public static final String MXLF_FORMAT_MARKS_RE = "\\" + PAIR_START_TAG_BEGIN + MXLF_FORMAT_MARK_ID + PAIR_START_TAG_END
      + "|" + PAIR_END_TAG_BEGIN + MXLF_FORMAT_MARK_ID + "\\" + PAIR_END_TAG_END;

  public static final Pattern MXLF_FORMAT_MARKS_PATTERN = Pattern.compile(MXLF_FORMAT_MARKS_RE);

  public static final String JOIN_MARK = "{j}";
  public static final String JOIN_MARK_RE = Pattern.quote(JOIN_MARK);

  /**
   * Numbers start at 1, so {0} and {01} are not matched.
   */
  public static final String MXLF_MARKS_RE = "(" + "\\" + SINGLE_TAG_BEGIN + "[1-9][0-9]*" + "\\" + SINGLE_TAG_END
      + "|" + "\\" + PAIR_START_TAG_BEGIN + "[1-9][0-9]*" + PAIR_START_TAG_END
      + "|" + PAIR_END_TAG_BEGIN + "[1-9][0-9]*" + "\\" + PAIR_END_TAG_END
      + "|" + MXLF_FORMAT_MARKS_RE
      + "|" + JOIN_MARK_RE
      + ")";

  public static final Pattern MXLF_MARKS_PATTERN = Pattern.compile(MXLF_MARKS_RE);

  public static final String MXLF_TAGS_RE = "(" + "\\" + SINGLE_TAG_BEGIN + "[1-9][0-9]*" + "\\" + SINGLE_TAG_END
      + "|" + "\\" + PAIR_START_TAG_BEGIN + "[1-9][0-9]*" + PAIR_START_TAG_END
      + "|" + PAIR_END_TAG_BEGIN + "[1-9][0-9]*" + "\\" + PAIR_END_TAG_END
      + "|" + JOIN_MARK_RE
      + ")";
  public static final Pattern MXLF_TAGS_PATTERN = Pattern.compile(MXLF_TAGS_RE);

  /**
   * The shape checks look only at the first and last character, so both {7} and {j} count as
   * unpaired marks.
   */
  public static boolean isUnpairedMark(String tag) {
    return tag.startsWith(SINGLE_TAG_BEGIN) && tag.endsWith(SINGLE_TAG_END);
  }

  public static boolean isStartMark(String tag) {
    return tag.startsWith(PAIR_START_TAG_BEGIN) && tag.endsWith(PAIR_START_TAG_END);
  }

  public static boolean isEndMark(String tag) {
    return tag.startsWith(PAIR_END_TAG_BEGIN) && tag.endsWith(PAIR_END_TAG_END);
  }

  public static boolean isFormattingMark(String tag) {
    // find() accepts a formatting mark anywhere in the string. Digit tags and {j} never match
    // because those characters are not style letters.
    return MXLF_FORMAT_MARKS_PATTERN.matcher(tag).find();
  }

  public static boolean isSupportedMark(String markStr) {
    // The length floor rejects a bare {} or <}.
    return markStr.length() >= 3 && (isUnpairedMark(markStr) || isStartMark(markStr) || isEndMark(markStr));
  }

  /**
   * Returns the id inside the mark at start..end, such as "12" for {12}. It returns an empty
   * string for empty input, input under three characters or an unsupported mark.
   */
  public static String extractTagContent(CharSequence spanned, int start, int end) {
    if (TextUtils.isEmpty(spanned)) {
      return "";
    }
    if (spanned.length() < 3) {
      EventLogger.e("extractTagContent", "unexpected params: " + start + " " + end + " " + spanned.length());
      return "";
    }
    String spanStr = spanned.toString().substring(start, end);
    if (Marks.isSupportedMark(spanStr)) {
      return getMarkId(spanStr);
    } else {
      return "";
    }
  }

  public static boolean isPairOfMarks(String[] marks) {
    return marks.length == 2 && isStartMark(marks[0]) && isEndMark(marks[1]);
  }

  /**
   * Drops the first and last character: "<bi}" gives "bi".
   */
  public static String getMarkId(String markStr) {
    return markStr.substring(1, markStr.length() - 1);
  }
}
