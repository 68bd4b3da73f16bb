package com.calralia.extensions.amqp.api.message;

import com.calralia.extensions.amqp.api.model.Properties;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.mule.runtime.api.util.Preconditions;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * Group of attributes for the Amqp extension.
 * <p>
 * Instances of this class can only be created through the use of the {@link Builder}.
 * <p>
 */
public class AmqpAttributes implements Serializable {

  /**
   * Fixed so that serialized instances stay readable across compatible changes to the class.
   * Change it only when the serialized form changes incompatibly.
   */
  private static final long serialVersionUID = -2925583556993270498L;

  @Parameter
  private Envelope envelope;

  @Parameter
  private Properties properties;

  @Parameter
  private Map<String, Object> headers;

  @Parameter
  @Optional
  private String ackId;

  /**
   * Only called from Builder.build, which has already checked that envelope and properties are
   * non-null and defaulted headers. ackId may still be null.
   */
  private AmqpAttributes(Envelope envelope, Properties properties, String ackId, Map<String, Object> headers) {
    this.envelope = envelope;
    this.properties = properties;
    this.ackId = ackId;
    this.headers = headers;
  }

  /**
   * Do not use programmatically. In order to build an instance of this class, use {@link Builder}.
   */
  public AmqpAttributes() {
    // Do nothing
  }

  /**
   * @return the {@link Envelope}
   */
  public Envelope getEnvelope() {
    return envelope;
  }

  public void setEnvelope(Envelope envelope) {
    this.envelope = envelope;
  }

  /**
   * @return the {@link Properties}
   */
  public Properties getProperties() {
    return properties;
  }

  public void setProperties(Properties properties) {
    this.properties = properties;
  }

  /**
   * @return message delivery tag.
   */
  public String getAckId() {
    return ackId;
  }

  /**
   * Sets the delivery tag
   *
   * @param ackId the ackId to set
   */
  public void setAckId(String ackId) {
    this.ackId = ackId;
  }

  /**
   * Returns the stored map itself, not a copy, so changes to it show up in this instance.
   */
  public Map<String, Object> getHeaders() {
    return headers;
  }

  public void setHeaders(Map<String, Object> headers) {
    this.headers = headers;
  }

  /**
   * Properties and envelope are required. Headers and ackId are optional.
   */
  public static class Builder {

    private Properties properties;
    private Envelope envelope;
    private String ackId;
    private Map<String, Object> headers;

    private Builder() {
      // Do nothing
    }

    /**
     * Builder without any required parameters.
     *
     * @return an instance of {@link Builder}
     */
    public static Builder newInstance() {
      return new Builder();
    }

    /**
     * @param properties
     *        for the message
     * @return this Builder with the given properties
     */
    public Builder withProperties(Properties properties) {
      this.properties = properties;
      return this;
    }

    /**
     * @param envelope
     *        for the message
     * @return this Builder with the given envelope
     */
    public Builder withEnvelope(Envelope envelope) {
      this.envelope = envelope;
      return this;
    }

    /**
     * Sets the delivery tag to ack the messages
     *
     * @param ackId the delivery tag
     * @return this Builder with the given ackId
     */
    public Builder withAckId(String ackId) {
      this.ackId = ackId;
      return this;
    }

    /**
     * Sets the headers given on the message sent
     *
     * @param headers the message headers
     * @return this Builder with the given headers
     */
    public Builder withHeaders(Map<String, Object> headers) {
      this.headers = headers;
      return this;
    }

    /**
     * Build an instance of {@link AmqpAttributes},
     * making sure {@link #properties} and {@link #envelope} have been set.
     *
     * @return the created {@link AmqpAttributes}
     */
    public AmqpAttributes build() {
      // Required fields are checked first. A missing one throws before any instance is created.
      Preconditions.checkArgument(properties != null,
                                  "No Properties were provided, but they are required for the AmqpAttributes");
      Preconditions.checkArgument(envelope != null,
                                  "No Envelope were provided, but they are required for the AmqpAttributes");
      // Missing headers become an empty map, so built instances start with a non-null headers map.
      // The setter can still set null later.
      if (headers == null) {
        headers = new HashMap<>();
      }
      // ackId is passed through unchecked and may be null.
      return new AmqpAttributes(envelope, properties, ackId, headers);
    }
  }
}
