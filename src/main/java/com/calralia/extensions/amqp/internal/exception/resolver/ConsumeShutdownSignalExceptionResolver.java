/*
 * Maps a broker shutdown signal during consume to an extension exception. A channel close with
 * code 408 becomes AmqpConsumeTimeoutException. Everything else goes to the base mapping, where
 * 404 becomes AmqpQueueNotFoundException and any other case becomes a connectivity error.
 */
package com.calralia.extensions.amqp.internal.exception.resolver;

import static com.calralia.extensions.amqp.internal.exception.AmqpCodes.REQUEST_TIMEOUT;

import com.calralia.extensions.amqp.api.exception.AmqpConsumeTimeoutException;
import com.calralia.extensions.amqp.api.exception.AmqpExtensionException;
import com.calralia.extensions.amqp.api.exception.AmqpQueueNotFoundException;
import com.rabbitmq.client.ShutdownSignalException;

/**
 * Exception resolver to handle ShutdownSignalExceptions while consuming a message
 */
public class ConsumeShutdownSignalExceptionResolver extends ShutdownSignalExceptionResolver
{
    public static final String TIMEOUT_SIGNAL_MESSAGE = "A timeout was sent by the broker";

    public ConsumeShutdownSignalExceptionResolver()
    {
        // True, so codes that match no case are reported as a connectivity error.
        super(true);
    }

    @Override
    public AmqpExtensionException resolveException(Throwable throwable)
    {

        if (reasonIsChannelClose(throwable))
        {
            int replyCode = getReplyCode((ShutdownSignalException) throwable);
            // Checked before the base mapping, so a broker timeout is not reported as a
            // connectivity error.
            if (replyCode == REQUEST_TIMEOUT)
            {
                return new AmqpConsumeTimeoutException(TIMEOUT_SIGNAL_MESSAGE);
            }
        }
        return super.resolveException(throwable);
    }

    @Override
    AmqpExtensionException getResourceNotFoundException(String message)
    {
        // The consume side reads from queues, so not-found means the queue.
        return new AmqpQueueNotFoundException(message);
    }

}
