/*
 * Signals consume failures tagged CONSUMING, while the protected constructors let subclasses
 * choose the tag, as AmqpConsumeTimeoutException does with TIMEOUT, which AmqpError declares as a
 * child of CONSUMING.
 */
package com.calralia.extensions.amqp.api.exception;

import static com.calralia.extensions.amqp.api.exception.AmqpError.CONSUMING;

/**
 * Exception thrown when a problem with the consume operation occurs.
 */
public class AmqpConsumeException extends AmqpExtensionException {

  public AmqpConsumeException(String message) {
    super(message, CONSUMING);
  }

  public AmqpConsumeException(String message, Exception exception) {
    super(message, CONSUMING, exception);
  }

  protected AmqpConsumeException(String message, AmqpError errorType) {
    super(message, errorType);
  }

  protected AmqpConsumeException(String message, AmqpError errorType, Exception exception) {
    super(message, errorType, exception);
  }
}
