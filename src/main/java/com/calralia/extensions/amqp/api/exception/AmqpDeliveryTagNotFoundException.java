package com.calralia.extensions.amqp.api.exception;

import static com.calralia.extensions.amqp.api.exception.AmqpError.DELIVER_TAG_NOT_FOUND;

/**
 * Exception thrown when an invalid delivery tag is provided and the reject or ack operation cannot be executed
 */
public class AmqpDeliveryTagNotFoundException extends AmqpExtensionException {

  /**
   * Raises DELIVER_TAG_NOT_FOUND, an error type with no parent.
   */
  public AmqpDeliveryTagNotFoundException(String message) {
    super(message, DELIVER_TAG_NOT_FOUND);
  }

  public AmqpDeliveryTagNotFoundException(String message, Exception exception) {
    super(message, DELIVER_TAG_NOT_FOUND, exception);
  }

  /**
   * Protected so that subclasses can raise a more specific error type while keeping this exception
   * class.
   */
  protected AmqpDeliveryTagNotFoundException(String message, AmqpError errorType) {
    super(message, errorType);
  }

  protected AmqpDeliveryTagNotFoundException(String message, AmqpError errorType, Exception exception) {
    super(message, errorType, exception);
  }
}
