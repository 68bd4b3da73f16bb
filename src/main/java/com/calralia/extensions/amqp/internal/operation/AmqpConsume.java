/*
 * Operation that reads a single message from a queue and returns it as a stream with AMQP
 * attributes. It resolves the ack mode from config and the operation parameter, then opens a
 * channel that may join a transaction. Next it confirms that the queue exists or declares it from
 * a fallback definition, and waits up to a time limit for one message. Content type and encoding
 * are resolved from message, config and operation values; after that the ack is evaluated and the
 * Result is built. The channel is then released unless a MANUAL consume succeeded, in which case
 * it stays open for a later ack by id.
 */
package com.calralia.extensions.amqp.internal.operation;

import com.calralia.extensions.amqp.api.config.AmqpConsumerConfig;
import com.calralia.extensions.amqp.api.config.ConsumerAckMode;
import com.calralia.extensions.amqp.api.exception.AmqpConsumeException;
import com.calralia.extensions.amqp.api.exception.AmqpConsumerErrorTypeProvider;
import com.calralia.extensions.amqp.api.exception.AmqpCreationNotAllowedException;
import com.calralia.extensions.amqp.api.exception.AmqpExtensionException;
import com.calralia.extensions.amqp.api.exception.AmqpQueueNotFoundException;
import com.calralia.extensions.amqp.api.message.AmqpAttributes;
import com.calralia.extensions.amqp.api.model.QueueDefinition;
import com.calralia.extensions.amqp.internal.common.AmqpCommons;
import com.calralia.extensions.amqp.internal.config.AmqpConfig;
import com.calralia.extensions.amqp.internal.config.InternalAckMode;
import com.calralia.extensions.amqp.internal.connection.AmqpTransactionalConnection;
import com.calralia.extensions.amqp.internal.connection.channel.AmqpChannelManager;
import com.calralia.extensions.amqp.internal.connection.channel.MuleAmqpChannel;
import com.calralia.extensions.amqp.internal.consumer.AmqpMessageConsumer;
import com.calralia.extensions.amqp.internal.entity.AmqpQueueDeclarer;
import com.calralia.extensions.amqp.internal.exception.resolver.ConsumeExceptionResolver;
import com.calralia.extensions.amqp.internal.message.AmqpMessage;
import com.calralia.extensions.amqp.internal.message.AmqpResultFactory;
import com.calralia.extensions.amqp.internal.metadata.AmqpOutputResolver;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.ConfigOverride;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.tx.OperationTransactionalAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AmqpConsume
{

    private static final Logger LOGGER = LoggerFactory.getLogger(AmqpConsume.class);

    /**
     * Turns any caught exception into the cause attached to AmqpConsumeException.
     */
    private ConsumeExceptionResolver exceptionResolver = new ConsumeExceptionResolver();

    @Inject
    private AmqpChannelManager channelManager;

    /**
     * Has no instance state, so one instance serves every invocation.
     */
    private final AmqpResultFactory resultFactory = new AmqpResultFactory();

    @OutputResolver(output = AmqpOutputResolver.class)
    @Throws(AmqpConsumerErrorTypeProvider.class)
    @MediaType(value = "*/*", strict = false)
    public Result<InputStream, AmqpAttributes> consume(@Config AmqpConfig config,
                                                       @Connection AmqpTransactionalConnection connection,
                                                       @Summary("The name of the queue from where the Message should be consumed")
                                                               String queueName,
                                                       @Optional @Summary("The content type of the message body")
                                                       @Example("application/json") String contentType,
                                                       @Optional @Summary("The encoding of the message body")
                                                       @Example("UTF-8") String encoding,
                                                       @Optional @Summary(
                                                               "The queue definition to use for queue declaration in case there is no queue with the queueName")
                                                       @Expression(ExpressionSupport.NOT_SUPPORTED) QueueDefinition fallbackQueueDefinition,
                                                       @Optional @Summary("The ACK mode to use when consuming a message")
                                                               ConsumerAckMode ackMode,
                                                       @Optional @Summary("The consumer tag to use for the consumer involved in the operation")
                                                               String consumerTag,
                                                       @Optional(defaultValue = "10000")
                                                       @Summary("Maximum time to wait for a message to arrive before timeout")
                                                               Long maximumWait,
                                                       @Optional(defaultValue = "MILLISECONDS") @Example("MILLISECONDS")
                                                       @Summary("Time unit to be used in the maximumWaitTime configuration")
                                                               TimeUnit maximumWaitUnit,
                                                       @ConfigOverride boolean createFallbackQueue,
                                                       OperationTransactionalAction transactionalActionConsume)
            throws AmqpExtensionException
    {

        // Resolved before the try so the finally block can always read it. The channel starts null
        // and onError starts false, so the finally block can tell how far the call got and whether
        // it failed.
        InternalAckMode resolvedAckMode = resolveAck(config.getConsumerConfig(), ackMode);
        MuleAmqpChannel channel = null;
        boolean onError = false;
        try
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Begin [consume] on : [" + queueName + "]");
            }
            // The channel manager receives the transactional action and the config's
            // quality-of-service settings when it creates this channel.
            channel =
                    channelManager.createAmqpChannelWithTransactionValidation(connection, transactionalActionConsume,
                                                                              config.getQualityOfService(), true);

            // A channel bound to a transaction overrides any configured or requested ack mode with
            // TRANSACTED.
            if (channel.isInTransaction())
            {
                resolvedAckMode = InternalAckMode.TRANSACTED;
            }

            // The returned channel may be a new one opened to declare the queue. Every later step
            // uses it, so the reassignment is required.
            channel = declareTargetQueueIfNeeded(connection, queueName, fallbackQueueDefinition, transactionalActionConsume,
                                                 channel, createFallbackQueue);

            // The wait is converted to milliseconds before it reaches the consumer. With the
            // defaults of 10000 and MILLISECONDS it waits 10000 ms, and 10 with SECONDS also gives
            // 10000.
            AmqpMessage message =
                    consumeMessage(connection, queueName, maximumWait, maximumWaitUnit, resolvedAckMode, consumerTag, channel);

            // The ack id is built from the channel and the delivery tag, so an acknowledgement by
            // id refers back to this channel.
            String ackId = AmqpCommons.getMessageAckId(channel, message.getEnvelope().getDeliveryTag());

            // The message's own content type is first resolved against the config default, and the
            // operation parameter is then applied to that result. Encoding goes through the same
            // two steps below.
            final String resolvedContentType = AmqpCommons.resolveOverride(AmqpCommons
                                                                                   .resolveMessageContentType(message
                                                                                                                      .getProperties()
                                                                                                                      .getContentType(),
                                                                                                              config
                                                                                                                      .getContentType()),
                                                                           contentType);

            final String resolvedEncoding = AmqpCommons
                    .resolveOverride(AmqpCommons.resolveMessageEncoding(message.getProperties().getContentEncoding(),
                                                                        config.getEncoding()),
                                     encoding);

            // The ack is evaluated with the resolved mode only after content type and encoding are
            // settled, and just before the result is built.
            AmqpCommons.evaluateMessageAck(channel, message, channelManager, resolvedAckMode, ackId);

            return resultFactory.createResult(message, resolvedContentType, resolvedEncoding, ackId);

        }
        catch (Exception e)
        {
            // Marks the failure so the finally block releases the channel even in MANUAL mode.
            onError = true;
            final String msg =
                    String.format("An error occurred while consuming a message from the queue [%s]: %s", queueName, e.getMessage());
            throw new AmqpConsumeException(msg, exceptionResolver.resolveException(e));
        }
        finally
        {
            // A successful consume in MANUAL mode keeps the channel, because the message is still
            // to be acknowledged through the ack id tied to it. Every other mode, and any failure,
            // releases the channel.
            if (!resolvedAckMode.equals(InternalAckMode.MANUAL) || onError)
            {
                AmqpCommons.releaseChannelIfNeeded(channel);
            }
        }
    }

    /**
     * Creates a consumer on the given channel with the wait in milliseconds, the optional consumer
     * tag and the resolved ack mode. It returns whatever that consumer's single consume call
     * yields.
     */
    private AmqpMessage consumeMessage(AmqpTransactionalConnection connection, String queueName, Long maximumWait,
                                       TimeUnit maximumWaitUnit, InternalAckMode resolvedAckMode,
                                       String consumerTag, MuleAmqpChannel channel)
            throws IOException, InterruptedException
    {
        AmqpMessageConsumer consumer = connection.createConsumer(channel,
                                                                 queueName,
                                                                 maximumWaitUnit.toMillis(maximumWait),
                                                                 consumerTag,
                                                                 resolvedAckMode);
        return consumer.consume();
    }

    private MuleAmqpChannel declareTargetQueueIfNeeded(AmqpTransactionalConnection connection, String queueName,
                                                       QueueDefinition fallbackQueueDefinition,
                                                       OperationTransactionalAction transactionalAction, MuleAmqpChannel channel,
                                                       boolean createFallbackQueue)
            throws IOException
    {

        AmqpQueueDeclarer queueDeclarer = new AmqpQueueDeclarer(channel, fallbackQueueDefinition, queueName);

        boolean existingQueue = queueDeclarer.queueExists();

        // Three cases apply. A fallback definition with creation disabled and no queue fails here.
        // An existing queue, or a fallback definition with creation enabled, goes on. No fallback
        // and no queue ends in AmqpQueueNotFoundException. Because && binds tighter than ||, an
        // existing queue passes the second test whatever the fallback settings are.
        if (fallbackQueueDefinition != null && !createFallbackQueue && !existingQueue)
        {
            throw new AmqpCreationNotAllowedException("Creation not allowed for queue: " + queueName +
                    ". Set createFallbackQueue to true or create the queue.");
        }
        else if (fallbackQueueDefinition != null && createFallbackQueue || existingQueue)
        {
            // Declaration happens only when the queue is missing. A new channel is created for it
            // and replaces the one passed in, and a new declarer is bound to that channel. An
            // existing queue is never redeclared, even when a fallback definition is given.
            if (fallbackQueueDefinition != null && !existingQueue)
            {
                channel = channelManager.createAmqpChannel(connection, transactionalAction, true);
                queueDeclarer = new AmqpQueueDeclarer(channel, fallbackQueueDefinition, queueName);
                queueDeclarer.declareActive();
            }
            return channel;
        }
        else
        {
            // Reached only when no fallback definition was given and the queue does not exist.
            throw new AmqpQueueNotFoundException("Queue was not found.");
        }
    }

    /**
     * The config's ack mode is converted first, and AUTO is turned into IMMEDIATE. That value and
     * the converted operation parameter are then combined by AmqpCommons.resolveOverride, and
     * TRANSACTED can still replace the result once the channel is known.
     */
    private InternalAckMode resolveAck(AmqpConsumerConfig config, ConsumerAckMode ackMode)
    {
        InternalAckMode fallbackAck = AmqpCommons.toInternalAckMode(config.getAckMode());
        if (InternalAckMode.AUTO.equals(fallbackAck))
        {
            fallbackAck = InternalAckMode.IMMEDIATE;
        }

        return AmqpCommons.resolveOverride(fallbackAck, AmqpCommons.toInternalAckMode(ackMode));
    }
}
