/*
 * Runs an AMQP message source that consumes from one queue through several channels and settles
 * each delivery once the flow has finished. onStart resolves the ack mode, opens the connection,
 * checks the consumer count and makes sure the queue exists, declaring it from the fallback
 * definition when that is allowed. It then builds and starts a MultiChannelReceiverManager and
 * hands it the source callback. The delivery's channel, its delivery tag and an optional reply-to
 * destination are read back from the callback context. onSuccess may ack the delivery and publish
 * a reply on that channel, and onError rejects it, with or without requeue. Back pressure suspends
 * the consumers, and onStop stops the receiver manager and gives the connection back to the
 * provider.
 */
package com.calralia.extensions.amqp.internal.listener;

import com.calralia.extensions.amqp.api.config.AckMode;
import com.calralia.extensions.amqp.api.config.AmqpConsumerConfig;
import com.calralia.extensions.amqp.api.config.ListenerQualityOfService;
import com.calralia.extensions.amqp.api.exception.AmqpQueueNotFoundException;
import com.calralia.extensions.amqp.api.listener.RecoverStrategy;
import com.calralia.extensions.amqp.api.message.AmqpAttributes;
import com.calralia.extensions.amqp.api.model.QueueDefinition;
import com.calralia.extensions.amqp.internal.common.AmqpCommons;
import com.calralia.extensions.amqp.internal.config.AmqpConfig;
import com.calralia.extensions.amqp.internal.config.InternalAckMode;
import com.calralia.extensions.amqp.internal.connection.AmqpTransactionalConnection;
import com.calralia.extensions.amqp.internal.connection.channel.AmqpChannelManager;
import com.calralia.extensions.amqp.internal.entity.AmqpQueueDeclarer;
import com.calralia.extensions.amqp.internal.metadata.AmqpOutputResolver;
import com.calralia.extensions.amqp.internal.model.message.Message;
import com.calralia.extensions.amqp.internal.publisher.AmqpMessagePublisher;
import com.calralia.extensions.amqp.internal.publisher.DefaultAmqpMessagePublisher;
import com.calralia.extensions.amqp.internal.source.AmqpResponseMessageBuilder;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.transformation.TransformationService;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.config.ConfigurationException;
import org.mule.runtime.core.api.exception.Errors;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.execution.OnError;
import org.mule.runtime.extension.api.annotation.execution.OnSuccess;
import org.mule.runtime.extension.api.annotation.execution.OnTerminate;
import org.mule.runtime.extension.api.annotation.metadata.MetadataScope;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.ConfigOverride;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.annotation.source.BackPressure;
import org.mule.runtime.extension.api.annotation.source.EmitsResponse;
import org.mule.runtime.extension.api.annotation.source.OnBackPressure;
import org.mule.runtime.extension.api.runtime.parameter.CorrelationInfo;
import org.mule.runtime.extension.api.runtime.parameter.OutboundCorrelationStrategy;
import org.mule.runtime.extension.api.runtime.source.BackPressureContext;
import org.mule.runtime.extension.api.runtime.source.BackPressureMode;
import org.mule.runtime.extension.api.runtime.source.Source;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.mule.runtime.extension.api.runtime.source.SourceCallbackContext;
import org.mule.runtime.extension.api.runtime.source.SourceCompletionCallback;
import org.mule.runtime.extension.api.runtime.source.SourceResult;
import org.mule.runtime.extension.api.tx.SourceTransactionalAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that represents an extension listener, in this case for receiving AMQP messages
 */
@Alias("listener")
@EmitsResponse
@MetadataScope(outputResolver = AmqpOutputResolver.class)
@BackPressure(defaultMode = BackPressureMode.WAIT, supportedModes = {BackPressureMode.WAIT})
@MediaType(value = "*/*", strict = false)
public class AmqpListener extends Source<InputStream, AmqpAttributes> {

  private static final Logger LOGGER = LoggerFactory.getLogger(AmqpListener.class);
  // These are the keys under which a delivery's channel, delivery tag and reply-to destination are
  // looked up in the SourceCallbackContext. They are package-visible, so other classes in this
  // package can use the same names.
  static final String AMQP_CHANNEL = "AMQP_CHANNEL";
  static final String AMQP_DELIVERY_TAG = "AMQP_DELIVERY_TAG";
  static final String REPLY_TO_DESTINATION_VAR = "REPLY_TO_DESTINATION";

