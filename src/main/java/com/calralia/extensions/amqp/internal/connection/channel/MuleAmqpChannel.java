/*
 * Wraps a RabbitMQ channel so that it can be passed anywhere a Channel is expected while carrying
 * two flags fixed at construction and a last-use time. Every Channel method forwards to the
 * wrapped channel with the same arguments and returns its result. The calls that move messages
 * (publish, get, consume, ack, nack and reject) first stamp the current time through markUsed. The
 * transaction flag is read by releaseChannelIfNeeded in the shared helpers, and the single-message
 * flag is only reported back to callers. Broker state such as consumers, listeners, qos and
 * transaction mode lives in the wrapped channel, not in the wrapper.
 */
package com.calralia.extensions.amqp.internal.connection.channel;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.CancelCallback;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Command;
import com.rabbitmq.client.ConfirmCallback;
import com.rabbitmq.client.ConfirmListener;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.ConsumerShutdownSignalCallback;
import com.rabbitmq.client.DeliverCallback;
import com.rabbitmq.client.GetResponse;
import com.rabbitmq.client.Method;
import com.rabbitmq.client.ReturnCallback;
import com.rabbitmq.client.ReturnListener;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;

/**
 * A channel that delegates every call to the channel it wraps, and records whether it takes part
 * in a transaction, whether it serves a single message, and when it was last used.
 * <p>
 * equals and hashCode are those of Object: two wrappers of the same channel are different keys.
 */
public class MuleAmqpChannel implements Channel {

  /**
   * Target of every delegated call. The wrapper holds no broker state of its own, so two wrappers
   * of one channel share its consumers, listeners, qos settings and transaction mode.
   */
  private final Channel channel;
  /**
   * Fixed for the wrapper's life. When true, releaseChannelIfNeeded leaves the channel open, so
   * whatever ends the transaction has to close it.
   */
  private final boolean inTransaction;
  /**
   * Fixed at construction and never read inside this class; it only comes back out through
   * isSingleMessageChannel.
   */
  private final boolean singleMessageChannel;

  /**
   * Set at construction and refreshed by the calls that send work to the broker: publish, get,
   * consume, ack, nack and reject.
   */
  private volatile long lastUsedTimestamp;

  /**
   * Form for ordinary channels: singleMessageChannel is always false here, so only callers of the
   * three-argument form can mark a single-message channel.
   */
  public MuleAmqpChannel(Channel channel, boolean inTransaction) {
    this(channel, inTransaction, false);
  }

  /**
   * No argument is checked. A null channel is accepted here and only fails, with a
   * NullPointerException, at the first delegated call.
   */
  public MuleAmqpChannel(Channel channel, boolean inTransaction, boolean singleMessageChannel) {
    this.channel = channel;
    this.inTransaction = inTransaction;
    this.singleMessageChannel = singleMessageChannel;
    // Starting from the construction time means a channel that is never used reports when it was
    // created rather than 0.
    this.lastUsedTimestamp = System.currentTimeMillis();
  }

  /**
   * Checked by releaseChannelIfNeeded together with isOpen: a transacted channel is skipped even
   * when it is open.
   */
  public boolean isInTransaction() {
    return inTransaction;
  }

  public boolean isSingleMessageChannel() {
    return singleMessageChannel;
  }

  /**
   * @return when the channel was last used, in milliseconds since the epoch
   */
  public long getLastUsedTimestamp() {
    // Volatile read, so a thread checking the value sees the latest stamp written by any thread
    // that used the channel. For example, a channel created at 1000 and published on at 4500
    // reports 4500 until its next counted call.
    return lastUsedTimestamp;
  }

  /**
   * Plain overwrite with no comparison: when two threads use the channel at once, the later write
   * wins, whichever call it came from.
   */
  private void markUsed() {
    lastUsedTimestamp = System.currentTimeMillis();
  }

  @Override
  public String toString() {
    // Shows the wrapped channel's text, so log lines such as the one closeQuietly writes on a
    // failed close name the real channel rather than the wrapper.
    return channel.toString();
  }

