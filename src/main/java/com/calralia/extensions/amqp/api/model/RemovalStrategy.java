package com.calralia.extensions.amqp.api.model;

/**
 * Defines how a declared queue or exchange is removed from the broker.
 */
public enum RemovalStrategy {

  /**
   * Durable and never deleted automatically: it stays until it is removed explicitly.
   */
  EXPLICIT(true, false),

  /**
   * Not durable: it is gone when the broker stops.
   */
  SHUTDOWN(false, false),

  /**
   * Auto-delete: it is removed once its last consumer (queue) or binding (exchange) goes away.
   */
  UNUSED(true, true);

  private final boolean durable;
  private final boolean autoDelete;

  RemovalStrategy(boolean durable, boolean autoDelete) {
    this.durable = durable;
    this.autoDelete = autoDelete;
  }

  /**
   * @return the AMQP durable flag to declare with
   */
  public boolean isDurable() {
    return durable;
  }

  /**
   * @return the AMQP auto-delete flag to declare with
   */
  public boolean isAutoDelete() {
    return autoDelete;
  }
}
