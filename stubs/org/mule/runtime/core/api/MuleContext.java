// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.core.api;

import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;

public class MuleContext {

  private final SchedulerService schedulerService;

  public MuleContext(SchedulerService schedulerService) {
    this.schedulerService = schedulerService;
  }

  public SchedulerService getSchedulerService() {
    return schedulerService;
  }

  public SchedulerConfig getSchedulerBaseConfig() {
    return SchedulerConfig.config();
  }
}
