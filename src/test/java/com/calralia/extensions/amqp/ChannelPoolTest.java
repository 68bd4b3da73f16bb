package com.calralia.extensions.amqp;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calralia.extensions.amqp.internal.connection.AmqpTransactionalConnection;
import com.calralia.extensions.amqp.internal.connection.channel.AmqpChannelManager;
import com.calralia.extensions.amqp.internal.connection.channel.ChannelPool;
import com.calralia.extensions.amqp.internal.connection.channel.MuleAmqpChannel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.extension.api.tx.OperationTransactionalAction;

class ChannelPoolTest extends AmqpTestSupport {

  private static final OperationTransactionalAction ACTION = OperationTransactionalAction.NOT_SUPPORTED;

  @Test
  void releasedChannelIsHandedOutAgainForTheSameKey() throws Exception {
    AmqpTransactionalConnection connection = (AmqpTransactionalConnection) host.connection();
    AmqpChannelManager manager = host.service(AmqpChannelManager.class);
    ChannelPool pool = ChannelPool.getInstance(connection, host.service(SchedulerService.class));

    MuleAmqpChannel channel = pool.getChannel(connection, manager, ACTION, null, false);
    pool.releaseChannel(manager, ACTION, null, false, channel);
    assertSame(channel, pool.getChannel(connection, manager, ACTION, null, false));
  }

  @Test
  void gettingAChannelFailsAtTheCapWhenAllAreInUse() throws Exception {
    ConnectionFactory factory = clientFactory();
    factory.setRequestedChannelMax(3);
    try (Connection client = factory.newConnection()) {
      // The pool only opens channels on the connection, so the channel manager need not be injected.
      AmqpTransactionalConnection connection = new AmqpTransactionalConnection(client);
      AmqpChannelManager manager = host.service(AmqpChannelManager.class);
      ChannelPool pool = ChannelPool.getInstance(connection, host.service(SchedulerService.class));
      for (int i = 0; i < 3; i++) {
        pool.getChannel(connection, manager, ACTION, null, false);
      }
      assertThrows(IOException.class, () -> pool.getChannel(connection, manager, ACTION, null, false));
    }
  }
}
