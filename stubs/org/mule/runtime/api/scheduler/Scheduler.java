// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.api.scheduler;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

// A working scheduled executor on named daemon threads. stop() and shutdown() may be called twice.
public class Scheduler extends ScheduledThreadPoolExecutor {

  public Scheduler(String name, int threads) {
    super(Math.max(1, threads), daemonThreads(name));
    setRemoveOnCancelPolicy(true);
  }

  public void stop() {
    shutdownNow();
  }

  private static java.util.concurrent.ThreadFactory daemonThreads(String name) {
    AtomicInteger count = new AtomicInteger();
    return runnable -> {
      Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
      thread.setDaemon(true);
      return thread;
    };
  }
}
