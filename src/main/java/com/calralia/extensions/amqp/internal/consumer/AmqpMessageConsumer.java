package com.calralia.extensions.amqp.internal.consumer;

import com.calralia.extensions.amqp.internal.message.AmqpMessage;

import java.io.IOException;

/**
 * Interface that defines all consuming operations for consuming messages.
 */
public interface AmqpMessageConsumer
{

    /**
     * <p>
     * Consumes a message from a queue.
     * </p>
     *
     * @return The {@link AmqpMessage} which is consumed from the queue.
     */
    AmqpMessage consume(String correlationId) throws IOException, InterruptedException;

    /**
     * <p>
     * Consumes a message from a queue. Correlation id not specified
     * </p>
     *
     * @return The {@link AmqpMessage} which is consumed from the queue.
     */
    AmqpMessage consume() throws IOException, InterruptedException;
}
