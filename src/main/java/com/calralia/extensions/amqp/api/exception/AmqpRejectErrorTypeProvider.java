/*
 * Declares the fixed set of AMQP error types that the reject-message operation may raise, so the
 * runtime can list them for callers.
 */
package com.calralia.extensions.amqp.api.exception;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * Provides the error types that can occur when rejecting a message.
 *
 */
public class AmqpRejectErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    // The returned view is unmodifiable, so callers cannot add or remove error types, and the
    // backing HashSet keeps no order.
    return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        AmqpError.REJECTING,
        AmqpError.ACKNOWLEDGING,
        AmqpError.TIMEOUT,
        AmqpError.REQUEUE,
        AmqpError.DELIVER_TAG_NOT_FOUND)));
  }
}
