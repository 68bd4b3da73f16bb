/*
 * Holds the optional socket settings for the broker connection as extension parameters: a
 * keep-alive flag, a read timeout with its time unit, and receive and send buffer sizes. The
 * runtime fills the annotated fields, and the getters and setters expose them. Value equality lets
 * two configurations with the same settings match.
 */
package com.calralia.extensions.amqp.api.config;

import static org.mule.runtime.api.meta.ExpressionSupport.NOT_SUPPORTED;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Example;

public class SocketConfiguration {

  @Parameter
  @Expression(NOT_SUPPORTED)
  @Optional(defaultValue = "false")
  private boolean keepAlive;

  /**
   * The unit in which soTimeout is read; it defaults to MILLISECONDS when not configured.
   */
  @Parameter
  @Optional(defaultValue = "MILLISECONDS")
  @Example(value = "MILLISECONDS")
  private TimeUnit soTimeoutTimeUnit;

  /**
   * This field has no default value, so it stays null when not configured; the same holds for both
   * buffer sizes below.
   */
  @Parameter
  @Expression(NOT_SUPPORTED)
  @Optional
  private Integer soTimeout;

  @Parameter
  @Expression(NOT_SUPPORTED)
  @Optional
  private Integer receiveBufferSize;

  @Parameter
  @Expression(NOT_SUPPORTED)
  @Optional
  private Integer sendBufferSize;

  public boolean isKeepAlive() {
    return keepAlive;
  }

  public void setKeepAlive(boolean keepAlive) {
    this.keepAlive = keepAlive;
  }

  public Integer getSoTimeout() {
    return soTimeout;
  }

  public void setSoTimeout(Integer soTimeout) {
    this.soTimeout = soTimeout;
  }

  public Integer getReceiveBufferSize() {
    return receiveBufferSize;
  }

  public void setReceiveBufferSize(Integer receiveBufferSize) {
    this.receiveBufferSize = receiveBufferSize;
  }

  public Integer getSendBufferSize() {
    return sendBufferSize;
  }

  public void setSendBufferSize(Integer sendBufferSize) {
    this.sendBufferSize = sendBufferSize;
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, so equal instances always get equal hash
    // codes.
    return Objects.hash(keepAlive, soTimeout, receiveBufferSize, sendBufferSize);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Comparing classes rather than using instanceof means an instance of a subclass never equals
    // a plain SocketConfiguration.
    if (getClass() != obj.getClass())
      return false;
    SocketConfiguration other = (SocketConfiguration) obj;
    if (keepAlive != other.keepAlive)
      return false;
    // Each nullable Integer matches only when both sides are null or both hold equal values; for
    // example, receiveBufferSize 8192 against null returns false.
    if (receiveBufferSize == null) {
      if (other.receiveBufferSize != null)
        return false;
    } else if (!receiveBufferSize.equals(other.receiveBufferSize))
      return false;
    if (sendBufferSize == null) {
      if (other.sendBufferSize != null)
        return false;
    } else if (!sendBufferSize.equals(other.sendBufferSize))
      return false;
    if (soTimeout == null) {
      if (other.soTimeout != null)
        return false;
    } else if (!soTimeout.equals(other.soTimeout))
      return false;
    return true;
  }

  public TimeUnit getSoTimeoutTimeUnit() {
    return soTimeoutTimeUnit;
  }

  public void setSoTimeoutTimeUnit(TimeUnit soTimeoutTimeUnit) {
    this.soTimeoutTimeUnit = soTimeoutTimeUnit;
  }

}
