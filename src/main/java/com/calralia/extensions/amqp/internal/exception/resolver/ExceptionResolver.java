/*
 * Turns any throwable into the extension's own exception type.
 */
package com.calralia.extensions.amqp.internal.exception.resolver;

import com.calralia.extensions.amqp.api.exception.AmqpExtensionException;

/**
 * Interface for exception resolvers
 */
public interface ExceptionResolver
{
    AmqpExtensionException resolveException(Throwable throwable);
}
