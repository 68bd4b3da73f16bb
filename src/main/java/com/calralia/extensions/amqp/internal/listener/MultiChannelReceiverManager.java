/*
 * Holds one listener's settings and starts numberOfConsumers independent sub-receivers, each
 * opening its own channel and subscription. Sub-receivers read their queue, ack, encoding,
 * content-type, QoS and transaction settings back through the getters, and register their
 * consumers with the ConsumerManager this class creates. If any sub-receiver fails to start, the
 * consumers registered so far are released and a ConnectionException is thrown. Stopping and
 * suspending delegate to that ConsumerManager, and restart is stop followed by start. Instances
 * come only from the Builder.
 */
package com.calralia.extensions.amqp.internal.listener;

import com.calralia.extensions.amqp.api.config.ListenerQualityOfService;
import com.calralia.extensions.amqp.api.message.AmqpAttributes;
import com.calralia.extensions.amqp.internal.config.InternalAckMode;
import com.calralia.extensions.amqp.internal.connection.AmqpTransactionalConnection;
import com.calralia.extensions.amqp.internal.connection.channel.AmqpChannelManager;

import java.io.InputStream;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.mule.runtime.extension.api.tx.SourceTransactionalAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiChannelReceiverManager implements ChannelReceiverManager {
  private static final Logger LOGGER = LoggerFactory.getLogger(MultiChannelReceiverManager.class);

  /**
   * The loop bound in start. At zero or below, no sub-receiver is created and start still
   * succeeds.
   */
  private int numberOfConsumers;
  private AmqpTransactionalConnection connection;
  private InternalAckMode ackMode;
  private String queueName;
  private boolean noLocal;
  private boolean exclusiveConsumers;
  /**
   * The same tag is passed to every basicConsume call. In AMQP, consumer tags only need to be
   * unique per channel, and each sub-receiver uses its own channel.
   */
  private String consumerTag;
  private String inboundContentType;
  private String configContentType;
  private String inboundEncoding;
  private String configEncoding;
  private SourceCallback<InputStream, AmqpAttributes> sourceCallback;
  private AmqpChannelManager channelManager;
  /**
   * Created in the constructor rather than supplied through the builder. It is the only registry
   * of the consumers that the sub-receivers create.
   */
  private ConsumerManager consumerManager;
  private SourceTransactionalAction transactionalAction;
  private ListenerQualityOfService qualityOfService;

  private MultiChannelReceiverManager(int numberOfConsumers, AmqpTransactionalConnection connection, InternalAckMode ackMode,
                                      String queueName, boolean noLocal, boolean exclusiveConsumers,
                                      String consumerTag,
                                      SourceCallback<InputStream, AmqpAttributes> sourceCallback,
                                      String inboundEncoding, String configEncoding, String inboundContentType,
                                      String configContentType,
                                      AmqpChannelManager channelManager, SourceTransactionalAction transactionalAction,
                                      ListenerQualityOfService qualityOfService, MuleContext muleContext) {
    this.numberOfConsumers = numberOfConsumers;
    this.connection = connection;
    this.ackMode = ackMode;
    this.queueName = queueName;
    this.noLocal = noLocal;
    this.exclusiveConsumers = exclusiveConsumers;
    this.consumerTag = consumerTag;
    this.sourceCallback = sourceCallback;
    this.inboundContentType = inboundContentType;
    this.configContentType = configContentType;
    this.inboundEncoding = inboundEncoding;
    this.configEncoding = configEncoding;
    this.channelManager = channelManager;
    this.transactionalAction = transactionalAction;
    this.qualityOfService = qualityOfService;
    this.consumerManager = new ConsumerManager(muleContext);
  }

  @Override
  public void start() throws ConnectionException {
    try {
      // Sub-receivers are not kept in a list here. They remain reachable only as owners of the
      // consumers registered with consumerManager.
      for (int i = 0; i < numberOfConsumers; i++) {
        MultiChannelMessageSubReceiver sub = new MultiChannelMessageSubReceiver(this);
        sub.start();
      }
    } catch (Exception e) {
      String msg = "An error occurred while creating the consumers ";
      LOGGER.error(msg, e);
      // Consumers registered by sub-receivers that started before the failure are released before
      // the exception propagates.
      consumerManager.releaseConsumers();
      throw new ConnectionException(msg, e, null, connection);
    }
  }

  @Override
  public void stop() {
    // The scheduler is stopped before the manager is shut down.
    consumerManager.stopScheduler();
    consumerManager.shutdown();
  }

  @Override
  public void restart() throws ConnectionException {
    // start builds entirely new sub-receivers. Nothing here keeps a reference to the previous
    // ones.
    stop();
    start();
  }

  public InternalAckMode getAckMode() {
    return ackMode;
  }

  /**
   * Used by each sub-receiver for basicConsume and in its log messages.
   */
  public String getQueueName() {
    return queueName;
  }

  public boolean isNoLocal() {
    return noLocal;
  }

  public boolean isExclusiveConsumers() {
    return exclusiveConsumers;
  }

  public String getConsumerTag() {
    return consumerTag;
  }

  public SourceCallback<InputStream, AmqpAttributes> getSourceCallback() {
    return sourceCallback;
  }

  public String getInboundContentType() {
    return inboundContentType;
  }

  public String getConfigContentType() {
    return configContentType;
  }

  public String getInboundEncoding() {
    return inboundEncoding;
  }

  public String getConfigEncoding() {
    return configEncoding;
  }

  public AmqpChannelManager getChannelManager() {
    return channelManager;
  }

  public SourceTransactionalAction getTransactionalAction() {
    return transactionalAction;
  }

  /**
   * Sub-receivers use it to create channels and attach it to the ConnectionException reported on a
   * failed restart.
   */
  public AmqpTransactionalConnection getConnection() {
    return connection;
  }

  public ConsumerManager getConsumerManager() {
    return consumerManager;
  }

  public ListenerQualityOfService getQualityOfService() {
    return qualityOfService;
  }

  /**
   * Delegates to the ConsumerManager and leaves the sub-receivers' restart state untouched.
   */
  public void suspendConsumers() {
    consumerManager.suspendConsumers();
  }

  /**
   * A mutable builder: each with-method sets one field and returns the same builder for chaining.
   * Fields never set keep Java defaults (0, false, null), and build performs no validation; for
   * example, an unset consumer count starts no subscriptions.
   */
  public static class Builder {

    private int numberOfConsumers;
    private AmqpTransactionalConnection connection;
    private InternalAckMode ackMode;
    private String queueName;
    private boolean noLocal;
    private boolean exclusiveConsumers;
    private String consumerTag;
    private String inboundContentType;
    private String configContentType;
    private String inboundEncoding;
    private String configEncoding;
    private SourceCallback<InputStream, AmqpAttributes> sourceCallback;
    private AmqpChannelManager channelManager;
    private SourceTransactionalAction transactionalAction;
    private ListenerQualityOfService qualityOfService;
    private MuleContext muleContext;

    public Builder withNumberOfConsumers(int numberOfConsumers) {
      this.numberOfConsumers = numberOfConsumers;
      return this;
    }

    public Builder withAckMode(InternalAckMode ackMode) {
      this.ackMode = ackMode;
      return this;
    }

    public Builder withConnection(AmqpTransactionalConnection connection) {
      this.connection = connection;
      return this;
    }

    public Builder withQueueName(String queueName) {
      this.queueName = queueName;
      return this;
    }

    public Builder withNoLocal(boolean noLocal) {
      this.noLocal = noLocal;
      return this;
    }

    public Builder withExclusiveConsumers(boolean exclusiveConsumers) {
      this.exclusiveConsumers = exclusiveConsumers;
      return this;
    }

    public Builder withConsumerTag(String consumerTag) {
      this.consumerTag = consumerTag;
      return this;
    }

    public Builder withSourceCallback(SourceCallback<InputStream, AmqpAttributes> sourceCallback) {
      this.sourceCallback = sourceCallback;
      return this;
    }

    public Builder withInboundEncoding(String inboundEncoding) {
      this.inboundEncoding = inboundEncoding;
      return this;
    }

    public Builder withConfigEncoding(String configEncoding) {
      this.configEncoding = configEncoding;
      return this;
    }

    public Builder withInboundContentType(String inboundContentType) {
      this.inboundContentType = inboundContentType;
      return this;
    }

    public Builder withConfigContentType(String configContentType) {
      this.configContentType = configContentType;
      return this;
    }

    public Builder withChannelManager(AmqpChannelManager channelManager) {
      this.channelManager = channelManager;
      return this;
    }

    public Builder withTransactionalAction(SourceTransactionalAction transactionalAction) {
      this.transactionalAction = transactionalAction;
      return this;
    }

    public Builder withMuleContext(MuleContext muleContext) {
      this.muleContext = muleContext;
      return this;
    }

    public Builder withQualityOfService(ListenerQualityOfService qualityOfService) {
      this.qualityOfService = qualityOfService;
      return this;
    }

    /**
     * Each call creates a separate manager with its own new ConsumerManager. The arguments follow
     * the constructor's order: encodings before content types.
     */
    public MultiChannelReceiverManager build() {
      return new MultiChannelReceiverManager(this.numberOfConsumers, this.connection, this.ackMode, this.queueName,
                                             this.noLocal, this.exclusiveConsumers, this.consumerTag, this.sourceCallback,
                                             this.inboundEncoding, this.configEncoding, this.inboundContentType,
                                             this.configContentType, this.channelManager, this.transactionalAction,
                                             this.qualityOfService, this.muleContext);
    }
  }
}
