package com.calralia.extensions.amqp.internal.common;

import com.calralia.extensions.amqp.api.model.Properties;
import com.calralia.extensions.amqp.internal.config.AmqpAckMode;
import com.calralia.extensions.amqp.internal.config.InternalAckMode;
import com.calralia.extensions.amqp.internal.connection.channel.AmqpChannelManager;
import com.calralia.extensions.amqp.internal.connection.channel.MuleAmqpChannel;
import com.calralia.extensions.amqp.internal.message.AmqpMessage;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers shared by the operations, the listener and the channel handling.
 */
public final class AmqpCommons
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AmqpCommons.class);

    /**
     * One number per connection object, handed out on first use. Weak keys let a closed connection
     * leave the map once it is garbage collected.
     */
    private static final Map<Connection, Long> CONNECTION_IDS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final AtomicLong NEXT_CONNECTION_ID = new AtomicLong();

    private AmqpCommons()
    {
    }

    /**
     * @return the override when it is not null, the fallback otherwise.
     */
    public static <T> T resolveOverride(T fallback, T override)
    {
        return override != null ? override : fallback;
    }

    /**
     * @return the internal mode of the given ack mode, or null for a null ack mode.
     */
    public static InternalAckMode toInternalAckMode(AmqpAckMode ackMode)
    {
        return ackMode == null ? null : ackMode.getInternalAckMode();
    }

    /**
     * Builds an id unique per connection, channel and delivery tag, for example "3-1-17" for the
     * seventeenth delivery on channel 1 of the third connection seen. Delivery tags are scoped to
     * a channel, so the tag alone would not do.
     */
    public static String getMessageAckId(Channel channel, long deliveryTag)
    {
        Long connectionId = CONNECTION_IDS.computeIfAbsent(channel.getConnection(),
                                                           connection -> NEXT_CONNECTION_ID.incrementAndGet());
        return connectionId + "-" + channel.getChannelNumber() + "-" + deliveryTag;
    }

    /**
     * Copies every basic property but the headers.
     */
    public static Properties getPropertiesFromBasicProperties(AMQP.BasicProperties basicProperties)
    {
        return new Properties(basicProperties.getContentType(),
                              basicProperties.getContentEncoding(),
                              basicProperties.getDeliveryMode(),
                              basicProperties.getPriority(),
                              basicProperties.getCorrelationId(),
                              basicProperties.getReplyTo(),
                              basicProperties.getExpiration(),
                              basicProperties.getMessageId(),
                              basicProperties.getTimestamp(),
                              basicProperties.getType(),
                              basicProperties.getUserId(),
                              basicProperties.getAppId(),
                              basicProperties.getClusterId());
    }

    /**
     * @return the content type the message carries, or the configured one when it carries none.
     */
    public static String resolveMessageContentType(String messageContentType, String configContentType)
    {
        return resolveOverride(configContentType, messageContentType);
    }

    public static String resolveMessageContentType(AmqpMessage message, String configContentType)
    {
        return resolveMessageContentType(message.getProperties().getContentType(), configContentType);
    }

    /**
     * @return the encoding the message carries, or the configured one when it carries none.
     */
    public static String resolveMessageEncoding(String messageEncoding, String configEncoding)
    {
        return resolveOverride(configEncoding, messageEncoding);
    }

    public static String resolveMessageEncoding(AmqpMessage message, String configEncoding)
    {
        return resolveMessageEncoding(message.getProperties().getContentEncoding(), configEncoding);
    }

    /**
     * In MANUAL and TRANSACTED mode the message is registered under its ackId, so that the ack and
     * reject operations find it and its channel. IMMEDIATE and AUTO register nothing: the message is
     * already acknowledged, or is acknowledged when the flow ends.
     */
    public static void evaluateMessageAck(Channel channel, AmqpMessage message, AmqpChannelManager channelManager,
                                          InternalAckMode ackMode, String ackId)
    {
        switch (ackMode)
        {
            case MANUAL:
            case TRANSACTED:
                channelManager.registerMessageForAck(ackId, message, channel);
                break;
            default:
                break;
        }
    }

    /**
     * Closes the channel if it is open. A failure to close is only logged at debug level.
     */
    public static void closeQuietly(Channel channel)
    {
        try
        {
            if (channel.isOpen())
            {
                channel.close();
            }
        }
        catch (IOException | TimeoutException | AlreadyClosedException e)
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Error closing channel: " + channel, e);
            }
        }
    }

    /**
     * Closes an open channel unless it takes part in a transaction, which closes it when it ends.
     * A null channel is ignored.
     */
    public static void releaseChannelIfNeeded(MuleAmqpChannel channel)
    {
        if (channel != null && !channel.isInTransaction() && channel.isOpen())
        {
            closeQuietly(channel);
        }
    }
}
