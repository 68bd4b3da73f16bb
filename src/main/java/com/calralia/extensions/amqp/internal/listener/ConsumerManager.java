/*
 * Keeps one ConsumerNode per AMQP channel number and restarts cancelled consumers in the
 * background. The constructor creates a single-task scheduler and schedules
 * ConsumerRecoveryMonitor at once, repeating every 10 seconds; each run re-consumes any node
 * marked cancelled. suspendConsumers cancels active consumers and marks them, so a later monitor
 * run resumes them. releaseConsumers stops the scheduler first, then releases, cancels and forgets
 * every node. The consumers map is shared with the monitor, and each access to it synchronizes on
 * the map.
 */
package com.calralia.extensions.amqp.internal.listener;

import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.util.UUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumerManager {

  /**
   * Delay in milliseconds between the end of one recovery run and the start of the next.
   */
  private static final int MONITOR_INTERVAL = 10000;
  private static final Logger LOGGER = LoggerFactory.getLogger(ConsumerManager.class);
  /**
   * Keyed by channel number. Access is synchronized on this map because ConsumerRecoveryMonitor
   * iterates it on the scheduler thread.
   */
  private Map<Integer, ConsumerNode> consumers = new HashMap<>();
  private Scheduler scheduler;
  private ScheduledFuture<?> scheduledTask;

  /**
   * Monitoring starts here with no initial delay, so the scheduler keeps running until shutdown or
   * releaseConsumers is called.
   */
  public ConsumerManager(MuleContext muleContext) {
    scheduler = muleContext.getSchedulerService()
        .customScheduler(muleContext.getSchedulerBaseConfig().withName(UUID.getUUID() + "-Monitor").withMaxConcurrentTasks(1));
    scheduledTask = this.scheduler.scheduleWithFixedDelay(new ConsumerRecoveryMonitor(consumers), 0, MONITOR_INTERVAL,
                                                          TimeUnit.MILLISECONDS);
  }

  /**
   * A new channel number gets a fresh node. A number already present keeps its channel, tag and
   * cancelled flag and only swaps the consumer, so a node that was suspended is resumed by the
   * monitor with the new consumer.
   */
  public void addConsumer(Channel channel, String consumerTag, MessageReceiverConsumer messageReceiverConsumer) {
    synchronized (consumers) {
      ConsumerNode consumerNode = consumers.get(channel.getChannelNumber());
      if (consumerNode == null) {
        consumerNode = new ConsumerNode(messageReceiverConsumer, channel, consumerTag);
        consumers.put(channel.getChannelNumber(), consumerNode);
      } else {
        consumerNode.setMessageReceiverConsumer(messageReceiverConsumer);
      }
    }
  }

  /**
   * Pairs a consumer with the channel it runs on and records whether it is currently cancelled.
   */
  private class ConsumerNode {

    private MessageReceiverConsumer messageReceiverConsumer;
    private Channel channel;
    private String consumerTag;
    private boolean cancelled;

    public ConsumerNode(MessageReceiverConsumer messageReceiverConsumer, Channel channel, String consumerTag) {
      this.messageReceiverConsumer = messageReceiverConsumer;
      this.channel = channel;
      this.consumerTag = consumerTag;
    }

    public Channel getChannel() {
      return channel;
    }

    public boolean isCancelled() {
      return cancelled;
    }

    public String getConsumerTag() {
      return consumerTag;
    }

    public void consume() throws IOException {
      this.messageReceiverConsumer.consume(channel);
    }

    /**
     * The flag is set only after cancel returns. A failed cancel therefore leaves the node marked
     * active, and the monitor does not re-consume it.
     */
    public void cancelConsumer() throws IOException {
      this.messageReceiverConsumer.cancel(channel);
      cancelled = true;
    }

    public void setMessageReceiverConsumer(MessageReceiverConsumer messageReceiverConsumer) {
      this.messageReceiverConsumer = messageReceiverConsumer;
    }

    /**
     * Two nodes are equal when they belong to the same manager and hold equal channels; the
     * consumer, the tag and the flag are ignored.
     */
    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      ConsumerNode other = (ConsumerNode) obj;
      if (!getOuterType().equals(other.getOuterType()))
        return false;
      if (channel == null) {
        if (other.channel != null)
          return false;
      } else if (!channel.equals(other.channel))
        return false;
      return true;
    }

    private ConsumerManager getOuterType() {
      return ConsumerManager.this;
    }

    public void setCancelled(boolean cancelled) {
      this.cancelled = cancelled;
    }

    public void release() {
      this.messageReceiverConsumer.release();
    }
  }

  /**
   * The scheduler is stopped before the nodes are touched, so the monitor cannot re-consume a node
   * while it is being released. The map is cleared in finally, even if a release throws.
   */
  public void releaseConsumers() {
    synchronized (consumers) {
      try {
        stopScheduler();
        consumers.values().forEach(consumer -> {
          consumer.release();
          cancelConsumerQuietly(consumer);
        });
      } finally {
        consumers.clear();
      }
    }
  }

  /**
   * An IOException on cancel is only logged, so one failing consumer does not stop the remaining
   * nodes from being released.
   */
  private void cancelConsumerQuietly(final ConsumerNode consumer) {
    try {
      consumer.cancelConsumer();
    } catch (IOException e) {
      LOGGER.warn("Amqp consumer failed to be cancelled property: ", e);
    }
  }

  /**
   * cancel(true) may interrupt a monitor run that is in progress.
   */
  public void stopScheduler() {
    if (this.scheduledTask != null)
      this.scheduledTask.cancel(true);
    if (this.scheduler != null)
      this.scheduler.stop();
  }

  /**
   * Cancels each node that is not already cancelled. If a cancel fails, the tag is logged and the
   * node stays active, so the monitor leaves it alone; nodes that were cancelled are resumed on a
   * later monitor run.
   */
  public void suspendConsumers() {
    synchronized (consumers) {
      for (ConsumerNode consumer : consumers.values()) {
        try {
          if (!consumer.isCancelled())
            consumer.cancelConsumer();
        } catch (IOException e) {
          LOGGER.warn("Error cancelling consumer with tag " + consumer.getConsumerTag());
        }
      }
    }
  }

  /**
   * This class is static, so it refers only to the shared map and not to the manager.
   */
  private static class ConsumerRecoveryMonitor implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConsumerRecoveryMonitor.class);
    private Map<Integer, ConsumerNode> consumers;

    public ConsumerRecoveryMonitor(Map<Integer, ConsumerNode> consumers) {
      this.consumers = consumers;
    }

    /**
     * Each cancelled node consumes again, and its flag is cleared only afterwards. If consume
     * throws, the flag stays set and the node is retried on the next run. Exceptions are caught
     * per node, so one failure does not skip the others.
     */
    @Override
    public void run() {
      synchronized (consumers) {
        for (ConsumerNode consumer : consumers.values()) {
          try {
            if (consumer.isCancelled()) {
              consumer.consume();
              consumer.setCancelled(false);
            }
          } catch (Exception e) {
            LOGGER.info("The scheduled recovery couldn't restart the consumer");
          }
        }
      }
    }
  }

  /**
   * Delegates to releaseConsumers, which also stops the scheduler.
   */
  public void shutdown() {

    this.releaseConsumers();
  }

}
