/*
 * Turns an outgoing payload and its publish settings into a Message ready to publish. toMessage
 * first rejects a null body. It then updates the caller's AmqpProperties in place, resolving
 * encoding and content type against the config values and the correlation id through the
 * correlation strategy. A payload that is already a Message is returned at that point. Any other
 * payload is converted to bytes by the TransformationService and paired with AMQP.BasicProperties
 * built from the updated properties, the headers and the delivery mode.
 */
package com.calralia.extensions.amqp.internal.message;

import com.calralia.extensions.amqp.api.config.DeliveryMode;
import com.calralia.extensions.amqp.api.exception.AmqpExtensionException;
import com.calralia.extensions.amqp.api.exception.AmqpIllegalBodyException;
import com.calralia.extensions.amqp.api.message.AmqpProperties;
import com.calralia.extensions.amqp.internal.common.AmqpCommons;
import com.calralia.extensions.amqp.internal.model.message.Message;
import com.rabbitmq.client.AMQP;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.UUID;

import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.transformation.TransformationService;
import org.mule.runtime.extension.api.runtime.parameter.CorrelationInfo;
import org.mule.runtime.extension.api.runtime.parameter.OutboundCorrelationStrategy;

public class AmqpMessageUtils
{

    public static Message toMessage(TypedValue<Object> typedValueObject,
                                    AmqpProperties basicProperties,
                                    Map<String, Object> headers,
                                    boolean mandatory,
                                    boolean immediate,
                                    String routingKey,
                                    String exchange,
                                    String configContentType,
                                    String configEncoding,
                                    DeliveryMode deliveryMode,
                                    OutboundCorrelationStrategy outboundCorrelationStrategy,
                                    CorrelationInfo correlationInfo,
                                    TransformationService transformationService)
            throws AmqpExtensionException
    {
        final Object object = typedValueObject.getValue();
        // A null payload can be neither transformed nor carried as a body, so it is rejected
        // before any property is touched.
        if (object == null)
        {
            throw new AmqpIllegalBodyException("Message body was 'null', which is not a value of a supported type");
        }
        // These three calls change basicProperties in place. Because they run before the Message
        // check, the caller's properties are updated even when a prebuilt Message is returned as
        // is.
        overrideEncoding(typedValueObject, basicProperties, configEncoding);
        overrideContentType(typedValueObject, basicProperties, configContentType);
        setAmqpCorrelationIdProperty(basicProperties, outboundCorrelationStrategy, correlationInfo);
        // A payload that is already a Message keeps its own body and properties. The headers,
        // flags, routing key, exchange and delivery mode passed here are not applied to it.
        if (object instanceof Message)
        {
            return (Message) object;
        }

        // The payload is converted from its own data type to a byte array, and the cast expects
        // the transformer to hand back a byte[].
        final byte[] body = (byte[]) transformationService.transform(typedValueObject.getValue(),
                                                                     DataType.fromObject(typedValueObject.getValue()),
                                                                     DataType.BYTE_ARRAY);
        // A null routing key becomes the empty string, while the exchange is passed through
        // exactly as given.
        return new Message(body,
                           getBasicPropertiesBuilder(basicProperties, headers, deliveryMode).build(),
                           mandatory,
                           immediate,
                           routingKey == null ? "" : routingKey,
                           exchange);
    }

    /**
     * The content type stored is whatever AmqpCommons.resolveOverride returns for the configured
     * content type and the string form of the payload's media type.
     */
    private static void overrideContentType(TypedValue<Object> typedValueObject,
                                            AmqpProperties basicProperties,
                                            String configContentType)
    {
        basicProperties.setContentType(AmqpCommons.resolveOverride(configContentType,
                                                                   typedValueObject.getDataType()
                                                                           .getMediaType()
                                                                           .toString()));
    }

    /**
     * The value weighed against the configured encoding is the charset of the payload's media
     * type. When the media type carries no charset, the content encoding already on the properties
     * is used instead.
     */
    private static void overrideEncoding(TypedValue<Object> typedValueObject, AmqpProperties basicProperties,
                                         String configEncoding)
    {
        basicProperties.setEncoding(AmqpCommons.resolveOverride(configEncoding,
                                                                typedValueObject.getDataType().getMediaType()
                                                                        .getCharset()
                                                                        .map(Charset::toString)
                                                                        .orElse(basicProperties.getContentEncoding())));
    }

    /**
     * Copies the properties onto a fresh AMQP builder, adds the headers last and returns the
     * builder unbuilt, so the caller must call build().
     */
    private static AMQP.BasicProperties.Builder getBasicPropertiesBuilder(AmqpProperties properties,
                                                                          Map<String, Object> headers, DeliveryMode deliveryMode)
    {
        final AMQP.BasicProperties.Builder bob = new AMQP.BasicProperties.Builder();
        // A missing correlation id is replaced by a random UUID, so every message built here
        // carries one. Expiration is converted to milliseconds with the configured unit and sent
        // as a string: 30 with SECONDS gives "30000". A null expiration leaves the field unset.
        bob.contentType(properties.getContentType())
                .contentEncoding(properties.getContentEncoding())
                .deliveryMode(deliveryMode.getCode())
                .priority(properties.getPriority())
                .correlationId(properties.getCorrelationId() == null ? UUID.randomUUID().toString() : properties.getCorrelationId())
                .replyTo(properties.getReplyTo())
                .userId(properties.getUserId())
                .expiration(properties.getExpiration() == null
                            ? null
                            : String.valueOf(properties.getExpirationTimeUnit().toMillis(properties.getExpiration().intValue())))
                .appId(properties.getAppId())
                .messageId(properties.getMessageId())
                .timestamp(properties.getTimestamp())
                .clusterId(properties.getClusterId())
                .type(properties.getType());
        bob.headers(headers);
        return bob;
    }

    /**
     * Asks the strategy for an outbound id, given the correlation info and the current id. When
     * the strategy yields one it replaces the property; otherwise the current id, possibly null,
     * stays.
     */
    private static void setAmqpCorrelationIdProperty(AmqpProperties properties,
                                                     OutboundCorrelationStrategy outboundCorrelationStrategy,
                                                     CorrelationInfo correlationInfo)
    {
        outboundCorrelationStrategy.getOutboundCorrelationId(correlationInfo, properties.getCorrelationId())
                .ifPresent(id -> properties.setCorrelationId(id));
    }
}
