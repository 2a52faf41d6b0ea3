/*
 * Holds an ordered pair of offsets; the constructor swaps reversed input, so Range(5, 2) gives
 * start 2 and end 5.
 */
package com.sellarel.android.richtext.sellarel;

public class Range {
  private int start;
  private int end;

  public Range(int start, int end) {
    this.start = Math.min(start, end);
    this.end = Math.max(start, end);
  }

  public int getStart() {
    return start;
  }

  public int getEnd() {
    return end;
  }
}
