package com.calralia.extensions.amqp.api.message;

import java.io.Serializable;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * Immutable class representing the AMQP envelope, as defined by the protocol.
 */
public class Envelope implements Serializable {

  /**
   * Fixed so that serialized envelopes stay readable across compatible changes. Change it only
   * when the serialized form changes incompatibly.
   */
  private static final long serialVersionUID = -5482581086174896771L;

  /**
   * All four fields are final and set only in the constructor, so an Envelope cannot change after
   * creation.
   */
  @Parameter
  @Optional
  private final long deliveryTag;

  @Parameter
  @Optional
  private final boolean redeliver;

  @Parameter
  @Optional
  private final String exchange;

  @Parameter
  @Optional
  private final String routingKey;

  /**
   * @param deliveryTag
   *        The delivery tag, used to acknowledge the message at the consumer side.
   * @param redeliver
   *        Flag indicating that the message has been delivered more than once.
   * @param exchange
   *        The exchange that routed this message, or the exchange that this message was originally published to
   *        if it was dead-lettered.
   * @param routingKey
   *        The routing key used to route this message, or the last routing key used to route this message
   *        if it was dead-lettered.
   */
  public Envelope(long deliveryTag, boolean redeliver, String exchange, String routingKey) {
    // No argument is checked. Exchange and routingKey may be null, and any deliveryTag value is
    // accepted.
    this.deliveryTag = deliveryTag;
    this.exchange = exchange;
    this.redeliver = redeliver;
    this.routingKey = routingKey;
  }

  /**
   * @return the deliveryTag
   */
  public long getDeliveryTag() {
    return deliveryTag;
  }

  /**
   * @return the redeliver
   */
  public boolean isRedeliver() {
    return redeliver;
  }

  /**
   * @return the exchange
   */
  public String getExchange() {
    return exchange;
  }

  /**
   * @return the routingKey
   */
  public String getRoutingKey() {
    return routingKey;
  }
}
