/*
 * Carries the optional AMQP properties for one outgoing message as a plain mutable holder, exposed
 * to the runtime as parameters and read or changed field by field. Default values named in the
 * @Optional annotations are applied only when the runtime fills the parameters; the constructors
 * set nothing beyond their arguments, so an instance built in code leaves unsupplied fields null.
 * AmqpMessageBuilder writes reply-to and priority into an existing instance, so the object can
 * still change after the user configured it.
 */
package com.calralia.extensions.amqp.api.message;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * A group of attributes related to AMQP
 *
 */
public class AmqpProperties {

  @Parameter
  @Optional(defaultValue = "*/*")
  @Example("application/json")
  @Summary("The content type of the message's body")
  private String contentType;

  @Parameter
  @Optional
  @Summary("The content encoding of the message")
  private String contentEncoding;

  /**
   * Any non-null value here, including 0, counts as set, so
   * AmqpMessageBuilder.overridePriorityIfNeeded keeps it.
   */
  @Parameter
  @Optional(defaultValue = "0")
  @Summary("The priority to use when publishing to the AMQP broker")
  private Integer priority;

  @Parameter
  @Optional
  @Summary("The correlationId of the Message")
  private String correlationId;

  @Parameter
  @Optional
  @Summary("The messageId of the Message")
  private String messageId;

  @Parameter
  @Optional
  @Summary("The queue where a reply to this Message should be sent")
  private String replyTo;

  /**
   * The amount is stored apart from its unit in expirationTimeUnit, so the two must be read
   * together.
   */
  @Parameter
  @Optional
  @Summary("Expiration in miliseconds for the message.")
  private Integer expiration;

  /**
   * Neither constructor sets this field, so it stays null for instances made in code even though
   * the runtime default is MILLISECONDS.
   */
  @Parameter
  @Optional(defaultValue = "MILLISECONDS")
  @Example("MILLISECONDS")
  @Summary("Expiration in miliseconds for the message.")
  private TimeUnit expirationTimeUnit;

  @Parameter
  @Optional
  @Summary("User Id of the message")
  private String userId;

  @Parameter
  @Optional
  @Summary("App Id of the message")
  private String appId;

  @Parameter
  @Optional
  @Summary("Cluster Id of the message")
  private String clusterId;

  /**
   * The Date is stored by reference with no copy, so later changes to the object passed in show
   * through here.
   */
  @Parameter
  @Optional
  @Summary("Timestamp field of the message")
  private Date timestamp;

  @Parameter
  @Optional
  @Summary("Type of the AMQP message. Field that can be used by the app.")
  private String type;


  /**
   * Leaves every field null, including those whose annotations name a default.
   */
  public AmqpProperties() {}

  /**
   * Delegates with null timestamp and type; the argument order puts replyTo and expiration before
   * messageId, unlike the field order, so positional calls must follow this signature.
   */
  public AmqpProperties(String contentType, String contentEncoding, Integer priority, String correlationId, String replyTo,
                        Integer expiration, String messageId, String userId, String appId, String clusterId) {
    this(contentType, contentEncoding, priority, correlationId, replyTo, expiration, messageId, userId, appId, clusterId, null, null);
  }

  /**
   * Assigns each argument as given with no checks; expirationTimeUnit is not among them and stays
   * null.
   */
  public AmqpProperties(String contentType, String contentEncoding, Integer priority, String correlationId, String replyTo,
                        Integer expiration, String messageId, String userId, String appId, String clusterId,
                        Date timestamp, String type) {
    this.contentType = contentType;
    this.contentEncoding = contentEncoding;
    this.priority = priority;
    this.correlationId = correlationId;
    this.replyTo = replyTo;
    this.expiration = expiration;
    this.messageId = messageId;
    this.userId = userId;
    this.appId = appId;
    this.clusterId = clusterId;
    this.timestamp = timestamp;
    this.type = type;
  }

  public String getContentType() {
    return contentType;
  }

  public String getContentEncoding() {
    return contentEncoding;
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

  public Integer getExpiration() {
    return expiration;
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

  public String getMessageId() {
    return messageId;
  }

  public void setMessageId(String messageId) {
    this.messageId = messageId;
  }

  public void setReplyTo(String replyTo) {
    this.replyTo = replyTo;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public void setPriority(Integer priority) {
    this.priority = priority;
  }

  public void setEncoding(String contentEncoding) {
    this.contentEncoding = contentEncoding;
  }

  public void setCorrelationId(String correlationId) {
    this.correlationId = correlationId;
  }

  public void setExpiration(Integer expiration) {
    this.expiration = expiration;
  }

  public TimeUnit getExpirationTimeUnit() {
    return expirationTimeUnit;
  }

  public void setExpirationTimeUnit(TimeUnit expirationTimeUnit) {
    this.expirationTimeUnit = expirationTimeUnit;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }

  public void setClusterId(String clusterId) {
    this.clusterId = clusterId;
  }

  public Date getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(Date timestamp) {
    this.timestamp = timestamp;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

}
