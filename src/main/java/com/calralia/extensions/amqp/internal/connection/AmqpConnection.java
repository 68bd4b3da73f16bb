package com.calralia.extensions.amqp.internal.connection;

import com.calralia.extensions.amqp.api.exception.AmqpError;
import com.calralia.extensions.amqp.api.exception.AmqpExtensionException;
import com.calralia.extensions.amqp.internal.config.InternalAckMode;
import com.calralia.extensions.amqp.internal.connection.channel.AmqpChannelManager;
import com.calralia.extensions.amqp.internal.consumer.AmqpMessageConsumer;
import com.calralia.extensions.amqp.internal.consumer.DefaultAmqpMessageConsumer;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;

import javax.inject.Inject;

import org.mule.runtime.api.lifecycle.Disposable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a connection to a AMQP Broker.
 *
 */
public class AmqpConnection implements Disposable
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AmqpConnection.class);

    protected Connection connection;

    /**
     * Field injection happens after construction, so this is still null inside the constructor.
     */
    @Inject
    private AmqpChannelManager amqpChannelManager;

    /**
     * Creates an instance of {@link AmqpConnection}
     *
     * @param connection A {@link Connection} to the AMQP Broker.
     */
    public AmqpConnection(Connection connection)
    {
        this.connection = connection;
    }

    /**
     * Retrieves a AMQP {@link Channel} from this {@link AmqpConnection}
     *
     * @return a {@link Channel}
     * @throws IOException if it is not possible to retrieve a {@link Channel} from the {@link Connection}
     */
    public Channel createChannel() throws IOException
    {
        // The RabbitMQ client returns null when every channel number up to the channel max is in
        // use.
        Channel channel = connection.createChannel();
        // Turns the null into a NO_CHANNEL_AVAILABLE error here, instead of a NullPointerException
        // at the caller's first use.
        if (channel == null)
        {
            throw new AmqpExtensionException("Error creating channels. No available channels", AmqpError.NO_CHANNEL_AVAILABLE);
        }
        return channel;
    }

    /**
     * Creates a {@link AmqpMessageConsumer}
     *
     * @param channel A valid {@link Channel} that this {@link AmqpMessageConsumer} will use to retrieve messages.
     * @param queue The name of the queue from where the messages will be retrieved.
     * @param timeout The timeout used by the consumer.
     * @param ackMode how the consumer will ack/nack messages.
     * @return a {@link AmqpMessageConsumer}
     */
    public AmqpMessageConsumer createConsumer(Channel channel, String queue, long timeout, InternalAckMode ackMode)
    {
        // Passes a null consumer tag. Use the overload that takes a tag when the consumer must be
        // cancellable by tag.
        return new DefaultAmqpMessageConsumer(channel, queue, timeout, ackMode, null);
    }

    /**
     * Creates a {@link AmqpMessageConsumer}.
     *
     * This method should be used to create a consumer that can be cancelled using the consumerTag attribute.
     *
     * @param channel A valid {@link Channel} that this {@link AmqpMessageConsumer} will use to retrieve messages.
     * @param queue The name of the queue from where the messages will be retrieved.
     * @param timeout The timeout used by the consumer.
     * @param consumerTag The consumerTag for this consumer.
     * @param ackMode how the consumer will ack/nack messages.
     * @return a {@link AmqpMessageConsumer}
     */
    public AmqpMessageConsumer createConsumer(Channel channel, String queue, long timeout, String consumerTag, InternalAckMode ackMode)
    {
        return new DefaultAmqpMessageConsumer(channel, queue, timeout, ackMode, consumerTag);
    }

    /**
     * Closes the internal connection.
     */
    @Override
    public void dispose()
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Disposing AMQP Connection: {}", connection);
        }
        try
        {
            // The reference is cleared only after a successful close. If close throws, the field
            // keeps the connection and the error is logged only at debug level.
            connection.close();
            connection = null;
        }
        catch (IOException ex)
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Error disposing AMQP connection: ", ex);
            }
        }
    }

    protected AmqpChannelManager getAmqpChannelManager() {
        return amqpChannelManager;
    }

    /**
     * The channel maximum negotiated with the broker for this connection. This needs the
     * connection, so it cannot be called after a successful dispose.
     */
    public int getChannelMax()
    {
        return connection.getChannelMax();
    }
}
