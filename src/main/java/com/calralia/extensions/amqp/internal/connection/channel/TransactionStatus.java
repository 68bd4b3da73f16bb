/*
 * Per-thread transaction state; AmqpChannelManager reads an unset status as NONE.
 */
package com.calralia.extensions.amqp.internal.connection.channel;

public enum TransactionStatus {
  NONE, STARTED
}
