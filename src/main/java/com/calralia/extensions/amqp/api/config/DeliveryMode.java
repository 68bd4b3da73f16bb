package com.calralia.extensions.amqp.api.config;

import java.util.Arrays;

/**
 * Describes the different delivery modes of messages.
 */
public enum DeliveryMode {

  /**
   * Describes a message that is not persisted by the broker.
   */
  TRANSIENT(1),

  /**
   * Describes a message that will survive a restart of the broker service or the node.
   */
  PERSISTENT(2);

  /**
   * These are the AMQP delivery-mode values: 1 for non-persistent and 2 for persistent.
   */
  private final Integer code;

  DeliveryMode(Integer code) {
    this.code = code;
  }

  public Integer getCode() {
    return code;
  }

  /**
   * Any code other than 1 or 2 throws NoSuchElementException from get(). A null code matches
   * nothing and also throws.
   */
  public static DeliveryMode fromCode(Integer code) {
    return Arrays.stream(DeliveryMode.values()).filter(dm -> dm.code.equals(code)).findFirst().get();
  }
}
