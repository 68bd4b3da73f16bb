/*
 * Handles consume IOExceptions by resolving their cause with
 * ConsumeShutdownSignalExceptionResolver, so broker close codes get consume meanings.
 */
package com.calralia.extensions.amqp.internal.exception.resolver;

import com.calralia.extensions.amqp.api.exception.AmqpError;

/**
 * Exception resolver to handle IOExceptions thrown on consume
 */
public class ConsumeIOExceptionResolver extends IOExceptionResolver
{
    public ConsumeIOExceptionResolver()
    {
        super(AmqpError.CONSUMING);
    }

    @Override
    ShutdownSignalExceptionResolver getShutdownSignalExceptionResolver()
    {
        return new ConsumeShutdownSignalExceptionResolver();
    }
}
