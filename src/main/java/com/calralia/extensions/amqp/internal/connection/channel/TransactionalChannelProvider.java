/*
 * Returns the thread's bound transacted channel, or a new one from the channel manager, wrapped
 * without pooling. All state lives in the manager's ThreadLocal, so one stateless instance serves
 * every caller.
 */
package com.calralia.extensions.amqp.internal.connection.channel;

import com.calralia.extensions.amqp.api.config.QualityOfService;
import com.calralia.extensions.amqp.internal.connection.AmqpTransactionalConnection;
import com.rabbitmq.client.Channel;

import java.io.IOException;

import org.mule.runtime.extension.api.tx.OperationTransactionalAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provider for transactional channels that bypasses pooling.
 */
public class TransactionalChannelProvider implements ChannelProvider {

  private static final Logger LOGGER = LoggerFactory.getLogger(TransactionalChannelProvider.class);
  private static final TransactionalChannelProvider INSTANCE = new TransactionalChannelProvider();

  private TransactionalChannelProvider() {
    // Private constructor to enforce singleton pattern.
  }

  public static TransactionalChannelProvider getInstance() {
    return INSTANCE;
  }

  @Override
  public MuleAmqpChannel getChannel(AmqpTransactionalConnection connection, AmqpChannelManager channelManager, OperationTransactionalAction transactionalAction, QualityOfService qualityOfService, boolean singleMessageChannel)
      throws IOException {
    LOGGER.debug("Creating transactional muleAmpqChannel, bypassing pool");
    // When the status is STARTED and nothing is bound, the new channel gets txSelect and is bound
    // to the thread; otherwise a plain, unbound channel is opened. qualityOfService is not
    // applied.
    Channel channel = channelManager.getOrCreateTransactedChannel(connection, channelManager.getTransactedChannel());

    // With only NONE and STARTED, the transacted flag is true exactly when the status is STARTED.
    return new MuleAmqpChannel(channel, !channelManager.getTransactionStatus().equals(TransactionStatus.NONE), singleMessageChannel);
  }
}
