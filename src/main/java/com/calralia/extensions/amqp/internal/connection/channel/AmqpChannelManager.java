/*
 * Tracks deliveries waiting for a manual ack or reject, and holds per-thread transaction state
 * used when creating channels. registerMessageForAck stores a message and its channel under an
 * ackId and raises a pending count for that channel number. ack and reject remove that entry,
 * settle its delivery tag on the stored channel and lower the count. When the count reaches zero,
 * a single-message channel is released. A ThreadLocal holds the thread's bound transacted channel
 * and status, which the creation methods read to reuse a transacted channel, open one with
 * txSelect, or open a plain one with optional QoS.
 */
package com.calralia.extensions.amqp.internal.connection.channel;

import com.calralia.extensions.amqp.api.config.QualityOfService;
import com.calralia.extensions.amqp.api.exception.AmqpAckException;
import com.calralia.extensions.amqp.api.exception.AmqpDeliveryTagNotFoundException;
import com.calralia.extensions.amqp.internal.common.AmqpCommons;
import com.calralia.extensions.amqp.internal.connection.AmqpTransactionalConnection;
import com.calralia.extensions.amqp.internal.message.AmqpMessage;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.extension.api.tx.OperationTransactionalAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmqpChannelManager {

  private final static Logger LOGGER = LoggerFactory.getLogger(AmqpChannelManager.class);

  /**
   * Entries live from registerMessageForAck until the first ack or reject for that ackId, which
   * removes them.
   */
  private final Map<String, ChannelInformation> pendingChannels = new HashMap<>();
  /**
   * Counts unsettled registered deliveries per channel number; an entry exists only while its
   * count is at least one.
   */
  private final Map<Integer, Integer> acksCountPendingChannels = new HashMap<>();

  /**
   * State is per thread, so a transacted channel bound on one thread is invisible to operations
   * running on another.
   */
  private final ThreadLocal<TransactionInformation> transactionInformation = new ThreadLocal<>();

  public void bindToTransaction(Channel transactedChannel) {
    getTransactionInformation().setChannel(transactedChannel);
  }

  /**
   * The first registration for an ackId wins; a repeat keeps the stored message and channel. The
   * channel must be a MuleAmqpChannel, because ack and reject cast it.
   */
  public void registerMessageForAck(String ackId, AmqpMessage message, Channel channel) {
    synchronized (pendingChannels) {
      if (!pendingChannels.containsKey(ackId)) {
        pendingChannels.put(ackId, new ChannelInformation(message, channel));
      }
      // Locks are always taken in the order pendingChannels then acksCountPendingChannels, and
      // accountPendingAcks takes only the inner one, so the two paths cannot deadlock on each
      // other.
      synchronized (acksCountPendingChannels) {
        // Example: the first message registered on channel 3 stores 1, and a second one stores 2.
        Integer countPendingAcks = acksCountPendingChannels.get(channel.getChannelNumber());
        acksCountPendingChannels.put(channel.getChannelNumber(),
                                     countPendingAcks == null ? 1 : countPendingAcks + 1);
      }

    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER
          .debug("Registered Message for Channel AckId [{}]", ackId);
    }
  }

  public void ack(String ackId) throws AmqpAckException {
    // The entry is removed before the broker call, so a second ack or reject for the same id finds
    // nothing, even if this call fails.
    Optional<ChannelInformation> optionalChannel = getChannelInformation(ackId);
    try {
      if (optionalChannel.isPresent()) {
        MuleAmqpChannel channel = (MuleAmqpChannel) optionalChannel.get().getChannel();
        try {
          // false settles only this delivery tag, not every earlier unacknowledged tag on the
          // channel.
          channel.basicAck(optionalChannel.get().getMessage().getEnvelope().getDeliveryTag(), false);
        } finally {
          // The entry is gone either way, so its pending count goes too.
          accountPendingAcks(channel);
        }
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Acknowledged Message for Channel with AckId [{}]", ackId);
        }
      } else {
        LOGGER
            .error("The channel could not be acknowledged. This may be due to: \n"
                + " - The channel has been already acknowledged\n"
                + "- The channel has been recovered\n"
                + " - The given 'ackId' :  [{}] is invalid.",
                   ackId);
        // Thrown inside the try, so the caller receives it wrapped as the cause of an
        // AmqpAckException.
        throw new AmqpDeliveryTagNotFoundException("The channel for the manual acknowledge of the AckId provided was not found");
      }
    } catch (Exception e) {
      // Any failure, including a failed cast or a broker IOException, reaches the caller as an
      // AmqpAckException.
      throw new AmqpAckException("An error occurred during ack", e);
    }
  }

  private Optional<ChannelInformation> getChannelInformation(String ackId) {
    synchronized (pendingChannels) {
      return Optional.ofNullable(pendingChannels.remove(ackId));
    }
  }

  /**
   * Lazily creates the thread's record on first use; it stays until unbindChannel.
   */
  public TransactionInformation getTransactionInformation() {
    TransactionInformation transactionInfo = transactionInformation.get();
    if (transactionInfo == null) {
      transactionInfo = new TransactionInformation();
      transactionInformation.set(transactionInfo);
    }
    return transactionInfo;
  }

  public void unbindChannel() {
    // Clears both the bound channel and the status, so getTransactionStatus reads NONE afterwards.
    transactionInformation.remove();
  }

  public Optional<Channel> getTransactedChannel() {
    return Optional.ofNullable(getTransactionInformation().getChannel());
  }

  public TransactionStatus getTransactionStatus() {
    TransactionStatus transactionStatus = getTransactionInformation().getTransactionStatus();
    // An unset status counts as NONE.
    return transactionStatus != null ? transactionStatus : TransactionStatus.NONE;
  }

  public void changeTransactionStatus(TransactionStatus transactionStatus) {
    getTransactionInformation().setTransactionStatus(transactionStatus);
  }

  /**
   * Example: a count of 2 becomes 1 and the entry stays; a count of 1 removes the entry and, for a
   * single-message channel, hands the channel to AmqpCommons.releaseChannelIfNeeded.
   */
  private void accountPendingAcks(MuleAmqpChannel channel) {
    synchronized (acksCountPendingChannels) {
      Integer countPendingAcks = acksCountPendingChannels.get(channel.getChannelNumber());
      if (countPendingAcks == 1) {
        acksCountPendingChannels.remove(channel.getChannelNumber());
        if(channel.isSingleMessageChannel())
          AmqpCommons.releaseChannelIfNeeded(channel);
      } else {
        acksCountPendingChannels.put(channel.getChannelNumber(), countPendingAcks - 1);
      }
    }
  }

  public void reject(String ackId, boolean requeue) {
    Optional<ChannelInformation> optionalChannel = getChannelInformation(ackId);
    try {
      if (optionalChannel.isPresent()) {
        MuleAmqpChannel channel = (MuleAmqpChannel) optionalChannel.get().getChannel();
        try {
          // requeue true asks the broker to redeliver the message; false drops it from the queue.
          channel.basicReject(optionalChannel.get().getMessage().getEnvelope().getDeliveryTag(), requeue);
        } finally {
          // The entry is gone either way, so its pending count goes too.
          accountPendingAcks(channel);
        }
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Rejected Message for Channel with AckId [{}]", ackId);
        }
      } else {
        LOGGER
            .error("The channel could not be acknowledged. This may be due to: \n"
                + " - The channel has been already acknowledged\n"
                + "- The channel has been recovered\n"
                + " - The given 'ackId' :  [{}] is invalid.",
                   ackId);
        throw new AmqpDeliveryTagNotFoundException("The channel for the manual rejection of the AckId provided was not found");
      }
    } catch (Exception e) {
      // Same wrapping as ack, including the case of an unknown ackId.
      throw new AmqpAckException("An error occurred during Reject", e);
    }
  }

  public MuleAmqpChannel createAmqpChannel(AmqpTransactionalConnection connection,
                                           OperationTransactionalAction transactionalAction,
                                           boolean singleMessageChannel)
      throws IOException {
    // No QoS is passed, so a non-transacted channel created here gets no basicQos call.
    return createAmqpChannelWithTransactionValidation(connection, transactionalAction, null, singleMessageChannel);
  }

  public MuleAmqpChannel createAmqpChannelWithTransactionValidation(AmqpTransactionalConnection connection,
                                                                    OperationTransactionalAction transactionalAction,
                                                                    QualityOfService qualityOfService, boolean singleMessageChannel)
      throws IOException {
    // Every action other than NOT_SUPPORTED takes the transacted path, where qualityOfService is
    // not applied. The wrapper's transacted flag is true only when the thread's status is STARTED.
    return !transactionalAction.equals(OperationTransactionalAction.NOT_SUPPORTED)
        ? new MuleAmqpChannel(getOrCreateTransactedChannel(connection, getTransactedChannel()),
                              !getTransactionStatus().equals(TransactionStatus.NONE),singleMessageChannel)
        : createNewChannel(connection, qualityOfService, singleMessageChannel);
  }

  public MuleAmqpChannel createNewChannel(AmqpTransactionalConnection connection, QualityOfService qualityOfService, boolean singleMessageChannel)
      throws IOException {
    Channel channel = connection.createChannel();
    if (qualityOfService != null) {
      // global=false applies the prefetch limits per consumer on this channel rather than
      // channel-wide.
      channel.basicQos(qualityOfService.getPrefetchSize(),
                       qualityOfService.getPrefetchCount(), false);
    }
    // Plain channels are always wrapped as non-transacted.
    return new MuleAmqpChannel(channel, false, singleMessageChannel);
  }

  public Channel getOrCreateTransactedChannel(AmqpTransactionalConnection connection,
                                              Optional<Channel> transactedChannel)
      throws IOException {
    Channel channel;
    // A channel already bound to this thread is reused whatever the status.
    if (transactedChannel.isPresent()) {
      channel = transactedChannel.get();
    } else {
      switch (getTransactionStatus()) {
        case STARTED:
          channel = connection.createChannel();
          // txSelect puts the channel in transaction mode before binding it, so later calls on
          // this thread reuse the same transacted channel until unbindChannel.
          channel.txSelect();
          bindToTransaction(channel);
          break;
        default:
          // With status NONE the new channel is neither put in transaction mode nor bound, so each
          // call opens another one.
          channel = connection.createChannel();
      }
    }
    return channel;
  }
}
