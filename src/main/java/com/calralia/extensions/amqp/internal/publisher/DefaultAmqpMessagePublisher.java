package com.calralia.extensions.amqp.internal.publisher;

import com.calralia.extensions.amqp.api.exception.AmqpExtensionException;
import com.calralia.extensions.amqp.api.exception.AmqpPublishException;
import com.calralia.extensions.amqp.internal.connection.channel.MuleAmqpChannel;
import com.calralia.extensions.amqp.internal.exception.resolver.PublishExceptionResolver;
import com.calralia.extensions.amqp.internal.model.message.Message;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ReturnListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes messages to one exchange over a given channel, optionally waiting for the broker's
 * confirm and republishing returned messages to a returned-message exchange.
 */
public class DefaultAmqpMessagePublisher implements AmqpMessagePublisher
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultAmqpMessagePublisher.class);

    private final PublishExceptionResolver exceptionResolver = new PublishExceptionResolver();

    private final Channel channel;
    private final String exchangeName;
    private final boolean requestBrokerConfirms;
    /**
     * Null when returned messages are not republished.
     */
    private final String returnedMessageExchange;

    private DefaultAmqpMessagePublisher(Channel channel, String exchangeName, boolean requestBrokerConfirms,
                                        String returnedMessageExchange)
    {
        this.channel = channel;
        this.exchangeName = exchangeName;
        this.requestBrokerConfirms = requestBrokerConfirms;
        this.returnedMessageExchange = returnedMessageExchange;
    }

    @Override
    public void publish(Message message) throws AmqpExtensionException
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Publishing message to exchange [" + exchangeName + "] with routing key [" + message.getRoutingKey()
                    + "]");
        }

        // A transacted channel cannot be put in confirm mode, and its returns only come at commit,
        // after this call. So returned messages are republished only outside a transaction.
        boolean inTransaction = channel instanceof MuleAmqpChannel && ((MuleAmqpChannel) channel).isInTransaction();
        ReturnListener returnListener = null;
        if (returnedMessageExchange != null && !inTransaction)
        {
            // The returned message is published as it came back, with mandatory off so that it
            // cannot come back again.
            returnListener = (replyCode, replyText, exchange, routingKey, properties, body) -> {
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("Message returned from exchange [" + exchange + "] (" + replyCode + " " + replyText
                            + "), republishing it to [" + returnedMessageExchange + "]");
                }
                channel.basicPublish(returnedMessageExchange, routingKey, properties, body);
            };
        }
        // The broker sends basic.return before the confirm, so once the confirm arrived no return
        // for this publish can still come and the listener can be removed.
        boolean waitForConfirms = requestBrokerConfirms || returnListener != null;
        boolean confirmed;
        try
        {
            if (returnListener != null)
            {
                channel.addReturnListener(returnListener);
            }
            if (waitForConfirms)
            {
                channel.confirmSelect();
            }
            channel.basicPublish(exchangeName, message.getRoutingKey(), message.isMandatory(), message.isImmediate(),
                                 message.getProperties(), message.getBody());
            // waitForConfirms returns false when the broker nacked the message.
            confirmed = !waitForConfirms || channel.waitForConfirms();
        }
        catch (Exception e)
        {
            final String msg = String.format("An error occurred while publishing a message to the exchange [%s]: %s",
                                             exchangeName, e.getMessage());
            throw new AmqpPublishException(msg, exceptionResolver.resolveException(e));
        }
        finally
        {
            if (returnListener != null)
            {
                channel.removeReturnListener(returnListener);
            }
        }

        if (!confirmed)
        {
            throw new AmqpPublishException("The broker did not confirm the message published to the exchange [" + exchangeName
                    + "]");
        }
    }

    /**
     * Builder of {@link DefaultAmqpMessagePublisher}. Broker confirms are off and no
     * returned-message exchange is set unless asked for.
     */
    public static class Builder
    {
        private Channel channel;
        private String exchangeName;
        private boolean requestBrokerConfirms;
        private String returnedMessageExchange;

        private Builder()
        {
            // Do nothing
        }

        public static Builder newInstance()
        {
            return new Builder();
        }

        public Builder withChannel(Channel channel)
        {
            this.channel = channel;
            return this;
        }

        public Builder withExchangeName(String exchangeName)
        {
            this.exchangeName = exchangeName;
            return this;
        }

        public Builder withRequestBrokerConfirms(boolean requestBrokerConfirms)
        {
            this.requestBrokerConfirms = requestBrokerConfirms;
            return this;
        }

        public Builder withReturnedMessageExchange(String returnedMessageExchange)
        {
            this.returnedMessageExchange = returnedMessageExchange;
            return this;
        }

        public DefaultAmqpMessagePublisher build()
        {
            return new DefaultAmqpMessagePublisher(channel, exchangeName, requestBrokerConfirms, returnedMessageExchange);
        }
    }
}