  @Inject
  private AmqpChannelManager channelManager;

  @Inject
  private TransformationService transformationService;

  @Connection
  protected ConnectionProvider<AmqpTransactionalConnection> connectionProvider;

  // Opened in configureConnection and used both to declare the queue and by the receiver manager.
  // It stays null if onStart fails before connecting, which is why onStop checks it.
  private AmqpTransactionalConnection connection;

  @Config
  protected AmqpConfig config;

  // Built and started at the end of onStart and null until then. onStop guards against null, but
  // onBackPressure assumes onStart has completed.
  private MultiChannelReceiverManager multiChannelReceiverManager = null;

  @Parameter
  private String queueName;

  @Inject
  private MuleContext muleContext;

  @Parameter
  @Optional
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("Declaration of a queue definition to use in case no queue with the queueName provided exists in the broker.")
  private QueueDefinition fallbackQueueDefinition;

  @Parameter
  @ConfigOverride
  @Optional
  @Summary("The acknowledgment mode to use when consuming from the AMQP broker.")
  private AckMode ackMode;

  // Must be at least 1. onStart rejects smaller values with IllegalArgumentException before any
  // queue is checked.
  @Parameter
  @ConfigOverride
  @Summary("The number of channels that are spawned per inbound endpoint to receive AMQP messages.")
  private int numberOfConsumers;

  @Parameter
  @Optional
  @Summary(value = "A client-generated consumer tag to establish context.")
  private String consumerTag;

  @Parameter
  @Optional(defaultValue = "REQUEUE")
  @Summary("Recovery strategy in case of error")
  private RecoverStrategy recoverStrategy;

  @Parameter
  @Optional
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("The default encoding of the message body to be used if the message doesn't communicate it")
  private String inboundEncoding;

  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Optional
  @Summary("The content type encoding of the message body to be used if the message doesn't communicate it")
  private String inboundContentType;

  // Only has an effect together with fallbackQueueDefinition; declareTargetQueueIfNeeded shows
  // each combination.
  @Parameter
  @ConfigOverride
  @Summary("Whether non existing queues will be created according to the fallback definition or an error will be raised if they do not exist.")
  private boolean createFallbackQueue;

  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @ParameterGroup(name = "Listener Quality of Service Config", showInDsl = true)
  @ConfigOverride
  @Summary("Listener Quality of Service Config")
  private ListenerQualityOfService qualityOfService;

  // The ack mode passed to the receiver manager, set on each onStart.
  private InternalAckMode resolvedAckMode;

  // Must be set before onStart, which calls equals on it. The value ALWAYS_BEGIN forces transacted
  // acknowledgement.
  private SourceTransactionalAction transactionalAction;

  @Override
  public void onStart(SourceCallback<InputStream, AmqpAttributes> sourceCallback)
      throws MuleException {

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Starting AMQP Message Listener");
    }

    // resolve ack mode
    final AmqpConsumerConfig consumerConfig = config.getConsumerConfig();
    // A source that always begins a transaction consumes in TRANSACTED mode whatever the
    // configuration says. Otherwise the config-level ack mode and this listener's ackMode are each
    // converted to InternalAckMode and combined through AmqpCommons.resolveOverride.
    this.resolvedAckMode =
        transactionalAction.equals(SourceTransactionalAction.ALWAYS_BEGIN)
            ? InternalAckMode.TRANSACTED
            : AmqpCommons.resolveOverride(AmqpCommons.toInternalAckMode(consumerConfig.getAckMode()),
                                          AmqpCommons.toInternalAckMode(ackMode));

    // create connection
    configureConnection(sourceCallback);

