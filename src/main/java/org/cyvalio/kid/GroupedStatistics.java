/*
 * Holds the per-tag Statistics for one time window and renders them as a fixed-width text table.
 * Kid creates one object per slice and passes each drained record to record. A tag's Statistics is
 * created the first time that tag appears, using the points passed with that call. The finished
 * object is then handed to listeners and exposed through read-only views.
 */
package org.cyvalio.kid;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.annotation.Nullable;

public class GroupedStatistics {

  /**
   * The TreeMap keeps tags in natural String order, so the table rows come out sorted by tag.
   */
  private final SortedMap<String, Statistics> statisticsByTag;
  private final long beginTime;
  private final long endTime;

  GroupedStatistics(long beginTime, long endTime) {
    this.statisticsByTag = new TreeMap<String, Statistics>();
    this.beginTime = beginTime;
    this.endTime = endTime;
  }

  void record(String tag, long cost, @Nullable int[] points) {
    Statistics stats = statisticsByTag.get(tag);
    // Points matter only when a tag is first seen. Points passed with later records for the same
    // tag are ignored.
    if (stats == null) {
      statisticsByTag.put(tag, stats = new Statistics(points));
    }
    stats.addCost(cost);
  }

  public SortedMap<String, Statistics> getStatisticsByTag() {
    return Collections.unmodifiableSortedMap(statisticsByTag);
  }

  public long getBeginTime() {
    return beginTime;
  }

  public long getEndTime() {
    return endTime;
  }

  @Override
  public String toString() {
    StringBuilder retVal = new StringBuilder();
    retVal.append("Performance Statistics  [").append(format(beginTime)).append("] - [").append(format(endTime)).append("]").append(NEWLINE);
    // The tag column is 24 characters wide and every other column is 12. A longer value pushes the
    // later columns to the right.
    retVal.append(String.format("%-24s%-12s%-12s%-12s%-12s%-12s%-12s%n", "tag", "avg", "min", "max", "std dev", "count", "detail"));
    for (Map.Entry<String, Statistics> tagWithStatistics : statisticsByTag.entrySet()) {
      String tag = tagWithStatistics.getKey();
      Statistics statistics = tagWithStatistics.getValue();
      retVal.append(String.format("%-24s%-12.1f%-12d%-12d%-12.1f%-12d%-12s%n",
          tag,
          statistics.getMean(),
          statistics.getMin(),
          statistics.getMax(),
          statistics.getStandardDeviation(),
          statistics.getCount(),
          join(statistics.getRanges())));
    }
    return retVal.toString();
  }

  private static final String NEWLINE = System.getProperty("line.separator");

  /**
   * Joins ranges with commas, for example "(0,10]:3, (10,∞]:1". Returns "-" when the tag has no
   * ranges.
   */
  private String join(List<Range> ranges) {
    if (ranges.isEmpty()) {
      return "-";
    }

    StringBuffer sb = new StringBuffer();
    sb.append(ranges.get(0));
    if (ranges.size() > 1) {
      for (int i = 1; i < ranges.size(); i++) {
        sb.append(", ").append(ranges.get(i));
      }
    }
    return sb.toString();
  }

  private String format(long time) {
    // A new formatter is built on every call, so no SimpleDateFormat, which is not thread-safe, is
    // shared between listener threads. Times are shown in the JVM default time zone.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    return format.format(new Date(time));
  }

}
