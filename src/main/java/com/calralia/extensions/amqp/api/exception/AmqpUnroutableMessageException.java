package com.calralia.extensions.amqp.api.exception;

/**
 * Exception to indicate a message could not be routed.
 *
 */
public class AmqpUnroutableMessageException extends AmqpExtensionException {

  public AmqpUnroutableMessageException(String message) {
    // Always tagged UNROUTABLE_MESSAGE, so handlers can match on that single error type.
    super(message, AmqpError.UNROUTABLE_MESSAGE);
  }
}
