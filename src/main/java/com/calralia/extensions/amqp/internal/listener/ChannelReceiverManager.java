/*
 * Declares start, stop and restart lifecycle calls; start and restart may throw
 * ConnectionException.
 */
package com.calralia.extensions.amqp.internal.listener;

import org.mule.runtime.api.connection.ConnectionException;

public interface ChannelReceiverManager {

  void start() throws ConnectionException;

  void stop();

  void restart() throws ConnectionException;

}
