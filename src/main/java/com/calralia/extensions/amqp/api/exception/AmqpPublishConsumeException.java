package com.calralia.extensions.amqp.api.exception;

import static com.calralia.extensions.amqp.api.exception.AmqpError.PUBLISHING_CONSUMING;

/**
 * Exception thrown when a problem with the publish and/or consume operation occurs using a reply-to queue.
 */
public class AmqpPublishConsumeException extends AmqpExtensionException {

  /**
   * Defaults to PUBLISHING_CONSUMING, which AmqpError declares without a parent.
   */
  public AmqpPublishConsumeException(String message) {
    super(message, PUBLISHING_CONSUMING);
  }

  public AmqpPublishConsumeException(String message, Exception exception) {
    super(message, PUBLISHING_CONSUMING, exception);
  }

  /**
   * Protected so that subclasses can raise a more specific error type.
   */
  protected AmqpPublishConsumeException(String message, AmqpError errorType) {
    super(message, errorType);
  }

  protected AmqpPublishConsumeException(String message, AmqpError errorType, Exception exception) {
    super(message, errorType, exception);
  }
}
