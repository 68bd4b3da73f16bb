/*
 * Runs the listener source against a broker through the test host. listen starts it on a queue
 * with a function that stands in for the flow; its return value is the reply, and a thrown
 * exception is the flow's failure. Tests cover request-reply through publishConsume, several
 * consumers with AUTO ack, recover strategies, checks at start, ALWAYS_BEGIN transactions and
 * replies to replyTo. Waits poll with a five-second limit. stopAfterSettling then gives the source
 * time to ack or reject before stopping, so the queue count afterwards shows what was settled.
 */
package com.calralia.extensions.amqp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.calralia.extensions.amqp.api.message.AmqpAttributes;
import com.calralia.extensions.amqp.example.ExtensionHost;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.GetResponse;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;

class ListenerTest extends AmqpTestSupport {

  /** The flow's error typed as the runtime's redelivery-exhausted error. */
  enum FlowError implements ErrorTypeDefinition<FlowError> {
    /**
     * A flow failure of this type is expected to drop the message even under REQUEUE.
     */
    REDELIVERY_EXHAUSTED
  }

  @Test
  void publishConsumeGetsTheListenersReplyWithTheRequestsCorrelationId() throws Exception {
    String queue = queue();
    // text returns the body, so the reply echoes the request.
    listen(queue, ListenerTest::text);
    String id = UUID.randomUUID().toString();

    Result<InputStream, AmqpAttributes> reply =
        run("publishConsume", "exchangeName=", "routingKey=" + queue, "body=ping", "properties.correlationId=" + id);

    assertEquals("ping", body(reply));
    assertEquals(id, attributes(reply).getProperties().getCorrelationId());
  }

  @Test
  void messagesReachTheFlowThroughItsConsumersAndAutoAckOnSuccess() throws Exception {
    String queue = queue();
    List<String> received = new CopyOnWriteArrayList<>();
    listen(queue, message -> {
      received.add(text(message));
      return "done";
    }, "numberOfConsumers=2", "ackMode=AUTO");
    // queueDeclarePassive only inspects the queue, so this counts the consumers the source
    // registered at start.
    assertEquals(2, admin.queueDeclarePassive(queue).getConsumerCount());

    for (int i = 0; i < 4; i++) {
      send(queue, "m" + i);
    }
    // This only sees the flow calls; the acks may still be in flight, hence the settle before
    // stopping.
    await(() -> received.size() == 4);
    stopAfterSettling();

    // Two consumers can deliver in any order, so the bodies are compared as a set.
    assertEquals(Set.of("m0", "m1", "m2", "m3"), Set.copyOf(received));
    assertEquals(0, count(queue)); // unacked messages would be back after the stop
  }

  @Test
  void failedMessagesFollowTheRecoverStrategyUnlessRedeliveryIsExhausted() throws Exception {
    String queue = queue();
    List<Boolean> redelivered = new CopyOnWriteArrayList<>();
    listen(queue, message -> {
      redelivered.add(attributes(message).getEnvelope().isRedeliver());
      // The first delivery throws; under REQUEUE the broker redelivers it with the redeliver flag
      // set, giving [false, true].
      if (redelivered.size() == 1) {
        throw new IllegalStateException("the first try fails");
      }
      return "done";
    }, "ackMode=AUTO", "recoverStrategy=REQUEUE", "numberOfConsumers=1");
    send(queue, "again");
    await(() -> redelivered.size() == 2);
    host.stopSource();
    assertEquals(List.of(false, true), redelivered);

    // Both cases expect exactly one delivery and an empty queue after settling.
    assertDropped("recoverStrategy=NO_REQUEUE", new IllegalStateException("fails"));
    assertDropped("recoverStrategy=REQUEUE", new ModuleException("exhausted", FlowError.REDELIVERY_EXHAUSTED));
  }

  @Test
  void startRefusesNoConsumersAndAMissingQueueWithoutDefinition() throws Exception {
    String queue = queue();
    IllegalArgumentException noConsumers =
        assertThrows(IllegalArgumentException.class, () -> listen(queue, ListenerTest::text, "numberOfConsumers=0"));
    assertTrue(noConsumers.getMessage().contains("number of consumers"), noConsumers.getMessage());

    // queueName gives a name the test expects not to exist; with no fallback definition, start
    // fails with QUEUE_NOT_FOUND.
    assertEquals("QUEUE_NOT_FOUND", errorType(() -> listen(queueName(), ListenerTest::text)));
  }

