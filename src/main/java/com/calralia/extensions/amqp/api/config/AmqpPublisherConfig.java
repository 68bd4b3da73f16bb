package com.calralia.extensions.amqp.api.config;

import static org.mule.runtime.api.meta.ExpressionSupport.NOT_SUPPORTED;

import java.util.Objects;

import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * When AMQP messages are published, this class defines how to configure the publisher of those messages.
 */
public class AmqpPublisherConfig {

  /**
   * Messages are persistent unless configured otherwise. No parameter in this class accepts an
   * expression, so every setting is fixed per configuration.
   */
  @Parameter
  @Optional(defaultValue = "PERSISTENT")
  @Expression(NOT_SUPPORTED)
  @Summary("The delivery mode to use when publishing to the AMQP broker.")
  private DeliveryMode deliveryMode;

  /**
   * Defaults to 0 and is stored without a range check. Whatever the broker does with values
   * outside its own range is left to the broker.
   */
  @Parameter
  @Optional(defaultValue = "0")
  @Expression(NOT_SUPPORTED)
  @Summary("The priority to use when publishing to the AMQP broker.")
  private int priority;

  /**
   * Both this flag and the two routing flags below default to false, so by default a publish
   * neither waits for confirms nor fails on unroutable messages.
   */
  @Parameter
  @Optional(defaultValue = "false")
  @Expression(NOT_SUPPORTED)
  @Summary("Whether it must fail in case no confirmation is provided.")
  private boolean requestBrokerConfirms;

  @Parameter
  @Optional(defaultValue = "false")
  @Expression(NOT_SUPPORTED)
  @Summary("Whether the operation must fail if the message cannot be routed to a queue.")
  private boolean mandatory;

  @Parameter
  @Optional(defaultValue = "false")
  @Expression(NOT_SUPPORTED)
  @Summary("Whether the operation must fail if the message cannot be routed to a queue consumer immediately.")
  private boolean immediate;

  /**
   * The exchange to publish returned messages.
   */
  @Parameter
  @Expression(NOT_SUPPORTED)
  @Optional
  @Summary("The exchange to publish returned messages.")
  private String returnedMessageExchange;

  /**
   * @return the delivery mode of published messages
   */
  public DeliveryMode getDeliveryMode() {
    return deliveryMode;
  }

  /**
   * @param deliveryMode the delivery mode of published messages
   */
  public void setDeliveryMode(DeliveryMode deliveryMode) {
    this.deliveryMode = deliveryMode;
  }

  /**
   * @return the priority of the published messages
   */
  public int getPriority() {
    return priority;
  }

  /**
   * @param priority the priority of the published messages
   */
  public void setPriority(int priority) {
    this.priority = priority;
  }

  /**
   * @return boolean that indicates whereas the operation must fail if the message cannot be routed to a queue or not
   */
  public boolean isMandatory() {
    return mandatory;
  }

  /**
   * @param mandatory boolean that indicates if the operation must fail if the message cannot be routed to a queue or not
   */
  public void setMandatory(boolean mandatory) {
    this.mandatory = mandatory;
  }

  /**
   * @return boolean that indicates whereas the operation must fail if the message cannot be routed to a queue consumer
   *         immediately or not
   */
  public boolean isImmediate() {
    return immediate;
  }

  /**
   * @param immediate boolean that indicates whereas the operation must fail if the message cannot be routed to a queue consumer
   *                  immediately or not
   */
  public void setImmediate(boolean immediate) {
    this.immediate = immediate;
  }

  /**
   * @return the exchange to publish returned messages
   */
  public String getReturnedMessageExchange() {
    // Null when the parameter is left unset, because it is optional and has no default.
    return returnedMessageExchange;
  }

  /**
   * @param returnedMessageExchange the exchange to publish returned messages
   */
  public void setReturnedMessageExchange(String returnedMessageExchange) {
    this.returnedMessageExchange = returnedMessageExchange;
  }

  /**
   * @return boolean that indicates if the connector must enable confirms on the connection.
   */
  public boolean isRequestBrokerConfirms() {
    return requestBrokerConfirms;
  }

  /**
   * @param requestBrokerConfirms boolean that indicates if the connector must enable confirms on the connection.
   */
  public void setRequestBrokerConfirms(boolean requestBrokerConfirms) {
    this.requestBrokerConfirms = requestBrokerConfirms;
  }

  /**
   * Covers the same six fields that equals compares, which keeps the equals/hashCode contract.
   */
  @Override
  public int hashCode() {
    return Objects.hash(deliveryMode, priority, mandatory, immediate, returnedMessageExchange, requestBrokerConfirms);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!(obj instanceof AmqpPublisherConfig))
      return false;

    AmqpPublisherConfig that = (AmqpPublisherConfig) obj;
    // Only returnedMessageExchange can be null, so it alone goes through Objects.equals. Enums and
    // primitives use ==.
    return this.deliveryMode == that.deliveryMode && this.priority == that.priority
        && this.mandatory == that.mandatory && this.immediate == that.immediate
        && Objects.equals(this.returnedMessageExchange, that.returnedMessageExchange)
        && this.requestBrokerConfirms == that.requestBrokerConfirms;
  }
}
