package com.calralia.extensions.amqp.internal.client;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Delivery;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A consumer that queues every delivery it receives, for a caller to take with nextDelivery.
 */
public class QueueingConsumer extends DefaultConsumer {

  /**
   * Unbounded: the broker's prefetch setting is what limits how many deliveries pile up here.
   */
  private final BlockingQueue<Delivery> deliveries = new LinkedBlockingQueue<>();

  public QueueingConsumer(Channel channel) {
    super(channel);
  }

  @Override
  public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
      throws IOException {
    deliveries.add(new Delivery(envelope, properties, body));
  }

  /**
   * Waits, without limit, until a delivery is queued.
   */
  public Delivery nextDelivery() throws InterruptedException {
    return deliveries.take();
  }

  /**
   * @param timeoutMillis how long to wait for a delivery, in milliseconds
   * @return the next delivery, or null when none was queued in time
   */
  public Delivery nextDelivery(long timeoutMillis) throws InterruptedException {
    return deliveries.poll(timeoutMillis, TimeUnit.MILLISECONDS);
  }
}
