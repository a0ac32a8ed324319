/*
 * Collects timing records from any thread into a bounded queue. A single worker thread aggregates
 * them into one GroupedStatistics per fixed wall-clock slice. Setters, points and listeners can be
 * configured only while the state is NEW. start launches the Dispatcher, which repeatedly calls
 * groupStatistics until the slice boundary, publishes the result in a volatile field and submits
 * one task per listener to an executor. record never blocks: when the queue is full, the record is
 * dropped and counted. stop interrupts and joins the worker, and shuts down the executor only if
 * Kid created it.
 */
package org.cyvalio.kid;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 每一个需要进行统计的地方都是一个Kid
 */
public class Kid {

  private ArrayBlockingQueue<Record> workQueue; // 工作队列
  /**
   * Must be positive. A zero slice makes the boundary arithmetic in groupStatistics divide by zero
   * on the worker thread.
   */
  private long timeSliceInMilli = 60000; // 单位分组时间
  private int drainToSize = 64; // 每次从工作队列获取统计信息的数量
  private volatile GroupedStatistics latestGroupedStatistics; // 最近分组统计
  private Thread workThread; // 工作线程
  private static ThreadFactory threadFactory = new DefaultThreadFactory();
  private volatile ExecutorService executorService; // 线程池
  private ExecutorService defaultExecutorService; // 未设置线程池时自建的线程池，stop时关闭
  private List<GroupedStatisticsListener> listeners = new ArrayList<GroupedStatisticsListener>();
  /**
   * Volatile so that record can check the state from any thread without taking the lock.
   */
  private volatile State state = State.NEW;
  private AtomicInteger discardNum = new AtomicInteger(0); // 丢弃数量
  /**
   * Default boundaries for tags that have no entry in tagPointsMap. When null, tags get no ranges.
   */
  private int[] points;
  private ConcurrentHashMap<String, int[]> tagPointsMap = new ConcurrentHashMap<String, int[]>();

  private Kid(int queueSize) {
    workQueue = new ArrayBlockingQueue<>(queueSize);
  }

  public static Kid newKid(int queueSize) {
    return new Kid(queueSize);
  }

  public static Kid newKid() {
    return new Kid(1024);
  }

  public synchronized Kid setTimeSliceInSecond(long timeSliceInSecond) {
    if (state != State.NEW) {
      throw new IllegalStateException("state need NEW but " + state);
    }
    // For example, 30 seconds becomes 30000 ms.
    this.timeSliceInMilli = TimeUnit.SECONDS.toMillis(timeSliceInSecond);
    return this;
  }

  public synchronized Kid setDrainToSize(int drainToSize) {
    if (state != State.NEW) {
      throw new IllegalStateException("state need NEW but " + state);
    }
    this.drainToSize = drainToSize;
    return this;
  }

  public synchronized void setExecutorService(ExecutorService executorService) {
    if (state != State.NEW) {
      throw new IllegalStateException("state need NEW but " + state);
    }
    this.executorService = executorService;
  }

  public synchronized Kid setPoints(int first, int... args) {
    if (state != State.NEW) {
      throw new IllegalStateException("state need NEW but " + state);
    }
    if (first <= 0) {
      throw new IllegalArgumentException("point must larger than 0");
    }

    // Prepends 0 so the first range starts at zero. setPoints(10, 50) yields {0,10,50}, which
    // Statistics turns into (0,10], (10,50] and (50,∞]. A cost of exactly 0 falls in none of them.
    int[] tmp = concat(new int[]{0, first}, args);
    // Boundaries must strictly increase, so equal neighbours are rejected as well.
    for (int i = 0; i < tmp.length - 1; i++) {
      if (tmp[i] >= tmp[i + 1]) {
        throw new IllegalArgumentException("right point must larger than left point");
      }
    }

    points = tmp;
    return this;
  }