  // ShutdownNotifier

  @Override
  public void addShutdownListener(ShutdownListener listener) { channel.addShutdownListener(listener); }

  @Override
  public void removeShutdownListener(ShutdownListener listener) { channel.removeShutdownListener(listener); }

  @Override
  public ShutdownSignalException getCloseReason() { return channel.getCloseReason(); }

  @Override
  public void notifyListeners() { channel.notifyListeners(); }

  /**
   * Reports the wrapped channel's state. Both closeQuietly and releaseChannelIfNeeded test this
   * before closing, so a channel the broker already closed is not closed again.
   */
  @Override
  public boolean isOpen() { return channel.isOpen(); }

  // Channel life cycle and listeners

  @Override
  public int getChannelNumber() { return channel.getChannelNumber(); }

  /**
   * getMessageAckId numbers connections by this value and adds getChannelNumber, both taken from
   * the wrapped channel. A wrapper and the channel it wraps therefore yield the same ackId, for
   * example "3-1-17" for delivery tag 17.
   */
  @Override
  public Connection getConnection() { return channel.getConnection(); }

  /**
   * Closes without looking at inTransaction and without stamping the time. The transaction check
   * exists only in releaseChannelIfNeeded, before it reaches this call.
   */
  @Override
  public void close() throws IOException, TimeoutException { channel.close(); }

  @Override
  public void close(int closeCode, String closeMessage) throws IOException, TimeoutException {
    channel.close(closeCode, closeMessage);
  }

  /**
   * Like close, abort ignores both flags and leaves the last-use time unchanged.
   */
  @Override
  public void abort() throws IOException { channel.abort(); }

  @Override
  public void abort(int closeCode, String closeMessage) throws IOException { channel.abort(closeCode, closeMessage); }

  /**
   * Listeners are added to the wrapped channel itself, so they stay attached for as long as that
   * channel lives, even after this wrapper is dropped.
   */
  @Override
  public void addReturnListener(ReturnListener listener) { channel.addReturnListener(listener); }

  @Override
  public ReturnListener addReturnListener(ReturnCallback returnCallback) { return channel.addReturnListener(returnCallback); }

  @Override
  public boolean removeReturnListener(ReturnListener listener) { return channel.removeReturnListener(listener); }

  @Override
  public void clearReturnListeners() { channel.clearReturnListeners(); }

  @Override
  public void addConfirmListener(ConfirmListener listener) { channel.addConfirmListener(listener); }

  @Override
  public ConfirmListener addConfirmListener(ConfirmCallback ackCallback, ConfirmCallback nackCallback) {
    return channel.addConfirmListener(ackCallback, nackCallback);
  }

  @Override
  public boolean removeConfirmListener(ConfirmListener listener) { return channel.removeConfirmListener(listener); }

  @Override
  public void clearConfirmListeners() { channel.clearConfirmListeners(); }

  @Override
  public Consumer getDefaultConsumer() { return channel.getDefaultConsumer(); }

  /**
   * The default consumer is also set on the wrapped channel, so it is shared by every wrapper of
   * that channel.
   */
  @Override
  public void setDefaultConsumer(Consumer consumer) { channel.setDefaultConsumer(consumer); }

  // Quality of service

  @Override
  public void basicQos(int prefetchSize, int prefetchCount, boolean global) throws IOException {
    // Qos calls do not count as use. With QualityOfService left at its defaults of 0 and 0, the
    // broker applies no prefetch limit.
    channel.basicQos(prefetchSize, prefetchCount, global);
  }

  @Override
  public void basicQos(int prefetchCount, boolean global) throws IOException { channel.basicQos(prefetchCount, global); }

  @Override
  public void basicQos(int prefetchCount) throws IOException { channel.basicQos(prefetchCount); }

  // Publish

