/*
 * Holds one outgoing publish: the body bytes, the built AMQP properties, the mandatory and
 * immediate flags, the routing key and the exchange. All values are set in the constructor and
 * exposed only through getters; there are no setters. The getters return the stored body array and
 * properties object themselves.
 */
package com.calralia.extensions.amqp.internal.model.message;

import com.rabbitmq.client.AMQP;

public class Message
{
    private final byte[] body;

    private AMQP.BasicProperties properties;

    private boolean mandatory;

    private boolean immediate;

    private String routingKey;

    private String exchange;

    public Message(byte[] body,
                   AMQP.BasicProperties properties,
                   boolean mandatory,
                   boolean immediate,
                   String routingKey,
                   String exchange)
    {
        this.body = body;
        this.immediate = immediate;
        this.mandatory = mandatory;
        this.routingKey = routingKey;
        this.exchange = exchange;
        this.properties = properties;
    }

    public byte[] getBody()
    {
        return body;
    }

    public AMQP.BasicProperties getProperties()
    {
        return this.properties;
    }

    public boolean isMandatory()
    {
        return mandatory;
    }

    public boolean isImmediate()
    {
        return immediate;
    }

    public String getRoutingKey()
    {
        return routingKey;
    }

    public String getExchange()
    {
        return exchange;
    }

}
