package com.calralia.extensions.amqp.api.exception;

import static java.util.Arrays.asList;
import static java.util.Collections.unmodifiableSet;

import java.util.HashSet;
import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * The errors thrown by operations that perform an acknowledge operation.
 */
public class AmqpAckErrorTypeProvider implements ErrorTypeProvider {

  /**
   * @return a set with the types of errors that an operation that performs an acknowledge operation will throw
   */
  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    // Returns a new, read-only set on each call. TIMEOUT is listed on its own even though
    // CONSUMING is its parent.
    return unmodifiableSet(new HashSet<>(asList(AmqpError.ACKNOWLEDGING,
                                                AmqpError.DELIVER_TAG_NOT_FOUND,
                                                AmqpError.TIMEOUT,
                                                AmqpError.NO_CHANNEL_AVAILABLE)));
  }
}
