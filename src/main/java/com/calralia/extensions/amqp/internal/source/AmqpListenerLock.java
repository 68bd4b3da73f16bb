package com.calralia.extensions.amqp.internal.source;

/**
 * The lock the listener's consumer holds while it hands one delivery to the flow.
 */
public interface AmqpListenerLock {

  /**
   * Waits until the lock is free, then takes it for the current thread.
   */
  void lock();

  /**
   * Releases the lock held by the current thread.
   */
  void unlock();

  /**
   * Releases the lock held by the current thread after handling the delivery failed.
   */
  void unlockWithFailure();

  /**
   * @return true when the current thread holds the lock
   */
  boolean isLocked();
}
