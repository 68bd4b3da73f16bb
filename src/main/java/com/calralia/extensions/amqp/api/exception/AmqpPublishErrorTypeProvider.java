package com.calralia.extensions.amqp.api.exception;

import static java.util.Arrays.asList;
import static java.util.Collections.unmodifiableSet;

import java.util.HashSet;
import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * The errors thrown by publishing operations.
 */
public class AmqpPublishErrorTypeProvider implements ErrorTypeProvider {

  /**
   * @return a set with the type of errors that a publish operation will throw
   */
  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    // Returns a new, read-only set on each call. BLOCKED_BROKER is not among the types listed.
    return unmodifiableSet(new HashSet<>(asList(AmqpError.CREATION_NOT_ALLOWED,
                                                AmqpError.PUBLISHING,
                                                AmqpError.UNROUTABLE_MESSAGE,
                                                AmqpError.ILLEGAL_BODY,
                                                AmqpError.EXCHANGE_NOT_FOUND,
                                                AmqpError.NO_CHANNEL_AVAILABLE)));
  }
}
