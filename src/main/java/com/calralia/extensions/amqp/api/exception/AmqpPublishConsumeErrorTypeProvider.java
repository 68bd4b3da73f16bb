package com.calralia.extensions.amqp.api.exception;

import static java.util.Arrays.asList;
import static java.util.Collections.unmodifiableSet;

import java.util.HashSet;
import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * The errors thrown by operations that publish and consume AMQP messages (reply-to queue).
 */
public class AmqpPublishConsumeErrorTypeProvider implements ErrorTypeProvider {

  /**
   * @return a set with the types of errors that an operation that publishes and consumes AMQP messages (using reply-to queue)
   *         will throw
   */
  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    // Returns a new, read-only set on each call. It includes the plain publish and consume types
    // alongside PUBLISHING_CONSUMING.
    return unmodifiableSet(new HashSet<>(asList(AmqpError.PUBLISHING_CONSUMING,
                                                AmqpError.PUBLISHING,
                                                AmqpError.CONSUMING,
                                                AmqpError.TIMEOUT,
                                                AmqpError.CREATION_NOT_ALLOWED,
                                                AmqpError.NO_CHANNEL_AVAILABLE)));
  }
}
