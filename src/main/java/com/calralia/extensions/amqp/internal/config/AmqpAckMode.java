/*
 * Exposes the InternalAckMode constant that an implementing type maps to.
 */
package com.calralia.extensions.amqp.internal.config;

public interface AmqpAckMode
{
    InternalAckMode getInternalAckMode();
}
