package com.calralia.extensions.amqp.internal.client;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A queueing consumer that keeps a single message: the first delivery whose correlation id matches,
 * or the first delivery at all when no correlation id is given. Every other delivery it receives
 * is rejected with requeue, so it goes back to the queue for other consumers.
 */
public class SingleMessageQueueingConsumer extends QueueingConsumer {

  private static final Logger LOGGER = LoggerFactory.getLogger(SingleMessageQueueingConsumer.class);

  private final String correlationId;

  /**
   * Deliveries to one consumer are dispatched one at a time, so a plain flag is enough; volatile
   * makes it visible to whichever dispatch thread runs next.
   */
  private volatile boolean messageTaken = false;

  /**
   * @param channel the channel the consumer is subscribed on
   * @param correlationId the correlation id the kept message must carry, or null to keep the first message
   */
  public SingleMessageQueueingConsumer(Channel channel, String correlationId) {
    super(channel);
    this.correlationId = correlationId;
  }

  @Override
  public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
      throws IOException {
    if (!messageTaken && matches(properties)) {
      messageTaken = true;
      super.handleDelivery(consumerTag, envelope, properties, body);
    } else {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Requeueing delivery [{}] not taken by consumer [{}]", envelope.getDeliveryTag(), consumerTag);
      }
      // Not acknowledged and not taken: requeue=true returns it to the queue.
      getChannel().basicReject(envelope.getDeliveryTag(), true);
    }
  }

  private boolean matches(AMQP.BasicProperties properties) {
    return correlationId == null || (properties != null && Objects.equals(correlationId, properties.getCorrelationId()));
  }
}
