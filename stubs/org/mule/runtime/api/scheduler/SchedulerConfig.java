// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.api.scheduler;

// Immutable: each with* call returns a new config.
public class SchedulerConfig {

  private final String name;
  private final int maxConcurrentTasks;

  private SchedulerConfig(String name, int maxConcurrentTasks) {
    this.name = name;
    this.maxConcurrentTasks = maxConcurrentTasks;
  }

  public static SchedulerConfig config() {
    return new SchedulerConfig("scheduler", 1);
  }

  public SchedulerConfig withName(String name) {
    return new SchedulerConfig(name, maxConcurrentTasks);
  }

  // Bounds the pool size of a custom scheduler.
  public SchedulerConfig withMaxConcurrentTasks(int maxConcurrentTasks) {
    return new SchedulerConfig(name, maxConcurrentTasks);
  }

  public String getName() {
    return name;
  }

  public int getMaxConcurrentTasks() {
    return maxConcurrentTasks;
  }
}
