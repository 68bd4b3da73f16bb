package com.calralia.extensions.amqp.api.exception;

import static com.calralia.extensions.amqp.api.exception.AmqpError.BLOCKED_BROKER;

/**
 * Exception thrown when the broker is blocked and the publish operation cannot be executed
 */
public class AmqpBlockedBrokerException extends AmqpExtensionException {

  /**
   * Always raises BLOCKED_BROKER, whose parent is PUBLISHING. There is no constructor that takes a
   * cause.
   */
  public AmqpBlockedBrokerException(String message) {
    super(message, BLOCKED_BROKER);
  }
}