  @Override
  public void basicPublish(String exchange, String routingKey, AMQP.BasicProperties props, byte[] body) throws IOException {
    // The time is stamped before the delegate runs, so a publish that then throws still counts as
    // use.
    markUsed();
    channel.basicPublish(exchange, routingKey, props, body);
  }

  @Override
  public void basicPublish(String exchange, String routingKey, boolean mandatory, AMQP.BasicProperties props, byte[] body)
      throws IOException {
    markUsed();
    // Same order as above: the time is stamped first, then the call is forwarded.
    channel.basicPublish(exchange, routingKey, mandatory, props, body);
  }

  @Override
  public void basicPublish(String exchange, String routingKey, boolean mandatory, boolean immediate, AMQP.BasicProperties props,
                           byte[] body)
      throws IOException {
    markUsed();
    // The immediate flag is forwarded unchanged; this wrapper adds no handling of its own for it.
    channel.basicPublish(exchange, routingKey, mandatory, immediate, props, body);
  }

  // Exchanges

  @Override
  public AMQP.Exchange.DeclareOk exchangeDeclare(String exchange, String type) throws IOException {
    // Declarations, deletions and bindings of exchanges and queues pass straight through without
    // markUsed. A channel used only to declare topology keeps its construction time as its last
    // use.
    return channel.exchangeDeclare(exchange, type);
  }

  @Override
  public AMQP.Exchange.DeclareOk exchangeDeclare(String exchange, BuiltinExchangeType type) throws IOException {
    return channel.exchangeDeclare(exchange, type);
  }

  @Override
  public AMQP.Exchange.DeclareOk exchangeDeclare(String exchange, String type, boolean durable) throws IOException {
    return channel.exchangeDeclare(exchange, type, durable);
  }

  @Override
  public AMQP.Exchange.DeclareOk exchangeDeclare(String exchange, BuiltinExchangeType type, boolean durable) throws IOException {
    return channel.exchangeDeclare(exchange, type, durable);
  }

  @Override
  public AMQP.Exchange.DeclareOk exchangeDeclare(String exchange, String type, boolean durable, boolean autoDelete,
                                                 Map<String, Object> arguments)
      throws IOException {
    // The durable and autoDelete arguments are the two flags that RemovalStrategy carries; for
    // example UNUSED gives true and true, and SHUTDOWN gives false and false.
    return channel.exchangeDeclare(exchange, type, durable, autoDelete, arguments);
  }

  @Override
  public AMQP.Exchange.DeclareOk exchangeDeclare(String exchange, BuiltinExchangeType type, boolean durable, boolean autoDelete,
                                                 Map<String, Object> arguments)
      throws IOException {
    return channel.exchangeDeclare(exchange, type, durable, autoDelete, arguments);
  }

  @Override
  public AMQP.Exchange.DeclareOk exchangeDeclare(String exchange, String type, boolean durable, boolean autoDelete,
                                                 boolean internal, Map<String, Object> arguments)
      throws IOException {
    return channel.exchangeDeclare(exchange, type, durable, autoDelete, internal, arguments);
  }

  @Override
  public AMQP.Exchange.DeclareOk exchangeDeclare(String exchange, BuiltinExchangeType type, boolean durable, boolean autoDelete,
                                                 boolean internal, Map<String, Object> arguments)
      throws IOException {
    return channel.exchangeDeclare(exchange, type, durable, autoDelete, internal, arguments);
  }

  @Override
  public void exchangeDeclareNoWait(String exchange, String type, boolean durable, boolean autoDelete, boolean internal,
                                    Map<String, Object> arguments)
      throws IOException {
    channel.exchangeDeclareNoWait(exchange, type, durable, autoDelete, internal, arguments);
  }

  @Override
  public void exchangeDeclareNoWait(String exchange, BuiltinExchangeType type, boolean durable, boolean autoDelete,
                                    boolean internal, Map<String, Object> arguments)
      throws IOException {
    channel.exchangeDeclareNoWait(exchange, type, durable, autoDelete, internal, arguments);
  }