    // This runs after configureConnection, so the connection is already open when an invalid count
    // is rejected.
    validateNumberOfConsumers(numberOfConsumers);
    // create queue if not exists
    declareTargetQueueIfNeeded(queueName, fallbackQueueDefinition, createFallbackQueue);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Starting AMQP Listener with [%s] consumers on queue [%s] with AckMode [%s]",
                                 numberOfConsumers,
                                 queueName,
                                 resolvedAckMode.name()));
    }
    // Every consumer setting goes through the builder. The consumer tag passes through
    // resolveConsumerTag, so a null tag arrives as an empty string.
    MultiChannelReceiverManager.Builder builder = new MultiChannelReceiverManager.Builder()
        .withAckMode(resolvedAckMode)
        .withConnection(connection)
        .withConsumerTag(resolveConsumerTag())
        .withExclusiveConsumers(config.getConsumerConfig().isExclusiveConsumers())
        .withNoLocal(config.getConsumerConfig().isNoLocal())
        .withNumberOfConsumers(numberOfConsumers)
        .withQueueName(queueName).withSourceCallback(sourceCallback)
        .withInboundContentType(inboundContentType)
        .withConfigContentType(config.getContentType())
        .withChannelManager(channelManager)
        .withConfigEncoding(config.getEncoding())
        .withInboundEncoding(inboundEncoding)
        .withTransactionalAction(transactionalAction)
        .withQualityOfService(qualityOfService)
        .withMuleContext(muleContext);
    multiChannelReceiverManager = builder.build();
    // Starting is the last step, after the queue is known to exist or has been declared, so
    // consumers never attach to a queue that was not found.
    multiChannelReceiverManager.start();
  }

  // Opens the connection and registers a shutdown listener, so closures the application did not
  // start reach the runtime as connection exceptions. The method is protected, so subclasses can
  // override how the connection is obtained.
  protected void configureConnection(final SourceCallback<InputStream, AmqpAttributes> sourceCallback)
      throws ConnectionException {
    connection = connectionProvider.connect();

    connection.addShutdownListener(new ShutdownListener() {

      @Override
      public void shutdownCompleted(ShutdownSignalException sse) {
        // Shutdowns the application started itself are not reported as failures.
        if (sse.isInitiatedByApplication()) {
          return;
        }

        // Any other shutdown reaches the source callback as a ConnectionException that carries the
        // closed connection.
        sourceCallback.onConnectionException(new ConnectionException(sse, connection));
      }
    });
  }

  private void validateNumberOfConsumers(int numberOfConsumers) {
    if (numberOfConsumers < 1) {
      throw new IllegalArgumentException("Invalid number of consumers: [" + numberOfConsumers
          + "]. The number should be 1 or greater.");
    }
  }

  // Acknowledges the delivery and sends the optional reply. When the context lacks either the
  // channel or the delivery tag, it only logs.
  @OnSuccess
  public void onSuccess(@ParameterGroup(name = "Response",
      showInDsl = true) AmqpResponseMessageBuilder messageBuilder,
                        CorrelationInfo correlationInfo,
                        SourceCallbackContext callbackContext) {

    // if it should perform ack, acknowledge message on success
    if (callbackContext.getVariable(AMQP_DELIVERY_TAG).isPresent()
        && callbackContext.getVariable(AMQP_CHANNEL).isPresent()) {

      Long deliveryTag = (Long) callbackContext.getVariable(AMQP_DELIVERY_TAG).get();
      Channel channel = (Channel) callbackContext.getVariable(AMQP_CHANNEL).get();

      // The choice depends on this listener's own ackMode parameter. When that is AUTO, only this
      // single delivery tag is acked, because multiple is false.
      if (this.ackMode == AckMode.AUTO) {
        try {
          channel.basicAck(deliveryTag, false);
        } catch (IOException e) {
          LOGGER.error("Error while trying to acknowledge a message.", e);
          // Returning here means no reply is published for a message whose ack failed.
          return;
        }
      }

      // A reply is published only when the delivery carried a reply-to destination, and it goes
      // out on the same channel the message arrived on.
      callbackContext.<String>getVariable(REPLY_TO_DESTINATION_VAR)
          .ifPresent(replyTo -> doReply(messageBuilder, callbackContext, replyTo, correlationInfo, channel));
    } else {
      LOGGER.debug("A successful was not acknowledged though an AUTO acknowledge mode was set. It was possibly previously ack'ed");
    }
  }

  @OnBackPressure
  public void onBackPressure(BackPressureContext ctx, SourceCompletionCallback completionCallback) {
    LOGGER.warn("Back pressure applied on the message source. The AMQP consumers will be temporarily suspended");
    // Back pressure is handled by suspending all consumers rather than failing the message; the
    // completion callback is not used.
    multiChannelReceiverManager.suspendConsumers();
  }

  // Nothing is done per message here; deliveries are settled in onSuccess and onError.
  @OnTerminate
  public void onTerminate(SourceResult sourceResult) {}

  // Builds a publisher on the delivery's channel and publishes the response to replyTo through the
  // default exchange, the one with the empty name, which AMQP routes by queue name. Broker
  // confirms and the returned-message exchange come from the publisher config combined with the
  // response's own values through resolveOverride.
  private void doReply(AmqpResponseMessageBuilder messageBuilder,
                       SourceCallbackContext callbackContext,
                       String replyTo,
                       CorrelationInfo correlationInfo,
                       Channel channel) {

    final AmqpMessagePublisher messagePublisher =
        DefaultAmqpMessagePublisher.Builder.newInstance()
            .withChannel(channel)
            .withExchangeName("")
            .withRequestBrokerConfirms(AmqpCommons.resolveOverride(config.getPublisherConfig().isRequestBrokerConfirms(),
                                                                   messageBuilder
                                                                       .isRequestBrokerConfirms())
                                                                           .booleanValue())
            .withReturnedMessageExchange(AmqpCommons.resolveOverride(config.getPublisherConfig().getReturnedMessageExchange(),
                                                                     messageBuilder
                                                                         .getReturnedMessageExchange()))
            .build();

    // This is applied before build so that the configured priority can affect the built message.
    messageBuilder.overridePriorityIfNeeded(config.getPublisherConfig().getPriority());

    // The response supplies no values of its own for mandatory and immediate. Content type and
    // encoding come from the config, and correlation uses the AUTO strategy with the inbound
    // correlation info.
    final Message message =
        messageBuilder.build(AmqpCommons.resolveOverride(config.getPublisherConfig().isMandatory(), null).booleanValue(),
                             AmqpCommons.resolveOverride(config.getPublisherConfig().isImmediate(), null).booleanValue(),
                             replyTo,
                             "",
                             config.getContentType(),
                             config.getEncoding(),
                             messageBuilder
                                 .getDeliveryMode(),
                             OutboundCorrelationStrategy.AUTO,
                             correlationInfo,
                             transformationService);
    messagePublisher.publish(message);
  }

  // Settles a failed delivery: a redelivery-exhausted error rejects it without requeue, and any
  // other error goes through the recover strategy. If the context has no channel and delivery tag,
  // nothing is done.
  @OnError
  public void onError(org.mule.runtime.api.message.Error error, SourceCallbackContext callbackContext) {
    LOGGER.debug("An error ocurred when processing messages.");
    if (callbackContext.getVariable(AMQP_CHANNEL).isPresent()
        && callbackContext.getVariable(AMQP_DELIVERY_TAG).isPresent()) {
      Long deliveryTag = (Long) callbackContext.getVariable(AMQP_DELIVERY_TAG).get();
      Channel channel = (Channel) callbackContext.getVariable(AMQP_CHANNEL).get();

      if (mustApplyRecoverStrategy(error)) {
        applyRecoverStrategy(callbackContext, channel, deliveryTag);
      } else {
        rejectOnRedeliveryExhaustion(deliveryTag, channel);
      }
    }
  }

  // Rejects with requeue set to false, so the broker does not redeliver the message. A closed
  // channel is skipped, and an IOException is logged, not rethrown.
  private void rejectOnRedeliveryExhaustion(Long deliveryTag, Channel channel) {
    try {
      if (channel.isOpen()) {
        channel.basicReject(deliveryTag, false);
      }
    } catch (IOException e) {
      LOGGER.warn("Error while rejecting a message after exhaustion of redeliveries", e);
    }
  }

  // Returns false only when the error type's identifier equals REDELIVERY_EXHAUSTED; a null error
  // type and a null identifier both give true. For example, an identifier of REDELIVERY_EXHAUSTED
  // gives false, so onError rejects without requeue, while any other identifier gives true and the
  // recover strategy applies.
  private boolean mustApplyRecoverStrategy(org.mule.runtime.api.message.Error error) {
    if (error.getErrorType() != null && error.getErrorType().getIdentifier() == null) {
      LOGGER.warn("An error type without identifier was handled: {}", error.getErrorType());
      return true;
    }

    return error.getErrorType() == null ||
        !error.getErrorType().getIdentifier()
            .equals(Errors.ComponentIdentifiers.Handleable.REDELIVERY_EXHAUSTED.getName());
  }

  // NO_REQUEUE rejects the message without requeue, and REQUEUE rejects it with requeue. Any other
  // strategy value takes no action. recoverStrategy defaults to REQUEUE when it is not configured.
  protected void applyRecoverStrategy(SourceCallbackContext callbackContext, Channel channel, Long deliveryTag) {
    switch (recoverStrategy) {
      case NO_REQUEUE:
        recoverMessageFromChannel(callbackContext, false, channel, deliveryTag);
        break;
      case REQUEUE:
        recoverMessageFromChannel(callbackContext, true, channel, deliveryTag);
      default:
        break;
    }
  }

  // Rejects the delivery with the given requeue flag and then calls
  // channelManager.unbindChannel(). Both steps are skipped with a warning when the channel is
  // already closed.
  private void recoverMessageFromChannel(SourceCallbackContext callbackContext, boolean requeue, Channel channel,
                                         Long deliveryTag) {
    try {
      if (channel.isOpen()) {
        channel.basicReject(deliveryTag, requeue);
        channelManager.unbindChannel();
        LOGGER.debug("Applied " + recoverStrategy + " recover strategy on channel: " + channel);
      } else
        LOGGER.warn("Channel closed. Cannot reject message with delivery tag {} on channel {}", deliveryTag, channel);
    } catch (IOException e) {
      // The IOException is swallowed and its cause is not logged.
      LOGGER.error("Error while trying to recover a channel.");
    }
  }

  // Stops the receiver manager first and then hands the connection back to the provider. Each step
  // is skipped if onStart never created that object.
  @Override
  public void onStop() {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Stopping AMQP Listener on queue [%s]", queueName));
    }
    if (this.multiChannelReceiverManager != null) {
      this.multiChannelReceiverManager.stop();
    }
    if (connection != null) {
      this.connectionProvider.disconnect(connection);
    }
  }

  // A null tag becomes the empty string, which makes an AMQP broker generate a consumer tag.
  private String resolveConsumerTag() {
    return consumerTag == null ? "" : consumerTag;
  }

  // Checks for the queue on a temporary channel. If the queue exists, nothing is declared. If it
  // is missing and there is no fallback, or createFallbackQueue is false, this throws a
  // ConfigurationException wrapping AmqpQueueNotFoundException. If it is missing, a fallback
  // exists and createFallbackQueue is true, the queue is declared on a fresh channel.
  private void declareTargetQueueIfNeeded(String queueName, QueueDefinition fallbackQueueDefinition,
                                          boolean createFallbackQueue)
      throws ConnectionException, ConfigurationException {

    try {
      Channel channel = connection.createChannel();
      AmqpQueueDeclarer queueDeclarer =
          new AmqpQueueDeclarer(channel, fallbackQueueDefinition, queueName);
      final boolean existingQueue = queueDeclarer.queueExists();

      if ((fallbackQueueDefinition == null || !createFallbackQueue) && !existingQueue) {
        throw new ConfigurationException(new AmqpQueueNotFoundException("Queue defined in listener was not found and no fallback definition declared."));
      }

      // Reached with a missing queue only when createFallbackQueue is true, since the check above
      // throws in every other case.
      if (fallbackQueueDefinition != null && !existingQueue) {
        channel = connection.createChannel();
        queueDeclarer =
            new AmqpQueueDeclarer(channel, fallbackQueueDefinition, queueName);
        queueDeclarer.declareActive();
      }

      // Closes the channel held at this point: the first one when the queue existed, or the second
      // one after a declaration.
      channel.close();
    } catch (IOException e) {
      // I/O and timeout failures are both logged and rethrown as a ConnectionException tied to the
      // current connection, so start-up fails as a connection problem.
      String msg = "A Connection error occurred while declaring the queue with name " + queueName + ".";
      LOGGER.error(msg, e);
      throw new ConnectionException(msg, e, null, connection);
    } catch (TimeoutException e) {
      String msg = "A Timeout error occurred while declaring the queue with name " + queueName + ".";
      LOGGER.error(msg, e);
      throw new ConnectionException(msg, e, null, connection);
    }
  }
}
