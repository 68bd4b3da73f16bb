package com.calralia.extensions.amqp.internal.exception.resolver;

import com.calralia.extensions.amqp.api.exception.AmqpError;
import com.calralia.extensions.amqp.internal.AbstractExceptionResolver;

import java.io.IOException;

/**
 * Exception Resolver to handle IO Exceptions which are thrown while publishing
 */
public class PublishIOExceptionResolver extends AbstractExceptionResolver
{
    public PublishIOExceptionResolver()
    {
        super(AmqpError.PUBLISHING);
    }

    @Override
    public void registerResolvers()
    {
        // An IOException here is handed directly to the publish shutdown-signal mapping, without
        // unwrapping its cause.
        registerResolver(IOException.class.getCanonicalName(), new PublishShutdownSignalExceptionResolver());
    }
}