  @Test
  void alwaysBeginListenerRegistersItsMessagesForAckAndCommitsTheAck() throws Exception {
    String queue = queue();
    List<Object> acks = new CopyOnWriteArrayList<>();
    listen(queue, message -> {
      try {
        // The ack runs inside the flow, so it joins the transaction the listener began; errors are
        // recorded rather than thrown, so they show in the assertion.
        host.run("ack", Map.of("ackId", attributes(message).getAckId()));
        acks.add("acked");
      } catch (Exception e) {
        acks.add(e);
      }
      return "done";
    }, "transactionalAction=ALWAYS_BEGIN", "numberOfConsumers=1");
    send(queue, "tx");
    await(() -> !acks.isEmpty());
    stopAfterSettling();

    assertEquals(List.of("acked"), acks); // a rolled-back or uncommitted ack would redeliver it
    assertEquals(0, count(queue));
  }

  // Regression: the reply passed mandatory as immediate, and the broker closes the connection on
  // immediate=true, so no reply came back.
  @Test
  void replyGoesToReplyToWithMandatoryAndTheConnectionStaysOpen() throws Exception {
    // The default host is replaced by one whose config sets mandatory=true.
    host.close();
    host = newHost("mandatory=true");
    String queue = queue();
    String replies = queue();
    listen(queue, ListenerTest::text);

    // Two rounds on one listener: if the first reply broke the connection, the second would never
    // arrive.
    for (String request : List.of("first", "second")) {
      String id = UUID.randomUUID().toString();
      // Published by the admin client so the request carries its own replyTo and correlation id.
      admin.basicPublish("", queue, new AMQP.BasicProperties.Builder().replyTo(replies).correlationId(id).build(),
          request.getBytes());
      GetResponse reply = receive(replies);
      assertEquals(request, new String(reply.getBody()));
      assertEquals(id, reply.getProps().getCorrelationId());
    }
  }

  /**
   * Starts a listener whose flow always throws the given error under the given strategy. It checks
   * that the message was delivered once and did not stay on the queue.
   */
  private void assertDropped(String strategy, RuntimeException error) throws Exception {
    String queue = queue();
    AtomicInteger deliveries = new AtomicInteger();
    listen(queue, message -> {
      deliveries.incrementAndGet();
      throw error;
    }, "ackMode=AUTO", strategy, "numberOfConsumers=1");
    send(queue, "drop");
    await(() -> deliveries.get() == 1);
    stopAfterSettling();
    // A requeue would raise the count to two within the settle time.
    assertEquals(1, deliveries.get(), strategy + " " + error);
    assertEquals(0, count(queue), strategy + " " + error);
  }

  private void listen(String queue, Function<Result<InputStream, AmqpAttributes>, Object> flow, String... pairs)
      throws Exception {
    // The queue name goes first, followed by the caller's pairs.
    host.startSource(ExtensionHost.pairs(Stream.concat(Stream.of("queueName=" + queue), Stream.of(pairs))
        .toArray(String[]::new)), flow);
  }

  /** Lets the source ack or reject what the flow has handled, then stops it. */
  private void stopAfterSettling() throws InterruptedException {
    // A fixed pause, not a condition; settling slower than 300 ms would make the checks after the
    // stop flaky.
    Thread.sleep(300);
    host.stopSource();
  }

  private GetResponse receive(String queue) throws Exception {
    // Polls every 50 ms for up to five seconds; autoAck true removes the message as it is fetched,
    // and basicGet gives null while the queue is empty.
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
      GetResponse response = admin.basicGet(queue, true);
      if (response != null) {
        return response;
      }
    }
    // fail always throws; its generic return only satisfies the compiler.
    return fail("no message on " + queue);
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    // The condition is checked before the deadline, so a condition already true never sleeps, and
    // a false one is retried every 20 ms until five seconds pass.
    for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20)) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for the listener");
      }
    }
  }

  private static String text(Result<InputStream, AmqpAttributes> message) {
    return ExtensionHost.text(message.getOutput());
  }
}
