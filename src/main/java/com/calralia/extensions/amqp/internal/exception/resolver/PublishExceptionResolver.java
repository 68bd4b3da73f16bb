/*
 * Root resolver for publish failures, tagged with the PUBLISHING error type. It registers nested
 * resolvers for IOException, ShutdownSignalException and AlreadyClosedException.
 */
package com.calralia.extensions.amqp.internal.exception.resolver;

import com.calralia.extensions.amqp.api.exception.AmqpError;
import com.calralia.extensions.amqp.internal.AbstractExceptionResolver;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;

/**
 * Exception resolver for publish exceptions
 */
public class PublishExceptionResolver extends AbstractExceptionResolver
{

    public PublishExceptionResolver()
    {
        super(AmqpError.PUBLISHING);
    }

    @Override
    public void registerResolvers()
    {
        registerResolver(IOException.class.getCanonicalName(), new PublishIOExceptionResolver());
        registerResolver(ShutdownSignalException.class.getCanonicalName(), new PublishShutdownSignalExceptionResolver());
        // AlreadyClosedException is a ShutdownSignalException subtype in the RabbitMQ client. It
        // therefore passes the same channel-close check and gets the same code mapping.
        registerResolver(AlreadyClosedException.class.getCanonicalName(), new PublishShutdownSignalExceptionResolver());
    }
}
