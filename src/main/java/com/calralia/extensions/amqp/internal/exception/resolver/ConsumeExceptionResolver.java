/*
 * Root resolver for consume failures, tagged with the CONSUMING error type. It registers a nested
 * resolver that handles IOException.
 */
package com.calralia.extensions.amqp.internal.exception.resolver;

import com.calralia.extensions.amqp.api.exception.AmqpError;
import com.calralia.extensions.amqp.internal.AbstractExceptionResolver;

import java.io.IOException;

/**
 * Exception resolver for consume exceptions
 */
public class ConsumeExceptionResolver extends AbstractExceptionResolver
{

    public ConsumeExceptionResolver()
    {
        super(AmqpError.CONSUMING);
    }


    @Override
    public void registerResolvers()
    {
        // Keyed by the exception's canonical class name.
        registerResolver(IOException.class.getCanonicalName(), new ConsumeIOExceptionResolver());
    }
}
