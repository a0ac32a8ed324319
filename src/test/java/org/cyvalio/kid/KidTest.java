/*
 * Exercises Kid only through its public API: setters that work only before start, point
 * validation, the start/stop/restart lifecycle, non-blocking record with discards, per-slice
 * statistics, report text and the thread that runs listeners. Most tests use a one-hour slice so
 * no slice ends during the test, and they read the statistics that stop publishes for the slice in
 * progress. drainAndStop waits for the queue to empty first so that no record is lost.
 */
package org.cyvalio.kid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class KidTest {

  @Test
  public void settersAreAllowedOnlyWhileNew() {
    // Kid is started before the loop, so every setter below runs against the started state.
    final Kid kid = Kid.newKid(8).setTimeSliceInSecond(3600).setDrainToSize(4).setPoints(10).start();
    try {
      // Each setter, including setExecutorService(null), must throw IllegalStateException with
      // this exact message; any other exception fails the test.
      for (Callable<?> setter : new Callable<?>[]{
          () -> kid.setTimeSliceInSecond(1), () -> kid.setDrainToSize(1), () -> kid.setPoints(5),
          () -> kid.setPoints("web", 5), () -> kid.addListener(new StdoutLoggerListener()),
          () -> { kid.setExecutorService(null); return null; }}) {
        try {
          setter.call();
          fail("setter allowed after start");
        } catch (IllegalStateException e) {
          assertEquals("state need NEW but START", e.getMessage());
        } catch (Exception e) {
          throw new AssertionError(e);
        }
      }
    } finally {
      kid.stop();
    }
  }

  @Test
  public void pointsMustBePositiveAndStrictlyRise() {
    // Zero, negative, equal or falling points, in both the global and the per-tag form, and a
    // blank or null tag must each raise IllegalArgumentException.
    for (Runnable bad : new Runnable[]{
        () -> Kid.newKid().setPoints(0), () -> Kid.newKid().setPoints(10, 20, 20),
        () -> Kid.newKid().setPoints(10, 5), () -> Kid.newKid().setPoints("web", -1),
        () -> Kid.newKid().setPoints("web", 10, 10), () -> Kid.newKid().setPoints(" ", 10),
        () -> Kid.newKid().setPoints(null, 10)}) {
      try {
        bad.run();
        fail("points accepted");
      } catch (IllegalArgumentException expected) {
      }
    }
  }

  @Test
  public void startStopAndRestart() throws Exception {
    Kid kid = Kid.newKid(1).setTimeSliceInSecond(3600);
    try {
      kid.stop();
      fail("stop before start");
    } catch (IllegalStateException expected) {
    }
    kid.start();
    try {
      kid.start();
      fail("started twice");
    } catch (IllegalStateException expected) {
    }
    // Keeps recording until the snapshot counts at least one discarded record.
    while (kid.snapshot().getDiscardNum() == 0) {
      kid.record("web", 1);
    }
    GroupedStatistics gs = drainAndStop(kid);
    assertTrue(gs.getStatisticsByTag().get("web").getCount() > 0); // 进行中的时间片也会发布

    // A restart resets the snapshot counters and clears the latest statistics, and a record made
    // afterwards lands in a fresh slice.
    kid.start();
    assertEquals("{queueSize=0, discardNum=0}", kid.snapshot().toString());
    assertNull(kid.getLatestGroupedStatistics());
    kid.record("db", 7);
    assertEquals(1, drainAndStop(kid).getStatisticsByTag().get("db").getCount());
  }

  @Test
  public void recordNeverBlocks() throws Exception {
    Kid kid = Kid.newKid(1).setTimeSliceInSecond(3600);
    // Before start, record returns false.
    assertFalse(kid.record("web", 1));
    kid.start();
    // Null, empty and whitespace-only tags are all rejected.
    for (String tag : new String[]{null, "", "  "}) {
      try {
        kid.record(tag, 1);
        fail("blank tag accepted");
      } catch (IllegalArgumentException expected) {
      }
    }
    int discarded = 0;
    for (int i = 0; i < 100000; i++) {
      // A cost of -5 is still counted, but min and max come out as 0, as asserted below.
      if (!kid.record("web", -5)) {
        discarded++;
      }
    }
    assertTrue(discarded > 0);
    // Every false return from record must match one counted discard.
    assertEquals(discarded, kid.snapshot().getDiscardNum());
    Statistics web = drainAndStop(kid).getStatisticsByTag().get("web");
    assertEquals(0, web.getMin());
    assertEquals(0, web.getMax());
    // After stop, record again returns false.
    assertFalse(kid.record("web", 1));
  }

  @Test
  public void statisticsOfATimeSlice() throws Exception {
    // Worked numbers: web costs 10, 20, 30, 40 give mean 25; the squared deviations 225, 25, 25,
    // 225 sum to 500, and 500 / 4 = 125, so the deviation is sqrt(125). With points 10 and 30, 10
    // falls in (0,10], 20 and 30 in (10,30] and 40 in (30,∞]. For db with point 5, 5 falls in
    // (0,5] and 6 in (5,∞].
    Kid kid = Kid.newKid().setTimeSliceInSecond(3600).setPoints(10, 30).setPoints("db", 5).start();
    for (long cost : new long[]{10, 20, 30, 40}) {
      kid.record("web", cost);
    }
    kid.record("db", 5);
    kid.record("db", 6);
    GroupedStatistics gs = drainAndStop(kid);
    // The slice spans 3600000 ms and begins on a multiple of it.
    assertEquals(3600000, gs.getEndTime() - gs.getBeginTime());
    assertEquals(0, gs.getBeginTime() % 3600000);
    Statistics web = gs.getStatisticsByTag().get("web");
    assertEquals(25.0, web.getMean(), 1e-9);
    assertEquals(Math.sqrt(125), web.getStandardDeviation(), 1e-9);
    assertEquals(10, web.getMin());
    assertEquals(40, web.getMax());
    assertEquals(4, web.getCount());
    assertEquals("[(0,10]:1, (10,30]:2, (30,∞]:1]", web.getRanges().toString());
    assertEquals("[(0,5]:1, (5,∞]:1]", gs.getStatisticsByTag().get("db").getRanges().toString());
  }

  @Test(timeout = 10000)
  public void latestGroupedStatisticsIsTheLastFinishedSlice() throws Exception {
    // Polls until the first one-second slice finishes and is published.
    Kid kid = Kid.newKid().setTimeSliceInSecond(1).start();
    while (kid.getLatestGroupedStatistics() == null) {
      Thread.sleep(20);
    }
    GroupedStatistics gs = kid.getLatestGroupedStatistics();
    kid.stop();
    assertEquals(1000, gs.getEndTime() - gs.getBeginTime());
    assertEquals(0, gs.getBeginTime() % 1000);
    assertTrue(gs.getEndTime() <= System.currentTimeMillis());
  }

  @Test
  public void reportText() throws Exception {
    // Only web has points here; db has none, so its detail column shows "-" and its ranges are
    // empty.
    Kid kid = Kid.newKid().setTimeSliceInSecond(3600).setPoints("web", 10).start();
    kid.record("web", 10);
    kid.record("db", 3);
    GroupedStatistics gs = drainAndStop(kid);
    // The report has four lines: a header, the column titles, then db before web.
    String[] lines = gs.toString().split(System.getProperty("line.separator"));
    assertEquals(4, lines.length);
    // The header holds two 19-character timestamps.
    assertTrue(lines[0].matches("Performance Statistics  \\[[-0-9: ]{19}\\] - \\[[-0-9: ]{19}\\]"));
    assertEquals("tag avg min max std dev count detail", lines[1].trim().replaceAll(" +", " "));
    assertEquals("db 3.0 3 3 0.0 1 -", lines[2].trim().replaceAll(" +", " "));
    assertEquals("web 10.0 10 10 0.0 1 (0,10]:1, (10,∞]:0", lines[3].trim().replaceAll(" +", " "));
    assertTrue(gs.getStatisticsByTag().get("db").toString().contains("count=1, ranges=[]"));
  }

  @Test(timeout = 10000)
  public void listenersOnTheDefaultPoolReportASliceStoppedEarly() throws Exception {
    StringWriter log4j = new StringWriter();
    // Captures log4j output through an appender on Kid's logger name, and stdout and stderr
    // through replaced streams.
    Logger.getLogger(Constants.LOGGER_NAME).addAppender(new WriterAppender(new SimpleLayout(), log4j));
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream stdout = new ByteArrayOutputStream();
    ByteArrayOutputStream stderr = new ByteArrayOutputStream();
    System.setOut(new PrintStream(stdout, true, "UTF-8"));
    System.setErr(new PrintStream(stderr, true, "UTF-8"));
    final Thread[] listenerThread = new Thread[1];
    String report;
    try {
      Kid kid = Kid.newKid().addListener(new StdoutLoggerListener())
          .addListener(new Log4jLoggerListener()).addListener(new Slf4jLoggerListener())
          .addListener(gs -> listenerThread[0] = Thread.currentThread()).start();
      kid.record("web", 12);
      kid.record("web", 30);
      drainAndStop(kid); // 在第一个时间片结束前stop，不能死锁
      // Waits until stdout, log4j and stderr all mention web and the lambda listener has run.
      while (!stdout.toString("UTF-8").contains("web") || !log4j.toString().contains("web")
          || !stderr.toString("UTF-8").contains("web") || listenerThread[0] == null) {
        Thread.sleep(20);
      }
      report = stdout.toString("UTF-8");
      listenerThread[0].join(5000);
      assertFalse(listenerThread[0].isAlive()); // stop关闭默认线程池
      listenerThread[0] = null;
      kid.start().record("web", 1);
      drainAndStop(kid);
      while (listenerThread[0] == null) { // 再次start后监听器照常执行
        Thread.sleep(20);
      }
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    // The stdout report must appear exactly once.
    assertEquals(report.indexOf("Performance Statistics"), report.lastIndexOf("Performance Statistics"));
    // Costs 12 and 30 give mean 21 and deviations of ±9, so the deviation is 9.0.
    assertTrue(report.matches("(?s).*\\nweb +21\\.0 +12 +30 +9\\.0 +2 .*"));
    assertTrue(log4j.toString().startsWith("INFO - Performance Statistics"));
    // Output from the Slf4j listener shows up on stderr in this format.
    assertTrue(stderr.toString("UTF-8").contains("INFO " + Constants.LOGGER_NAME + " - Performance Statistics"));
  }

  @Test(timeout = 10000)
  public void listenersRunOnTheGivenExecutor() throws Exception {
    final String[] threadName = new String[1];
    // Threads are named "given", so the name seen by the listener shows which executor ran it.
    ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
      @Override
      public Thread newThread(Runnable r) {
        return new Thread(r, "given");
      }
    });
    Kid kid = Kid.newKid().addListener(gs -> threadName[0] = Thread.currentThread().getName());
    kid.setExecutorService(executor);
    kid.start().record("web", 1);
    drainAndStop(kid);
    executor.shutdown();
    // Waiting for termination ensures the listener has finished before the name is checked.
    executor.awaitTermination(5, TimeUnit.SECONDS);
    assertEquals("given", threadName[0]);
  }

  /**
   * Polls every 5 ms until the queue is empty, stops Kid, and returns the statistics that stop
   * published.
   */
  private static GroupedStatistics drainAndStop(Kid kid) throws InterruptedException {
    while (kid.snapshot().getQueueSize() > 0) { // stop会丢弃队列中的记录
      Thread.sleep(5);
    }
    kid.stop();
    return kid.getLatestGroupedStatistics();
  }

}
