package com.calralia.extensions.amqp.internal.source;

import com.calralia.extensions.amqp.api.config.DeliveryMode;
import com.calralia.extensions.amqp.api.message.AmqpMessageBuilder;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * The listener's "Response" parameter group: the reply message, sent to the reply-to queue of the
 * received message, and how to publish it.
 */
public class AmqpResponseMessageBuilder extends AmqpMessageBuilder {

  @Parameter
  @Optional(defaultValue = "PERSISTENT")
  @Summary("The delivery mode to use when publishing the response.")
  private DeliveryMode deliveryMode;

  /**
   * When null, the publisher config's setting applies.
   */
  @Parameter
  @Optional
  @Summary("Whether publishing the response must fail in case no confirmation is provided.")
  private Boolean requestBrokerConfirms;

  /**
   * When null, the publisher config's setting applies.
   */
  @Parameter
  @Optional
  @Summary("The exchange to publish returned messages.")
  private String returnedMessageExchange;

  public DeliveryMode getDeliveryMode() {
    return deliveryMode;
  }

  /**
   * @return whether broker confirms are requested, or null when left unset
   */
  public Boolean isRequestBrokerConfirms() {
    return requestBrokerConfirms;
  }

  /**
   * @return the exchange for returned messages, or null when left unset
   */
  public String getReturnedMessageExchange() {
    return returnedMessageExchange;
  }
}