  @Override
  public AMQP.Exchange.DeclareOk exchangeDeclarePassive(String name) throws IOException {
    // Passive declare only checks that the exchange exists. In AMQP a missing exchange makes the
    // broker close the channel, after which isOpen on this wrapper returns false.
    return channel.exchangeDeclarePassive(name);
  }

  @Override
  public AMQP.Exchange.DeleteOk exchangeDelete(String exchange, boolean ifUnused) throws IOException {
    return channel.exchangeDelete(exchange, ifUnused);
  }

  @Override
  public void exchangeDeleteNoWait(String exchange, boolean ifUnused) throws IOException {
    channel.exchangeDeleteNoWait(exchange, ifUnused);
  }

  @Override
  public AMQP.Exchange.DeleteOk exchangeDelete(String exchange) throws IOException { return channel.exchangeDelete(exchange); }

  @Override
  public AMQP.Exchange.BindOk exchangeBind(String destination, String source, String routingKey) throws IOException {
    return channel.exchangeBind(destination, source, routingKey);
  }

  @Override
  public AMQP.Exchange.BindOk exchangeBind(String destination, String source, String routingKey, Map<String, Object> arguments)
      throws IOException {
    return channel.exchangeBind(destination, source, routingKey, arguments);
  }

  @Override
  public void exchangeBindNoWait(String destination, String source, String routingKey, Map<String, Object> arguments)
      throws IOException {
    channel.exchangeBindNoWait(destination, source, routingKey, arguments);
  }

  @Override
  public AMQP.Exchange.UnbindOk exchangeUnbind(String destination, String source, String routingKey) throws IOException {
    return channel.exchangeUnbind(destination, source, routingKey);
  }

  @Override
  public AMQP.Exchange.UnbindOk exchangeUnbind(String destination, String source, String routingKey,
                                               Map<String, Object> arguments)
      throws IOException {
    return channel.exchangeUnbind(destination, source, routingKey, arguments);
  }

  @Override
  public void exchangeUnbindNoWait(String destination, String source, String routingKey, Map<String, Object> arguments)
      throws IOException {
    channel.exchangeUnbindNoWait(destination, source, routingKey, arguments);
  }

  // Queues

  @Override
  public AMQP.Queue.DeclareOk queueDeclare() throws IOException { return channel.queueDeclare(); }

  /**
   * Same delegation for queues. An exclusive queue belongs to the wrapped channel's connection,
   * whichever wrapper declares it.
   */
  @Override
  public AMQP.Queue.DeclareOk queueDeclare(String queue, boolean durable, boolean exclusive, boolean autoDelete,
                                           Map<String, Object> arguments)
      throws IOException {
    return channel.queueDeclare(queue, durable, exclusive, autoDelete, arguments);
  }

  @Override
  public void queueDeclareNoWait(String queue, boolean durable, boolean exclusive, boolean autoDelete,
                                 Map<String, Object> arguments)
      throws IOException {
    channel.queueDeclareNoWait(queue, durable, exclusive, autoDelete, arguments);
  }

  /**
   * As with the exchange form, a missing queue closes the wrapped channel rather than returning a
   * result.
   */
  @Override
  public AMQP.Queue.DeclareOk queueDeclarePassive(String queue) throws IOException { return channel.queueDeclarePassive(queue); }

  @Override
  public AMQP.Queue.DeleteOk queueDelete(String queue) throws IOException { return channel.queueDelete(queue); }

  @Override
  public AMQP.Queue.DeleteOk queueDelete(String queue, boolean ifUnused, boolean ifEmpty) throws IOException {
    return channel.queueDelete(queue, ifUnused, ifEmpty);
  }

  @Override
  public void queueDeleteNoWait(String queue, boolean ifUnused, boolean ifEmpty) throws IOException {
    channel.queueDeleteNoWait(queue, ifUnused, ifEmpty);
  }

  @Override
  public AMQP.Queue.BindOk queueBind(String queue, String exchange, String routingKey) throws IOException {
    return channel.queueBind(queue, exchange, routingKey);
  }

