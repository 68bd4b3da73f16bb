/*
 * Tests the channel pool kept for each connection, reached through ChannelPool.getInstance with a
 * connection and a scheduler service. One test checks that a channel released under the same
 * arguments is handed out again. Another checks that disconnecting through the provider shuts down
 * the scheduler the pool asked for. The last checks that asking past the connection's channel cap
 * fails.
 */
package com.calralia.extensions.amqp;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.extensions.amqp.internal.connection.AmqpTransactionalConnection;
import com.calralia.extensions.amqp.internal.connection.channel.AmqpChannelManager;
import com.calralia.extensions.amqp.internal.connection.channel.ChannelPool;
import com.calralia.extensions.amqp.internal.connection.channel.MuleAmqpChannel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.extension.api.tx.OperationTransactionalAction;

class ChannelPoolTest extends AmqpTestSupport {

  /**
   * Every get and release in these tests uses this same action, so they all address one key of the
   * pool.
   */
  private static final OperationTransactionalAction ACTION = OperationTransactionalAction.NOT_SUPPORTED;

  @Test
  void releasedChannelIsHandedOutAgainForTheSameKey() throws Exception {
    AmqpTransactionalConnection connection = (AmqpTransactionalConnection) host.connection();
    AmqpChannelManager manager = host.service(AmqpChannelManager.class);
    ChannelPool pool = ChannelPool.getInstance(connection, host.service(SchedulerService.class));

    MuleAmqpChannel channel = pool.getChannel(connection, manager, ACTION, null, false);
    pool.releaseChannel(manager, ACTION, null, false, channel);
    // assertSame checks identity, so a freshly opened channel with the same settings would fail
    // here.
    assertSame(channel, pool.getChannel(connection, manager, ACTION, null, false));
  }

  @Test
  void disconnectStopsThePoolsCleanup() throws Exception {
    List<Scheduler> schedulers = new ArrayList<>();
    // Records each scheduler it hands out, so the test can inspect the one the pool created.
    SchedulerService recording = new SchedulerService() {
      @Override
      public Scheduler customScheduler(SchedulerConfig config) {
        Scheduler scheduler = super.customScheduler(config);
        schedulers.add(scheduler);
        return scheduler;
      }
    };
    ConnectionProvider<Object> provider = host.provider();
    AmqpTransactionalConnection connection = (AmqpTransactionalConnection) provider.connect();
    ChannelPool.getInstance(connection, recording);
    provider.disconnect(connection);
    // The first recorded scheduler is the one created during getInstance; if none was created,
    // get(0) throws instead of failing the assertion.
    assertTrue(schedulers.get(0).isShutdown());
  }

  @Test
  void gettingAChannelFailsAtTheCapWhenAllAreInUse() throws Exception {
    ConnectionFactory factory = clientFactory();
    // The RabbitMQ client sends this as its requested channel maximum, so the broker caps this
    // connection at three channels.
    factory.setRequestedChannelMax(3);
    try (Connection client = factory.newConnection()) {
      // The pool only opens channels on the connection, so the channel manager need not be injected.
      AmqpTransactionalConnection connection = new AmqpTransactionalConnection(client);
      AmqpChannelManager manager = host.service(AmqpChannelManager.class);
      ChannelPool pool = ChannelPool.getInstance(connection, host.service(SchedulerService.class));
      // Nothing is released, so each of the three gets takes a new channel; the fourth has none to
      // reuse and opening one more passes the cap, which the test expects as an IOException.
      for (int i = 0; i < 3; i++) {
        pool.getChannel(connection, manager, ACTION, null, false);
      }
      assertThrows(IOException.class, () -> pool.getChannel(connection, manager, ACTION, null, false));
    }
  }
}
