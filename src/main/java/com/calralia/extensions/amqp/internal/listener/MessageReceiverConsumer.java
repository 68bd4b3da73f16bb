/*
 * Turns each AMQP delivery on one channel into a Mule result and hands it to the source callback
 * while holding a per-consumer listener lock. Per delivery it first fills the callback context,
 * then marks the channel transacted if the context requires it, then applies ack evaluation, and
 * only then dispatches the result. A broker-side cancellation, or a channel shutdown that is not a
 * hard error, asks the owning sub-receiver to restart. Its consume, cancel and release calls are
 * plain delegations to that same sub-receiver.
 */
package com.calralia.extensions.amqp.internal.listener;

import static com.calralia.extensions.amqp.internal.common.AmqpCommons.evaluateMessageAck;
import static com.calralia.extensions.amqp.internal.common.AmqpCommons.getMessageAckId;
import static com.calralia.extensions.amqp.internal.common.AmqpCommons.getPropertiesFromBasicProperties;
import static com.calralia.extensions.amqp.internal.common.AmqpCommons.resolveMessageContentType;
import static com.calralia.extensions.amqp.internal.common.AmqpCommons.resolveMessageEncoding;
import static com.calralia.extensions.amqp.internal.common.AmqpCommons.resolveOverride;

import com.calralia.extensions.amqp.api.message.AmqpAttributes;
import com.calralia.extensions.amqp.internal.config.InternalAckMode;
import com.calralia.extensions.amqp.internal.connection.AmqpTransactionalConnection;
import com.calralia.extensions.amqp.internal.connection.channel.AmqpChannelManager;
import com.calralia.extensions.amqp.internal.message.AmqpMessage;
import com.calralia.extensions.amqp.internal.message.AmqpResultFactory;
import com.calralia.extensions.amqp.internal.source.AmqpListenerLock;
import com.calralia.extensions.amqp.internal.source.DefaultAmqpListenerLock;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.io.InputStream;

