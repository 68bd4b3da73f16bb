/*
 * Performs a request-reply exchange over AMQP. publishConsume opens a reply channel from the
 * transactional connection and makes sure the message builder carries a reply-to queue. It then
 * hands the publish to AmqpPublish.publishMessage together with the injected channel manager,
 * transformation service and scheduler service. Next it consumes the matching reply and resolves
 * the reply's content type, encoding and ack id before building the Result. Every failure is
 * rethrown as an AmqpPublishConsumeException, and the reply channel is closed whatever the
 * outcome.
 */
package com.calralia.extensions.amqp.internal.operation;

import com.calralia.extensions.amqp.api.config.DeliveryMode;
import com.calralia.extensions.amqp.api.exception.AmqpExtensionException;
import com.calralia.extensions.amqp.api.exception.AmqpPublishConsumeErrorTypeProvider;
import com.calralia.extensions.amqp.api.exception.AmqpPublishConsumeException;
import com.calralia.extensions.amqp.api.message.AmqpAttributes;
import com.calralia.extensions.amqp.api.message.AmqpMessageBuilder;
import com.calralia.extensions.amqp.api.model.ExchangeDefinition;
import com.calralia.extensions.amqp.internal.common.AmqpCommons;
import com.calralia.extensions.amqp.internal.config.AmqpConfig;
import com.calralia.extensions.amqp.internal.config.InternalAckMode;
import com.calralia.extensions.amqp.internal.connection.AmqpTransactionalConnection;
import com.calralia.extensions.amqp.internal.connection.channel.AmqpChannelManager;
import com.calralia.extensions.amqp.internal.exception.resolver.ConsumeExceptionResolver;
import com.calralia.extensions.amqp.internal.message.AmqpMessage;
import com.calralia.extensions.amqp.internal.message.AmqpResultFactory;
import com.calralia.extensions.amqp.internal.metadata.AmqpOutputResolver;
import com.calralia.extensions.amqp.internal.model.message.Message;
import com.rabbitmq.client.Channel;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.transformation.TransformationService;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.ConfigOverride;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.parameter.CorrelationInfo;
import org.mule.runtime.extension.api.tx.OperationTransactionalAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request-reply operation: publishes a message with a reply-to queue, as the publish operation
 * does, and returns the reply that carries the request's correlation id as a Result.
 */
