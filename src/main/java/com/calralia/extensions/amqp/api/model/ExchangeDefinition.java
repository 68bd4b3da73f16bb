package com.calralia.extensions.amqp.api.model;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Definition of an exchange to declare when the exchange asked for does not exist in the broker.
 */
public class ExchangeDefinition {

  @Parameter
  @Summary("The type of the declared exchange.")
  private ExchangeType type;

  @Parameter
  @Optional(defaultValue = "EXPLICIT")
  @Summary("How the declared exchange is removed from the broker.")
  private RemovalStrategy removalStrategy;

  public ExchangeType getType() {
    return type;
  }

  public RemovalStrategy getRemovalStrategy() {
    return removalStrategy;
  }
}
