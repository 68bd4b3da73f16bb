package com.calralia.extensions.amqp.api.config;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Prefetch limits for the listener's channels. The listener overrides the configuration with this
 * group, so a value left unset here takes the config's QualityOfService value of the same name.
 */
public class ListenerQualityOfService {

  @Parameter
  @Optional
  @Summary("The maximum amount of content (measured in octets) that the server will deliver, 0 if unlimited.")
  private Integer prefetchSize;

  @Parameter
  @Optional
  @Summary("The maximum number of messages that the server will deliver, 0 if unlimited.")
  private Integer prefetchCount;

  /**
   * @return the maximum amount of content, in octets, delivered without acknowledgment
   */
  public Integer getPrefetchSize() {
    return prefetchSize;
  }

  /**
   * @return the maximum number of messages delivered without acknowledgment
   */
  public Integer getPrefetchCount() {
    return prefetchCount;
  }
}
