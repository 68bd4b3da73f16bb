/*
 * Supplies a wrapped channel for an operation. ChannelPool reuses non-transacted channels per key,
 * while TransactionalChannelProvider returns the thread's transacted channel or a new one, without
 * pooling.
 */
package com.calralia.extensions.amqp.internal.connection.channel;

import com.calralia.extensions.amqp.api.config.QualityOfService;
import com.calralia.extensions.amqp.internal.connection.AmqpTransactionalConnection;

import java.io.IOException;

import org.mule.runtime.extension.api.tx.OperationTransactionalAction;

/**
 * Abstraction to provide channels either from pooling or transactional without pooling.
 */
public interface ChannelProvider {
  MuleAmqpChannel getChannel(AmqpTransactionalConnection connection, AmqpChannelManager channelManager, OperationTransactionalAction transactionalAction, QualityOfService qualityOfService, boolean singleMessageChannel) throws IOException;
}
