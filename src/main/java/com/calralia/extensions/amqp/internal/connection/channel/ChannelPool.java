/*
 * Hands out non-transacted channels for one connection, reusing idle ones held in a queue per
 * ChannelPoolKey. getChannel polls the key's queue, replaces an empty or closed result with a
 * newly created channel, and records it as in use. releaseChannel returns an open channel to the
 * queue for the same key attributes. Capacity counts queued plus in-use channels: at the maximum,
 * every queued channel is purged first, and from 95% of it a purge is scheduled. A one-task
 * scheduler closes stale queued channels every minute, and release removes the pool and stops that
 * scheduler.
 */
package com.calralia.extensions.amqp.internal.connection.channel;

import com.calralia.extensions.amqp.api.config.QualityOfService;
import com.calralia.extensions.amqp.internal.connection.AmqpTransactionalConnection;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.extension.api.tx.OperationTransactionalAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelPool implements ChannelProvider {

  private static final Logger LOGGER = LoggerFactory.getLogger(ChannelPool.class);
  private static final long IDLE_TIMEOUT = TimeUnit.MINUTES.toMillis(5);
  /**
   * Example: with the default maximum of 100, totals from 95 to 99 schedule a background purge,
   * and 100 purges synchronously.
   */
  private static final double PURGE_THRESHOLD = 0.95; // Schedule a proactive purge at 95% of max
  /**
   * computeIfAbsent keeps exactly one pool per connection instance, until release drops it.
   */
  private final static Map<AmqpTransactionalConnection, ChannelPool> poolInstances = new ConcurrentHashMap<>();

  public static final int DEFAULT_MAX_CHANNEL = 100;

  /**
   * Queues are created lazily by computeIfAbsent and all dropped together by a purge.
   */
  private final Map<ChannelPoolKey, BlockingQueue<MuleAmqpChannel>> channelQueues = new ConcurrentHashMap<>();
  /**
   * Used as a set of channels handed out and not yet released; the value is always dummyValue. It
   * is guarded by its own monitor, since WeakHashMap is not thread-safe.
   */
  private final Map<MuleAmqpChannel, Object> inUseChannels = new WeakHashMap<>();
  private final Object dummyValue = new Object();
  private final AmqpTransactionalConnection connection;
  private final int maxChannels;
  private final Scheduler scheduler;

  private ChannelPool(AmqpTransactionalConnection connection, SchedulerService schedulerService) {
    this.connection = connection;
    // A reported channel max of 0 is treated here as 100.
    this.maxChannels = connection.getChannelMax() == 0 ? DEFAULT_MAX_CHANNEL : connection.getChannelMax();
    this.scheduler = schedulerService.customScheduler(
                                                      SchedulerConfig.config()
                                                          .withName("ChannelPool-Cleanup")
                                                          .withMaxConcurrentTasks(1));

    // Runs once per pool, since getInstance builds a pool only when the connection has none.
    startIdleChannelCleanupTask();
  }

  public static ChannelPool getInstance(AmqpTransactionalConnection connection, SchedulerService schedulerService) {
    // Once a pool exists for the connection, the schedulerService of later calls is not used.
    return poolInstances.computeIfAbsent(connection, conn -> new ChannelPool(conn, schedulerService));
  }

  /**
   * Ends the connection's pool, if it has one, and its cleanup task: called when the connection is
   * disposed.
   */
  public static void release(AmqpTransactionalConnection connection) {
    ChannelPool pool = poolInstances.remove(connection);
    if (pool != null) {
      // Stopping the scheduler ends the periodic idle cleanup and any pending proactive purge.
      pool.scheduler.stop();
    }
  }

  @Override
  public MuleAmqpChannel getChannel(AmqpTransactionalConnection connection, AmqpChannelManager channelManager,
                                    OperationTransactionalAction transactionalAction, QualityOfService qualityOfService, boolean singleMessageChannel)
      throws IOException {
    // The key is built from the pool's own connection, so it matches the keys releaseChannel
    // builds; the connection argument is not used.
    ChannelPoolKey key =
        new ChannelPoolKey(this.connection, channelManager, transactionalAction, qualityOfService, singleMessageChannel);
    return acquirePooledChannel(key, channelManager, qualityOfService, singleMessageChannel);
  }

  private MuleAmqpChannel acquirePooledChannel(ChannelPoolKey key, AmqpChannelManager channelManager,
                                               QualityOfService qos, boolean singleMessageChannel)
      throws IOException {
    BlockingQueue<MuleAmqpChannel> queue = channelQueues.computeIfAbsent(key, k -> new LinkedBlockingQueue<>());

    // Holding the pool monitor makes the capacity check, creation and in-use tracking one step. It
    // also shuts out purgeAllAvailableChannels, which takes the same monitor.
    synchronized (this) {
      ensureCapacityAvailable();
      MuleAmqpChannel channel = retrieveOrCreateChannel(queue, key, channelManager, qos, singleMessageChannel);
      trackChannelInUse(channel);
      return channel;
    }
  }

  private void ensureCapacityAvailable() throws IOException {
    int totalChannels = totalChannels();
    // Example with a maximum of 100: a total of 100 or more triggers a synchronous purge, and 95
    // to 99 schedules one.
    if (totalChannels >= maxChannels) {
      handleMaximumCapacityReached();
    } else if (totalChannels >= maxChannels * PURGE_THRESHOLD) {
      scheduleProactiveCleanup();
    }
  }

  private void handleMaximumCapacityReached() throws IOException {
    LOGGER.warn("Maximum number of channels reached. Purging available channels to make room.");
    // Only queued channels can be purged, so if in-use channels alone fill the limit, the
    // IOException follows.
    purgeAllAvailableChannels();
    if (totalChannels() >= maxChannels) {
      throw new IOException("Maximum number of channels reached and cannot create more.");
    }
  }

  private void scheduleProactiveCleanup() {
    LOGGER.info("Approaching maximum capacity. Scheduling proactive cleanup.");
    // The purge runs on the cleanup scheduler; because it also locks this pool, it waits until the
    // current acquisition finishes.
    scheduler.schedule(this::purgeAllAvailableChannels, 0, TimeUnit.SECONDS);
  }

  /**
   * Retrieves a channel from the queue. If none is available or the polled one is closed, creates a new channel.
   */
  private MuleAmqpChannel retrieveOrCreateChannel(BlockingQueue<MuleAmqpChannel> queue, ChannelPoolKey key,
                                                  AmqpChannelManager channelManager, QualityOfService qualityOfService,
                                                  boolean singleMessageChannel)
      throws IOException {
    // poll does not block; an empty queue returns null.
    MuleAmqpChannel channel = queue.poll();
    // A closed polled channel is simply dropped and replaced, never put back.
    if (channel == null || !channel.isOpen()) {
      channel = createChannel(channelManager, qualityOfService, singleMessageChannel);
      // Only newly created channels get the listener, so each channel has exactly one.
      attachShutdownListener(channel);
      LOGGER.debug("Created new muleAmpqChannel for key: {}", key);
    }
    return channel;
  }

  /**
   * Creates a new non-transacted channel with the given quality of service.
   */
  private MuleAmqpChannel createChannel(AmqpChannelManager channelManager, QualityOfService qos, boolean singleMessageChannel) throws IOException {
    // Pooled channels always come from createNewChannel, so they are never in transaction mode.
    return channelManager.createNewChannel(connection, qos, singleMessageChannel);
  }

  /**
   * Tracks channels that are currently in use to manage their lifecycle.
   */
  private void trackChannelInUse(MuleAmqpChannel channel) {
    synchronized (inUseChannels) {
      inUseChannels.put(channel, dummyValue);
    }
  }

  /**
   * Releases a channel back to the pool for reuse.
   */
  public void releaseChannel(AmqpChannelManager channelManager, OperationTransactionalAction transactionalAction,
                             QualityOfService qos, boolean singleMessageChannel, MuleAmqpChannel channel) {
    if (channel == null) {
      return;
    }

    synchronized (inUseChannels) {
      // Removal comes before the open check, so a closed channel also leaves the in-use count.
      inUseChannels.remove(channel);
    }

    if (channel.isOpen()) {
      // The key must carry the same action, QoS and flag used to obtain the channel, or the lookup
      // hits a different queue or none.
      ChannelPoolKey key = new ChannelPoolKey(connection, channelManager, transactionalAction, qos, singleMessageChannel);
    BlockingQueue<MuleAmqpChannel> queue = channelQueues.get(key);
      if (queue != null) {
        if (queue.offer(channel)) {
          LOGGER.debug("Channel released back to pool for key: {}", key);
      } else {
          LOGGER.warn("Attempted to release channel but the pool was full");
        closeChannelQuietly(channel);
      }
    } else {
        // This branch is taken when a purge cleared the queues while the channel was out; the
        // channel is closed instead of pooled.
        LOGGER.warn("Attempted to release channel for non-existent key: {}", key);
        closeChannelQuietly(channel);
    }
    } else {
      LOGGER.warn("Attempted to release a closed or null channel.");
    }
  }

  /**
   * Safely closes a channel, capturing any exceptions.
   */
  private void closeChannelQuietly(MuleAmqpChannel channel) {
    if (channel != null) {
      try {
        channel.close();
        LOGGER.debug("Closed channel: {}", channel);
      } catch (IOException | TimeoutException e) {
        // Only these checked exceptions are swallowed; runtime exceptions still reach the caller.
        LOGGER.warn("Error closing channel: {}", channel, e);
      }
    }
  }

  /**
   * Initiates a scheduled task for cleaning up idle channels.
   */
  private void startIdleChannelCleanupTask() {
    // The first run comes after one minute, then one minute after each run ends. The catch keeps a
    // failing run from cancelling later ones, since a scheduled executor stops repeating a task
    // that throws.
    scheduler.scheduleWithFixedDelay(() -> {
      try {
        cleanupIdleChannels();
      } catch (Exception e) {
        LOGGER.error("Error during idle channel cleanup.", e);
      }
    }, 1, 1, TimeUnit.MINUTES);
  }

  /**
   * Removes and closes channels that have been idle for too long or are invalid.
   */
  private void cleanupIdleChannels() {
    // Read once, so every channel in this pass is measured against the same time.
    long currentTime = System.currentTimeMillis();

    channelQueues.values().forEach(queue -> {
      queue.removeIf(channel -> {
        // Example: a channel last used six minutes ago gives 360000 ms, above the 300000 ms limit,
        // so it is closed and dropped.
        boolean shouldRemove = !channel.isOpen() ||
            (currentTime - channel.getLastUsedTimestamp() > IDLE_TIMEOUT);
        if (shouldRemove) {
          closeChannelQuietly(channel);
        }
        return shouldRemove;
      });
    });

    synchronized (inUseChannels) {
      // In-use channels are removed only when closed, never for being idle.
      inUseChannels.keySet().removeIf(channel -> {
        boolean shouldRemove = !channel.isOpen();
        if (shouldRemove) {
          closeChannelQuietly(channel);
        }
        return shouldRemove;
      });
    }

    LOGGER.debug("Idle and in-use channels cleaned up.");
  }

  /**
   * Clears all available channels, ensuring they are closed properly.
   */
  private void purgeAllAvailableChannels() {
    // The monitor is reentrant: when called from handleMaximumCapacityReached, the thread already
    // holds it.
    synchronized (this) {
      LOGGER.info("Purging all available channels to manage capacity.");
      channelQueues.values().forEach(queue -> {
        queue.forEach(this::closeChannelQuietly);
      });
      // In-use channels are untouched; each queue is recreated by the next getChannel for its key.
      channelQueues.clear();
    }
  }

  /**
   * Attaches a shutdown listener to handle unexpected channel closures.
   */
  private void attachShutdownListener(MuleAmqpChannel channel) {
    // Runs on channel shutdown and removes the channel from the in-use set and from every queue,
    // so totalChannels stops counting it.
    channel.addShutdownListener((ShutdownSignalException cause) -> {
      LOGGER.debug("Channel shutdown detected: {}", channel);
      LOGGER.debug("Exception on shutdown detected: {}", cause.getMessage());
      synchronized (inUseChannels) {
        inUseChannels.remove(channel);
      }
      removeChannelFromPool(channel);
    });
  }

  /**
   * Removes and closes a channel from any pool it might be associated with.
   */
  private void removeChannelFromPool(MuleAmqpChannel channel) {
    // Checks every queue, since the listener does not know the channel's key.
    channelQueues.values().forEach(queue -> queue.removeIf(queuedChannel -> queuedChannel.equals(channel)));

    closeChannelQuietly(channel);
  }

  /**
   * Calculates the total number of channels managed by the pool, including those in use.
   */
  private int totalChannels() {
    // Closed channels still waiting in a queue count until cleanup or a purge removes them.
    // Example: queues of 10 and 5 plus 20 in use give 35.
    int totalInPools = channelQueues.values().stream().mapToInt(Collection::size).sum();
    int totalInUse = 0;
    synchronized (inUseChannels) {
      totalInUse = inUseChannels.size();
    }
    LOGGER.debug("Total channels managed by pools: {}. Total channels in use: {}", totalInPools, totalInUse);
    return totalInPools + totalInUse;
  }
}
