package com.calralia.extensions.amqp.api.config;

import static org.mule.runtime.api.meta.ExpressionSupport.NOT_SUPPORTED;

import java.util.Objects;

import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * When AMQP messages are consumed, this class defines the consumer configurations for those listening message source.
 */
public class AmqpConsumerConfig {

  /**
   * Without a value, messages are acknowledged as soon as they are read. NOT_SUPPORTED means the
   * mode is fixed when the configuration is built and cannot come from a per-event expression.
   */
  @Parameter
  @Optional(defaultValue = "IMMEDIATE")
  @Expression(NOT_SUPPORTED)
  @Summary("The acknowledgment mode to use when consuming from the AMQP broker.")
  private AckMode ackMode;

  /**
   * The same applies to the two flags below: both default to false and neither can be an
   * expression.
   */
  @Parameter
  @Optional(defaultValue = "false")
  @Expression(NOT_SUPPORTED)
  @Summary("If set to true, the server does not send messages to the connection that published them.")
  private boolean noLocal;

  @Parameter
  @Optional(defaultValue = "false")
  @Expression(NOT_SUPPORTED)
  @Summary("Set to true if the connector should only create exclusive consumers, i.e. only the created consumer can access the queue.")
  private boolean exclusiveConsumers;

  /**
   * It is the number of consumers spawned by message source to receive AMQP messages. Each consumer will create a channel.
   */
  @Parameter
  @Optional(defaultValue = "4")
  @Expression(NOT_SUPPORTED)
  @Summary("It is the number of consumers spawned by message source to receive AMQP messages. Each consumer will create a channel.")
  private int numberOfConsumers;

  /**
   * @return the acknowledgment mode used when consuming from the AMQP broker
   */
  public AckMode getAckMode() {
    return ackMode;
  }

  /**
   * @param ackMode the acknowledgment mode to use when consuming from the AMQP broker
   */
  public void setAckMode(AckMode ackMode) {
    this.ackMode = ackMode;
  }

  /**
   * @return boolean indicating whereas the server should send messages to the connection that published them or not
   */
  public boolean isNoLocal() {
    return noLocal;
  }

  /**
   * @param noLocal boolean that set to true indicates that the server should not send messages to the connection that published
   *                them, false otherwise
   */
  public void setNoLocal(boolean noLocal) {
    this.noLocal = noLocal;
  }

  /**
   * @return boolean indicating whereas the consumer should only be the exclusive consumer or not
   */
  public boolean isExclusiveConsumers() {
    return exclusiveConsumers;
  }

  /**
   * @param exclusiveConsumers boolean that set to true indicates that the Consumer should be the exclusive consumer, false
   *                           otherwise.
   */
  public void setExclusiveConsumers(boolean exclusiveConsumers) {
    this.exclusiveConsumers = exclusiveConsumers;
  }

  /**
   * @return the number of consumers spawned by message source to receive AMQP messages.
   */
  public int getNumberOfConsumers() {
    return numberOfConsumers;
  }

  /**
   * @param numberOfConsumers the number of consumers spawned by message source to receive AMQP messages.
   */
  public void setNumberOfConsumers(int numberOfConsumers) {
    // Stored as given with no range check. With the default of 4, the source opens four channels,
    // one per consumer.
    this.numberOfConsumers = numberOfConsumers;
  }

  /**
   * Hashes exactly the four fields that equals compares, so configurations that compare equal
   * always hash alike.
   */
  @Override
  public int hashCode() {
    return Objects.hash(ackMode, noLocal, exclusiveConsumers, numberOfConsumers);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    // Also false for null. A subclass instance can still compare equal to this class.
    if (!(obj instanceof AmqpConsumerConfig))
      return false;

    AmqpConsumerConfig that = (AmqpConsumerConfig) obj;
    // Every field is a primitive or an enum constant, so == is enough and handles a null ackMode.
    return this.ackMode == that.ackMode && this.noLocal == that.noLocal && this.exclusiveConsumers == that.exclusiveConsumers
        && this.numberOfConsumers == that.numberOfConsumers;
  }
}
