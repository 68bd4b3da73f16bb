package com.calralia.extensions.amqp.api.config;

import com.calralia.extensions.amqp.internal.config.AmqpAckMode;
import com.calralia.extensions.amqp.internal.config.InternalAckMode;

/**
 * Defines the different acknowledgment modes available to consume messages from the AMQP broker
 */
public enum AckMode implements AmqpAckMode {

  /**
   * Causes the messages to be acknowledged as soon as they are read i.e. before the message body is returned to the consumer.
   */
  IMMEDIATE(InternalAckMode.IMMEDIATE),

  /**
   * Causes the Consumer to automatically acknowledge received messages i.e. to send an acknowledgment as soon as the messages are
   * accepted by the consumer. This acknowledgment mode might result in message loss in case of failure.
   */
  AUTO(InternalAckMode.AUTO),

  /**
   * Causes the Consumer to acknowledge received messages by using the ack operation.
   */
  MANUAL(InternalAckMode.MANUAL);

  /**
   * Fixed at construction; every public mode carries the internal mode of the same name.
   */
  private final InternalAckMode internalAckMode;

  AckMode(InternalAckMode internalAckMode) {
    this.internalAckMode = internalAckMode;
  }

  /**
   * Lets code that holds only an AmqpAckMode get the internal mode without depending on this
   * public enum.
   */
  @Override
  public InternalAckMode getInternalAckMode() {
    return internalAckMode;
  }
}
