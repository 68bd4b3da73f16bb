package com.calralia.extensions.amqp.api.exception;

import static com.calralia.extensions.amqp.api.exception.AmqpError.QUEUE_NOT_FOUND;

/**
 * Exception thrown when it is not possible to apply an operation to a queue because it cannot be found
 */
public class AmqpQueueNotFoundException extends AmqpExtensionException {

  /**
   * Raises QUEUE_NOT_FOUND. There is no constructor that takes a cause.
   */
  public AmqpQueueNotFoundException(String message) {
    super(message, QUEUE_NOT_FOUND);
  }
}
