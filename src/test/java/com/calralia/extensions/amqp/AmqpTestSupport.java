package com.calralia.extensions.amqp;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calralia.extensions.amqp.api.message.AmqpAttributes;
import com.calralia.extensions.amqp.example.AmqpExample;
import com.calralia.extensions.amqp.example.ExtensionHost;
import com.calralia.extensions.amqp.internal.AmqpConnector;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.function.Executable;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * Builds the extension through the example's host against the broker (AMQP_HOST and AMQP_PORT, else
 * localhost:5672, guest/guest), with a plain client channel to set up and inspect queues and exchanges,
 * which are deleted after each test.
 */
public abstract class AmqpTestSupport {

  protected ExtensionHost host;
  protected Channel admin;
  private Connection adminConnection;
  private final List<String> queues = new ArrayList<>();
  private final List<String> exchanges = new ArrayList<>();

  /** The example's settings with the test credentials and the given name=value pairs. */
  protected static Map<String, String> settings(String... pairs) {
    return AmqpExample.settings(Stream.concat(Stream.of("username=guest", "password=guest"), Stream.of(pairs))
        .toArray(String[]::new));
  }

  protected static ExtensionHost newHost(String... pairs) throws Exception {
    return new ExtensionHost(AmqpConnector.class, settings(pairs));
  }

  /** A plain client factory for the broker the settings point at. */
  protected static ConnectionFactory clientFactory() {
    Map<String, String> settings = settings();
    ConnectionFactory factory = new ConnectionFactory();
    factory.setHost(settings.get("host"));
    factory.setPort(Integer.parseInt(settings.getOrDefault("port", "5672")));
    return factory;
  }

  @BeforeEach
  void openBroker() throws Exception {
    adminConnection = clientFactory().newConnection();
    admin = adminConnection.createChannel();
    host = newHost();
  }

  @AfterEach
  void closeBroker() throws Exception {
    host.close();
    for (String queue : queues) {
      admin.queueDelete(queue);
    }
    for (String exchange : exchanges) {
      admin.exchangeDelete(exchange);
    }
    adminConnection.close();
  }

  /** A unique queue name, deleted after the test; the queue itself is not declared. */
  protected String queueName() {
    String name = "test-q-" + UUID.randomUUID();
    queues.add(name);
    return name;
  }

  /** A declared, unique queue. */
  protected String queue() throws Exception {
    String name = queueName();
    admin.queueDeclare(name, false, false, false, null);
    return name;
  }

  /** A unique exchange name, deleted after the test; declared when a type is given. */
  protected String exchange(String type) throws Exception {
    String name = "test-x-" + UUID.randomUUID();
    exchanges.add(name);
    if (type != null) {
      admin.exchangeDeclare(name, type);
    }
    return name;
  }

  protected void send(String queue, String body) throws Exception {
    admin.basicPublish("", queue, new AMQP.BasicProperties(), body.getBytes());
  }

  protected long count(String queue) throws Exception {
    return admin.queueDeclarePassive(queue).getMessageCount();
  }

  /** Polls the queue's count for up to 5 s until it reaches the expected value. */
  protected long awaitCount(String queue, long expected) throws Exception {
    long count = count(queue);
    for (long end = System.currentTimeMillis() + 5000; count != expected && System.currentTimeMillis() < end;) {
      Thread.sleep(50);
      count = count(queue);
    }
    return count;
  }

  @SuppressWarnings("unchecked")
  protected Result<InputStream, AmqpAttributes> run(String operation, String... pairs) throws Exception {
    return (Result<InputStream, AmqpAttributes>) host.run(operation, ExtensionHost.pairs(pairs));
  }

  protected static String body(Result<InputStream, AmqpAttributes> result) {
    return ExtensionHost.text(result.getOutput());
  }

  protected static AmqpAttributes attributes(Result<InputStream, AmqpAttributes> result) {
    return result.getAttributes().get();
  }

  /** The error type that the call fails with, after the extension's exception handler. */
  protected static String errorType(Executable call) {
    return assertThrows(ModuleException.class, call).getType().getType();
  }
}