import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.mule.runtime.extension.api.runtime.source.SourceCallbackContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageReceiverConsumer extends DefaultConsumer {

  private static final Logger LOGGER = LoggerFactory.getLogger(MessageReceiverConsumer.class);

  /**
   * One factory per consumer builds every result that handleDelivery passes to the callback.
   */
  private final AmqpResultFactory resultFactory = new AmqpResultFactory();
  private final SourceCallback<InputStream, AmqpAttributes> sourceCallback;
  private final String inboundEncoding;
  private final String configEncoding;
  private final String inboundContentType;
  private final String configContentType;
  private final InternalAckMode ackMode;
  /**
   * Private to this consumer, so deliveries on this channel are serialized through it. No other
   * consumer shares it.
   */
  private final AmqpListenerLock listenerLock = new DefaultAmqpListenerLock();
  private AmqpChannelManager channelManager;
  /**
   * The owner this consumer reports back to: restarts from broker callbacks, and the consume,
   * cancel and release delegations.
   */
  private MultiChannelMessageSubReceiver multiChannelMessageSubReceiver;
  private AmqpTransactionalConnection amqpTransactionalConnection;

  /**
   * Constructs a new instance and records its association to the passed-in channel.
   *
   * @param channel               the channel to which this consumer is attached
   */
  public MessageReceiverConsumer(final Channel channel, SourceCallback<InputStream, AmqpAttributes> sourceCallback,
                                 String inboundEncoding, String configEncoding, String inboundContentType,
                                 String configContentType, InternalAckMode ackMode, AmqpChannelManager channelManager,
                                 AmqpTransactionalConnection amqpTransactionalConnection,
                                 MultiChannelMessageSubReceiver multiChannelMessageSubReceiver) {
    super(channel);
    this.sourceCallback = sourceCallback;
    this.inboundEncoding = inboundEncoding;
    this.configEncoding = configEncoding;
    this.inboundContentType = inboundContentType;
    this.configContentType = configContentType;
    this.ackMode = ackMode;
    this.channelManager = channelManager;
    this.multiChannelMessageSubReceiver = multiChannelMessageSubReceiver;
    this.amqpTransactionalConnection = amqpTransactionalConnection;
  }

  /**
   * Passing false means "do not just cancel", so the sub-receiver stops and starts again unless it
   * has already been released.
   */
  public void handleCancel(final String consumerTag) throws IOException {
    LOGGER.warn("Received external cancellation of consumer tag: " + consumerTag + ", the message receiver will try to restart.");
    multiChannelMessageSubReceiver.restart(false);
  }

  public void handleShutdownSignal(final String consumerTag, final ShutdownSignalException sig) {
    // In the RabbitMQ client a hard error is connection-level. Such signals are ignored here, and
    // only channel-level shutdowns trigger a restart.
    if (!sig.isHardError()) {
      LOGGER.debug("Received shutdown signal for consumer tag: " + consumerTag + ", the message receiver will try to restart.",
                   sig);
      multiChannelMessageSubReceiver.restart(false);
    }
  }

  public void handleDelivery(final String consumerTag,
                             final Envelope envelope,
                             final AMQP.BasicProperties properties,
                             final byte[] body)
      throws IOException {
    // The lock is held across the whole callback dispatch, so this delivery is fully handled
    // before the finally block frees it.
    listenerLock.lock();
    try {
      SourceCallbackContext context = sourceCallback.createContext();
      // Stores the channel, delivery tag and reply-to address on the per-message context under
      // AmqpListener's keys. The connection is bound before the transaction check below reads the
      // context's transaction handle.
      context.addVariable(AmqpListener.AMQP_CHANNEL, getChannel());
      context.addVariable(AmqpListener.AMQP_DELIVERY_TAG, envelope.getDeliveryTag());
      context.addVariable(AmqpListener.REPLY_TO_DESTINATION_VAR, properties.getReplyTo());
      context.bindConnection(amqpTransactionalConnection);

      // txSelect puts the AMQP channel into transaction mode. This must happen before ack
      // evaluation and dispatch so that work done on the channel for this message falls under the
      // bound transaction.
      if (context.getTransactionHandle().isTransacted()) {
        getChannel().txSelect();
        channelManager.bindToTransaction(getChannel());
      }

      context.setCorrelationId(properties.getCorrelationId());
      AmqpMessage message =
          new AmqpMessage(consumerTag, envelope, getPropertiesFromBasicProperties(properties), properties.getHeaders(), body);

      // The ack id comes from the channel and the delivery tag. It is computed once, so the same
      // id goes to ack evaluation and into the result.
      String ackId = getMessageAckId(getChannel(), message.getEnvelope().getDeliveryTag());
      evaluateMessageAck(getChannel(), message, channelManager, ackMode, ackId);

      // Content type and encoding are each resolved from the message with the config value, and
      // that outcome is then passed through resolveOverride with the inbound setting.
      Result<InputStream, AmqpAttributes> result =
          resultFactory.createResult(message, resolveOverride(resolveMessageContentType(message, configContentType),
                                                              inboundContentType),
                                     resolveOverride(resolveMessageEncoding(message, configEncoding),
                                                     inboundEncoding),
                                     ackId);
      sourceCallback.handle(result, context);
    } catch (Exception e) {
      // Failures are logged and not rethrown. The lock is released through unlockWithFailure, and
      // the finally block then unlocks only if the lock still reports itself locked, so it is
      // never released twice.
      LOGGER.error("Error while handling delivery [" + envelope.getDeliveryTag() + "] of consumer tag " + consumerTag, e);
      listenerLock.unlockWithFailure();
    } finally {
      if (listenerLock.isLocked()) {
        listenerLock.unlock();
      }
    }
  }

  public void consume(Channel channel) throws IOException {
    multiChannelMessageSubReceiver.consume(channel);
  }

  public void cancel(Channel channel) {
    multiChannelMessageSubReceiver.cancel(channel);
  }

  /**
   * Marks the owning sub-receiver released, so later cancel or shutdown callbacks no longer
   * trigger a restart.
   */
  public void release() {
    multiChannelMessageSubReceiver.release();
  }
}
