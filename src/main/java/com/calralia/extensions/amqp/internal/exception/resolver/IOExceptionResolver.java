package com.calralia.extensions.amqp.internal.exception.resolver;

import com.calralia.extensions.amqp.api.exception.AmqpError;
import com.calralia.extensions.amqp.api.exception.AmqpExtensionException;
import com.calralia.extensions.amqp.internal.AbstractExceptionResolver;
import com.rabbitmq.client.ShutdownSignalException;

/**
 * Abstract exception resolver to handle IOExceptions thrown on consume and publish
 */
public abstract class IOExceptionResolver extends AbstractExceptionResolver
{
    public IOExceptionResolver(AmqpError generalErrorType)
    {
        super(generalErrorType);
    }

    @Override
    public void registerResolvers()
    {
        // Keyed by canonical name. The lookup is done on the cause, not on the IOException itself.
        registerResolver(ShutdownSignalException.class.getCanonicalName(), getShutdownSignalExceptionResolver());
    }

    /**
     * The IOException itself is skipped and only its cause is resolved.
     */
    @Override
    public AmqpExtensionException resolveException(Throwable throwable)
    {
        //IOExceptions are more generic and encapsulate ShutdownSignals, causal exception is searched
        return super.resolveException(throwable.getCause());
    }

    /**
     * Subclasses pick the consume or publish mapping of reply codes.
     */
    abstract ShutdownSignalExceptionResolver getShutdownSignalExceptionResolver();
}