  @Override
  public AMQP.Queue.BindOk queueBind(String queue, String exchange, String routingKey, Map<String, Object> arguments)
      throws IOException {
    return channel.queueBind(queue, exchange, routingKey, arguments);
  }

  @Override
  public void queueBindNoWait(String queue, String exchange, String routingKey, Map<String, Object> arguments)
      throws IOException {
    channel.queueBindNoWait(queue, exchange, routingKey, arguments);
  }

  @Override
  public AMQP.Queue.UnbindOk queueUnbind(String queue, String exchange, String routingKey) throws IOException {
    return channel.queueUnbind(queue, exchange, routingKey);
  }

  @Override
  public AMQP.Queue.UnbindOk queueUnbind(String queue, String exchange, String routingKey, Map<String, Object> arguments)
      throws IOException {
    return channel.queueUnbind(queue, exchange, routingKey, arguments);
  }

  @Override
  public AMQP.Queue.PurgeOk queuePurge(String queue) throws IOException { return channel.queuePurge(queue); }

  // Get, ack, nack and reject

  @Override
  public GetResponse basicGet(String queue, boolean autoAck) throws IOException {
    // The time is stamped even when the queue is empty and the RabbitMQ client returns null, so
    // polling an empty queue still keeps the channel marked as used.
    markUsed();
    return channel.basicGet(queue, autoAck);
  }

  @Override
  public void basicAck(long deliveryTag, boolean multiple) throws IOException {
    // Delivery tags are scoped to the wrapped channel, so an ack has to go through the channel, or
    // a wrapper of it, that received the message. This is why getMessageAckId puts the channel
    // number into the ackId.
    markUsed();
    channel.basicAck(deliveryTag, multiple);
  }

  @Override
  public void basicNack(long deliveryTag, boolean multiple, boolean requeue) throws IOException {
    markUsed();
    channel.basicNack(deliveryTag, multiple, requeue);
  }

  @Override
  public void basicReject(long deliveryTag, boolean requeue) throws IOException {
    markUsed();
    // SingleMessageQueueingConsumer rejects unwanted deliveries through getChannel(). When that
    // channel is this wrapper, each requeued delivery also refreshes the last-use time.
    channel.basicReject(deliveryTag, requeue);
  }

  // Consume

  @Override
  public String basicConsume(String queue, Consumer callback) throws IOException {
    // Stamped once, when subscribing. Deliveries that reach the consumer afterwards do not refresh
    // the time; only the acks, nacks or rejects that follow them do.
    markUsed();
    return channel.basicConsume(queue, callback);
  }

  @Override
  public String basicConsume(String queue, DeliverCallback deliverCallback, CancelCallback cancelCallback) throws IOException {
    markUsed();
    return channel.basicConsume(queue, deliverCallback, cancelCallback);
  }

  @Override
  public String basicConsume(String queue, DeliverCallback deliverCallback, ConsumerShutdownSignalCallback shutdownSignalCallback)
      throws IOException {
    markUsed();
    return channel.basicConsume(queue, deliverCallback, shutdownSignalCallback);
  }

  @Override
  public String basicConsume(String queue, DeliverCallback deliverCallback, CancelCallback cancelCallback,
                             ConsumerShutdownSignalCallback shutdownSignalCallback)
      throws IOException {
    markUsed();
    return channel.basicConsume(queue, deliverCallback, cancelCallback, shutdownSignalCallback);
  }

  @Override
  public String basicConsume(String queue, boolean autoAck, Consumer callback) throws IOException {
    markUsed();
    return channel.basicConsume(queue, autoAck, callback);
  }

  @Override
  public String basicConsume(String queue, boolean autoAck, DeliverCallback deliverCallback, CancelCallback cancelCallback)
      throws IOException {
    markUsed();
    return channel.basicConsume(queue, autoAck, deliverCallback, cancelCallback);
  }

