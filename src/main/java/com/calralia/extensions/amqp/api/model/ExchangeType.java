package com.calralia.extensions.amqp.api.model;

/**
 * The AMQP exchange types. The lower-cased name of a constant is the type sent to the broker, for
 * example TOPIC declares a "topic" exchange.
 */
public enum ExchangeType {
  DIRECT, FANOUT, TOPIC, HEADERS;
}
