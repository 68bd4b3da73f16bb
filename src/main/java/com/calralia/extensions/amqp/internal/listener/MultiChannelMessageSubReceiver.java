/*
 * Manages one subscription to the queue on its own channel, using settings read from the shared
 * MultiChannelReceiverManager. start resolves a channel, then consume registers a fresh
 * MessageReceiverConsumer through basicConsume and records the tag with the consumer manager.
 * restart, triggered by the consumer's callbacks, stops the current channel and runs start again.
 * The channel, consumerTag and released fields are shared mutable state, and restart and release
 * synchronize on this instance.
 */
package com.calralia.extensions.amqp.internal.listener;

import com.calralia.extensions.amqp.internal.connection.channel.MuleAmqpChannel;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.Objects;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.tx.SourceTransactionalAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiChannelMessageSubReceiver {
  private static final Logger LOGGER = LoggerFactory.getLogger(MultiChannelMessageSubReceiver.class);
  private MultiChannelReceiverManager multiChannelReceiverManager;
  /**
   * Holds the broker-returned tag from the latest consume. restart sets it to null, and stop reads
   * it to decide whether to cancel.
   */
  private String consumerTag;
  /**
   * Replaced on every start by resolveChannel. The shutdown listener reads this field at the
   * moment it fires.
   */
  private Channel channel;
  /**
   * Once true it is never reset, so every later restart becomes a no-op.
   */
  private boolean released;

  public MultiChannelMessageSubReceiver(MultiChannelReceiverManager multiChannelReceiverManager) {
    this.multiChannelReceiverManager = multiChannelReceiverManager;
  }

  /**
   * Order matters: consume reads the field set by resolveChannel.
   */
  public void start() throws IOException {
    resolveChannel();
    consume(channel);
    LOGGER.info("Started subscription: " + consumerTag + " on channel: " + channel);
  }

  /**
   * The parameter shadows the field, so this subscribes on whatever channel is passed in. Each
   * call builds a new consumer that has this sub-receiver as its owner.
   */
  public void consume(Channel channel) throws IOException {

    MessageReceiverConsumer messageReceiverConsumer = new MessageReceiverConsumer(channel,
                                                                                  multiChannelReceiverManager.getSourceCallback(),
                                                                                  multiChannelReceiverManager.getInboundEncoding(),
                                                                                  multiChannelReceiverManager.getConfigEncoding(),
                                                                                  multiChannelReceiverManager.getInboundContentType(),
                                                                                  multiChannelReceiverManager
                                                                                      .getConfigContentType(),
                                                                                  multiChannelReceiverManager.getAckMode(),
                                                                                  multiChannelReceiverManager.getChannelManager(),
                                                                                  multiChannelReceiverManager.getConnection(),
                                                                                  this);
    // autoAck comes from the ack mode's immediate flag: when it is true, the broker treats each
    // message as acknowledged on delivery. The arguments map is null.
    consumerTag = channel.basicConsume(multiChannelReceiverManager.getQueueName(),
                                       multiChannelReceiverManager.getAckMode().isImmediateAck(),
                                       multiChannelReceiverManager.getConsumerTag(),
                                       multiChannelReceiverManager.isNoLocal(),
                                       multiChannelReceiverManager.isExclusiveConsumers(),
                                       null,
                                       messageReceiverConsumer);
    multiChannelReceiverManager.getConsumerManager().addConsumer(channel, consumerTag, messageReceiverConsumer);
  }

  private void resolveChannel() throws IOException {
    // ALWAYS_BEGIN reuses or creates the channel manager's transacted channel and wraps it with
    // true. Otherwise a new channel is created on the connection, wrapped with false, and given
    // prefetch limits; global=false scopes them per consumer in RabbitMQ. QoS is applied only in
    // that non-transacted branch.
    if (multiChannelReceiverManager.getTransactionalAction().equals(SourceTransactionalAction.ALWAYS_BEGIN)) {
      channel =
          new MuleAmqpChannel(multiChannelReceiverManager.getChannelManager()
              .getOrCreateTransactedChannel(multiChannelReceiverManager.getConnection(),
                                            multiChannelReceiverManager.getChannelManager()
                                                .getTransactedChannel()),
                              true);
    } else {
      channel = new MuleAmqpChannel(multiChannelReceiverManager.getConnection().createChannel(), false);
      channel.basicQos(multiChannelReceiverManager.getQualityOfService().getPrefetchSize(), multiChannelReceiverManager
          .getQualityOfService().getPrefetchCount(), false);

    }

    if (channel instanceof MuleAmqpChannel) {
      MuleAmqpChannel muleChannel = (MuleAmqpChannel) channel;
      // A shutdown listener is added only when the wrapper reports it is not in a transaction. On
      // shutdown it closes the channel if still open, and it only logs a failure to close.
      if (!muleChannel.isInTransaction()) {
        channel.addShutdownListener(new ShutdownListener() {

          @Override
          public void shutdownCompleted(ShutdownSignalException cause) {
            try {
              if (Objects.nonNull(channel) && channel.isOpen()) {
                channel.close();
              }
            } catch (Exception e) {
              LOGGER
                  .error("Error closing channel " + channel.getConnection().getId() + "/" + channel.getChannelNumber() + ": "
                      + e.getMessage(), e);
            }
          }
        });
      }
    }
  }

  /**
   * On an open channel the stored tag is cancelled. On a closed channel the source callback
   * receives a ConnectionException instead. An IOException is only logged, without its cause.
   */
  public void cancel(Channel channel) {
    try {
      if (channel.isOpen()) {
        channel.basicCancel(consumerTag);
      } else {
        multiChannelReceiverManager.getSourceCallback().onConnectionException(new ConnectionException("Channel Closed"));
      }
    } catch (IOException e) {
      LOGGER.warn("Exception cancelling a consumer " + consumerTag);
    }
  }

  /**
   * Synchronized with release, so a restart cannot interleave with being released. A true argument
   * does nothing.
   */
  public void restart(boolean cancelSubscription) {
    synchronized (this) {
      if (!cancelSubscription && !released) {
        // The subscription is already gone when this runs from a cancel or shutdown callback, so
        // clearing the tag makes stop skip basicCancel.
        consumerTag = null;
        try {
          stop();
          start();
        } catch (Exception e) {
          LOGGER.error("Failed to restart receiver: " + this, e);
          // A failed restart is reported to the source callback as a ConnectionException that
          // wraps the cause and the connection.
          multiChannelReceiverManager.getSourceCallback()
              .onConnectionException(new ConnectionException(e, multiChannelReceiverManager.getConnection()));
        }
      }
    }
  }

  /**
   * Any exception is logged as a warning and swallowed, so a restart always proceeds to start.
   */
  private void stop() {
    LOGGER.debug("Stopping subreceiver " + multiChannelReceiverManager.getQueueName() + " on channel: "
        + channel.getChannelNumber());
    try {
      if (channel == null) {
        return;
      }
      if (consumerTag != null) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Cancelling subscription of: " + consumerTag + " on channel: " + channel);
        }
        channel.basicCancel(consumerTag);
        LOGGER.info("Cancelled subscription of: " + consumerTag + " on channel: " + channel);
      }

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(
                     "Disconnecting receiver for queue: " + multiChannelReceiverManager.getQueueName() + " from channel: "
                         + channel.getChannelNumber());
      }

      if (channel.isOpen()) {
        channel.close();
      }
    } catch (Exception e) {
      LOGGER.warn("Failed to cancel subscription: " + consumerTag + " on channel: " + channel, e);
    } finally {
      LOGGER.debug("Stopped subreceiver " + multiChannelReceiverManager.getQueueName() + " on channel: "
          + channel.getChannelNumber());
    }
  }

  /**
   * Only sets the flag under the same monitor as restart. It does not cancel the subscription or
   * close the channel.
   */
  public void release() {
    synchronized (this) {
      released = true;
    }
  }

}