  @Override
  public String basicConsume(String queue, boolean autoAck, DeliverCallback deliverCallback,
                             ConsumerShutdownSignalCallback shutdownSignalCallback)
      throws IOException {
    markUsed();
    return channel.basicConsume(queue, autoAck, deliverCallback, shutdownSignalCallback);
  }

  @Override
  public String basicConsume(String queue, boolean autoAck, DeliverCallback deliverCallback, CancelCallback cancelCallback,
                             ConsumerShutdownSignalCallback shutdownSignalCallback)
      throws IOException {
    markUsed();
    return channel.basicConsume(queue, autoAck, deliverCallback, cancelCallback, shutdownSignalCallback);
  }

  @Override
  public String basicConsume(String queue, boolean autoAck, Map<String, Object> arguments, Consumer callback)
      throws IOException {
    markUsed();
    return channel.basicConsume(queue, autoAck, arguments, callback);
  }

  @Override
  public String basicConsume(String queue, boolean autoAck, Map<String, Object> arguments, DeliverCallback deliverCallback,
                             CancelCallback cancelCallback)
      throws IOException {
    markUsed();
    return channel.basicConsume(queue, autoAck, arguments, deliverCallback, cancelCallback);
  }

  @Override
  public String basicConsume(String queue, boolean autoAck, Map<String, Object> arguments, DeliverCallback deliverCallback,
                             ConsumerShutdownSignalCallback shutdownSignalCallback)
      throws IOException {
    markUsed();
    return channel.basicConsume(queue, autoAck, arguments, deliverCallback, shutdownSignalCallback);
  }

  @Override
  public String basicConsume(String queue, boolean autoAck, Map<String, Object> arguments, DeliverCallback deliverCallback,
                             CancelCallback cancelCallback, ConsumerShutdownSignalCallback shutdownSignalCallback)
      throws IOException {
    markUsed();
    return channel.basicConsume(queue, autoAck, arguments, deliverCallback, cancelCallback, shutdownSignalCallback);
  }

  @Override
  public String basicConsume(String queue, boolean autoAck, String consumerTag, Consumer callback) throws IOException {
    markUsed();
    return channel.basicConsume(queue, autoAck, consumerTag, callback);
  }

  @Override
  public String basicConsume(String queue, boolean autoAck, String consumerTag, DeliverCallback deliverCallback,
                             CancelCallback cancelCallback)
      throws IOException {
    markUsed();
    return channel.basicConsume(queue, autoAck, consumerTag, deliverCallback, cancelCallback);
  }

  @Override
  public String basicConsume(String queue, boolean autoAck, String consumerTag, DeliverCallback deliverCallback,
                             ConsumerShutdownSignalCallback shutdownSignalCallback)
      throws IOException {
    markUsed();
    return channel.basicConsume(queue, autoAck, consumerTag, deliverCallback, shutdownSignalCallback);
  }

  @Override
  public String basicConsume(String queue, boolean autoAck, String consumerTag, DeliverCallback deliverCallback,
                             CancelCallback cancelCallback, ConsumerShutdownSignalCallback shutdownSignalCallback)
      throws IOException {
    markUsed();
    return channel.basicConsume(queue, autoAck, consumerTag, deliverCallback, cancelCallback, shutdownSignalCallback);
  }

  @Override
  public String basicConsume(String queue, boolean autoAck, String consumerTag, boolean noLocal, boolean exclusive,
                             Map<String, Object> arguments, Consumer callback)
      throws IOException {
    markUsed();
    return channel.basicConsume(queue, autoAck, consumerTag, noLocal, exclusive, arguments, callback);
  }

  @Override
  public String basicConsume(String queue, boolean autoAck, String consumerTag, boolean noLocal, boolean exclusive,
                             Map<String, Object> arguments, DeliverCallback deliverCallback, CancelCallback cancelCallback)
      throws IOException {
    markUsed();
    return channel.basicConsume(queue, autoAck, consumerTag, noLocal, exclusive, arguments, deliverCallback, cancelCallback);
  }

