package com.calralia.extensions.amqp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TransactionsAndErrorsTest extends AmqpTestSupport {

  @Test
  void rollbackDropsAndCommitDeliversWhatWasPublished() throws Exception {
    String queue = queue();
    host.begin();
    run("publish", "exchangeName=", "routingKey=" + queue, "body=rolled back", "transactionalAction=ALWAYS_JOIN");
    host.rollback();

    host.begin();
    run("publish", "exchangeName=", "routingKey=" + queue, "body=committed", "transactionalAction=ALWAYS_JOIN");
    assertEquals(0, count(queue));
    host.commit();

    assertEquals("committed", body(run("consume", "queueName=" + queue, "maximumWait=5000")));
    assertEquals(0, count(queue));
  }

  @Test
  void failureReachesTheCallerWithItsType() throws Exception {
    String queue = queue();
    assertEquals("TIMEOUT", errorType(() -> run("consume", "queueName=" + queue, "maximumWait=500")));
  }

  @Test
  void consumeResolvesItsAckMode() throws Exception {
    host.close();
    host = newHost("ackMode=AUTO");
    String auto = queue();
    String manual = queue();
    String transacted = queue();
    send(auto, "a");
    send(manual, "m");
    send(transacted, "t");

    // The config's AUTO becomes IMMEDIATE: acknowledged on consume (checked after the close below).
    assertEquals("a", body(run("consume", "queueName=" + auto, "maximumWait=5000")));

    // The operation's MANUAL wins over the config.
    run("ack", "ackId=" + attributes(run("consume", "queueName=" + manual, "ackMode=MANUAL", "maximumWait=5000"))
        .getAckId());

    // In a transaction the message is consumed TRANSACTED: its ack is part of the transaction, so a
    // rollback undoes it and the message goes back to the queue.
    host.begin();
    run("ack", "ackId=" + attributes(run("consume", "queueName=" + transacted, "transactionalAction=ALWAYS_JOIN",
        "maximumWait=5000")).getAckId());
    host.rollback();
    assertEquals(1, awaitCount(transacted, 1));

    // Closing returns every unacked message.
    host.close();
    host = newHost();
    assertEquals(0, count(auto));
    assertEquals(0, count(manual));
  }
}
