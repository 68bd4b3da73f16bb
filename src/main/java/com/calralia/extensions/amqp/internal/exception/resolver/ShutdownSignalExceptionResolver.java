/*
 * Base mapping from a RabbitMQ ShutdownSignalException to an extension exception. A channel close
 * with reply code 404 is handed to the subclass's not-found exception. Any other input, including
 * non-shutdown throwables, becomes either a connectivity error wrapping a ConnectionException or a
 * generic error, depending on the constructor flag. Subclasses check their own codes first, then
 * call this method.
 */
package com.calralia.extensions.amqp.internal.exception.resolver;

import static com.calralia.extensions.amqp.internal.exception.AmqpCodes.NOT_FOUND;

import com.calralia.extensions.amqp.api.exception.AmqpExtensionException;
import com.rabbitmq.client.ShutdownSignalException;
import com.rabbitmq.client.impl.AMQImpl;

import org.mule.runtime.api.connection.ConnectionException;

/**
 * Exception resolver for ShutdownSignalExceptions
 */
public abstract class ShutdownSignalExceptionResolver implements ExceptionResolver
{

    public static final String CHANNEL_CLOSE = "channel.close";
    /**
     * Chooses the fallback when no code matches.
     */
    private boolean connectionExceptionByDefault;

    /**
     * @param connectionExceptionByDefault defines if when no code is determined, a ConnectionException should be thrown or a generic one.
     */
    public ShutdownSignalExceptionResolver(boolean connectionExceptionByDefault)
    {
        this.connectionExceptionByDefault = connectionExceptionByDefault;
    }

    @Override
    public AmqpExtensionException resolveException(Throwable throwable)
    {

        // The reply code is read only after this check, because the cast it relies on holds only
        // for a channel close.
        if (reasonIsChannelClose(throwable))
        {
            int replyCode = getReplyCode((ShutdownSignalException) throwable);
            if (replyCode == NOT_FOUND)
            {
                return getResourceNotFoundException(throwable.getMessage());
            }
        }
        if (connectionExceptionByDefault)
        {
            // The original throwable becomes the cause of the ConnectionException.
            return new AmqpExtensionException("Connectivity Error", new ConnectionException(throwable, null));
        }
        else
        {
            // The generic fallback keeps only the throwable's message.
            return new AmqpExtensionException(throwable.getMessage());
        }
    }

    abstract AmqpExtensionException getResourceNotFoundException(String exceptionMessage);

    protected boolean reasonIsChannelClose(Throwable throwable)
    {
        return isExceptionOf(throwable, CHANNEL_CLOSE);
    }

    private boolean isExceptionOf(Throwable throwable, String reason)
    {
        if (throwable instanceof ShutdownSignalException)
        {
            ShutdownSignalException exception = (ShutdownSignalException) throwable;
            // A null reason or any other protocol method, such as a connection close, gives false.
            return exception.getReason() != null && exception.getReason().protocolMethodName().equals(CHANNEL_CLOSE);
        }
        else
        {
            return false;
        }
    }

    protected int getReplyCode(ShutdownSignalException exception)
    {
        // Valid only after reasonIsChannelClose returned true. Otherwise the cast can fail.
        return ((AMQImpl.Channel.Close) exception.getReason()).getReplyCode();
    }

    public boolean isConnectionExceptionByDefault()
    {
        return connectionExceptionByDefault;
    }
}
