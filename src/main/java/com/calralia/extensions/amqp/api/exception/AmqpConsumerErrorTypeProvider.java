package com.calralia.extensions.amqp.api.exception;

import static java.util.Arrays.asList;
import static java.util.Collections.unmodifiableSet;

import java.util.HashSet;
import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * The errors thrown by consuming operations.
 */
public class AmqpConsumerErrorTypeProvider implements ErrorTypeProvider {

  /**
   * @return a set with the types of errors that a consume operation will throw
   */
  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    // Returns a new, read-only set on each call. It is the set of error types declared for consume
    // operations.
    return unmodifiableSet(new HashSet<>(asList(AmqpError.CONSUMING,
                                                AmqpError.QUEUE_NOT_FOUND,
                                                AmqpError.CREATION_NOT_ALLOWED,
                                                AmqpError.TIMEOUT,
                                                AmqpError.NO_CHANNEL_AVAILABLE)));
  }
}
