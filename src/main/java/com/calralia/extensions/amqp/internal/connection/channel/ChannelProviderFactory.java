/*
 * Picks the provider from the operation's transactional action and the calling thread's
 * transaction state in the channel manager. NOT_SUPPORTED always uses the connection's pool, and
 * every action other than NOT_SUPPORTED and JOIN_IF_POSSIBLE always bypasses it.
 */
package com.calralia.extensions.amqp.internal.connection.channel;

import com.calralia.extensions.amqp.internal.connection.AmqpTransactionalConnection;

import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.extension.api.tx.OperationTransactionalAction;

/**
 * Factory to decide which channel provider to use based on transaction requirements.
 */
public class ChannelProviderFactory {

  public static ChannelProvider getProvider(AmqpTransactionalConnection connection, SchedulerService schedulerService,
                                            OperationTransactionalAction transactionalAction,
                                            AmqpChannelManager amqpChannelManager) {
    if (transactionalAction.equals(OperationTransactionalAction.NOT_SUPPORTED)) {
      return ChannelPool.getInstance(connection, schedulerService);
    }
    if (transactionalAction.equals(OperationTransactionalAction.JOIN_IF_POSSIBLE)) {
      // JOIN_IF_POSSIBLE uses the pool only when there is nothing to join: the status is not
      // STARTED and no transacted channel is bound to this thread.
      if (!amqpChannelManager.getTransactionStatus().equals(TransactionStatus.STARTED)
          && !amqpChannelManager.getTransactedChannel().isPresent()) {
        return ChannelPool.getInstance(connection, schedulerService);
      } else {
        return TransactionalChannelProvider.getInstance();
      }
    }
    return TransactionalChannelProvider.getInstance();
  }
}
