package com.calralia.extensions.amqp.api.model;

import java.io.Serializable;
import java.util.Date;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * Immutable properties of a received AMQP message: every basic property but the headers, which the
 * attributes carry apart.
 */
public class Properties implements Serializable {

  /**
   * Fixed so that serialized properties stay readable across compatible changes. Change it only
   * when the serialized form changes incompatibly.
   */
  private static final long serialVersionUID = 6173512946071826315L;

  /**
   * Every field is final and set only in the constructor. Any of them may be null when the
   * message did not carry it.
   */
  @Parameter
  @Optional
  private final String contentType;

  @Parameter
  @Optional
  private final String contentEncoding;

  @Parameter
  @Optional
  private final Integer deliveryMode;

  @Parameter
  @Optional
  private final Integer priority;

  @Parameter
  @Optional
  private final String correlationId;

  @Parameter
  @Optional
  private final String replyTo;

  @Parameter
  @Optional
  private final String expiration;

  @Parameter
  @Optional
  private final String messageId;

  @Parameter
  @Optional
  private final Date timestamp;

  @Parameter
  @Optional
  private final String type;

  @Parameter
  @Optional
  private final String userId;

  @Parameter
  @Optional
  private final String appId;

  @Parameter
  @Optional
  private final String clusterId;

  public Properties(String contentType, String contentEncoding, Integer deliveryMode, Integer priority, String correlationId,
                    String replyTo, String expiration, String messageId, Date timestamp, String type, String userId,
                    String appId, String clusterId) {
    this.contentType = contentType;
    this.contentEncoding = contentEncoding;
    this.deliveryMode = deliveryMode;
    this.priority = priority;
    this.correlationId = correlationId;
    this.replyTo = replyTo;
    this.expiration = expiration;
    this.messageId = messageId;
    this.timestamp = timestamp;
    this.type = type;
    this.userId = userId;
    this.appId = appId;
    this.clusterId = clusterId;
  }

  public String getContentType() {
    return contentType;
  }

  public String getContentEncoding() {
    return contentEncoding;
  }

  /**
   * @return 1 for a non-persistent message, 2 for a persistent one, or null when not set
   */
  public Integer getDeliveryMode() {
    return deliveryMode;
  }

  public Integer getPriority() {
    return priority;
  }

  public String getCorrelationId() {
    return correlationId;
  }

  public String getReplyTo() {
    return replyTo;
  }

  /**
   * @return the expiration as the broker carries it: a number of milliseconds in a string
   */
  public String getExpiration() {
    return expiration;
  }

  public String getMessageId() {
    return messageId;
  }

  public Date getTimestamp() {
    return timestamp;
  }

  public String getType() {
    return type;
  }

  public String getUserId() {
    return userId;
  }

  public String getAppId() {
    return appId;
  }

  public String getClusterId() {
    return clusterId;
  }
}
