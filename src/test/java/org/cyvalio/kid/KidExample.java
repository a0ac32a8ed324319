/*
 * Builds a Kid with a one-second time slice, default and db-specific points and three logging
 * listeners on a caller-owned pool. It records a few costs, then waits past one slice so the
 * listeners report it. Finally it prints a snapshot and stops Kid before shutting down the pool.
 */
package org.cyvalio.kid;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.BasicConfigurator;

/**
 * 使用示例：配置、启动、记录、等待一个时间片的报告，然后停止
 */
public class KidExample {

  public static void main(String[] args) throws InterruptedException {
    BasicConfigurator.configure(); // log4j 1.x 需要配置
    ExecutorService executor = Executors.newFixedThreadPool(3); // 自己的线程池，stop之后关闭

    Kid kid = Kid.newKid()
        .setTimeSliceInSecond(1)
        .setPoints(10, 50, 100)
        .setPoints("db", 5, 20)
        .addListener(new StdoutLoggerListener())
        .addListener(new Log4jLoggerListener())
        .addListener(new Slf4jLoggerListener());
    kid.setExecutorService(executor);
    kid.start();

    long[] costs = {3, 12, 48, 75, 160};
    for (long cost : costs) {
      kid.record("web", cost);
      // db costs are scaled down, e.g. 160 becomes 160 / 4 + 1 = 41.
      kid.record("db", cost / 4 + 1);
    }
    kid.record("cache", 1);

    Thread.sleep(1500); // 等过一个时间片，监听器报告它
    System.out.println("snapshot: " + kid.snapshot());
    kid.stop();
    executor.shutdown();
  }

}
