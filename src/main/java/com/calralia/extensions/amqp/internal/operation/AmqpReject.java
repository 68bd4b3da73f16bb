package com.calralia.extensions.amqp.internal.operation;

import com.calralia.extensions.amqp.api.exception.AmqpError;
import com.calralia.extensions.amqp.api.exception.AmqpExtensionException;
import com.calralia.extensions.amqp.api.exception.AmqpRejectErrorTypeProvider;
import com.calralia.extensions.amqp.internal.connection.channel.AmqpChannelManager;

import javax.inject.Inject;

import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operation that rejects a delivery by its ack id through the injected channel manager, putting it
 * back on its queue or dropping it.
 */
public final class AmqpReject
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AmqpReject.class);

    @Inject
    private AmqpChannelManager channelManager;

    @Throws(AmqpRejectErrorTypeProvider.class)
    public void reject(@Summary("Deliver Tag of the message to be rejected") String ackId,
                       @Optional(defaultValue = "true")
                       @Summary("Whether the rejected message is put back on its queue (true) or dropped (false)")
                               boolean requeue)
            throws AmqpExtensionException
    {
        // Any failure, runtime ones included, is rethrown as a REJECTING error with the original as
        // its cause.
        try
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Begin [reject] for message : [" + ackId + "] with requeue [" + requeue + "]");
            }

            channelManager.reject(ackId, requeue);
        }
        catch (Exception e)
        {
            final String msg = String.format("An error occurred while rejecting a message with ackId: %s", ackId);
            throw new AmqpExtensionException(msg, AmqpError.REJECTING, e);
        }
    }
}
