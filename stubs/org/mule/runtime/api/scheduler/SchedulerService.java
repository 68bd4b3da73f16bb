// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.api.scheduler;

import java.util.concurrent.atomic.AtomicInteger;

public class SchedulerService {

  // Enough threads for RabbitMQ consumer dispatch (threads start only when needed).
  private static final int IO_THREADS = 16;

  private final AtomicInteger ioCount = new AtomicInteger();

  // A new scheduler on each call; the caller shuts it down.
  public Scheduler ioScheduler() {
    return new Scheduler("io-" + ioCount.incrementAndGet(), IO_THREADS);
  }

  public Scheduler customScheduler(SchedulerConfig config) {
    return new Scheduler(config.getName(), config.getMaxConcurrentTasks());
  }
}
