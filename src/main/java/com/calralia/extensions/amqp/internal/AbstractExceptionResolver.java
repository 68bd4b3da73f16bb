package com.calralia.extensions.amqp.internal;

import com.calralia.extensions.amqp.api.exception.AmqpError;
import com.calralia.extensions.amqp.api.exception.AmqpExtensionException;
import com.calralia.extensions.amqp.internal.exception.resolver.ExceptionResolver;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the exception resolvers: hands a throwable to the resolver registered for its exact
 * class, and maps anything without one to the general error type given at construction.
 */
public abstract class AbstractExceptionResolver implements ExceptionResolver
{
    /**
     * Keyed by canonical class name. Filled once, from the constructor, and only read afterwards.
     */
    private final Map<String, ExceptionResolver> resolvers = new HashMap<>();

    private final AmqpError generalErrorType;

    /**
     * @param generalErrorType the error type of the exception returned when no registered resolver applies.
     */
    public AbstractExceptionResolver(AmqpError generalErrorType)
    {
        this.generalErrorType = generalErrorType;
        // Called from here, so subclasses must not rely on their own fields inside registerResolvers.
        registerResolvers();
    }

    /**
     * Registers, through {@link #registerResolver(String, ExceptionResolver)}, the resolvers this one delegates to.
     */
    public abstract void registerResolvers();

    /**
     * @param className the canonical name of the exact class the resolver handles; subclasses are not matched.
     * @param resolver the resolver to use for throwables of that class.
     */
    protected void registerResolver(String className, ExceptionResolver resolver)
    {
        resolvers.put(className, resolver);
    }

    @Override
    public AmqpExtensionException resolveException(Throwable throwable)
    {
        // Already resolved: passes through unchanged.
        if (throwable instanceof AmqpExtensionException)
        {
            return (AmqpExtensionException) throwable;
        }

        if (throwable != null)
        {
            ExceptionResolver resolver = resolvers.get(throwable.getClass().getCanonicalName());
            if (resolver != null)
            {
                return resolver.resolveException(throwable);
            }
        }

        // No resolver applies: a null throwable, or one whose exact class was not registered.
        if (throwable instanceof Exception)
        {
            return new AmqpExtensionException("An unexpected error occurred", generalErrorType, (Exception) throwable);
        }
        if (throwable != null)
        {
            return new AmqpExtensionException("An unexpected error occurred. " + throwable, generalErrorType);
        }
        return new AmqpExtensionException("An unexpected error occurred", generalErrorType);
    }
}
