/*
 * Runs the publish, consume, ack and reject operations through the test host against a broker,
 * then checks the consumed output, the admin channel and queue counts. consumeManual leaves a
 * message unacked and returns its ackId. countAfterClose reopens the host so unacked messages
 * become ready again, so a zero count proves an ack or drop took hold. Error types are checked for
 * missing queues and exchanges, along with fallback declarations, expiration, broker confirms and
 * the returned-message exchange.
 */
package com.calralia.extensions.amqp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calralia.extensions.amqp.api.config.DeliveryMode;
import com.calralia.extensions.amqp.api.exception.AmqpExtensionException;
import com.calralia.extensions.amqp.api.message.AmqpAttributes;
import com.calralia.extensions.amqp.api.message.AmqpMessageBuilder;
import com.calralia.extensions.amqp.api.model.Properties;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.transformation.TransformationService;
import org.mule.runtime.extension.api.runtime.parameter.OutboundCorrelationStrategy;

class OperationsTest extends AmqpTestSupport {

  /** Consumes one message from the queue with ackMode MANUAL and returns its ackId. */
  private String consumeManual(String queue) throws Exception {
    // Waits up to 5000 ms for a message.
    return attributes(run("consume", "queueName=" + queue, "ackMode=MANUAL", "maximumWait=5000")).getAckId();
  }

  /** The queue's ready count once the host is closed, which returns its unacked messages. */
  private long countAfterClose(String queue) throws Exception {
    host.close();
    // The field is replaced, so later calls in the test use the new host.
    host = newHost();
    return count(queue);
  }

  @Test
  void publishedBodyPropertiesAndHeadersAreConsumed() throws Exception {
    String queue = queue();
    run("publish", "exchangeName=", "routingKey=" + queue, "body=hello", "properties.correlationId=corr-1",
        "properties.messageId=msg-1", "properties.type=greeting", "properties.appId=tests", "headers.k=v");

    var result = run("consume", "queueName=" + queue, "maximumWait=5000");
    assertEquals("hello", body(result));
    Properties properties = attributes(result).getProperties();
    assertEquals("corr-1", properties.getCorrelationId());
    assertEquals("msg-1", properties.getMessageId());
    assertEquals("greeting", properties.getType());
    assertEquals("tests", properties.getAppId());
    // String.valueOf keeps the check independent of the Java type the client uses for header
    // values.
    assertEquals("v", String.valueOf(attributes(result).getHeaders().get("k")));
  }

  @Test
  void manualAckRemovesTheMessageForGood() throws Exception {
    String queue = queue();
    send(queue, "m");
    run("ack", "ackId=" + consumeManual(queue));
    // Zero only after reopening shows the ack held, not just that the message was out for
    // delivery.
    assertEquals(0, countAfterClose(queue));
  }

  @Test
  void rejectWithRequeueLetsTheMessageBeConsumedAgain() throws Exception {
    String queue = queue();
    send(queue, "r");
    run("reject", "ackId=" + consumeManual(queue), "requeue=true");
    // The requeued message comes back with the same body.
    assertEquals("r", body(run("consume", "queueName=" + queue, "maximumWait=5000")));
  }

  @Test
  void unknownAckIdsFailAndRejectWithoutRequeueDrops() throws Exception {
    // An ackId that no consume produced fails the same way for ack and reject.
    assertEquals("DELIVER_TAG_NOT_FOUND", errorType(() -> run("ack", "ackId=0-0-0")));
    assertEquals("DELIVER_TAG_NOT_FOUND", errorType(() -> run("reject", "ackId=0-0-0")));

    String queue = queue();
    send(queue, "d");
    String ackId = consumeManual(queue);
    run("reject", "ackId=" + ackId, "requeue=false");
    // The ackId is used up once rejected.
    assertEquals("DELIVER_TAG_NOT_FOUND", errorType(() -> run("ack", "ackId=" + ackId)));
    assertEquals(0, countAfterClose(queue));
  }

