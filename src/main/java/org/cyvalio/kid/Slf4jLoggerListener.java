/*
 * Writes each window's statistics table at INFO level through SLF4J under the shared logger name.
 */
package org.cyvalio.kid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Slf4jLoggerListener implements GroupedStatisticsListener {

  private static final Logger logger = LoggerFactory.getLogger(Constants.LOGGER_NAME);

  @Override
  public void handleGroupedStatistics(GroupedStatistics gs) {
    logger.info(gs.toString());
  }

}