  public synchronized Kid setPoints(String tag, int first, int... args) {
    if (state != State.NEW) {
      throw new IllegalStateException("state need NEW but " + state);
    }
    if (tag == null || tag.trim().isEmpty()) {
      throw new IllegalArgumentException();
    }
    if (first <= 0) {
      throw new IllegalArgumentException("point must larger than 0");
    }

    int[] tmp = concat(new int[]{0, first}, args);
    for (int i = 0; i < tmp.length - 1; i++) {
      if (tmp[i] >= tmp[i + 1]) {
        throw new IllegalArgumentException("right point must larger than left point");
      }
    }

    // A later call for the same tag replaces the earlier array. Tag-specific points take
    // precedence over the default points.
    tagPointsMap.put(tag, tmp);
    return this;
  }

  public synchronized Kid addListener(GroupedStatisticsListener listener) {
    if (state != State.NEW) {
      throw new IllegalStateException("state need NEW but " + state);
    }
    listeners.add(listener);
    return this;
  }

  public synchronized Kid start() {
    if (state == State.START || state == State.FAIL) {
      throw new IllegalStateException("state need NEW or STOP but " + state);
    }
    // Clears what a previous run left behind, so a restart after stop begins with an empty queue,
    // no latest statistics and a zero discard count.
    workQueue.clear();
    latestGroupedStatistics = null;
    discardNum.set(0);
    workThread = threadFactory.newThread(new Dispatcher());
    workThread.start();
    state = State.START;
    return this;
  }

  public synchronized void stop() {
    try {
      if (state != State.START) {
        throw new IllegalStateException("state need START but " + state);
      }
      // The state changes before the interrupt, so record stops accepting entries while the worker
      // winds down.
      state = State.STOP;
      // The interrupt ends the current slice early. That partial slice is still published and
      // dispatched to listeners before the Dispatcher loop exits.
      workThread.interrupt();
      workThread.join();
      workThread = null;
      if (defaultExecutorService != null) {
        // shutdown lets listener tasks that were already submitted finish. The next start creates
        // a fresh pool.
        defaultExecutorService.shutdown();
        executorService = defaultExecutorService = null;
      }
    } catch (InterruptedException e) {
      // Reached if the calling thread is interrupted while joining. From FAIL, start refuses to
      // run again.
      state = State.FAIL;
      throw new IllegalStateException("stop work thread error");
    }
  }

  /**
   * 非阻塞，加入工作队列成功返回true，失败，则丢弃此统计记录并返回false
   */
  public boolean record(String tag, long cost) {
    if (tag == null || tag.trim().isEmpty()) {
      throw new IllegalArgumentException("tag is null or empty");
    }
    // Records arriving before start or after stop are neither queued nor counted as discarded.
    if (state != State.START) {
      return false;
    }
    // Negative costs are clamped to zero, which lands outside every range because the first range
    // is open at 0.
    cost = Math.max(cost, 0);
    Record record = new Record(tag, cost);
    boolean r = workQueue.offer(record);
    if (!r) {
      discardNum.incrementAndGet();
    }
    return r;
  }

  public GroupedStatistics getLatestGroupedStatistics() {
    return latestGroupedStatistics;
  }

  public Snapshot snapshot() {
    // The two values are read separately, so together they are not one atomic view.
    return new Snapshot(workQueue.size(), discardNum.get());
  }

  private GroupedStatistics groupStatistics() {
    long currentMillis = System.currentTimeMillis();
    // Rounds down to the slice start and adds one slice. With a 60000 ms slice and now at 125000,
    // endMillis is 180000 and the window is 120000 to 180000.
    long endMillis = currentMillis / timeSliceInMilli * timeSliceInMilli + timeSliceInMilli;
    GroupedStatistics gs = new GroupedStatistics(endMillis - timeSliceInMilli, endMillis);
    List<Record> records = new LinkedList<>();

    // Runs until the wall clock reaches the slice end or the thread is interrupted. Records still
    // queued at that moment go into the next slice.
    while (isNotInterrupted() && (endMillis - currentMillis > 0)) {
      workQueue.drainTo(records, drainToSize);
      if (!records.isEmpty()) { // 如果一次可以取很多条，就马上处理
        for (Record record : records) {
          gs.record(record.getTag(), record.getCost(), getPoints(record.getTag()));
        }
        records.clear();
      } else {
        Record record;
        try {
          currentMillis = System.currentTimeMillis();
          long milliTimeout = endMillis - currentMillis;
          if (milliTimeout > 0) {
            record = workQueue.poll(milliTimeout, TimeUnit.MILLISECONDS);
            if (record != null) {
              gs.record(record.getTag(), record.getCost(), getPoints(record.getTag()));
            }
          }
        } catch (InterruptedException e) {
          // Restoring the flag lets the loop condition see the interrupt and return the partial
          // slice.
          Thread.currentThread().interrupt(); // reset interruption status.
        }
      }
      currentMillis = System.currentTimeMillis();
    }
    return gs;
  }

