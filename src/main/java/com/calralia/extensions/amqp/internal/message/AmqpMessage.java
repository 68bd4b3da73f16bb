package com.calralia.extensions.amqp.internal.message;

import com.calralia.extensions.amqp.api.model.Properties;
import com.rabbitmq.client.Envelope;

import java.util.Map;

/**
 * A message received from the broker: its consumer tag, envelope, properties, headers and body.
 * All fields are set only in the constructor, and the body and headers are stored as given.
 */
public class AmqpMessage
{
    private final String consumerTag;

    private final Envelope envelope;

    private final Properties properties;

    private final Map<String, Object> headers;

    private final byte[] body;

    /**
     * @param consumerTag the tag of the consumer that received the message, or null when it was fetched with basicGet.
     * @param envelope the delivery envelope, whose delivery tag acknowledges the message.
     * @param properties the message properties, headers excepted.
     * @param headers the message headers, possibly null.
     * @param body the message body.
     */
    public AmqpMessage(String consumerTag, Envelope envelope, Properties properties, Map<String, Object> headers, byte[] body)
    {
        this.consumerTag = consumerTag;
        this.envelope = envelope;
        this.properties = properties;
        this.headers = headers;
        this.body = body;
    }

    public String getConsumerTag()
    {
        return consumerTag;
    }

    public Envelope getEnvelope()
    {
        return envelope;
    }

    public Properties getProperties()
    {
        return properties;
    }

    public Map<String, Object> getHeaders()
    {
        return headers;
    }

    public byte[] getBody()
    {
        return body;
    }
}
