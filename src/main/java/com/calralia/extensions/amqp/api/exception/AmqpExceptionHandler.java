package com.calralia.extensions.amqp.api.exception;

import org.mule.runtime.extension.api.runtime.exception.ExceptionHandler;

public class AmqpExceptionHandler extends ExceptionHandler {

  /**
   * It returns the root error exception of the exception received.
   *
   * @param e the exception to enrich
   * @return the root error exception
   */
  @Override
  public Exception enrichException(Exception e) {
    // Replaces the exception with its root error exception before the runtime handles it.
    return getRootErrorException(e);
  }
}
