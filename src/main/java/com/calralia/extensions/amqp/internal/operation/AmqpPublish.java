/*
 * Publishes one message to a named exchange and returns it to internal callers. The publish
 * operation only logs and delegates to publishMessage. publishMessage builds the message from the
 * operation's values and the config, then refuses to publish while the broker blocks the
 * connection. It next makes sure the target exchange exists, declaring it from the fallback
 * definition when that is allowed, and only then takes a channel from the provider the factory
 * picks. It publishes through a per-call DefaultAmqpMessagePublisher and hands the channel back in
 * a finally block. Failures come out as an AmqpPublishException.
 */
package com.calralia.extensions.amqp.internal.operation;

import com.calralia.extensions.amqp.api.config.AmqpPublisherConfig;
import com.calralia.extensions.amqp.api.config.DeliveryMode;
import com.calralia.extensions.amqp.api.config.QualityOfService;
import com.calralia.extensions.amqp.api.exception.AmqpBlockedBrokerException;
import com.calralia.extensions.amqp.api.exception.AmqpCreationNotAllowedException;
import com.calralia.extensions.amqp.api.exception.AmqpExchangeNotFoundException;
import com.calralia.extensions.amqp.api.exception.AmqpExtensionException;
import com.calralia.extensions.amqp.api.exception.AmqpPublishErrorTypeProvider;
import com.calralia.extensions.amqp.api.exception.AmqpPublishException;
import com.calralia.extensions.amqp.api.message.AmqpMessageBuilder;
import com.calralia.extensions.amqp.api.model.ExchangeDefinition;
import com.calralia.extensions.amqp.internal.common.AmqpCommons;
import com.calralia.extensions.amqp.internal.config.AmqpConfig;
import com.calralia.extensions.amqp.internal.connection.AmqpTransactionalConnection;
import com.calralia.extensions.amqp.internal.connection.channel.AmqpChannelManager;
import com.calralia.extensions.amqp.internal.connection.channel.ChannelPool;
import com.calralia.extensions.amqp.internal.connection.channel.ChannelProvider;
import com.calralia.extensions.amqp.internal.connection.channel.ChannelProviderFactory;
import com.calralia.extensions.amqp.internal.connection.channel.MuleAmqpChannel;
import com.calralia.extensions.amqp.internal.entity.AmqpExchangeDeclarer;
import com.calralia.extensions.amqp.internal.exception.resolver.PublishExceptionResolver;
import com.calralia.extensions.amqp.internal.model.message.Message;
import com.calralia.extensions.amqp.internal.publisher.DefaultAmqpMessagePublisher;
import com.rabbitmq.client.Channel;

import java.io.IOException;

import javax.inject.Inject;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.transformation.TransformationService;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.ConfigOverride;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.parameter.CorrelationInfo;
import org.mule.runtime.extension.api.tx.OperationTransactionalAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operation that publishes a message to an exchange with a routing key, declaring the exchange
 * from a fallback definition when allowed.
 */
