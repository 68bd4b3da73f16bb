/*
 * Public constructors tag PUBLISHING, while the protected ones let subclasses supply their own
 * type, as AmqpIllegalBodyException does with ILLEGAL_BODY, which AmqpError declares as a child of
 * PUBLISHING.
 */
package com.calralia.extensions.amqp.api.exception;

import static com.calralia.extensions.amqp.api.exception.AmqpError.PUBLISHING;

/**
 * Exception thrown when a problem with the publish operation occurs.
 */
public class AmqpPublishException extends AmqpExtensionException {

  public AmqpPublishException(String message) {
    super(message, PUBLISHING);
  }

  public AmqpPublishException(String message, Exception exception) {
    super(message, PUBLISHING, exception);
  }

  protected AmqpPublishException(String message, AmqpError errorType) {
    super(message, errorType);
  }

  protected AmqpPublishException(String message, AmqpError errorType, Exception exception) {
    super(message, errorType, exception);
  }
}
