/*
 * Checks how the consume and publish resolvers turn a broker's channel close into an error type.
 * channelClose builds a ShutdownSignalException carrying a channel.close with the given reply
 * code. Tests pass it either bare or wrapped in an IOException. Codes without their own mapping
 * are expected to come back with a ConnectionException as cause.
 */
package com.calralia.extensions.amqp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.calralia.extensions.amqp.api.exception.AmqpExtensionException;
import com.calralia.extensions.amqp.internal.exception.resolver.ConsumeExceptionResolver;
import com.calralia.extensions.amqp.internal.exception.resolver.PublishExceptionResolver;
import com.rabbitmq.client.ShutdownSignalException;
import com.rabbitmq.client.impl.AMQImpl;

import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.mule.runtime.api.connection.ConnectionException;

class ExceptionResolverTest {

  private static ShutdownSignalException channelClose(int code) {
    // The first false marks a channel-level error rather than a connection-level one, and the
    // second marks it as not started by the application. The two zeros are the class and method
    // ids of the close.
    return new ShutdownSignalException(false, false, new AMQImpl.Channel.Close(code, "text", 0, 0), null);
  }

  private static String type(AmqpExtensionException e) {
    return e.getType().getType();
  }

  private static void assertConnectivity(AmqpExtensionException e) {
    assertInstanceOf(ConnectionException.class, e.getCause());
  }

  @Test
  void consumeChannelCloseCodesMapToTheirErrors() {
    ConsumeExceptionResolver resolver = new ConsumeExceptionResolver();
    // In consume, 404 means the queue is missing, and 408 is expected as TIMEOUT.
    assertEquals("QUEUE_NOT_FOUND", type(resolver.resolveException(new IOException(channelClose(404)))));
    assertEquals("TIMEOUT", type(resolver.resolveException(new IOException(channelClose(408)))));
    // 406 has no consume mapping and is expected to fall back to a connectivity error.
    assertConnectivity(resolver.resolveException(new IOException(channelClose(406))));
  }

  @Test
  void publishChannelCloseCodesMapToTheirErrors() {
    PublishExceptionResolver resolver = new PublishExceptionResolver();
    // The same 404 means EXCHANGE_NOT_FOUND for publish, and both 312 and 313 map to
    // UNROUTABLE_MESSAGE.
    assertEquals("EXCHANGE_NOT_FOUND", type(resolver.resolveException(channelClose(404))));
    assertEquals("UNROUTABLE_MESSAGE", type(resolver.resolveException(channelClose(312))));
    assertEquals("UNROUTABLE_MESSAGE", type(resolver.resolveException(channelClose(313))));
    // The resolver must reach the same result through an IOException wrapper.
    assertEquals("EXCHANGE_NOT_FOUND", type(resolver.resolveException(new IOException(channelClose(404)))));
    assertEquals("UNROUTABLE_MESSAGE", type(resolver.resolveException(new IOException(channelClose(312)))));
    assertConnectivity(resolver.resolveException(channelClose(406)));
  }
}
