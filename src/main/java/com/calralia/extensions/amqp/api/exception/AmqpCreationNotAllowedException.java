/*
 * Signals a refused creation of a broker entity, such as a queue, with the CREATION_NOT_ALLOWED
 * error type, while the protected constructors let subclasses substitute another AmqpError.
 */
package com.calralia.extensions.amqp.api.exception;

import static com.calralia.extensions.amqp.api.exception.AmqpError.CREATION_NOT_ALLOWED;

/**
 * Exception thrown whenever a creation fails (for example create queue operation) though connection fine.
 */
public class AmqpCreationNotAllowedException extends AmqpExtensionException {

  public AmqpCreationNotAllowedException(String message) {
    super(message, CREATION_NOT_ALLOWED);
  }

  /**
   * The cause's message is appended to the given one by the base class.
   */
  public AmqpCreationNotAllowedException(String message, Exception exception) {
    super(message, CREATION_NOT_ALLOWED, exception);
  }

  protected AmqpCreationNotAllowedException(String message, AmqpError errorType) {
    super(message, errorType);
  }

  protected AmqpCreationNotAllowedException(String message, AmqpError errorType, Exception exception) {
    super(message, errorType, exception);
  }
}
