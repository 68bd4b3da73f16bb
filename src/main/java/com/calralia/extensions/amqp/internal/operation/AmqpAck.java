/*
 * Operation that acknowledges one consumed message by its ack id. It hands the id to the injected
 * channel manager and turns any failure into the extension's ack error.
 */
package com.calralia.extensions.amqp.internal.operation;

import com.calralia.extensions.amqp.api.exception.AmqpAckErrorTypeProvider;
import com.calralia.extensions.amqp.api.exception.AmqpAckException;
import com.calralia.extensions.amqp.api.exception.AmqpExtensionException;
import com.calralia.extensions.amqp.internal.connection.channel.AmqpChannelManager;

import javax.inject.Inject;

import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AmqpAck
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AmqpAck.class);

    @Inject
    private AmqpChannelManager channelManager;

    @Throws(AmqpAckErrorTypeProvider.class)
    public void ack(@Summary("Deliver Tag of the message to be acknowledged") String ackId)
            throws AmqpExtensionException
    {
        try
        {
            // The level check avoids building the log string when debug is off.
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Begin [ack] for message : [" + ackId + "]");
            }

            channelManager.ack(ackId);
        }
        catch (Exception e)
        {
            // Every failure, checked or unchecked, is wrapped in AmqpAckException along with the
            // ack id and the cause's message. This keeps it within the error types declared by
            // AmqpAckErrorTypeProvider.
            final String msg = String.format("An error occurred while acknowledging  a message with ackId: %s: %s", ackId,
                                             e.getMessage());
            throw new AmqpAckException(msg, e);
        }
    }
}
