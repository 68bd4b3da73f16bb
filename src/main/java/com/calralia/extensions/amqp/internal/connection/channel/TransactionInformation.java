package com.calralia.extensions.amqp.internal.connection.channel;

import com.rabbitmq.client.Channel;

/**
 * One thread's transaction state: the channel bound to its transaction and the transaction's
 * status. Both are null until set.
 */
public class TransactionInformation {

  private Channel channel;
  private TransactionStatus transactionStatus;

  public Channel getChannel() {
    return channel;
  }

  public void setChannel(Channel channel) {
    this.channel = channel;
  }

  public TransactionStatus getTransactionStatus() {
    return transactionStatus;
  }

  public void setTransactionStatus(TransactionStatus transactionStatus) {
    this.transactionStatus = transactionStatus;
  }
}
