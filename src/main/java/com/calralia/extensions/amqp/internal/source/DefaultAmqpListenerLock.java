package com.calralia.extensions.amqp.internal.source;

import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A listener lock backed by a ReentrantLock. isLocked only answers for the current thread, so a
 * thread never releases a lock that another thread holds.
 */
public class DefaultAmqpListenerLock implements AmqpListenerLock {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultAmqpListenerLock.class);

  private final ReentrantLock lock = new ReentrantLock();

  @Override
  public void lock() {
    lock.lock();
  }

  @Override
  public void unlock() {
    lock.unlock();
  }

  @Override
  public void unlockWithFailure() {
    LOGGER.debug("Handling a delivery failed, releasing the listener lock.");
    lock.unlock();
  }

  @Override
  public boolean isLocked() {
    return lock.isHeldByCurrentThread();
  }
}
