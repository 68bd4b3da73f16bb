/*
 * Collects the body, AMQP properties and custom headers that a publish operation receives as
 * parameters, then turns them into a Message. build hands these three values to
 * AmqpMessageUtils.toMessage, together with routing, flags, config-level content type and
 * encoding, delivery mode and correlation settings. The reply-to and priority helpers change the
 * held AmqpProperties in place, so they take effect only if called before build.
 */
package com.calralia.extensions.amqp.api.message;

import com.calralia.extensions.amqp.api.config.DeliveryMode;
import com.calralia.extensions.amqp.api.exception.AmqpExtensionException;
import com.calralia.extensions.amqp.internal.message.AmqpMessageUtils;
import com.calralia.extensions.amqp.internal.model.message.Message;

import java.util.Map;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.transformation.TransformationService;
import org.mule.runtime.extension.api.annotation.dsl.xml.ParameterDsl;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.parameter.CorrelationInfo;
import org.mule.runtime.extension.api.runtime.parameter.OutboundCorrelationStrategy;

/**
 * Collection of parameters that represent the content required to perform an AMQP request
 *
 */
public class AmqpMessageBuilder {

  /**
   * Primary content of the operation; the XML DSL does not allow a reference to a global element
   * here.
   */
  @Parameter
  @ParameterDsl(allowReferences = false)
  @Content(primary = true)
  @Summary("The body of the Message")
  private TypedValue<Object> body;

  @Parameter
  @Optional
  @NullSafe
  @DisplayName("AMQP Properties")
  @Summary("The AMQP properties that should be set to this Message")
  private AmqpProperties properties;

  @Content
  @Parameter
  @Optional
  @NullSafe
  @Summary("The custom headers that may be set to this Message")
  private Map<String, Object> headers;

  public TypedValue<Object> getBody() {
    return body;
  }

  public void setBody(TypedValue<Object> body) {
    this.body = body;
  }

  public AmqpProperties getProperties() {
    return properties;
  }

  public void setProperties(AmqpProperties properties) {
    this.properties = properties;
  }

  public Map<String, Object> getHeaders() {
    return headers;
  }

  public void setHeaders(Map<String, Object> headers) {
    this.headers = headers;
  }

  public Message build(boolean mandatory, boolean immediate, String routingKey, String exchange, String configContentType,
                       String configEncoding, DeliveryMode deliveryMode,
                       OutboundCorrelationStrategy outboundCorrelationStrategy, CorrelationInfo correlationInfo,
                       TransformationService transformationService)
      throws AmqpExtensionException {

    return AmqpMessageUtils.toMessage(this.body, this.properties, this.headers, mandatory, immediate, routingKey, exchange,
                                      configContentType, configEncoding, deliveryMode, outboundCorrelationStrategy,
                                      correlationInfo, transformationService);
  }

  public String getReplyToQueue() {
    return this.properties.getReplyTo();
  }

  public void setReplyTo(String replyTo) {
    this.properties.setReplyTo(replyTo);
  }

  /**
   * A priority already stored wins, including 0: with 5 stored and 9 passed it stays 5, while a
   * null stored priority becomes 9.
   */
  public void overridePriorityIfNeeded(Integer priority) {
    if (this.properties.getPriority() == null) {
      this.properties.setPriority(priority);
    }
  }
}
