package com.calralia.extensions.amqp.internal.exception.resolver;

import com.calralia.extensions.amqp.api.exception.AmqpError;

/**
 * Exception Resolver to handle IO Exceptions which are thrown while publishing
 */
public class PublishIOExceptionResolver extends IOExceptionResolver
{
    public PublishIOExceptionResolver()
    {
        super(AmqpError.PUBLISHING);
    }

    @Override
    ShutdownSignalExceptionResolver getShutdownSignalExceptionResolver()
    {
        // The cause of the IOException goes through the publish mapping: 312 and 313 become
        // unroutable message, 404 exchange not found.
        return new PublishShutdownSignalExceptionResolver();
    }
}
