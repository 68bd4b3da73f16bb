/*
 * Signals failed acknowledgments: the public constructors tag the error ACKNOWLEDGING, while the
 * protected ones let subclasses supply another AmqpError, and a given cause has its message
 * appended by the base class.
 */
package com.calralia.extensions.amqp.api.exception;

import static com.calralia.extensions.amqp.api.exception.AmqpError.ACKNOWLEDGING;

/**
 * Exception thrown when a problem with the acknowledgment operation occurs.
 */
public class AmqpAckException extends AmqpExtensionException {

  public AmqpAckException(String message) {
    super(message, ACKNOWLEDGING);
  }

  public AmqpAckException(String message, Exception exception) {
    super(message, ACKNOWLEDGING, exception);
  }

  protected AmqpAckException(String message, AmqpError errorType) {
    super(message, errorType);
  }

  protected AmqpAckException(String message, AmqpError errorType, Exception exception) {
    super(message, errorType, exception);
  }
}
