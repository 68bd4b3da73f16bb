/*
 * Identifies which pooled channels are interchangeable: same connection, channel manager,
 * transactional action, quality of service and single-message flag. ChannelPool builds one in both
 * getChannel and releaseChannel, and equal field values send both to the same queue.
 */
package com.calralia.extensions.amqp.internal.connection.channel;

import com.calralia.extensions.amqp.api.config.QualityOfService;
import com.calralia.extensions.amqp.internal.connection.AmqpTransactionalConnection;

import java.util.Objects;

import org.mule.runtime.extension.api.tx.OperationTransactionalAction;

/**
 * Immutable key for channel pooling, based on transactional attributes.
 */
public class ChannelPoolKey {
  private final AmqpTransactionalConnection connection;
  private final AmqpChannelManager channelManager;
  private final OperationTransactionalAction transactionalAction;
  /**
   * Compared with QualityOfService's own equals; a null QoS matches only another null.
   */
  private final QualityOfService qualityOfService;
  private final boolean singleMessageChannel;

  public ChannelPoolKey(AmqpTransactionalConnection connection, AmqpChannelManager channelManager, OperationTransactionalAction transactionalAction, QualityOfService qualityOfService, boolean singleMessageChannel) {
    this.connection = connection;
    this.channelManager = channelManager;
    this.transactionalAction = transactionalAction;
    this.qualityOfService = qualityOfService;
    this.singleMessageChannel = singleMessageChannel;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ChannelPoolKey that = (ChannelPoolKey) o;
    // All five fields take part, so a channel taken for one QoS or flag is never handed out under
    // another.
    return singleMessageChannel == that.singleMessageChannel &&
        Objects.equals(connection, that.connection) &&
        Objects.equals(channelManager, that.channelManager) &&
        Objects.equals(transactionalAction, that.transactionalAction) &&
        Objects.equals(qualityOfService, that.qualityOfService);
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, as HashMap lookups require.
    return Objects.hash(connection, channelManager, transactionalAction, qualityOfService, singleMessageChannel);
  }
}
