package com.calralia.extensions.amqp.internal;

import com.calralia.extensions.amqp.api.exception.AmqpError;
import com.calralia.extensions.amqp.api.exception.AmqpExceptionHandler;
import com.calralia.extensions.amqp.internal.config.AmqpConfig;

import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.OnException;
import org.mule.runtime.extension.api.annotation.error.ErrorTypes;

/**
 * The AMQP extension as the runtime reads it: the entry point from which it reaches the
 * configuration (and through it the connection provider, the operations and the listener
 * source), the error types the extension raises, and the handler every exception out of an
 * operation passes through before it reaches the flow.
 * <p>
 * The class has no behaviour of its own; everything is declared by its annotations.
 */
@Extension(name = "AMQP")
@Configurations(AmqpConfig.class)
@ErrorTypes(AmqpError.class)
@OnException(AmqpExceptionHandler.class)
public class AmqpConnector
{
}
