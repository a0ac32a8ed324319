/*
 * Prints each window's statistics table to standard output.
 */
package org.cyvalio.kid;

public class StdoutLoggerListener implements GroupedStatisticsListener {

  @Override
  public void handleGroupedStatistics(GroupedStatistics gs) {
    System.out.println(gs);
  }

}
