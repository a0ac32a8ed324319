/*
 * Writes each window's statistics table at INFO level through log4j under the shared logger name.
 */
package org.cyvalio.kid;

import org.apache.log4j.Logger;

public class Log4jLoggerListener implements GroupedStatisticsListener {

  private static final Logger logger = Logger.getLogger(Constants.LOGGER_NAME);

  @Override
  public void handleGroupedStatistics(GroupedStatistics gs) {
    logger.info(gs.toString());
  }

}