public final class AmqpPublish
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AmqpPublish.class);

    /**
     * Held in a static field, so one resolver instance serves every invocation of every
     * AmqpPublish.
     */
    private static final PublishExceptionResolver EXCEPTION_RESOLVER = new PublishExceptionResolver();

    /**
     * The injected services are passed on as arguments because publishMessage is static and shared
     * with other operations.
     */
    @Inject
    private AmqpChannelManager channelManager;

    @Inject
    private TransformationService transformationService;

    @Inject
    private SchedulerService schedulerService;

    /**
     * Boxed optional parameters such as priority, mandatory and requestBrokerConfirms are null
     * when the user leaves them unset. That null is what lets the config's publisher group supply
     * the value inside publishMessage.
     */
    @Throws(AmqpPublishErrorTypeProvider.class)
    public void publish(@Config AmqpConfig config,
                        @Connection AmqpTransactionalConnection connection,
                        @Summary("The name of the exchange where the Message should be published") String exchangeName,
                        @Optional @Summary("The routing key to publish the Message with") String routingKey,
                        @ParameterGroup(name = "Message") AmqpMessageBuilder messageBuilder,
                        @Optional @Summary(
                                "The exchange definition to use for exchange declaration in case there is no exchange with the exchangeName")
                        @Expression(ExpressionSupport.NOT_SUPPORTED) ExchangeDefinition fallbackExchangeDefinition,
                        @Optional @Summary("The delivery mode to use when publishing the Message") DeliveryMode deliveryMode,
                        @Optional @Summary("The priority to use when publishing the Message") Integer priority,
                        @Optional @Summary("Whether the operation must fail if the broker does not confirm the Message")
                                Boolean requestBrokerConfirms,
                        @Optional @Summary("Whether the Message must come back if it cannot be routed to a queue")
                                Boolean mandatory,
                        @Optional @Summary("Whether the Message must come back if it cannot be routed to a queue consumer immediately")
                                Boolean immediate,
                        @Optional @Summary("The exchange to publish returned messages to") String returnedMessageExchange,
                        @ConfigOverride boolean createFallbackExchange,
                        CorrelationInfo correlationInfo,
                        OperationTransactionalAction transactionalAction)
            throws AmqpExtensionException
    {
        // The guard skips building the concatenated string when debug logging is off.
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Begin [publish] on : [" + exchangeName + "]");
        }
        // The returned message is discarded here; only callers that need the published message use
        // it.
        publishMessage(channelManager, transformationService, schedulerService, config, connection, exchangeName, routingKey,
                       messageBuilder, fallbackExchangeDefinition, deliveryMode, priority, requestBrokerConfirms, mandatory,
                       immediate, returnedMessageExchange, createFallbackExchange, correlationInfo, transactionalAction);
    }

    /**
     * Builds the message and publishes it as the publish operation does; AmqpPublishConsume calls
     * it too, after setting the reply-to queue. The operation's values win over the config's
     * publisher group. Returns the published message.
     */
    static Message publishMessage(AmqpChannelManager channelManager, TransformationService transformationService,
                                  SchedulerService schedulerService, AmqpConfig config,
                                  AmqpTransactionalConnection connection, String exchangeName, String routingKey,
                                  AmqpMessageBuilder messageBuilder, ExchangeDefinition fallbackExchangeDefinition,
                                  DeliveryMode deliveryMode, Integer priority, Boolean requestBrokerConfirms,
                                  Boolean mandatory, Boolean immediate, String returnedMessageExchange,
                                  boolean createFallbackExchange, CorrelationInfo correlationInfo,
                                  OperationTransactionalAction transactionalAction)
            throws AmqpExtensionException
    {
        // Both values are read once. The same qualityOfService must reach releaseChannel in the
        // finally block, so that a pooled channel is returned under the key it was taken with.
        final AmqpPublisherConfig publisherConfig = config.getPublisherConfig();
        final QualityOfService qualityOfService = config.getQualityOfService();
        // These start as null outside the try so the finally block can see them. If building, the
        // blocked check or the exchange check fails, the finally block still runs with nulls:
        // channelProvider is not a ChannelPool, so the null channel goes to
        // releaseChannelIfNeeded.
        ChannelProvider channelProvider = null;
        MuleAmqpChannel channel = null;
        try
        {
            // Priority is set on the builder before build, because build takes no priority
            // argument.
            messageBuilder.overridePriorityIfNeeded(AmqpCommons.resolveOverride(publisherConfig.getPriority(), priority));
            final Message message =
                    messageBuilder.build(AmqpCommons.resolveOverride(publisherConfig.isMandatory(), mandatory),
                                         AmqpCommons.resolveOverride(publisherConfig.isImmediate(), immediate),
                                         routingKey,
                                         exchangeName,
                                         config.getContentType(),
                                         config.getEncoding(),
                                         AmqpCommons.resolveOverride(publisherConfig.getDeliveryMode(), deliveryMode),
                                         config.getSendCorrelationId(),
                                         correlationInfo,
                                         transformationService);

            // This is checked after the message is built and before any channel is opened, so a
            // blocked connection costs no channel. Unless the thrown exception is itself an
            // AmqpPublishException, the catch below wraps it.
            if (connection.isBlockedByBroker())
            {
                throw new AmqpBlockedBrokerException("The broker blocked the connection, the message cannot be published");
            }

            // The exchange check runs before a publishing channel is acquired, on channels of its
            // own. A failed check therefore cannot close the channel used for publishing.
            declareTargetExchangeIfNeeded(connection, exchangeName, fallbackExchangeDefinition, createFallbackExchange);

            // The transactionalAction, qualityOfService and false flag given here are given again
            // to releaseChannel in the finally block. Changing one call without the other would
            // release the channel under different terms than it was acquired.
            channelProvider = ChannelProviderFactory.getProvider(connection, schedulerService, transactionalAction, channelManager);
            channel = channelProvider.getChannel(connection, channelManager, transactionalAction, qualityOfService, false);

            // A new publisher is built for every call. requestBrokerConfirms and the
            // returned-message exchange are resolved against the config here, at publish time,
            // rather than in the message.
            DefaultAmqpMessagePublisher.Builder.newInstance()
                    .withChannel(channel)
                    .withExchangeName(exchangeName)
                    .withRequestBrokerConfirms(AmqpCommons.resolveOverride(publisherConfig.isRequestBrokerConfirms(),
                                                                           requestBrokerConfirms))
                    .withReturnedMessageExchange(AmqpCommons.resolveOverride(publisherConfig.getReturnedMessageExchange(),
                                                                             returnedMessageExchange))
                    .build()
                    .publish(message);
            // The returned message includes any reply-to that the caller set on the builder before
            // calling.
            return message;
        }
        catch (AmqpPublishException e)
        {
            // Already the publish error, with its own type.
            throw e;
        }
        catch (Exception e)
        {
            // The text keeps the exchange name and the original error message, so a missing
            // exchange reads, for example, as the exchange name followed by the not-found text.
            final String msg = String.format("An error occurred while publishing a message to the exchange [%s]: %s",
                                             exchangeName, e.getMessage());
            // The resolver passes an exception that already has its type through unchanged, so
            // the cause keeps that type.
            throw new AmqpPublishException(msg, EXCEPTION_RESOLVER.resolveException(e));
        }
        finally
        {
            // A pooled channel goes back to the pool. A channel in a transaction stays with it, and
            // any other channel is closed.
            if (channelProvider instanceof ChannelPool)
            {
                ((ChannelPool) channelProvider).releaseChannel(channelManager, transactionalAction, qualityOfService, false,
                                                               channel);
            }
            else
            {
                // This path covers non-pooled providers as well as the case where no channel was
                // ever obtained.
                AmqpCommons.releaseChannelIfNeeded(channel);
            }
        }
    }

    /**
     * The steps run in a fixed order: an existence check, then a not-found error when there is no
     * fallback definition, then a creation-not-allowed error when the flag is false, and only then
     * an active declaration. For example, a missing exchange with a definition but
     * createFallbackExchange false ends in AmqpCreationNotAllowedException. An IOException from
     * creating a channel propagates to publishMessage and is wrapped there.
     */
    private static void declareTargetExchangeIfNeeded(AmqpTransactionalConnection connection, String exchangeName,
                                                      ExchangeDefinition fallbackExchangeDefinition,
                                                      boolean createFallbackExchange)
            throws IOException
    {
        // A failed passive declare makes the broker close the channel it ran on, so the check and
        // the declaration each run on a channel of their own.
        Channel channel = connection.createChannel();
        // Declared before the try so the result outlives the finally that closes the channel.
        boolean existingExchange;
        try
        {
            existingExchange = new AmqpExchangeDeclarer(channel, fallbackExchangeDefinition, exchangeName).exchangeExists();
        }
        finally
        {
            // The check channel is closed even when exchangeExists throws, so a failed check leaks
            // no channel.
            AmqpCommons.closeQuietly(channel);
        }

        if (existingExchange)
        {
            return;
        }
        // Without a definition there is nothing to declare from, so a missing exchange fails here
        // whatever createFallbackExchange says.
        if (fallbackExchangeDefinition == null)
        {
            throw new AmqpExchangeNotFoundException("Exchange [" + exchangeName + "] was not found.");
        }
        if (!createFallbackExchange)
        {
            throw new AmqpCreationNotAllowedException("Creation not allowed for exchange: " + exchangeName +
                    ". Set createFallbackExchange to true or create the exchange.");
        }

        // A fresh channel is needed because the check channel has already been closed above.
        channel = connection.createChannel();
        try
        {
            // declareActive creates the exchange from the fallback definition under exchangeName;
            // its channel is closed right after, whether or not the declaration succeeds.
            new AmqpExchangeDeclarer(channel, fallbackExchangeDefinition, exchangeName).declareActive();
        }
        finally
        {
            AmqpCommons.closeQuietly(channel);
        }
    }
}