public final class AmqpPublishConsume
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AmqpPublishConsume.class);

    /**
     * Created once per operation instance and used only in the catch block, to map a failure to
     * the cause placed inside the AmqpPublishConsumeException.
     */
    private ConsumeExceptionResolver exceptionResolver = new ConsumeExceptionResolver();

    /**
     * Only passed on to AmqpPublish.publishMessage, which does the publishing; this class makes no
     * direct call on it.
     */
    @Inject
    private AmqpChannelManager channelManager;

    /**
     * Only passed on to AmqpPublish.publishMessage, together with the other injected services.
     */
    @Inject
    private TransformationService transformationService;

    /**
     * Only passed on to AmqpPublish.publishMessage; consuming the reply does not use it.
     */
    @Inject
    private SchedulerService schedulerService;

    /**
     * Turns the consumed reply, the resolved content type and encoding, and the ack id into the
     * operation's Result.
     */
    private final AmqpResultFactory resultFactory = new AmqpResultFactory();

    /**
     * The output metadata comes from AmqpOutputResolver and the declared error types from the
     * provider. The optional publish flags may be null and go to publishMessage unchanged.
     * maximumWait defaults to 10000 in MILLISECONDS; for example, 10 with SECONDS becomes 10000 ms
     * further down.
     */
    @OutputResolver(output = AmqpOutputResolver.class)
    @Throws(AmqpPublishConsumeErrorTypeProvider.class)
    @MediaType(value = "*/*", strict = false)
    public Result<InputStream, AmqpAttributes> publishConsume(@Config AmqpConfig config,
                                                              @Connection AmqpTransactionalConnection connection,
                                                              @Summary("The name of the exchange where the Message should be published")
                                                                      String exchangeName,
                                                              @Optional @Summary("The routing key to publish the Message with")
                                                                      String routingKey,
                                                              @ParameterGroup(name = "Message") AmqpMessageBuilder messageBuilder,
                                                              @Optional @Summary(
                                                                      "The exchange definition to use for exchange declaration in case there is no exchange with the exchangeName")
                                                              @Expression(ExpressionSupport.NOT_SUPPORTED) ExchangeDefinition fallbackExchangeDefinition,
                                                              @Optional @Summary("The delivery mode to use when publishing the Message")
                                                                      DeliveryMode deliveryMode,
                                                              @Optional @Summary("The priority to use when publishing the Message")
                                                                      Integer priority,
                                                              @Optional @Summary("Whether the operation must fail if the broker does not confirm the Message")
                                                                      Boolean requestBrokerConfirms,
                                                              @Optional @Summary("Whether the Message must come back if it cannot be routed to a queue")
                                                                      Boolean mandatory,
                                                              @Optional @Summary(
                                                                      "Whether the Message must come back if it cannot be routed to a queue consumer immediately")
                                                                      Boolean immediate,
                                                              @Optional @Summary("The exchange to publish returned messages to")
                                                                      String returnedMessageExchange,
                                                              @ConfigOverride boolean createFallbackExchange,
                                                              @Optional @Summary("The content type of the reply body")
                                                              @Example("application/json") String contentType,
                                                              @Optional @Summary("The encoding of the reply body")
                                                              @Example("UTF-8") String encoding,
                                                              @Optional(defaultValue = "10000")
                                                              @Summary("Maximum time to wait for the reply to arrive before timeout")
                                                                      Long maximumWait,
                                                              @Optional(defaultValue = "MILLISECONDS") @Example("MILLISECONDS")
                                                              @Summary("Time unit to be used in the maximumWait configuration")
                                                                      TimeUnit maximumWaitUnit,
                                                              CorrelationInfo correlationInfo,
                                                              OperationTransactionalAction transactionalAction)
            throws AmqpExtensionException
    {
        // The reply is consumed on a channel of its own, closed at the end, so that a consumer left
        // behind by a timeout never reaches a pooled channel.
        Channel replyChannel = null;
        // Opening the channel is inside the try, so a failure to create it is wrapped the same way
        // as a publish or consume failure.
        try
        {
            // The guard skips building the log string when debug logging is off.
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Begin [publishConsume] on : [" + exchangeName + "]");
            }
            // The channel comes straight from the connection, not from the channel manager. It is
            // never passed to publishMessage, so publishing and consuming run on separate
            // channels.
            replyChannel = connection.createChannel();

            // Without a reply-to queue in the message's properties, a server-named exclusive queue
            // is declared for the reply.
            String replyQueue = messageBuilder.getReplyToQueue();
            // A reply-to queue already set on the builder is used as given and nothing is declared
            // for it.
            if (replyQueue == null)
            {
                // The no-argument queueDeclare also makes the queue non-durable and auto-delete.
                // Declaring it on the reply channel puts it on the same connection that later
                // consumes from it.
                replyQueue = replyChannel.queueDeclare().getQueue();
                // The queue name has to be on the builder before publishMessage builds the
                // request, or the sent message would carry no reply-to address.
                messageBuilder.setReplyTo(replyQueue);
            }

            // The returned Message is the request as sent. Only its correlation id is used
            // afterwards, as the key for picking the reply. The reply queue already exists at this
            // point, so a reply that arrives before the consumer starts waits in the queue.
            Message request = AmqpPublish.publishMessage(channelManager, transformationService, schedulerService, config,
                                                         connection, exchangeName, routingKey, messageBuilder,
                                                         fallbackExchangeDefinition, deliveryMode, priority,
                                                         requestBrokerConfirms, mandatory, immediate, returnedMessageExchange,
                                                         createFallbackExchange, correlationInfo, transactionalAction);

            // Only the reply with the request's correlation id is taken. The wait is passed in
            // milliseconds.
            AmqpMessage reply = connection.createConsumer(replyChannel, replyQueue, maximumWaitUnit.toMillis(maximumWait),
                                                          InternalAckMode.IMMEDIATE)
                    .consume(request.getProperties().getCorrelationId());

            // The ack id is built from the reply channel and the reply's delivery tag, so it
            // refers to the delivery on that channel.
            String ackId = AmqpCommons.getMessageAckId(replyChannel, reply.getEnvelope().getDeliveryTag());

            // The reply's own content type, with the config's as the other input, is resolved
            // first. That result is then combined with the operation's contentType parameter
            // through resolveOverride.
            final String resolvedContentType = AmqpCommons
                    .resolveOverride(AmqpCommons.resolveMessageContentType(reply.getProperties().getContentType(),
                                                                           config.getContentType()),
                                     contentType);

            // Encoding is resolved the same way: the reply's content encoding against the config's
            // encoding, then against the operation's encoding parameter.
            final String resolvedEncoding = AmqpCommons
                    .resolveOverride(AmqpCommons.resolveMessageEncoding(reply.getProperties().getContentEncoding(),
                                                                        config.getEncoding()),
                                     encoding);

            // The Result is built inside the try, so a failure in the factory is also wrapped as a
            // publish-consume error.
            return resultFactory.createResult(reply, resolvedContentType, resolvedEncoding, ackId);
        }
        catch (Exception e)
        {
            // The text joins the exchange name with the cause's message. For example, exchange
            // orders and a cause "timeout" give "An error occurred while publishing to the
            // exchange [orders] and consuming the reply: timeout".
            final String msg = String.format("An error occurred while publishing to the exchange [%s] and consuming the reply: %s",
                                             exchangeName, e.getMessage());
            // The resolver passes an exception that already has its type, such as the consume
            // timeout or a publish error, through unchanged, so the cause keeps that type.
            throw new AmqpPublishConsumeException(msg, exceptionResolver.resolveException(e));
        }
        finally
        {
            // The channel is still null when createChannel itself threw, and there is then nothing
            // to close.
            if (replyChannel != null)
            {
                // Closing an AMQP channel also cancels the consumers registered on it, including
                // one left waiting after a timeout. closeQuietly is used so that a failure while
                // closing does not replace the result or the exception already under way.
                AmqpCommons.closeQuietly(replyChannel);
            }
        }
    }
}
