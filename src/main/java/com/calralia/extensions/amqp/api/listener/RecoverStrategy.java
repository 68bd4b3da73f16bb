package com.calralia.extensions.amqp.api.listener;

/**
 * Enumerates which types of recovery can happen when processing fails.
 *
 */
public enum RecoverStrategy {
  NONE, NO_REQUEUE, REQUEUE;
}
