/*
 * Base ModuleException for the extension's errors: the constructors without an AmqpError fall back
 * to the ANY error type, and the constructors that take a cause combine both messages.
 */
package com.calralia.extensions.amqp.api.exception;

import static org.mule.runtime.extension.api.error.MuleErrors.ANY;

import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Base class of all the exceptions thrown in the AMQP extension application
 */
public class AmqpExtensionException extends ModuleException {

  /**
   * Joins the two messages with ". ": for example, "Publish failed" and a cause reading "timeout"
   * give "Publish failed. timeout".
   */
  private static String buildMessage(final String message, final Exception exception) {
    return message + ". " + exception.getMessage();
  }

  public AmqpExtensionException(String message) {
    super(message, ANY);
  }

  public AmqpExtensionException(String message, Exception exception) {
    super(buildMessage(message, exception), ANY, exception);
  }

  public AmqpExtensionException(String message, AmqpError errorType) {
    super(message, errorType);
  }

  public AmqpExtensionException(String message, AmqpError errorType, Exception exception) {
    super(buildMessage(message, exception), errorType, exception);
  }
}
