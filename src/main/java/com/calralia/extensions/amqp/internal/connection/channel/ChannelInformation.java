/*
 * Pairs a registered message with the channel it came on, so ack and reject can settle its
 * envelope's delivery tag on that same channel.
 */
package com.calralia.extensions.amqp.internal.connection.channel;

import com.calralia.extensions.amqp.internal.message.AmqpMessage;
import com.rabbitmq.client.Channel;

final class ChannelInformation {

  private AmqpMessage message;
  private Channel channel;

  ChannelInformation(AmqpMessage message, Channel channel) {
    this.message = message;
    this.channel = channel;
  }

  AmqpMessage getMessage() {
    return message;
  }

  Channel getChannel() {
    return channel;
  }
}