  private int[] getPoints(String tag) {
    int[] tagPoints = tagPointsMap.get(tag);
    return tagPoints != null ? tagPoints : points;
  }

  private boolean isNotInterrupted() {
    return !Thread.currentThread().isInterrupted();
  }

  /**
   * Copies the arrays end to end into one array whose length is their summed lengths.
   */
  private static int [] concat(int []... arrays) {
    int length = 0;
    for (int[] array : arrays) {
      length += array.length;
    }
    int[] result = new int[length];
    int pos = 0;
    for (int[] array : arrays) {
      System.arraycopy(array, 0, result, pos, array.length);
      pos += array.length;
    }
    return result;
  }

  private static final class Record {
    private final String tag;
    private final long cost;

    public Record(String tag, long cost) {
      this.tag = tag;
      this.cost = cost;
    }

    public String getTag() {
      return tag;
    }

    public long getCost() {
      return cost;
    }
  }

  /**
   * Creates non-daemon, normal-priority threads, so a started Kid keeps the JVM alive until stop.
   * The single static instance fixes namePrefix once, so every Kid's worker gets the same name.
   */
  static class DefaultThreadFactory implements ThreadFactory {
    static final AtomicInteger threadNumber = new AtomicInteger(1);
    final ThreadGroup group;
    final String namePrefix;

    DefaultThreadFactory() {
      SecurityManager s = System.getSecurityManager();
      group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
      namePrefix = "kid-" + threadNumber.getAndIncrement();
    }

    @Override
    public Thread newThread(Runnable r) {
      Thread t = new Thread(group, r, namePrefix, 0);
      if (t.isDaemon()) {
        t.setDaemon(false);
      }
      if (t.getPriority() != Thread.NORM_PRIORITY) {
        t.setPriority(Thread.NORM_PRIORITY);
      }
      return t;
    }
  }

  /**
   * NEW allows configuration, STOP allows another start, and FAIL blocks both start and stop.
   */
  enum State {
    NEW, START, STOP, FAIL;
  }

  private final class Dispatcher implements Runnable {
    @Override
    public void run() {
      while (isNotInterrupted()) {
        final GroupedStatistics gs = groupStatistics();
        // Published before the listeners run, so getLatestGroupedStatistics returns the slice even
        // when no listener is registered.
        latestGroupedStatistics = gs;
        if (listeners.size() > 0) {
          // On first use the pool is sized to the listener count, so each listener can get its own
          // thread.
          ExecutorService executor = getExecutorService(listeners.size()); // 确定executor
          for (final GroupedStatisticsListener listener : listeners) {
            // Listeners run asynchronously, so a slow listener does not delay collection of the
            // next slice. All listeners receive the same GroupedStatistics instance.
            executor.execute(new Runnable() {
              @Override
              public void run() {
                listener.handleGroupedStatistics(gs);
              }
            });
          }
        }
      }
    }
  }

  private ExecutorService getExecutorService(int size) {
    // Double-checked creation: the volatile field is read first, then rechecked while holding the
    // listeners list as the lock.
    if (executorService == null) {
      synchronized (listeners) {
        if (executorService == null) {
          executorService = defaultExecutorService = Executors.newFixedThreadPool(size);
        }
      }
    }
    return executorService;
  }

}
