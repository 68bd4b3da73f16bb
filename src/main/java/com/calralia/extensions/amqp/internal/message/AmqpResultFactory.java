/*
 * Builds the Mule operation Result for a consumed AMQP message. The body becomes a byte stream,
 * and the media type comes from the content type and encoding the caller has already resolved. The
 * attributes carry the message properties, the headers, the ack id and a copy of the delivery
 * envelope. A null message yields an empty result instead.
 */
package com.calralia.extensions.amqp.internal.message;

import com.calralia.extensions.amqp.api.message.AmqpAttributes;
import com.calralia.extensions.amqp.api.message.Envelope;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.DataTypeParamsBuilder;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmqpResultFactory
{

    private static final Logger LOGGER = LoggerFactory.getLogger(AmqpResultFactory.class);

    public Result<InputStream, AmqpAttributes> createResult(AmqpMessage amqpMessage, String contentType, String encoding,
                                                            String ackId)
    {
        // With no message there is nothing to stream, so the result gets null output and neither a
        // media type nor attributes.
        if (amqpMessage == null)
        {
            LOGGER.debug("Resulting AMQP Message was [null], creating an empty result");
            return createEmptyResult();
        }
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug(String.format("Creating Result: contentType:[%s], encoding:[%s]",
                                       contentType, encoding));
        }
        return Result.<InputStream, AmqpAttributes>builder()
                .output(new ByteArrayInputStream(amqpMessage.getBody()))
                .mediaType(getMediaType(contentType, encoding))
                .attributes(createAmqpAttributes(amqpMessage, ackId))
                .build();
    }

    /**
     * A charset is added only for a non-null encoding. Charset.forName throws for a name the JVM
     * does not recognise, and that exception leaves createResult unhandled.
     */
    private MediaType getMediaType(String contentType, String encoding)
    {
        final DataTypeParamsBuilder builder = DataType.builder().mediaType(contentType);

        if (encoding != null)
        {
            builder.charset(Charset.forName(encoding));
        }
        return builder.build().getMediaType();
    }

    /**
     * The delivery tag, redeliver flag, exchange and routing key are copied into the extension's
     * own Envelope type rather than passing the client's envelope object through.
     */
    private AmqpAttributes createAmqpAttributes(AmqpMessage message, String ackId)
    {

        return AmqpAttributes.Builder.newInstance()
                .withProperties(message.getProperties())
                .withAckId(ackId)
                .withHeaders(message.getHeaders())
                .withEnvelope(new Envelope(message.getEnvelope().getDeliveryTag(),
                                           message.getEnvelope().isRedeliver(),
                                           message.getEnvelope().getExchange(),
                                           message.getEnvelope().getRoutingKey()))
                .build();
    }

    public Result<InputStream, AmqpAttributes> createEmptyResult()
    {
        return Result.<InputStream, AmqpAttributes>builder().output(null).build();
    }

}
