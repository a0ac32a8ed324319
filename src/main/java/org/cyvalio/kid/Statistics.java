/*
 * Accumulates count, mean, min, max, population standard deviation and a range histogram for one
 * tag within one window. Each cost updates all of them in a single pass, without storing the
 * individual costs.
 */
package org.cyvalio.kid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * 统计方法以及数据，每一个分组中的一个统计标识都对应一个
 */
public class Statistics {

  private final List<Range> ranges;
  private double mean;
  private double runningQ;
  private long max;
  private long min;
  private int count;

  public Statistics(@Nullable int[] points) {
    ranges = new ArrayList<Range>();
    // Null or fewer than two points leaves the histogram empty. Each pair of adjacent points forms
    // a range, and a final range runs from the last point to Long.MAX_VALUE.
    if (points != null && points.length >= 2) {
      for (int i = 0; i < points.length - 1; i++) {
        ranges.add(new Range(points[i], points[i + 1]));
      }
      ranges.add(new Range(points[points.length - 1], Long.MAX_VALUE));
    }
  }

  /**
   * Online (Welford) update of mean and sum of squared differences.
   */
  void addCost(long cost) {
    count++;
    // Trace for costs 2 then 4. After 2, mean is 2 and runningQ is 0. For 4, diff is 2, mean
    // becomes 3 and runningQ grows by 1*4/2 = 2, so the standard deviation is sqrt(2/2) = 1.
    double diffFromMean = cost - mean;
    mean += diffFromMean / count;
    runningQ += (count-1)*Math.pow(diffFromMean, 2) / count;
    // The first cost seeds min and max, because both fields start at zero.
    if (count == 1) {
      min = cost;
      max = cost;
    } else {
      if (cost < min) {
        min = cost;
      }
      if (cost > max) {
        max = cost;
      }
    }
    // Ranges do not overlap, so at most one matches. A cost of 0 matches none.
    for (Range range : ranges) {
      if (range.contains(cost)) {
        range.incCount();
      }
    }
  }

  public double getMean() {
    return mean;
  }

  public double getStandardDeviation() {
    // Divides by count, giving the population deviation. With count zero the result is NaN, but
    // Kid only creates a Statistics together with its first cost.
    return Math.sqrt(runningQ/count);
  }

  public long getMax() {
    return max;
  }

  public long getMin() {
    return min;
  }

  public int getCount() {
    return count;
  }

  public List<Range> getRanges() {
    return Collections.unmodifiableList(ranges);
  }

  @Override
  public String toString() {
    return "{" +
        "mean=" + getMean() +
        ", stddev=" + getStandardDeviation() +
        ", min=" + getMin() +
        ", max=" + getMax() +
        ", count=" + getCount() +
        ", ranges=" + getRanges() +
        "}";
  }

}
