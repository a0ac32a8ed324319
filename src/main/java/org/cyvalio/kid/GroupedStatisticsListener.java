/*
 * Callback that receives each completed window's statistics. Kid runs it as a task on its
 * executor.
 */
package org.cyvalio.kid;

public interface GroupedStatisticsListener {

    /**
     * 分组统计监听器
     */
    void handleGroupedStatistics(GroupedStatistics gs);

}
