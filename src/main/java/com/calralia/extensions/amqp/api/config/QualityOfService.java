package com.calralia.extensions.amqp.api.config;

import static org.mule.runtime.api.meta.ExpressionSupport.NOT_SUPPORTED;

import java.util.Objects;

import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Prefetch limits applied with basicQos to the channels that consume messages. A value of 0 means
 * no limit.
 */
public class QualityOfService {

  @Parameter
  @Optional(defaultValue = "0")
  @Expression(NOT_SUPPORTED)
  @Summary("The maximum amount of content (measured in octets) that the server will deliver, 0 if unlimited.")
  private int prefetchSize;

  @Parameter
  @Optional(defaultValue = "0")
  @Expression(NOT_SUPPORTED)
  @Summary("The maximum number of messages that the server will deliver, 0 if unlimited.")
  private int prefetchCount;

  /**
   * @return the maximum amount of content, in octets, delivered without acknowledgment
   */
  public int getPrefetchSize() {
    return prefetchSize;
  }

  /**
   * @return the maximum number of messages delivered without acknowledgment
   */
  public int getPrefetchCount() {
    return prefetchCount;
  }

  /**
   * Hashes the two fields that equals compares, so channel pool keys with equal settings hash
   * alike.
   */
  @Override
  public int hashCode() {
    return Objects.hash(prefetchSize, prefetchCount);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!(obj instanceof QualityOfService))
      return false;

    QualityOfService that = (QualityOfService) obj;
    return this.prefetchSize == that.prefetchSize && this.prefetchCount == that.prefetchCount;
  }
}
