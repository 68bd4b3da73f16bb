package com.calralia.extensions.amqp.api.exception;

import static com.calralia.extensions.amqp.api.exception.AmqpError.TIMEOUT;

/**
 * Exception thrown when a problem with the consume operation occurs and the timeout for the consume is exceeded.
 */
public class AmqpConsumeTimeoutException extends AmqpConsumeException {

  /**
   * Raises TIMEOUT, which AmqpError declares with CONSUMING as its parent. The class also extends
   * AmqpConsumeException.
   */
  public AmqpConsumeTimeoutException(String message) {
    super(message, TIMEOUT);
  }

  public AmqpConsumeTimeoutException(String message, Exception exception) {
    super(message, TIMEOUT, exception);
  }

  /**
   * Protected so that a subclass can replace TIMEOUT with another error type.
   */
  protected AmqpConsumeTimeoutException(String message, AmqpError errorType) {
    super(message, errorType);
  }

  protected AmqpConsumeTimeoutException(String message, AmqpError errorType, Exception exception) {
    super(message, errorType, exception);
  }
}
