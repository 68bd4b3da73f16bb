package com.calralia.extensions.amqp.api.model;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Definition of a queue to declare when the queue asked for does not exist in the broker.
 */
public class QueueDefinition {

  @Parameter
  @Optional(defaultValue = "EXPLICIT")
  @Summary("How the declared queue is removed from the broker.")
  private RemovalStrategy removalStrategy;

  /**
   * When null, the declared queue is bound to no exchange.
   */
  @Parameter
  @Optional
  @Summary("The exchange to which the declared queue is bound.")
  private String exchangeToBind;

  /**
   * When null, the queue name is used as binding routing key.
   */
  @Parameter
  @Optional
  @Summary("The routing key of the binding between the exchange and the declared queue.")
  private String bindingRoutingKey;

  public RemovalStrategy getRemovalStrategy() {
    return removalStrategy;
  }

  public String getExchangeToBind() {
    return exchangeToBind;
  }

  public String getBindingRoutingKey() {
    return bindingRoutingKey;
  }
}