  @Test
  void consumeFindsOrDeclaresItsQueue() throws Exception {
    String missing = queueName();
    // A missing queue without a definition gives QUEUE_NOT_FOUND; with a definition but
    // createFallbackQueue=false it gives CREATION_NOT_ALLOWED.
    assertEquals("QUEUE_NOT_FOUND", errorType(() -> run("consume", "queueName=" + missing, "maximumWait=500")));
    assertEquals("CREATION_NOT_ALLOWED", errorType(() -> run("consume", "queueName=" + missing,
        "fallbackQueueDefinition.removalStrategy=SHUTDOWN", "createFallbackQueue=false", "maximumWait=500")));

    // Declared and bound, then empty: the consume waits and times out.
    String exchange = exchange("direct");
    String keyed = queueName();
    String named = queueName();
    // TIMEOUT rather than QUEUE_NOT_FOUND shows the queue was declared; this one is bound with the
    // explicit key.
    assertEquals("TIMEOUT", errorType(() -> run("consume", "queueName=" + keyed,
        "fallbackQueueDefinition.exchangeToBind=" + exchange, "fallbackQueueDefinition.bindingRoutingKey=key",
        "maximumWait=500")));
    // No bindingRoutingKey is given here; the publish below uses the queue name as key.
    assertEquals("TIMEOUT", errorType(() -> run("consume", "queueName=" + named,
        "fallbackQueueDefinition.exchangeToBind=" + exchange, "maximumWait=500")));

    // Each message reaches only its own queue, showing which key each binding used.
    admin.basicPublish(exchange, "key", null, "by key".getBytes());
    admin.basicPublish(exchange, named, null, "by name".getBytes());
    assertEquals("by key", body(run("consume", "queueName=" + keyed, "maximumWait=5000")));
    assertEquals("by name", body(run("consume", "queueName=" + named, "maximumWait=5000")));
  }

  @Test
  void publishFailuresHaveTheirTypes() throws Exception {
    // The test uses this exchange name as one that does not exist.
    String missing = exchange(null);
    assertEquals("EXCHANGE_NOT_FOUND", errorType(() -> run("publish", "exchangeName=" + missing, "body=x")));
    assertEquals("CREATION_NOT_ALLOWED", errorType(() -> run("publish", "exchangeName=" + missing, "body=x",
        "fallbackExchangeDefinition.type=DIRECT", "createFallbackExchange=false")));

    // The host cannot pass a null body; this is the builder the operation calls.
    AmqpMessageBuilder builder = new AmqpMessageBuilder();
    builder.setBody(new TypedValue<>(null, DataType.STRING));
    // The null body is refused with ILLEGAL_BODY.
    AmqpExtensionException e = assertThrows(AmqpExtensionException.class, () -> builder.build(false, false, "rk",
        "", null, null, DeliveryMode.PERSISTENT, OutboundCorrelationStrategy.AUTO, null, new TransformationService()));
    assertEquals("ILLEGAL_BODY", e.getType().getType());
  }

  @Test
  void publishOptionsReachTheBroker() throws Exception {
    String queue = queue();
    run("publish", "exchangeName=", "routingKey=" + queue, "body=e", "properties.expiration=5",
        "properties.expirationTimeUnit=SECONDS");
    AmqpAttributes expiring = attributes(run("consume", "queueName=" + queue, "maximumWait=5000"));
    // Five seconds are sent as the AMQP expiration, a string of milliseconds: 5 × 1000 = 5000.
    assertEquals("5000", expiring.getProperties().getExpiration());

    run("publish", "exchangeName=", "routingKey=" + queue, "body=c", "requestBrokerConfirms=true");
    // Counted at once without awaitCount, so with confirms requested the message must already be
    // on the queue when publish returns.
    assertEquals(1, count(queue));

    // A mandatory message no queue takes is republished to the returned-message exchange.
    String returned = exchange("fanout");
    String returns = queue();
    admin.queueBind(returns, returned, "");
    // A random routing key matches no queue on the default exchange, so with mandatory the broker
    // returns the message.
    run("publish", "exchangeName=", "routingKey=nowhere-" + UUID.randomUUID(), "body=lost", "mandatory=true",
        "returnedMessageExchange=" + returned);
    // awaitCount is used because the return and republish happen asynchronously.
    assertEquals(1, awaitCount(returns, 1));
    assertEquals("lost", body(run("consume", "queueName=" + returns, "maximumWait=5000")));
  }
}
