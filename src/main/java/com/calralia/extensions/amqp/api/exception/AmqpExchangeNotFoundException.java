package com.calralia.extensions.amqp.api.exception;

import static com.calralia.extensions.amqp.api.exception.AmqpError.EXCHANGE_NOT_FOUND;

/**
 * Exception thrown whenever an operations is executed using a non-existing exchange.
 */
public class AmqpExchangeNotFoundException extends AmqpExtensionException {

  /**
   * Raises EXCHANGE_NOT_FOUND. There is no constructor that takes a cause.
   */
  public AmqpExchangeNotFoundException(String message) {
    super(message, EXCHANGE_NOT_FOUND);
  }
}
