/*
 * Counts the values that fall within one interval of a tag's histogram.
 */
package org.cyvalio.kid;

/**
 * 分界区间，区间是左开右闭
 */
public class Range {

  private long leftOpen;
  private long rightClose;
  private int count;

  public Range(long leftOpen, long rightClose) {
    this.leftOpen = leftOpen;
    this.rightClose = rightClose;
  }

  boolean contains(long value) {
    // For example, (10,50] contains 50 but not 10.
    return value > leftOpen && value <= rightClose;
  }

  void incCount() {
    count++;
  }

  public long getLeftOpen() {
    return leftOpen;
  }

  public long getRightClose() {
    return rightClose;
  }

  public int getCount() {
    return count;
  }

  @Override
  public String toString() {
    // The unbounded last range prints ∞ as its upper end, as in (50,∞]:2.
    String strRightClose = rightClose == Long.MAX_VALUE ? "∞" : String.valueOf(rightClose);
    return "(" + leftOpen + "," + strRightClose + "]" + ":" + count;
  }

}
