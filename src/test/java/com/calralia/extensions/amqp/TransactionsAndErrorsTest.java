package com.calralia.extensions.amqp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.mule.runtime.api.tx.TransactionException;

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

    // A transaction with nothing in it fails to commit, and ends all the same.
    host.begin();
    assertThrows(TransactionException.class, host::commit);
    run("publish", "exchangeName=", "routingKey=" + queue, "body=after");
    assertEquals(1, awaitCount(queue, 1));
  }

  @Test
  void failureReachesTheCallerWithItsType() throws Exception {
    String queue = queue();
    assertEquals("TIMEOUT", errorType(() -> run("consume", "queueName=" + queue, "maximumWait=500")));
    assertEquals("TIMEOUT", errorType(() -> run("consume", "queueName=" + queue, "maximumWait=0")));

    // A timed-out consume leaves no consumer behind, even on a transaction's channel, which stays
    // open: its tag is free again and the next message goes to the next consume.
    host.begin();
    String tx = "transactionalAction=ALWAYS_JOIN";
    assertEquals("TIMEOUT", errorType(() -> run("consume", "queueName=" + queue, "consumerTag=t", tx, "maximumWait=300")));
    send(queue, "next");
    assertEquals("next", body(run("consume", "queueName=" + queue, "consumerTag=t", tx, "maximumWait=2000")));
    host.rollback();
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
