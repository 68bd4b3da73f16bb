package com.calralia.extensions.amqp.api.exception;

import static com.calralia.extensions.amqp.api.exception.AmqpError.ILLEGAL_BODY;

/**
 * Exception thrown when publishing fails because of an illegal body.
 */
public final class AmqpIllegalBodyException extends AmqpPublishException {

  /**
   * Raises ILLEGAL_BODY, which has PUBLISHING as its parent. The class is final, so this error
   * type is never narrowed further.
   */
  public AmqpIllegalBodyException(String message) {
    super(message, ILLEGAL_BODY);
  }

  public AmqpIllegalBodyException(String message, Exception exception) {
    super(message, ILLEGAL_BODY, exception);
  }
}
