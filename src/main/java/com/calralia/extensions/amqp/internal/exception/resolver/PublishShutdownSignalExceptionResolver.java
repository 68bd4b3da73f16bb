/*
 * Maps a broker shutdown signal during publish to an extension exception. A channel close with
 * code 312 or 313 becomes AmqpUnroutableMessageException. Everything else goes to the base
 * mapping, where 404 means the exchange was not found and anything else is a connectivity error.
 */
package com.calralia.extensions.amqp.internal.exception.resolver;

import static com.calralia.extensions.amqp.internal.exception.AmqpCodes.NO_CONSUMERS;
import static com.calralia.extensions.amqp.internal.exception.AmqpCodes.NO_ROUTE;

import com.calralia.extensions.amqp.api.exception.AmqpExchangeNotFoundException;
import com.calralia.extensions.amqp.api.exception.AmqpExtensionException;
import com.calralia.extensions.amqp.api.exception.AmqpUnroutableMessageException;
import com.rabbitmq.client.ShutdownSignalException;

/**
 * Exception resolver to handle ShutdownSignalExceptions while publishing a message
 */
public class PublishShutdownSignalExceptionResolver extends ShutdownSignalExceptionResolver
{

    public PublishShutdownSignalExceptionResolver()
    {
        // True, so unmatched codes become a connectivity error instead of a generic one.
        super(true);
    }

    @Override
    AmqpExtensionException getResourceNotFoundException(String exceptionMessage)
    {
        return new AmqpExchangeNotFoundException(exceptionMessage);
    }

    @Override
    public AmqpExtensionException resolveException(Throwable throwable)
    {
        if(reasonIsChannelClose(throwable)){
            int replyCode =  getReplyCode((ShutdownSignalException) throwable);
            // Example: a channel close with reply code 313 returns unroutable and never reaches
            // the base mapping.
            if(replyCode == NO_ROUTE || replyCode == NO_CONSUMERS)
            {
                return new AmqpUnroutableMessageException(throwable.getMessage());
            }

        }
        // Also handles a signal that is not a channel close, such as a connection shutdown.
        return super.resolveException(throwable);
    }

}
