/*
 * Receives one message from one queue over the given channel. With a timeout of 0 it polls once
 * with basicGet and fails at once if nothing is ready. Otherwise it subscribes a
 * SingleMessageQueueingConsumer (given the correlation id), waits for a delivery, cancels the
 * subscription, acks when immediate ack is set, and wraps the delivery in an AmqpMessage. The
 * consumer tag field is shared state across calls.
 */
package com.calralia.extensions.amqp.internal.consumer;

import com.calralia.extensions.amqp.api.exception.AmqpConsumeTimeoutException;
import com.calralia.extensions.amqp.internal.client.QueueingConsumer;
import com.calralia.extensions.amqp.internal.client.SingleMessageQueueingConsumer;
import com.calralia.extensions.amqp.internal.common.AmqpCommons;
import com.calralia.extensions.amqp.internal.config.InternalAckMode;
import com.calralia.extensions.amqp.internal.message.AmqpMessage;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Delivery;
import com.rabbitmq.client.GetResponse;

import java.io.IOException;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultAmqpMessageConsumer implements AmqpMessageConsumer {
  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultAmqpMessageConsumer.class);

  private Channel channel;
  private String queue;
  private long timeout;
  private InternalAckMode ackMode;
  /**
   * When null at construction, the first subscribed consume stores the tag the broker assigns.
   * Every later call reuses that tag, and it is put on each returned message.
   */
  private String consumerTag;

  public DefaultAmqpMessageConsumer(Channel channel, String queue, long timeout, InternalAckMode ackMode, String consumerTag) {
    this.channel = channel;
    this.queue = queue;
    this.timeout = timeout;
    this.ackMode = ackMode;
    this.consumerTag = consumerTag;
  }

  @Override
  public AmqpMessage consume(String correlationId) throws IOException, InterruptedException {
    // a timeout of 0 means no wait
    if (timeout == 0L) {
      return receiveNoWait();
    } else {
      return receiveWithTimeout(timeout, correlationId);
    }
  }

  private AmqpMessage receiveNoWait() throws IOException {
    // The second argument is autoAck. When immediate ack is off, the broker keeps the polled
    // message unacknowledged until it is acked or the channel closes.
    GetResponse response = channel.basicGet(queue, ackMode.isImmediateAck());
    // basicGet gives null when the queue has no message ready.
    if (response == null) {
      String msg = String.format("Failed to retrieve a Message on queue [%s]: the queue is empty.", queue);
      throw new AmqpConsumeTimeoutException(msg);
    }
    // A polled message has no consumer tag because no subscription was made.
    return new AmqpMessage(null,
                           response.getEnvelope(),
                           AmqpCommons.getPropertiesFromBasicProperties(response.getProps()),
                           response.getProps().getHeaders(),
                           response.getBody());
  }

  private AmqpMessage receiveWithTimeout(long timeoutMillis, String correlationId) throws IOException, InterruptedException,
      AmqpConsumeTimeoutException {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Waiting for a message, timeout will be in [%s] millis", timeoutMillis));
    }

    QueueingConsumer consumer = new SingleMessageQueueingConsumer(channel, correlationId);

    if (consumerTag == null) {
      // Both branches subscribe with autoAck false, so acknowledgement happens only through the
      // explicit basicAck below.
      consumerTag = channel.basicConsume(queue, false, consumer);
    } else {
      channel.basicConsume(queue, false, consumerTag, consumer);
    }

    Delivery deliver = null;

    // Measures the real wait, so that a null delivery can be checked against the requested
    // timeout.
    StopWatch timeoutValidator = new StopWatch();
    timeoutValidator.start();
    // a timeout of -1 means wait indefinitely
    if (timeoutMillis != -1L) {
      deliver = consumer.nextDelivery(timeoutMillis);
    } else {
      deliver = consumer.nextDelivery();
    }
    timeoutValidator.stop();

    // Cancelled whether or not a message came, so a timed-out consume leaves no consumer (and no
    // taken tag) on the channel. A failed cancel is only logged, so a message already received is
    // still returned.
    try {
      channel.basicCancel(consumerTag);
    } catch (Exception e) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Subscription to channel with consumerTag " + consumerTag + " could not be closed.", e);
      }
    }

    // Example: timeout 5000, nothing arrives, and nextDelivery returns null after 5000 ms. Since
    // 5000 >= 5000, an AmqpConsumeTimeoutException is thrown.
    if (deliver == null && timeoutValidator.getTime() >= timeoutMillis) {
      String msg = String.format("Failed to retrieve a Message on queue [%s]: operation timed out.", queue);
      throw new AmqpConsumeTimeoutException(msg);
    }
    if (ackMode.isImmediateAck()) {
      // Acks only this delivery's tag, because multiple is false.
      channel.basicAck(deliver.getEnvelope().getDeliveryTag(), false);
    }

    return new AmqpMessage(consumerTag,
                           deliver.getEnvelope(),
                           AmqpCommons.getPropertiesFromBasicProperties(deliver.getProperties()),
                           deliver.getProperties().getHeaders(),
                           deliver.getBody());
  }

  @Override
  public AmqpMessage consume() throws IOException, InterruptedException {
    // Passes a null correlation id, so the same timeout rules apply.
    return consume(null);
  }
}