  @Override
  public String basicConsume(String queue, boolean autoAck, String consumerTag, boolean noLocal, boolean exclusive,
                             Map<String, Object> arguments, DeliverCallback deliverCallback,
                             ConsumerShutdownSignalCallback shutdownSignalCallback)
      throws IOException {
    markUsed();
    return channel.basicConsume(queue, autoAck, consumerTag, noLocal, exclusive, arguments, deliverCallback,
                                shutdownSignalCallback);
  }

  @Override
  public String basicConsume(String queue, boolean autoAck, String consumerTag, boolean noLocal, boolean exclusive,
                             Map<String, Object> arguments, DeliverCallback deliverCallback, CancelCallback cancelCallback,
                             ConsumerShutdownSignalCallback shutdownSignalCallback)
      throws IOException {
    markUsed();
    return channel.basicConsume(queue, autoAck, consumerTag, noLocal, exclusive, arguments, deliverCallback, cancelCallback,
                                shutdownSignalCallback);
  }

  /**
   * Cancelling a consumer is not counted as use and leaves the time unchanged.
   */
  @Override
  public void basicCancel(String consumerTag) throws IOException { channel.basicCancel(consumerTag); }

  /**
   * Recovery asks the broker to redeliver unacknowledged messages on the wrapped channel, but it
   * does not stamp the time.
   */
  @Override
  public AMQP.Basic.RecoverOk basicRecover() throws IOException { return channel.basicRecover(); }

  @Override
  public AMQP.Basic.RecoverOk basicRecover(boolean requeue) throws IOException { return channel.basicRecover(requeue); }

  // Transactions and confirms

  @Override
  public AMQP.Tx.SelectOk txSelect() throws IOException { return channel.txSelect(); }

  /**
   * The transaction calls act on the wrapped channel's mode only. They neither set nor read
   * inTransaction, which stays as given at construction.
   */
  @Override
  public AMQP.Tx.CommitOk txCommit() throws IOException { return channel.txCommit(); }

  @Override
  public AMQP.Tx.RollbackOk txRollback() throws IOException { return channel.txRollback(); }

  /**
   * Confirm mode and its waits are forwarded unchanged and never count as use.
   */
  @Override
  public AMQP.Confirm.SelectOk confirmSelect() throws IOException { return channel.confirmSelect(); }

  @Override
  public long getNextPublishSeqNo() { return channel.getNextPublishSeqNo(); }

  /**
   * Blocks on the wrapped channel. An interrupt reaches the caller as InterruptedException,
   * without anything added by the wrapper.
   */
  @Override
  public boolean waitForConfirms() throws InterruptedException { return channel.waitForConfirms(); }

  @Override
  public boolean waitForConfirms(long timeout) throws InterruptedException, TimeoutException {
    return channel.waitForConfirms(timeout);
  }

  @Override
  public void waitForConfirmsOrDie() throws IOException, InterruptedException { channel.waitForConfirmsOrDie(); }

  @Override
  public void waitForConfirmsOrDie(long timeout) throws IOException, InterruptedException, TimeoutException {
    channel.waitForConfirmsOrDie(timeout);
  }

  // Raw methods and counts

  @Override
  public void asyncRpc(Method method) throws IOException { channel.asyncRpc(method); }

  /**
   * Raw methods sent through rpc or asyncRpc skip markUsed, even when they carry a publish, get or
   * ack.
   */
  @Override
  public Command rpc(Method method) throws IOException { return channel.rpc(method); }

  /**
   * Counting queries reach the broker but are not counted as use.
   */
  @Override
  public long messageCount(String queue) throws IOException { return channel.messageCount(queue); }

  @Override
  public long consumerCount(String queue) throws IOException { return channel.consumerCount(queue); }

  @Override
  public CompletableFuture<Command> asyncCompletableRpc(Method method) throws IOException {
    // Returns the wrapped channel's future as it is, so its completion and failure come straight
    // from the client library.
    return channel.asyncCompletableRpc(method);
  }
}
