package com.calralia.extensions.amqp.api.config;

import com.calralia.extensions.amqp.internal.config.AmqpAckMode;
import com.calralia.extensions.amqp.internal.config.InternalAckMode;

/**
 * Defines the acknowledgment modes available to the consume operation.
 */
public enum ConsumerAckMode implements AmqpAckMode {

  /**
   * Causes the message to be acknowledged as soon as it is read, before its body is returned.
   */
  IMMEDIATE(InternalAckMode.IMMEDIATE),

  /**
   * Leaves the message unacknowledged until the ack or reject operation is used with its ackId.
   */
  MANUAL(InternalAckMode.MANUAL);

  /**
   * Fixed at construction; each mode carries the internal mode of the same name.
   */
  private final InternalAckMode internalAckMode;

  ConsumerAckMode(InternalAckMode internalAckMode) {
    this.internalAckMode = internalAckMode;
  }

  @Override
  public InternalAckMode getInternalAckMode() {
    return internalAckMode;
  }
}
