package com.calralia.extensions.amqp.internal.entity;

import com.calralia.extensions.amqp.api.exception.AmqpError;
import com.calralia.extensions.amqp.api.exception.AmqpExtensionException;

/**
 * Exception to handle errors on exchange and queue declaration.
 */
public class AmqpDeclarationException extends AmqpExtensionException
{
    /**
     * Always reports EXCHANGE_DECLARATION, including for queue declarations.
     */
    public AmqpDeclarationException(String message, Exception exception)
    {
        super(message, AmqpError.EXCHANGE_DECLARATION, exception);
    }
}
