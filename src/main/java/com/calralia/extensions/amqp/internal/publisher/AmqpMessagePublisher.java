package com.calralia.extensions.amqp.internal.publisher;

import com.calralia.extensions.amqp.api.exception.AmqpExtensionException;
import com.calralia.extensions.amqp.internal.model.message.Message;

/**
 * Interface that defines how a built {@link Message} is published to the AMQP broker.
 */
public interface AmqpMessagePublisher
{

    /**
     * <p>
     * Publishes a message with its routing key, its mandatory and immediate flags, its body and its
     * properties.
     * </p>
     *
     * Failures are thrown unchecked, so callers may publish from inside a lambda.
     *
     * @param message the {@link Message} to publish.
     * @throws AmqpExtensionException if the message could not be published or the broker did not
     *             confirm it.
     */
    void publish(Message message) throws AmqpExtensionException;
}
